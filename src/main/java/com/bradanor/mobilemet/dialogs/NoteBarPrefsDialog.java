/*
 * Shows a single-choice list of note bar temperature options from R.array.noteBarTempOptions, with
 * the app's current mode preselected. Tapping an option saves its index to the application and
 * notifies the optional delegate. The dialog then closes without needing a confirm button.
 */
package com.bradanor.mobilemet.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.wsil.android.weather.R;

public class NoteBarPrefsDialog extends DialogFragment {
    private SybeMexApplication app;
    public DialogDelegate delegate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application instance is fetched here because onCreateDialog needs it to read and
        // write the mode.
        app = SybeMexApplication.getInstance();    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.noteBarTemp);
        // The saved mode is the option's position in the array, so reordering
        // R.array.noteBarTempOptions changes what each stored value means.
        builder.setSingleChoiceItems(R.array.noteBarTempOptions, app.getNoteBarTempMode(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                app.setNoteBarTempMode(i);
                // delegate is optional; when it is set, it is told after the new mode has been
                // saved.
                if (delegate != null)
                    delegate.dialogClosed();
                getDialog().dismiss();
            }
        });
        Dialog dialog =  builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
