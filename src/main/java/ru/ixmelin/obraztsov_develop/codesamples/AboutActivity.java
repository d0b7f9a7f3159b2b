/*
 * Shows language selection, settings, in-app purchase and about screens as TabHost tabs, each
 * backed by a fragment in its own container. onCreate stores itself as AppContext.context and
 * applies the dark theme. It then makes sure a billing manager exists, adds any fragments the
 * fragment manager has not restored, and waits for the tab widget's layout before building the
 * tabs. The language tab exists only when the registry holds more than one database.
 * onActivityResult completes a purchase started through the shared billing helper and reports the
 * outcome to its purchase listener; the CURRENT_TAB key carries the selected tab through intents
 * and recreation.
 */
package ru.ixmelin.obraztsov_develop.codesamples;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.samples.ui.InAppFragment;
import app.samples.ui.InfoFragment;
import app.samples.ui.LanguageSelectFragment;
import app.samples.ui.SettingsFragment;
import app.ui.AppContext;
import app.ui.AppHelpers;
import app.ui.Prefs;
import app.database.DatabaseRegistry;

import lib.store.billing.util.IabHelper;
import lib.store.billing.util.IabResult;
import lib.store.billing.util.Purchase;

import org.json.JSONException;

import ru.ixmelin.obraztsov_develop.codesamples_java.R;

public class AboutActivity extends AppCompatActivity
{
    /**
     * Index of the tab to show first. It comes from the launching intent, is overridden by saved
     * state, and is applied once the tabs are built.
     */
    public int currentTab = 0;
    public TabHost tabHost;
    public Boolean darkTheme = false;
    /**
     * Read from the intent and handed to SettingsFragment as an argument.
     */
    public boolean showDarkDialog = false;
    /**
     * Either the fragment added in onCreate or the one the fragment manager restored.
     */
    public InAppFragment inAppFragment;

    /**
     * Opens the purchase tab. With a language tab the order is languages, settings, in-app, about,
     * so in-app is index 2. Without it every index moves down by one, giving 1.
     */
    public static Intent newIntent(Context packageContext)
    {
        return AboutActivity.createIntentForTab(packageContext, hasMultipleLanguages()? 2: 1);
    }

    /**
     * This one condition decides whether the language fragment and its tab are created.
     */
    public static boolean hasMultipleLanguages()
    {
        return (DatabaseRegistry.getItems().size() > 1);
    }

    public static Intent createIntentForTab(Context packageContext, int currentTab)
    {
        Intent result = new Intent(packageContext, AboutActivity.class);
        // Read back in onCreate, where a saved instance state value takes precedence.
        result.putExtra("CURRENT_TAB", currentTab);
        return result;
    }

    /**
     * Only results whose request code equals the billing helper's are purchase results; anything
     * else goes to the superclass. Each branch reports to helper.purchaseListener when one is set.
     * Success and signature failure pass the parsed purchase, and every other branch passes null.
     */
    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        IabHelper helper = AppContext.getBilling().helper;
        boolean handled = false;
        // Result of the in-app purchase flow
        if (requestCode == helper.requestCode)
        {
            // The helper must be undisposed and set up before the result is processed.
            // flagEndAsync is called before any listener runs.
            helper.checkNotDisposed();
            helper.checkSetupDone("handleActivityResult");
            helper.flagEndAsync();

            // With no intent data there is nothing to parse, so the listener gets -1002 and a null
            // purchase.
            if (data == null)
            {
                helper.logError("Null data in IAB activity result.");
                IabResult result = new IabResult(-1002, "Null data in IAB result");
                if (helper.purchaseListener != null) {
                    helper.purchaseListener.onPurchaseFinished(result, null); }
            }
            else
            {
                // The response code may arrive as Integer or Long, and a Long is narrowed to int.
                // A missing code is treated as 0, meaning OK. Any other type ends the call with a
                // RuntimeException.
                Object responseObject = data.getExtras().get("RESPONSE_CODE");
                int responseCode;
                if (responseObject == null) {
                    helper.logError("Intent with no response code, assuming OK (known issue)");
                    responseCode = 0;
                }
                else if (responseObject instanceof Integer) {
                    responseCode = (Integer) responseObject;
                }
                else if (responseObject instanceof Long) {
                    responseCode = (int) ((Long) responseObject).longValue();
                }
                else {
                    helper.logError("Unexpected type for intent response code.");
                    helper.logError(responseObject.getClass().getName());
                    throw new RuntimeException("Unexpected type for intent response code: " + responseObject.getClass().getName());
                }

                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                // Both the activity result and the billing response must report success before the
                // purchase data is parsed and verified.
                if (resultCode == RESULT_OK && responseCode == 0)
                {
                    if (helper.debugLog) {
                        Log.d(helper.debugTag, "Successful resultcode from purchase activity."); }
                    helper.logDebug("Purchase data: " + purchaseData);
                    helper.logDebug("Data signature: " + dataSignature);
                    helper.logDebug("Extras: " + data.getExtras());
                    helper.logDebug("Expected item type: " + helper.purchasingItemType);

                    // Missing data or signature gives -1008, and no verification is attempted.
                    if (purchaseData == null || dataSignature == null)
                    {
                        helper.logError("BUG: either purchaseData or dataSignature is null.");
                        helper.logDebug("Extras: " + data.getExtras().toString());
                        IabResult result = new IabResult(-1008, "IAB returned null purchaseData or dataSignature");
                        if (helper.purchaseListener != null) {
                            helper.purchaseListener.onPurchaseFinished(result, null); }
                    }
                    else
                    {
                        try
                        {
                            // Parsing can throw JSONException, which the catch below turns into
                            // -1002. The signature is checked over the raw purchase data string
                            // using helper.signatureBase64.
                            Purchase purchase = new Purchase(helper.purchasingItemType, purchaseData, dataSignature);
                            String sku = purchase.sku;
                            if (!AppHelpers.verifySignature(helper.signatureBase64, purchaseData, dataSignature))
                            {
                                helper.logError("Purchase signature verification FAILED for sku " + sku);
                                IabResult result = new IabResult(-1003, "Signature verification failed for sku " + sku);
                                if (helper.purchaseListener != null) {
                                    helper.purchaseListener.onPurchaseFinished(result, purchase); }
                            }
                            else
                            {
                                if (helper.debugLog) {
                                    Log.d(helper.debugTag, "Purchase signature successfully verified."); }
                                // The success result is built only when a listener exists; without
                                // one the verified purchase is not reported anywhere.
                                if (helper.purchaseListener != null) {
                                    IabResult result = new IabResult(0, "Success");
                                    helper.purchaseListener.onPurchaseFinished(result, purchase);
                                }
                            }
                        }
                        catch (JSONException e)
                        {
                            helper.logError("Failed to parse purchase data.");
                            e.printStackTrace();
                            IabResult result = new IabResult(-1002, "Failed to parse purchase data.");
                            if (helper.purchaseListener != null) {
                                helper.purchaseListener.onPurchaseFinished(result, null); }
                        }
                    }
                }
                else if (resultCode == RESULT_OK)
                {
                    // The activity returned OK but billing did not, so the billing response code
                    // itself becomes the result code.
                    helper.logDebug("Result code was OK but in-app billing response was not OK: " + IabHelper.getResponseDesc(responseCode));
                    if (helper.purchaseListener != null) {
                        IabResult result = new IabResult(responseCode, "Problem purchashing item.");
                        helper.purchaseListener.onPurchaseFinished(result, null);
                    }
                }
                else if (resultCode == RESULT_CANCELED)
                {
                    // Cancellation maps to -1005 whatever the billing response was; that response
                    // is only logged.
                    helper.logDebug("Purchase canceled - Response: " + IabHelper.getResponseDesc(responseCode));
                    IabResult result = new IabResult(-1005, "User canceled.");
                    if (helper.purchaseListener != null) {
                        helper.purchaseListener.onPurchaseFinished(result, null); }
                }
                else
                {
                    // Any other activity result code gives -1006.
                    helper.logError("Purchase failed. Result code: " + Integer.toString(resultCode)
                            + ". Response: " + IabHelper.getResponseDesc(responseCode));
                    IabResult result = new IabResult(-1006, "Unknown purchase response.");
                    if (helper.purchaseListener != null) {
                        helper.purchaseListener.onPurchaseFinished(result, null); }
                }
            }
            // Set for every purchase request, failures included, so the superclass never receives
            // these results.
            handled = true;
        }

        if (handled) {
            return; }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Registered before any AppContext helper such as isTablet or the dialogs runs. onResume
        // registers it again so it tracks the visible activity.
        AppContext.context = this;
        darkTheme = Prefs.isDarkTheme();
        // The theme must be set before setContentView so the inflated views use it.
        if (darkTheme) {
            setTheme(R.style.AppThemeDark);
            getWindow().setNavigationBarColor(getResources().getColor(R.color.colorNavBarDark));
        }
        // Called only for its side effect: it creates the billing manager if none exists or a
        // reset was requested.
        AppContext.getBilling();

        setContentView(R.layout.activity_about);
        currentTab = getIntent().getIntExtra("CURRENT_TAB", 0);
        showDarkDialog = getIntent().getBooleanExtra("SHOW_DARK_DIALOG", false);
        // After recreation the saved tab wins over the one in the intent.
        if (savedInstanceState != null) {
            currentTab = savedInstanceState.getInt("CURRENT_TAB", 0);
        }

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager restores fragments into their containers. Each
        // fragment is therefore created and added only when its container is still empty, which
        // keeps duplicates from stacking.
        Fragment fragment = fm.findFragmentById(R.id.setting_container);
        if (fragment == null)
        {
            fragment = new SettingsFragment();
            Bundle args = new Bundle();
            args.putBoolean("SHOW_DARK_DIALOG", showDarkDialog);
            fragment.setArguments(args);
            fm.beginTransaction()
                    .add(R.id.setting_container, fragment)
                    .commit();
        }

        fragment = fm.findFragmentById(R.id.in_app_container);
        if (fragment == null)
        {
            inAppFragment = new InAppFragment();
            fm.beginTransaction()
                    .add(R.id.in_app_container, inAppFragment)
                    .commit();
        }
        else {
            // Keeps a typed reference to the restored fragment, so inAppFragment is set on both
            // paths.
            inAppFragment = (InAppFragment)fragment; }

        if (fm.findFragmentById(R.id.lang_select_container) == null)
        {
            // Same test as hasMultipleLanguages, so this fragment exists only when the language
            // tab will be created.
            if (DatabaseRegistry.getItems().size() > 1)
            {
                fragment = new LanguageSelectFragment();
                fm.beginTransaction()
                        .add(R.id.lang_select_container, fragment)
                        .commit();
            }
        }

        if (fm.findFragmentById(R.id.info_container) == null)
        {
            fragment = new InfoFragment();
            fm.beginTransaction()
                    .add(R.id.info_container, fragment)
                    .commit();
        }

        tabHost = findViewById(R.id.tabHost);
        tabHost.setup();

        final TabWidget tabWidget = tabHost.getTabWidget();
        tabWidget.setBackgroundResource(darkTheme? R.color.colorTabHostDark: R.color.colorTextBackground);
        // Tab ids are the localized tab names, so switching tabs shows that name as the activity
        // title.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
        {
            @Override
            public void onTabChanged(String tabId)
            {
                AboutActivity.this.setTitle(tabId);
            }
        });

        // Tabs are added once the tab widget has been laid out, so its measured height is known
        tabWidget.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        // The listener fires on every layout pass. The width check waits until the
                        // widget has been measured, and the tab-count check means the tabs are
                        // built only on the first such pass.
                        if (tabWidget.getWidth() > 0)
                        {
                            if (tabWidget.getTabCount() == 0)
                            {
                                TabHost.TabSpec tabSpec;

                                boolean isLandscape = AppContext.context.getResources().getBoolean(R.bool.is_land);
                                boolean isTablet = AppContext.isTablet();
                                // Phones in landscape show text labels, otherwise the tabs show icons
                                boolean showLabels = !isTablet && isLandscape;

                                // Counts the optional language tab (0 or 1), so the loop below
                                // visits 3 + langViews indicators.
                                int langViews = 0;
                                if (hasMultipleLanguages())
                                {
                                    tabSpec = tabHost.newTabSpec(AboutActivity.this.getString(R.string.languages_select));
                                    tabSpec.setContent(R.id.lang_select_container);
                                    tabSpec.setIndicator((showLabels)? AboutActivity.this.getString(R.string.languages_select) : "");
                                    tabHost.addTab(tabSpec);
                                    langViews += 1;
                                }

                                tabSpec = tabHost.newTabSpec(AboutActivity.this.getString(R.string.settings));
                                tabSpec.setContent(R.id.setting_container);
                                tabSpec.setIndicator((showLabels)? AboutActivity.this.getString(R.string.settings) : "");
                                tabHost.addTab(tabSpec);

                                tabSpec = tabHost.newTabSpec(AboutActivity.this.getString(R.string.in_app));
                                tabSpec.setContent(R.id.in_app_container);
                                tabSpec.setIndicator((showLabels)? AboutActivity.this.getString(R.string.in_app) : "");
                                tabHost.addTab(tabSpec);

                                tabSpec = tabHost.newTabSpec(AboutActivity.this.getString(R.string.about_program));
                                tabSpec.setContent(R.id.info_container);
                                tabSpec.setIndicator((showLabels)? AboutActivity.this.getString(R.string.about_program) : "");
                                tabHost.addTab(tabSpec);

                                // The variable named width holds the widget's measured height.
                                // Icons become squares of 0.9 times that, and each indicator gets
                                // that height; for example, 100 px gives 90 px icons.
                                int width = tabHost.getTabWidget().getMeasuredHeight();
                                for(int i=0; i<(3 + langViews); i++)
                                {
                                    TextView tv = tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                                    // Phones in landscape keep their text labels and only get the
                                    // fixed tab bar height from the dimension resource.
                                    if (!AppContext.isTablet() && isLandscape)
                                    {
                                        float height = AppContext.context.getResources().getDimension(R.dimen.tab_bar_height);
                                        tabHost.getTabWidget().getChildAt(i).getLayoutParams().height = (int)height;
                                    }
                                    else
                                    {
                                        // Icon cases are numbered as if the language tab were
                                        // present. Without it, indicator 0 is shifted to case 1,
                                        // so settings still gets the settings icon.
                                        int idx = i;
                                        if (langViews < 1) {
                                            idx += 1; }

                                        int resId = -1;
                                        switch (idx) {
                                            case 0:
                                                resId = (darkTheme)? R.drawable.lang_select_dark : R.drawable.lang_select;
                                                break;

                                            case 1:
                                                resId = (darkTheme)? R.drawable.settings_dark : R.drawable.settings;
                                                break;

                                            case 2:
                                                resId = (darkTheme)? R.drawable.in_app_dark : R.drawable.in_app;
                                                break;

                                            case 3:
                                                resId = (darkTheme)? R.drawable.about_dark : R.drawable.about;
                                                break;
                                        }
                                        tv.setBackgroundResource(resId);
                                        tv.setWidth((int)(width * 0.9));
                                        tv.setHeight((int)(width * 0.9));
                                        tabHost.getTabWidget().getChildAt(i).getLayoutParams().height = width;
                                    }
                                }

                                // The initial tab can only be selected now that the tabs exist.
                                tabHost.setCurrentTab(AboutActivity.this.currentTab);
                            }
                        }
                    }
                });

        // The up arrow is handled in onOptionsItemSelected, where it finishes this activity.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true); }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            default:
                return super.onOptionsItemSelected(item);

            case android.R.id.home:
                finish();
                return true;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registered again on each resume, so AppContext points back at this activity after the
        // user returns from another one.
        AppContext.context = this;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stores the tab on screen under the key onCreate reads. tabHost is assigned in onCreate,
        // so this relies on onCreate having run.
        outState.putInt("CURRENT_TAB", tabHost.getCurrentTab());
    }
}
