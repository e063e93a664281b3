/*
 * Static helpers that look up a resource id by name in the app's own package and read the APK's
 * ZIP comment as channel JSON.
 */
package sdk.utils;

import android.content.Context;

import java.io.File;

import sdk.apk.ApkReader;

public final class AppUtils {
    public static boolean initialized;
    public static String channelCode;

    public static int getResId(Context context, String name, String type) {
        // getIdentifier returns 0 when no resource has that name and type.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static String readChannelJson(File apk) {
        return ApkReader.readComment(apk);
    }
}
