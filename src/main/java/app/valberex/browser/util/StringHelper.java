/*
 * Small static helpers that join strings, seed or extend StringBuilders, and apply a linear scale.
 */
package app.valberex.browser.util;

import android.util.Log;

import androidx.fragment.app.Fragment;

import org.xmlpull.v1.XmlPullParser;

public class StringHelper {
    public static String concatWithFragment(String a, Fragment f, String b) {
        // The fragment is joined by its toString, and a null fragment gives "null".
        return a + f + b;
    }
    public static String concatTwo(String a, String b) {
        return a + b;
    }
    public static String concatThree(String a, String b, String c) {
        return a + b + c;
    }
    public static String appendPositionDescription(XmlPullParser parser, StringBuilder builder, String suffix) {
        // The caller's builder is changed in place, and the parser's position text and the suffix
        // stay in it after the call.
        StringBuilder result = builder.append(parser.getPositionDescription());
        result.append(suffix);
        return result.toString();
    }

    public static StringBuilder newBuilderWith(String seed) {
        StringBuilder builder = new StringBuilder();
        builder.append(seed);
        return builder;
    }

    public static float scaleOffset(float a, float b, float c, float d) {
        // Subtracts b from a, scales by c and adds d. For example, (5 - 1) * 2 + 3 = 11.
        return ((a - b) * c) + d;
    }

    /**
     * Appends the fragment to the caller's builder, which keeps it, and then logs the whole
     * builder at debug level under the given tag.
     */
    public static void logFragment(StringBuilder builder, Fragment fragment, String tag) {
        builder.append(fragment);
        Log.d(tag, builder.toString());
    }
}
