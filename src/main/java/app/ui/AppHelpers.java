/*
 * Static helpers used across the app's screens. unzip writes each file entry of a zip stream under
 * a folder, and verifySignature checks an RSA signature over a string. buildSamplePage assembles
 * an HTML fragment for one sample, and toPlainText strips a full page back to its body text.
 * checkCopyAllowed gates copy and send on AppContext's full-version flag, and mailAuthor starts an
 * e-mail chooser. None of the methods keep state between calls, but buildSamplePage reads the
 * newLineKey preference on every call.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ru.ixmelin.obraztsov_develop.codesamples_java.R;

/**
 * The app's own helpers: unzipping, the sample page, the copy check, e-mail and purchase
 * signatures.
 */
public class AppHelpers {
    /**
     * Unpacks every file of the zip stream into folder, each name given the prefix.
     */
    public static void unzip(String folder, InputStream is, String prefix) throws IOException {
        // Closing zip in the finally also closes the wrapped stream, so the caller's stream is
        // closed whether this returns or throws.
        ZipInputStream zip = new ZipInputStream(is);
        try {
            byte[] buf = new byte[4096];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Directory entries are skipped because each file's parent folders are created on
                // demand below.
                if (entry.isDirectory()) {
                    continue;
                }
                File file = new File(folder, prefix + entry.getName());
                // The prefix and the entry name may both contain separators, so the whole parent
                // chain is created before the file is opened.
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    int len;
                    // read returns -1 at the end of the current entry, not of the whole archive,
                    // so this inner loop copies exactly one entry before getNextEntry moves on.
                    while ((len = zip.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            zip.close();
        }
    }

    /**
     * True when signature is the base64 SHA1withRSA signature of data under the base64 X.509
     * public key; false when any of them is empty or the check fails.
     */
    public static boolean verifySignature(String base64PublicKey, String data, String signature) {
        // TextUtils.isEmpty treats null as empty, so a null argument also returns false without
        // reaching the crypto calls.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(data) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(data.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The body of a sample page: description, code, result, then the links and the image.
     * The code keeps its lines, and long lines wrap when newLineKey is on.
     */
    public static String buildSamplePage(String code, String result, String url, String imgUrl, String imgTitle,
                           String startUrl, String description) {
        // pre-wrap keeps the code's line breaks but wraps long lines; pre keeps each line on one
        // row.
        String wrap = Prefs.getPrefs().getBoolean("newLineKey", false) ? "pre-wrap" : "pre";
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(description)) {
            sb.append("<p>").append(description).append("</p>\n");
        }
        // Code and result get the same block, and each is html-escaped, so a<b becomes a&lt;b and
        // shows as written; an empty one adds nothing.
        for (String text : new String[] {code, result}) {
            if (!TextUtils.isEmpty(text)) {
                sb.append("<pre style=\"white-space: ").append(wrap).append("\">")
                        .append(TextUtils.htmlEncode(text)).append("</pre>\n");
            }
        }
        // startUrl is listed before url, and each link serves both as the href and as its visible
        // text.
        for (String link : new String[] {startUrl, url}) {
            if (!TextUtils.isEmpty(link)) {
                sb.append("<p><a href=\"").append(link).append("\">").append(link).append("</a></p>\n");
            }
        }
        if (!TextUtils.isEmpty(imgUrl)) {
            // The image is capped at the page width; a null imgTitle becomes an empty title
            // attribute rather than the text null.
            sb.append("<p><img src=\"").append(imgUrl).append("\" title=\"")
                    .append(TextUtils.htmlEncode(imgTitle == null ? "" : imgTitle))
                    .append("\" style=\"max-width: 100%\"/></p>\n");
        }
        return sb.toString();
    }

    /**
     * The copy and send check: true in the full version; otherwise asks the question, whose
     * Yes leads on to the purchase, and returns false.
     */
    public static boolean checkCopyAllowed(String question) {
        if (AppContext.isFullVersion()) {
            return true;
        }
        // The dialog does not block, so the caller gets false at once and skips the copy whatever
        // the answer turns out to be.
        AppContext.showConfirmDialog("", question, new CopyRequirementListener(), null);
        return false;
    }

    /**
     * The page as plain text: its head and the html and body tags are dropped.
     */
    public static String toPlainText(String page) {
        // (?is) makes the match case-insensitive and lets . cross line breaks, and .*? stops at
        // the first </head>. For example,
        // <html><head><title>T</title></head><body>Hi</body></html> becomes Hi after trim.
        return page.replaceAll("(?is)<head>.*?</head>|</?(html|body)>", "").trim();
    }

    /**
     * Opens a mail app with a message to the author.
     */
    public static void mailAuthor(Context context) {
        // ACTION_SENDTO with a mailto: URI reaches only apps that handle that scheme, and the
        // chooser lets the user pick one each time.
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + context.getString(R.string.email_address)));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.email)));
    }
}
