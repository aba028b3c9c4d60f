/*
 * Opens a DialogFragment in one of two ways, chosen by the static fullScreenPreferred flag. It can
 * be shown as a normal dialog over the parent activity, or embedded inside this activity. In
 * wrapped mode the fragment class name and its args travel as intent extras. onCreate then
 * instantiates the fragment and adds it into R.id.menu_frame under the tag "wrapped_dialog", with
 * "fullScreen" set to true in its args. endDialog closes a dialog in either mode. When wrapped, it
 * sets this activity's result and finishes. Otherwise it calls the target fragment's
 * onActivityResult and dismisses. onBackPressed gives a WrappedDialog the chance to run
 * onWrapperExit before the activity closes.
 */
package com.bradanor.mobilemet.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.wsil.android.weather.R;

public class DialogWrapper extends FragmentActivity {
    // This activity hosts a dialog fragment full-screen, so the dialog can be shown as its own activity.
    public interface WrappedDialog {
        // The dialog may implement this to trigger on-exit effects such as saving the contents of a text field
        public void onWrapperExit();
    }

    /**
     * Static and public, so one setting applies to every later startDialog and
     * startDialogForResult call in the process. It defaults to full screen.
     */
    public static boolean fullScreenPreferred = true;

    /**
     * Chooses how to close based on the dialog's host: inside a DialogWrapper the result becomes
     * the activity result, otherwise it goes straight to the target fragment.
     */
    public static void endDialog(DialogFragment dialog, int result, Intent data) {
        Activity act = dialog.getActivity();
        if (act instanceof DialogWrapper) {
            act.setResult(result, data);
            act.finish();
        }
        else {
            // A target is set only by startNormalDialogForResult. Dialogs opened with
            // startNormalDialog have none, so their result is dropped.
            Fragment target = dialog.getTargetFragment();
            if (target != null)
                target.onActivityResult(dialog.getTargetRequestCode(), result, data);

            dialog.dismiss();
        }
    }

    public static void setFullScreenPreferred(boolean value) {
        fullScreenPreferred = value;
    }

    public static void startDialog(Fragment aParent, Bundle args, Class<? extends DialogFragment> dialogClass, String tag) {
        if (fullScreenPreferred)
            startWrappedDialog(aParent, args, dialogClass);
        else
            startNormalDialog(aParent, args, dialogClass, tag);
    }

    public static void startDialogForResult(Fragment aParent, Bundle args, Class<? extends DialogFragment> dialogClass, int requestCode, String tag) {
        if (fullScreenPreferred)
            startWrappedDialogForResult(aParent, args, dialogClass, requestCode);
        else
            startNormalDialogForResult(aParent, args, dialogClass, requestCode, tag);
    }

    public static void startNormalDialog(Fragment aParent, Bundle args, Class<? extends DialogFragment> dialogClass, String tag) {
        FragmentActivity parent = aParent.getActivity();
        FragmentManager fm = parent.getSupportFragmentManager();
        // Creates the fragment by class name with args, the same way the wrapped path does in
        // onCreate.
        DialogFragment dialog = (DialogFragment) Fragment.instantiate(parent, dialogClass.getName(), args);
        dialog.show(fm, tag);
    }

    public static void startNormalDialogForResult(Fragment aParent, Bundle args, Class<? extends DialogFragment> dialogClass, int requestCode, String tag) {
        FragmentActivity parent = aParent.getActivity();
        FragmentManager fm = parent.getSupportFragmentManager();
        DialogFragment dialog = (DialogFragment) Fragment.instantiate(parent, dialogClass.getName(), args);
        dialog.setTargetFragment(aParent, requestCode);
        dialog.show(fm, tag);
    }

    public static void startWrappedDialog(Fragment aParent, Bundle args, Class<? extends DialogFragment> dialogClass) {
        FragmentActivity parent = aParent.getActivity();
        Intent intent = new Intent(parent, DialogWrapper.class);
        intent.putExtra("args", args);
        intent.putExtra("fragmentName", dialogClass.getName());

        // Started from the fragment rather than its activity.
        aParent.startActivity(intent);
    }

    public static void startWrappedDialogForResult(Fragment aParent, Bundle args, Class<? extends DialogFragment> dialogClass, int requestCode) {
        FragmentActivity parent = aParent.getActivity();
        Intent intent = new Intent(parent, DialogWrapper.class);
        intent.putExtra("args", args);
        intent.putExtra("fragmentName", dialogClass.getName());

        // Started through the fragment, so the result comes back to that fragment's
        // onActivityResult under requestCode.
        aParent.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // Runs onWrapperExit before super.onBackPressed() finishes the activity, so the dialog can
        // save its state first.
        Fragment fragment = fm.findFragmentByTag("wrapped_dialog");
        if ((fragment instanceof WrappedDialog)) {
            WrappedDialog wd = (WrappedDialog) fragment;
            wd.onWrapperExit();
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_frame);
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the fragment, so adding it
        // again would create a duplicate.
        if (fm.findFragmentByTag("wrapped_dialog") != null)
            return;

        Intent intent = getIntent();

        // The caller must supply a non-null args Bundle, since putBoolean is called on it
        // directly.
        Bundle args = intent.getBundleExtra("args");
        // "fullScreen" lets the dialog tell that it is embedded in this activity.
        args.putBoolean("fullScreen", true);

        String fragmentName = intent.getStringExtra("fragmentName");

        DialogFragment dialog = (DialogFragment) Fragment.instantiate(this, fragmentName, args);
        FragmentTransaction ft = fm.beginTransaction();
        // Added as an ordinary fragment in the layout's frame, not shown as a separate dialog
        // window.
        ft.add(R.id.menu_frame, dialog, "wrapped_dialog");
        ft.commit();
    }
}
