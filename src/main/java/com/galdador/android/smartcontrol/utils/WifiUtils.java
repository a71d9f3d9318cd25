/*
 * Removes one pair of enclosing double quotes from a string.
 */
package com.galdador.android.smartcontrol.utils;

public class WifiUtils {

    /**
     * Null, or any string of two characters or fewer, becomes empty, so a bare pair of quotes and
     * ab both give an empty string; longer strings lose quotes only when both ends have one.
     */
    public static String removeDoubleQuotes(String string) {
        if (string == null) {
            string = "";
        } else if (string != null && string.length() <= 2) {
            string = "";
        } else if (checkDoubleQuotesExisted(string)) {
            string = string.substring(1, string.length() - 1);
        }
        return string;
    }

    private static boolean checkDoubleQuotesExisted(String string) {
        boolean existed = false;
        if (string != null && string.startsWith("\"") && string.endsWith("\"")) {
            existed = true;
        }
        return existed;
    }

}
