/*
 * Rebuilds a TabHost's tabs from the saved language order and selection. buildTabs filters topics,
 * caps how many there are by screen width, tags each tab with its topic id, and styles it with an
 * icon background and a bottom-aligned title. selectSavedTab then picks the tab whose tag equals
 * the current default language code, or falls back to the first tab and updates that code.
 */
package app.ui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import app.topics.model.TopicItem;
import ru.ixmelin.obraztsov_develop.codesamples_java.R;

public class TabBarBuilder {

	static public void buildTabs(TabHost tabHost, Context context) {
		float scale = tabHost.getContext().getResources().getDisplayMetrics().density;
		// Width is in dp: 1080 px at density 3 is 360 dp, which allows 8 tabs; above 600 dp, 10
		// are allowed.
		float width = tabHost.getWidth() / scale;
		int maxTabCount = width <= 600f ? 8 : 10;

		List<TopicItem> items = Prefs.getLangOrder();
		List<Integer> ids = Prefs.getLangList();

		ArrayList<TopicItem> tabs = new ArrayList();
		// Tabs follow the saved language order. A topic is kept only if its id is in the selected
		// list and it is public or has more than 150 samples.
		for (TopicItem topic : items) {
			for (int id : ids) {
				if (topic.id != id) {
					continue;
				}
				if (topic.isPublic || topic.sampleCount > 150) {
					if (tabs.size() < maxTabCount) {
						tabs.add(topic);
					}
					break;
				}
			}
		}
		if (tabs.size() == 0) {
			// When nothing is eligible, the first topic of the saved order is shown anyway.
			tabs.add(items.get(0));
		}
		// A single tab hides the tab bar.
		tabHost.getTabWidget().setVisibility(tabs.size() == 1 ? View.GONE : View.VISIBLE);
		// The height is read before clearAllTabs and reused below for each tab's width and height.
		int tabBarHeight = tabHost.getTabWidget().getMeasuredHeight();
		tabHost.clearAllTabs();

		// One shared content container serves as the content of every tab.
		LinearLayout contTabs = new LinearLayout(tabHost.getContext());
		contTabs.setId(R.id.tab_container);
		tabHost.getTabContentView().addView(contTabs);

		int i = 0;
		for (TopicItem tab : tabs) {
			String tabName = tab.name.replace("Objective", "Obj")
					.replace("JavaScript", "JS ES6");

			// The tag is the topic id as text, and selectSavedTab selects tabs by this tag.
			TabHost.TabSpec spec = tabHost.newTabSpec(String.valueOf(tab.id));
			spec.setContent(contTabs.getId());
			spec.setIndicator(tabName);

			tabHost.addTab(spec);

			boolean landscape = AppContext.context.getResources().getBoolean(R.bool.is_land);
			// The free version in landscape gets only the fixed tab bar height and keeps the
			// default title styling.
			if (!AppContext.isFullVersion() && landscape) {
				int height = (int) AppContext.context.getResources().getDimension(R.dimen.tab_bar_height);
				tabHost.getTabWidget().getChildAt(i).getLayoutParams().height = height;
				++i;
				continue;
			}

			TextView tv = tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			int index = tab.name.indexOf(" ");
			// The icon name comes from the first word of the topic name, or from the shortened tab
			// name. For example, "JavaScript" has no space, so "JS ES6" becomes "js es6" and then
			// "java_script".
			String imgName = index > 0 ? tab.name.substring(0, index).toLowerCase() : tabName;
			imgName = imgName.toLowerCase().replace("#", "sharp").replace("++", "plus")
					.replace("obj-c", "obj_c").replace("js es6", "java_script")
					.replace("golang", "go");
			if (Prefs.isDarkTheme()) {
				imgName += "_dark";
			}
			// getIdentifier returns 0 when no drawable has that name.
			tv.setBackgroundResource(context.getResources().getIdentifier(imgName, "drawable", context.getPackageName()));
			tv.setTextColor(ContextCompat.getColor(context, Prefs.isDarkTheme() ? R.color.colorWhite : R.color.colorBlack));
			tv.setWidth((int) (tabBarHeight * 0.74));
			tabHost.getTabWidget().getChildAt(i).getLayoutParams().height = tabBarHeight;

			float density = context.getResources().getDisplayMetrics().density;
			int tabBarFullHeight = tabHost.getTabWidget().getMeasuredHeight();
			boolean landscapePlus = AppContext.context.getResources().getBoolean(R.bool.is_land);
			boolean isTablet = AppContext.context.getResources().getBoolean(R.bool.is_tablet);
			// The bottom gap in dp is 8 in portrait, 5.5 in landscape and 8.5 on landscape
			// tablets.
			double padding = landscapePlus ? 5.5 : 8;
			padding += landscapePlus && isTablet ? 3 : 0;

			int tabTextSize = landscapePlus ? 11 : 12;
			TextView staticText = new TextView(AppContext.context);
			// A sample "Hg" at the tab text size gives the height of one line of text.
			staticText.setText("Hg");
			staticText.setTextSize(tabTextSize);
			WindowManager windowManager = (WindowManager) AppContext.context.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width0 = size.x;
			staticText.measure(View.MeasureSpec.makeMeasureSpec(width0, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			int textHeight = staticText.getMeasuredHeight();

			// Top padding pushes the title to the bottom: a full height of 168, text height 45,
			// density 3 and a portrait gap of 8 give 168 − 45 − 24 = 99 px.
			int paddingTop = (int) (tabBarFullHeight - textHeight - padding * density);
			tv.setPadding(0, paddingTop, 0, 0);
			tv.setAllCaps(false);
			// The title takes 85% of the full bar height.
			tv.setHeight((int) (tabBarFullHeight * 0.85));
			tv.setTextSize(tabTextSize);
			tv.setTypeface(null, Typeface.NORMAL);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			// i tracks the tab widget child that belongs to this tab.
			++i;
		}
		selectSavedTab(tabHost);
	}

	static public void selectSavedTab(TabHost tabHost) {
		List<Integer> ids = Prefs.getLangList();
		// The saved id is searched unless the SQL status is Yes and no language has been selected
		// yet.
		if (AppContext.getSqlStatus() != ThreeWayStatus.Yes || AppContext.defaultCode > 0) {
			for (int selIdx = 0; selIdx < ids.size(); ++selIdx) {
				if (ids.get(selIdx) == AppContext.defaultCode) {
					// Tabs are tagged with their language id; an id that has no tab falls back below.
					tabHost.setCurrentTabByTag(String.valueOf(AppContext.defaultCode));
					// The current tag is compared afterwards, so the method returns only once that
					// tag is really current.
					if (String.valueOf(AppContext.defaultCode).equals(tabHost.getCurrentTabTag())) {
						return;
					}
				}
			}
		}
		// No saved tab found: fall back to the first one
		tabHost.setCurrentTab(0);
		// In the fallback, Universal selects the first tab's id; every other language selects its
		// default id.
		AppContext.defaultCode = AppContext.getLanguageType() == SampleLanguage.Universal ?
				Integer.parseInt(tabHost.getCurrentTabTag()) : AppContext.getLanguageCode();
	}
}
