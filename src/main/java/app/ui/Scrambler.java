/*
 * Reversible text encoding: scramble runs transform forward, and unscramble strips a leading
 * backspace marker and runs it in reverse. Strings without the marker are returned unchanged, and
 * null becomes an empty string.
 */
package app.ui;

public class Scrambler {
    public static String scramble(String str) {
        return transform(str, false);
    }

    public static String unscramble(String str) {
        if (str != null && str.length() > 0 && str.startsWith("\b")) {
            return transform(str.substring(1), true);
        }
        return str == null ? "" : str;
    }

    // Reverses the string and shifts/XORs every character; "reverse" undoes the encoding.
    public static String transform(String src, boolean reverse) {
        char[] sh = src.toCharArray();
        String result = "";
        // Walking from the last index reverses the character order, so reverse mode applied to
        // forward output restores the original.
        for(int i = sh.length -1; i >= 0; --i) {
            int r;
            if (reverse) {
                r = sh[i] - (int)0x25;
                r ^= 0x3375;
            }
            else {
                r = sh[i] ^ 0x3375;
                r += (int)0x25;
            }
            result += (char)(r);
        }
        return result;
    }
}
