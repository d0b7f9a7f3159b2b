/*
 * Static accessors over one lazily opened private preferences store, which holds first-start and
 * dark-theme timestamps, the chosen language list and tab order, text scale, theme and locale.
 * Dates are kept as formatted strings: saveDate writes them and getDate reads them back, and
 * getDate records the current time the first time a key is read. When nothing is stored, getters
 * build defaults from the topic database and save them. getLocale also pushes the chosen locale
 * into the app resources through applyLocale.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import app.database.DatabaseRegistry;
import app.topics.model.DeviceKey;
import app.topics.model.KeyValue;
import app.topics.model.TopicItem;

public class Prefs {
	/**
	 * Appends the hash of the billing device key whose salt matches to the stored string, unless
	 * the string already contains it, so repeated calls keep one copy. Hashes are concatenated
	 * with no separator.
	 */
	static public void recordInAppKey(String salt) {
		String deviceKey = getPrefs().getString("inAppKeyStrings", "");
		DeviceKey found = null;
		for (DeviceKey key : AppContext.getBilling().deviceKeys) {
			if (key.salt.equals(salt)) {
				found = key;
				break;
			}
		}
		String localDeviceKey = found.computeDeviceHash();

		if (!deviceKey.contains(localDeviceKey)) {
			deviceKey += localDeviceKey;
			SharedPreferences.Editor editor = getPrefs().edit();
			editor.putString("inAppKeyStrings", deviceKey);
			editor.commit();
		}
	}

	/**
	 * True within 61 minutes (120 / 2 + 1) of the first recorded dark-theme time, while dark theme
	 * has been enabled at most once, or during the topic trial. getDate stamps firstDarkKey on its
	 * first read, so the first call starts this clock.
	 */
	static public boolean isFreshDarkUser() {
		Date darkDate = getDate("firstDarkKey");
		Date current = new Date();
		long differenceInMin = TimeUnit.MINUTES.convert(current.getTime() - darkDate.getTime(), TimeUnit.MILLISECONDS);

		int startCount = getPrefs().getInt("darkThemeStartCountKey", 0);

		boolean isTrial = Prefs.canTryTopics();

		return differenceInMin < 120 / 2 + 1 || startCount <= 1 || isTrial;
	}

	static public boolean canTryTopics() {
		// True for the first 2 minutes after first start, or while topicTryKey stays above zero;
		// that key defaults to 3.
		return !hasStartedLongAgo() || getPrefs().getInt("topicTryKey", 3) > 0;
	}

	static public Set<String> getBestList(int topicId) {
		Set<String> placeHolder = new HashSet<>();
		// Each topic id has its own set, and an id with nothing stored yields a new empty set.
		return getPrefs().getStringSet("bestList" + topicId, placeHolder);
	}

	static public Boolean isDarkTheme() {
		return getPrefs().getBoolean("darkThemeKey", false);
	}

	static public Date getDate(String key) {
		String lastMailing = getPrefs().getString(key, "");
		SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy hh:mm a");
		// A missing or unparsable value is replaced by the current time, which is also saved, so
		// the first read of a key stamps it.
		try {
			return formatter.parse(lastMailing);
		} catch (ParseException e) {
			saveDate(key, new Date());
			return new Date();
		}
	}

	static public List<Integer> getLangList() {
		ArrayList<Integer> result = new ArrayList<>();
		String idsStr = getLangListRaw();
		// Only an explicitly stored empty string reaches this branch, because getLangListRaw
		// supplies a default list when the key is absent.
		if (idsStr.length() == 0) {
			boolean premium = AppContext.isFullVersion();
			for (TopicItem item : DatabaseRegistry.getItems()) {
				// Every topic except id 4 is taken, and the free version stops at 5; for example,
				// items 2,6,3,5,7,1 give 2,6,3,5,7.
				if (item.id != 4 && (premium || result.size() < 5)) {
					result.add(item.id);
				}
			}
			saveLangList(result);
		} else {
			// Universal parses the stored comma list; other languages get their default id, plus
			// the next id when the SQL status is Yes.
			if (AppContext.getLanguageType() == SampleLanguage.Universal) {
				String[] strIds = idsStr.split(",");
				for (String sid : strIds) {
					result.add(Integer.parseInt(sid));
				}
			} else {
				result.add(AppContext.getLanguageCode());
				if (AppContext.getSqlStatus() == ThreeWayStatus.Yes) {
					result.add(AppContext.getLanguageCode() + 1);
				}
			}
		}
		return result;
	}

	static public String getLangListRaw() {
		String defs = AppContext.isFullVersion() ? "2,6,3,5,7,1,8,9,10,11" : "2,6,3,5,7";
		// The defaults apply only when the key is absent.
		return getPrefs().getString("langListKey", defs);
	}

	static public List<TopicItem> getLangOrder() {
		List<TopicItem> result = new ArrayList<>();
		List<TopicItem> all = DatabaseRegistry.getItems();
		String order = getPrefs().getString("langOrderKey", "2,6,3,5,7,1,8,9,10,11");
		// An empty stored order means all database items in their stored sequence, which are saved
		// as the new order.
		if (order.length() == 0) {
			saveLangOrder(all);
			return all;
		}
		String[] ids = order.split(",");
		for (String sid : ids) {
			int id = Integer.parseInt(sid);
			for (TopicItem item : all) {
				// Ids with no matching item are dropped from the result.
				if (item.id != id) {
					continue;
				}
				result.add(item);
				break;
			}
		}
		// Append items missing from the saved order and persist the new order
		for (TopicItem item : all) {
			boolean exits = false;
			for (TopicItem res : result) {
				if (item.id != res.id) {
					continue;
				}
				exits = true;
				break;
			}
			// For stored order "2,6" and items 2,6,3, the result is 2,6,3 and "2,6,3" is saved.
			if (!exits) {
				result.add(item);
				saveLangOrder(result);
			}
		}
		return result;
	}

	static public int getLastTopicId() {
		// Returns -1 when no topic id has been stored.
		return getPrefs().getInt("lastIdTopic", -1);
	}

	static public Date getLastUpdate() {
		String dateStr = getPrefs().getString("lastUpdateKey", "");
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try {
			return formatter.parse(dateStr);
		} catch (ParseException e) {
			// Without a parsable stored value the result is five days before now, and nothing is
			// saved, so each call computes it again.
			Date date = new Date();
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			cal.add(Calendar.DAY_OF_MONTH, -5);
			return cal.getTime();
		}
	}

	static public String getLocale() {
		String key = getPrefs().getString("localKey", "");
		// A stored key is kept only while it still names one of the default sections.
		if (key.length() == 0 || findLocale(key) == null) {
			List<KeyValue> defaults = DatabaseRegistry.getDefaultSections();
			// With a single default section, its key is returned directly, without applying or
			// saving it.
			if (defaults.size() == 1) {
				return defaults.get(0).key;
			}
			// The system locale is cut to its language, so "de_DE" becomes "de". It falls back to
			// "en" when that language is not a section.
			key = Locale.getDefault().toString();
			if (key.length() > 2) {
				key = key.substring(0,2);
			}
			if (findLocale(key) == null) {
				key = "en";
			}
			applyLocale(key);
			SharedPreferences.Editor editor = getPrefs().edit();
			editor.putString("localKey", key);
			editor.commit();
		}
		// Runs on every call so the resources always carry the returned locale, even after the
		// fallback path has already applied it.
		applyLocale(key);
		return key;
	}

	static public KeyValue findLocale(String key) {
		for (KeyValue kv : DatabaseRegistry.getDefaultSections()) {
			if (kv.key.equals(key)) {
				return kv;
			}
		}
		return null;
	}

	static public SharedPreferences getPrefs() {
		if (prefs == null) {
			// The instance is created lazily once and cached.
			prefs = AppContext.context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		}
		return prefs;
	}

	static public int getTextScale() {
		// The default is 120 for the full version and 100 otherwise.
		return getPrefs().getInt("textScale", AppContext.isFullVersion() ? 120 : 100);
	}

	static public boolean isNightMode() {
		// Only the night bits of uiMode are checked, so both undefined and NO give false.
		switch (AppContext.context.getResources().getConfiguration().uiMode &
				Configuration.UI_MODE_NIGHT_MASK) {
			case Configuration.UI_MODE_NIGHT_YES:
				return true;
		}
		return false;
	}

	static public boolean hasStartedLongAgo() {
		Date firstStart = getDate("firstStartKey");
		Date current = new Date();
		long differenceInMin = TimeUnit.MINUTES.convert(current.getTime() - firstStart.getTime(), TimeUnit.MILLISECONDS);
		// True once at least 2 whole minutes have passed since the first recorded start; the first
		// call stamps that start.
		return differenceInMin >= 2;
	}

	static public void setDarkTheme(Boolean value) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putBoolean("darkThemeKey", value);
		editor.commit();
		// Each enable, but not a disable, adds one to the count that isFreshDarkUser compares with
		// 1.
		if (value) {
			int darkthemeStart = getPrefs().getInt("darkThemeStartCountKey", 0) + 1;
			editor = getPrefs().edit();
			editor.putInt("darkThemeStartCountKey", darkthemeStart);
			editor.commit();
		}
	}

	static public void saveLangList(List<Integer> ids) {
		String langListKey = "";
		for (Integer id : ids) {
			// The first id gets no leading comma because the initial literal compares equal by
			// reference, so ids 2,6,3 give "2,6,3".
			langListKey += langListKey == "" ? "" : ",";
			langListKey += id;
		}
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putString("langListKey", langListKey);
		editor.commit();
	}

	static public void saveLangOrder(List<TopicItem> topics) {
		String langOrderKey = "";
		for (TopicItem topic : topics) {
			langOrderKey += langOrderKey == "" ? "" : ",";
			langOrderKey += topic.id;
		}
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putString("langOrderKey", langOrderKey);
		editor.commit();
	}

	static public void setTextScale(int value) {
		SharedPreferences.Editor editor = getPrefs().edit();
		// The value is clamped to 30..300, so 500 stores 300 and 10 stores 30.
		editor.putInt("textScale", Math.max(30, Math.min(300, value)));
		editor.commit();
	}

	static public void applyLocale(String localStr) {

		// The Java default locale and the resource configuration both switch to localStr before
		// the app flags are set.
		Locale locale = new Locale(localStr);
		Configuration configuration = AppContext.context.getResources().getConfiguration();
		configuration.setLocale(locale);
		Locale.setDefault(locale);

		KeyValue pair = findLocale(localStr);
		AppContext.context.getResources().updateConfiguration(configuration,
				AppContext.context.getResources().getDisplayMetrics());

		// isReady follows the matching section, so localStr is expected to be one of the
		// default sections.
		AppContext.isReady = pair.flag;
		AppContext.localeApplied = true;
	}

	static public void saveDate(String key, Date date) {
		SharedPreferences.Editor editor = getPrefs().edit();
		// This pattern must match the one in getDate so that stored strings parse back.
		SimpleDateFormat date_formatter = new SimpleDateFormat("dd.MM.yyyy hh:mm a");
		String dateString = date_formatter.format(date);
		editor.putString(key, dateString);
		editor.commit();
	}

	static public SharedPreferences prefs;
}
