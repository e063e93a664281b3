/*
 * Mutable device and channel fields; the model and OS release are filled in at construction.
 */
package app.params;

import android.os.Build;

public class AppParams {
    public String channelId;
    public String sdkVersion;
    public String udid;
    public String device = Build.MODEL;
    public String systemVersion = Build.VERSION.RELEASE;
}
