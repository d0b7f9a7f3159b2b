/*
 * Holds process-wide static state shared by the activities: the current context, a cached billing
 * manager, and flavour flags worked out lazily from the hardcoded application id. The language,
 * SQL and free flags start as None and are resolved and cached on first use. getLanguageSuffix,
 * getLanguageCode and isFullVersion build on those getters. The context-based helpers (resource
 * lookup, tablet check, dialogs) depend on an activity having stored itself in context first.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.database.DatabaseRegistry;
import app.topics.model.KeyValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.ixmelin.obraztsov_develop.codesamples_java.R;

public class AppContext
{
    /**
     * When true, the next getBilling call discards the cached manager, builds a new one and clears
     * this flag.
     */
    public static boolean billingReset;
    public static BillingManager billing;
    /**
     * languageType, sqlStatus and freeStatus use None to mean not yet resolved; once their getters
     * set them, the stored value is returned unchanged.
     */
    public static SampleLanguage languageType;
    public static ThreeWayStatus sqlStatus;
    public static ThreeWayFlag freeStatus;
    public static int defaultCode;
    public static String localeKey;
    /**
     * Each activity sets this in onCreate and onResume; getResString, isTablet and both dialog
     * helpers dereference it, so it must be assigned before they run.
     */
    public static Context context;
    public static String siteUrl;
    public static Date startTime;
    public static Boolean isReady;
    public static boolean localeApplied;

    static
    {
        context = null;
        billing = null;
        billingReset = false;

        isReady = true;
        startTime = new Date();
        localeKey = "-";
        defaultCode = -1;

        siteUrl = "http://full_v.com";

        languageType = SampleLanguage.None;
        freeStatus = ThreeWayFlag.None;
        sqlStatus = ThreeWayStatus.None;
    }

    /**
     * True for the free flavour or when the billing checker reports valid; the second test only
     * runs when the first is false, and it may construct a BillingManager through getBilling.
     */
    public static boolean isFullVersion()
    {
        return ((getFreeStatus() == ThreeWayFlag.Yes) || (getBilling().checker.isValid()));
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 at end of stream; the destination is
     * created or truncated. Each stream is closed in its own finally, so the input is closed even
     * if opening the output or a write throws, and the IOException reaches the caller.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException
    {
        InputStream stm = new FileInputStream(sourceFile);
        try {
            OutputStream out = new FileOutputStream(destFile);
            try {
                byte[] buf = new byte[1024];
                int len;

                while ((len = stm.read(buf)) > 0)
                    out.write(buf, 0, len);
            } finally {
                out.close();
            }
        } finally {
            stm.close();
        }
    }

    /**
     * Returns the default-section entry whose key equals the current locale key, or null when no
     * entry matches, so callers must handle null.
     */
    public static KeyValue findCurrentLocale()
    {
        // "-" marks a locale key that has not been loaded from the preferences yet
        if (localeKey == "-") {
            localeKey = Prefs.getLocale(); }

        List<KeyValue> items = DatabaseRegistry.getDefaultSections();
        for (KeyValue it: items){
            if (it.key.equals(localeKey)){
                return it; }
        }
        return null;
    }

    /**
     * Subtracts epoch milliseconds and converts with truncation, so 90,000 ms in MINUTES gives 1;
     * if endTime is before startTime the result is negative.
     */
    public static long timeBetween(Date startTime, Date endTime, TimeUnit timeUnit)
    {
        long diffInMillies = endTime.getTime() - startTime.getTime();
        return timeUnit.convert(diffInMillies, TimeUnit.MILLISECONDS);
    }

    /**
     * SqlEN, SQL, _1C and Swift share code 1, no language maps to 4, and Universal or any value
     * not listed yields -1.
     */
    public static int getLanguageCode()
    {
        switch (getLanguageType())
        {
            case Universal:
                return -1;

            case SqlEN:
            case SQL:
            case _1C:
            case Swift:
                return 1;

            case Java:
                return 2;

            case CSharp:
                return 3;

            case CPlus:
                return 5;

            case Python:
                return 6;

            case JavaScript:
                return 7;

            case Golang:
                return 8;

            case Kotlin:
                return 9;
        }
        return -1;
    }

    /**
     * Rebuilds the manager when there is none, when its helper is null, or when billingReset was
     * set; clearing the flag makes one reset cause exactly one rebuild.
     */
    public static BillingManager getBilling()
    {
        if ((billing == null) || (billing.helper == null) || (billingReset)) {
            billing = new BillingManager();
            billingReset = false;
        }
        return billing;
    }

    // The flavour flags below are derived from the application id
    public static ThreeWayFlag getFreeStatus()
    {
        // Resolved once: Yes when the lowercased application id contains "free", otherwise No. The
        // id written here has no "free", so the result is No.
        if (freeStatus != ThreeWayFlag.None) {
            return freeStatus; }

        if ("ru.ixmelin.example_develop.codesamples_java".toLowerCase().contains("free")) {
            freeStatus = ThreeWayFlag.Yes; }
        else {
            freeStatus = ThreeWayFlag.No; }
        return freeStatus;
    }

    public static ThreeWayStatus getSqlStatus()
    {
        if (sqlStatus != ThreeWayStatus.None) {
            return sqlStatus; }

        // Yes only when the id contains "sql" and the language is not plain SQL, so an id
        // containing "sqlen" would give Yes. The id here gives No. This calls getLanguageType,
        // which resolves and caches the language if needed.
        if ("ru.ixmelin.example_develop.codesamples_java".toLowerCase().contains("sql") && (getLanguageType() != SampleLanguage.SQL)) {
            sqlStatus = ThreeWayStatus.Yes; }
        else {
            sqlStatus = ThreeWayStatus.No; }
        return sqlStatus;
    }

    public static SampleLanguage getLanguageType()
    {
        // The first matching substring in the order below wins and is cached. The id here contains
        // "java" but none of the keys tested before it, so the result is Java. Universal is the
        // fallback when nothing matches.
        if (languageType != SampleLanguage.None) {
            return languageType; }

        // "javascript" has to be checked before "java" and "sqlen" before "sql"
        if ("ru.ixmelin.example_develop.codesamples_java".toLowerCase().contains("1c")) {
            languageType = SampleLanguage._1C; }
        else if ("ru.ixmelin.example_develop.codesamples_java".toLowerCase().contains("javascript")) {
            languageType = SampleLanguage.JavaScript; }
        else if ("ru.ixmelin.example_develop.codesamples_java".toLowerCase().contains("java")) {
            languageType = SampleLanguage.Java; }
        else if ("ru.ixmelin.example_develop.codesamples_java".toLowerCase().contains("swift")) {
            languageType = SampleLanguage.Swift; }
        else if ("ru.ixmelin.example_develop.codesamples_java".toLowerCase().contains("cplus")) {
            languageType = SampleLanguage.CPlus; }
        else if ("ru.ixmelin.example_develop.codesamples_java".toLowerCase().contains("csharp")) {
            languageType = SampleLanguage.CSharp; }
        else if ("ru.ixmelin.example_develop.codesamples_java".toLowerCase().contains("python")) {
            languageType = SampleLanguage.Python; }
        else if ("ru.ixmelin.example_develop.codesamples_java".toLowerCase().contains("golang")) {
            languageType = SampleLanguage.Golang; }
        else if ("ru.ixmelin.example_develop.codesamples_java".toLowerCase().contains("kotlin")) {
            languageType = SampleLanguage.Kotlin; }
        else if ("ru.ixmelin.example_develop.codesamples_java".toLowerCase().contains("sqlen")) {
            languageType = SampleLanguage.SqlEN; }
        else if ("ru.ixmelin.example_develop.codesamples_java".toLowerCase().contains("sql")) {
            languageType = SampleLanguage.SQL; }
        else {
            languageType = SampleLanguage.Universal; }

        return languageType;
    }

    public static String getResString(int resId)
    {
        // Throws NullPointerException if no activity has set context yet.
        return context.getString(resId);
    }

    /**
     * Builds a resource-name suffix from the language, then appends "_sql" for the SQL add-on and
     * "_free" for the free flavour; Universal gives an empty base. Example: Java with free status
     * Yes gives "_java_free"; with the id here the result is "_java".
     */
    public static String getLanguageSuffix()
    {
        String result = "";
        switch (getLanguageType())
        {
            case _1C:
                result = "_1c";
                break;

            case Java:
                result = "_java";
                break;

            case CSharp:
                result = "_csharp";
                break;

            case CPlus:
                result = "_cplus";
                break;

            case Swift:
                result = "_swift";
                break;

            case Python:
                result = "_python";
                break;

            case JavaScript:
                result = "_javascript";
                break;

            case Golang:
                result = "_golang";
                break;

            case Kotlin:
                result = "_kotlin";
                break;

            case SQL:
                result = "_sql";
                break;

            case SqlEN:
                result = "_sqlen";
                break;

            default:
                break;
        }
        if (getSqlStatus() == ThreeWayStatus.Yes)
        {
            if (getLanguageType() != SampleLanguage.SQL) {
                result = result + "_sql"; }
        }

        if (getFreeStatus() == ThreeWayFlag.Yes)
            result = result + "_free";

        return result;
    }

    public static Boolean isTablet() {
        // The boolean resource can differ per device configuration, so the answer follows the
        // configuration of the current context.
        return context.getResources().getBoolean(R.bool.is_tablet);
    }

    public static void showConfirmDialog(String title, String msg, DialogInterface.OnClickListener listener, DialogInterface.OnClickListener listenerNo)
    {
        // The dialog is built on the shared context, so it should point at the activity on screen.
        // Yes and No use the platform's localized strings, and each listener is attached as given.
        AlertDialog.Builder alert = new AlertDialog.Builder(AppContext.context);
        alert.setTitle(title);
        alert.setMessage(msg);
        alert.setPositiveButton(android.R.string.yes, listener);
        alert.setNegativeButton(android.R.string.no, listenerNo);

        alert.show();
    }

    public static void showMessageDialog(String title, String msg)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(AppContext.context);
        alert.setTitle(title);
        alert.setMessage(msg);
        // With a null listener the OK button just dismisses the dialog.
        alert.setPositiveButton(android.R.string.ok, null);

        alert.show();
    }
}
