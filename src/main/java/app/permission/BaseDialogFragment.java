/*
 * Base for the permission dialogs: a title-less dialog with a transparent window that the user
 * cannot dismiss by pressing back or tapping outside. Subclasses call super.onCreateView first to
 * apply this window setup, then inflate their own layout. The entries list is emptied each time
 * the fragment is created.
 */
package app.permission;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;

public class BaseDialogFragment extends DialogFragment {

    public final List<String> entries = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any entries kept from an earlier instance are dropped, so the list starts empty each
        // time.
        entries.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() is non-null here because the dialog is created before onCreateView runs.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window lets the layout's own background and shape show instead of the
        // default dialog frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dialog closes only through a button, which calls dismiss().
        setCancelable(false);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
