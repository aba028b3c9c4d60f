/*
 * Shows a modal terms-of-service dialog until the user accepts it. The choice is stored as
 * "termsAccepted" in the private "settings" preferences, and showIfNeeded skips the dialog once
 * that flag is true. The dialog only closes through the OK button, which saves the flag before
 * dismissing. Any other dismissal finishes the host activity, so the app cannot be used without
 * accepting.
 */
package com.bradanor.mobilemet.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.wsil.android.weather.R;

public class AcceptTermsPopupDialog extends DialogFragment {
    /**
     * Set only by the OK button; onDismiss checks it to tell accepting apart from other ways of
     * closing.
     */
    private boolean accepted = false;

    public static void showIfNeeded(Context context, FragmentManager fm) {
        if (!context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("termsAccepted", false)) {
            AcceptTermsPopupDialog popup = new AcceptTermsPopupDialog();
            popup.show(fm, "accept_terms");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.BaronWxDialogTheme);
        dialog.setTitle(R.string.app_name);
        // Touches outside the dialog don't dismiss it, so they can't close the activity by
        // accident through onDismiss.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.accept_terms_dialog, container, false);
        TextView message = (TextView) view.findViewById(R.id.message);
        // The terms URL from R.string.termsAndConditions is placed into an HTML link.
        message.setText(Html.fromHtml(String.format(
            "By using this app, you agree to our <a href=\"%s\">Terms of Service</a>",
            getString(R.string.termsAndConditions)
        )));
        // Without LinkMovementMethod the link from fromHtml would show but not respond to taps.
        message.setMovementMethod(LinkMovementMethod.getInstance());
        view.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accepted = true;
                SharedPreferences.Editor prefs = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
                prefs.putBoolean("termsAccepted", true);
                // commit() writes the flag synchronously, before dismiss() triggers onDismiss.
                prefs.commit();
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The activity may already be detached, which is why it is null-checked before finishing.
        if (!accepted) {
            Activity activity = getActivity();
            if (activity != null)
                activity.finish();
        }
    }
}
