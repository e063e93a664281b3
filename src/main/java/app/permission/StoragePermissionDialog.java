/*
 * Dialog that asks the user to grant storage access from the system settings. It calls the base
 * onCreateView for the window setup, inflates a layout looked up by name, and listens to its two
 * buttons. OK dismisses the dialog and opens this app's details page in system settings through
 * the Activity held by callback. Cancel only dismisses. callback must be assigned before a button
 * is tapped, and for OK it must be an ActivityHolder.
 */
package app.permission;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.stats.helper.AppStatsHelper;
import sdk.utils.AppUtils;

import com.veldaza.app.MainActivity;

import java.util.Objects;

public class StoragePermissionDialog extends BaseDialogFragment implements View.OnClickListener {

    public Button okButton;
    public Button cancelButton;
    /**
     * Set by whoever shows the dialog; onClick reads it.
     */
    public DialogCallback callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Applies the no-title, transparent, non-cancelable setup from BaseDialogFragment.
        super.onCreateView(inflater, container, savedInstanceState);
        // layout and ids are resolved by name at runtime
        int layoutId = AppUtils.getResId(getActivity(), "layout_permission_storage_jump", "layout");
        View content;
        // The inflater can be null here, so one is built from the host Activity when there is one.
        if (inflater == null) {
            if (getActivity() == null) {
                content = null;
            } else {
                inflater = LayoutInflater.from(getActivity());
                content = inflater.inflate(layoutId, container);
            }
        } else {
            content = inflater.inflate(layoutId, container);
        }
        this.okButton = (Button) content.findViewById(AppUtils.getResId(getActivity(), "permission_storage_jump_btn_ok", "id"));
        this.cancelButton = (Button) content.findViewById(AppUtils.getResId(getActivity(), "permission_storage_jump_btn_cancel", "id"));
        this.okButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);
        return content;
    }

    @Override
    public void onClick(View v) {
        // The clicked view is matched by identity against the two buttons found in onCreateView.
        if (v == this.okButton) {
            dismiss();
            // The cast needs callback to be an ActivityHolder; any other DialogCallback throws
            // ClassCastException.
            Activity activity = ((ActivityHolder) this.callback).activity;
            AppStatsHelper statsHelper = MainActivity.statsHelper;
            Objects.requireNonNull(activity);
            // A "package:" URI with this app's package name opens its app details screen, where
            // the user can grant storage permission by hand.
            activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setData(Uri.parse("package:" + activity.getPackageName())));
        } else if (v == this.cancelButton) {
            dismiss();
            // Cancel takes no further action; this line throws only if callback was never set.
            Objects.requireNonNull(this.callback);
        }
    }
}
