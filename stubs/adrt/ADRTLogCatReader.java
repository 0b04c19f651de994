package adrt;

import android.content.Context;

/** Stand-in for a log reader that hands logcat to an IDE that is not here: it does nothing. */
public class ADRTLogCatReader {
    public static void onContext(Context context, String idePackage) {
    }
}
