/*
 * Keeps size keys and their string resource IDs in parallel arrays and loads localized labels into
 * shared, cached arrays; the basic set is the first three sizes.
 */
package app.scan;

import android.content.Context;

import java.util.Arrays;

@SuppressWarnings("unused")
public class SizeLabels {
    public static final String[] SIZE_KEYS = {
        "SMALL",
        "MEDIUM",
        "LARGE",
        "ULTRA"
    };
    public static final String[] SIZE_KEYS_BASIC = {
        "SMALL",
        "MEDIUM",
        "LARGE"
    };

    public static final int[] SIZE_IDS = {
        StringIds.small,
        StringIds.medium,
        StringIds.large,
        StringIds.ultra,
    };

    public static final String[] LABELS = new String[SIZE_IDS.length];
    public static final String[] LABELS_BASIC = new String[SIZE_IDS.length - 1];

    /**
     * Returns -1 for an unknown key; keys must match exactly, so case matters.
     */
    public static int indexOfKey(String key) {
        return Arrays.asList(SIZE_KEYS).indexOf(key);
    }

    /**
     * Fills and returns one shared array per mode, so each call overwrites the labels that an
     * earlier call returned.
     */
    public static String[] loadLabels(Context context, boolean advanced) {
        String[] results = advanced ? LABELS : LABELS_BASIC;

        for (int i = 0; i < results.length; i++) {
            results[i] = context.getString(SIZE_IDS[i]);
        }

        return results;
    }
}
