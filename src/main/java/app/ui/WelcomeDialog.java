/*
 * A consent dialog that back and outside taps cannot dismiss. Agreeing stores firstRun=false and
 * sets up the WebViews; declining finishes the activity.
 */
package app.ui;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.veldaza.app.MainActivity;

public class WelcomeDialog extends AlertDialog {

    public WelcomeDialog(MainActivity activity) {
        super(activity);
        setTitle("用户协议和隐私政策");
        setMessage("请您阅读并同意《用户协议》和《隐私政策》后使用本应用。");
        setCancelable(false);
        setButton(BUTTON_POSITIVE, "同意", (dialog, which) -> {
            // Later launches read this flag to skip the dialog.
            activity.getSharedPreferences("share", Context.MODE_PRIVATE).edit().putBoolean("firstRun", false).apply();
            activity.setUpWebViews();
        });
        setButton(BUTTON_NEGATIVE, "不同意", (dialog, which) -> activity.finish());
    }
}
