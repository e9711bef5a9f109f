package net.obdefen.util.string;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player's rice balance. It is kept in its own preferences file and written at once with
 * commit(), so a value set can be read back immediately and survives a restart. A balance that was
 * never set reads 0.
 */
public class IneCrypt {
    private static final String PREFS_NAME = "inePoints";
    private static final String KEY = "inePoints";

    public static long getInePoints(Context context) {
        return prefs(context).getLong(KEY, 0);
    }

    public static void setInePoints(Context context, long inePoints) {
        prefs(context).edit().putLong(KEY, inePoints).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
