/*
 * Launches the system installer for a downloaded APK. A missing file only shows a toast telling
 * the user to download again. Otherwise the file is wrapped in a URI suited to the running Android
 * version and sent with a VIEW intent typed as an Android package archive.
 */
package app.install;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

public class FileOpener {
    public static final String logTag = "b";

    public static void openFile(Context context, File file) {
        // Checking first avoids sending the installer a URI that points at nothing.
        if (!file.exists()) {
            Toast.makeText(context, "安装文件不存在，请重新下载", Toast.LENGTH_SHORT).show();
            return;
        }
        Log.i("OpenFile", file.getName());
        Intent intent = new Intent("android.intent.action.VIEW");
        // The context may not be an Activity, and starting an activity from any other context
        // needs a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri data;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Without this grant the installer could not read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String packageName = context.getPackageName();
            Log.i("OpenFile", "packageName : " + packageName);
            data = FileProvider.getUriForFile(context, packageName + ".fileprovider", file);
        } else {
            data = Uri.fromFile(file);
        }
        // This MIME type is what routes the intent to the package installer.
        intent.setDataAndType(data, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
