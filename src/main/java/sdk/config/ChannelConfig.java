/*
 * Reads two channel values from the installed APK file into a static array that other code reads.
 */
package sdk.config;

import android.content.Context;

import java.io.File;

import sdk.apk.ApkReader;

public final class ChannelConfig {
    public static boolean loaded;
    // [0]: META-INF/humechannel of the installed APK, [1]: its channel JSON comment; empty where absent.
    public static final String[] configValues = {"", ""};

    public static void load(Context context) {
        // sourceDir is the path of the installed APK; the tests point it at a generated ZIP.
        File apk = new File(context.getApplicationInfo().sourceDir);
        String humeChannel = ApkReader.readEntry(apk, "META-INF/humechannel");
        String channelJson = ApkReader.readComment(apk);
        // ApkReader returns null for a missing entry or an unreadable APK; those become empty
        // strings, so readers never see null.
        configValues[0] = humeChannel == null ? "" : humeChannel;
        configValues[1] = channelJson == null ? "" : channelJson;
    }
}
