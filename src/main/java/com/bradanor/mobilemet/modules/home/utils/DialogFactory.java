/*
 * Shows a web page in a dialog fragment. showWebViewDialog packs title and url into the arguments,
 * which the fragment system keeps across recreation. onCreateDialog reads the title, onViewCreated
 * hands a copy of the arguments to a WebPageView child, and onStart stretches the window. Because
 * everything travels in the arguments, the dialog rebuilds itself after a rotation without help
 * from the caller.
 */
package com.bradanor.mobilemet.modules.home.utils;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.bradanor.mobilemet.views.web.WebPageView;
import com.wsil.android.weather.R;

/**
 * Dialogs the tablet layout shows over its activity.
 */
public final class DialogFactory {
    /**
     * No instances; only static members.
     */
    private DialogFactory() {
    }

    /**
     * Shows the page at url in a dialog titled title.
     */
    public static void showWebViewDialog(String title, String url, AppCompatActivity activity) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("url", url);

        WebViewDialog dialog = new WebViewDialog();
        dialog.setArguments(args);
        // show commits through the activity's support fragment manager under the "web_view_dialog"
        // tag.
        dialog.show(activity.getSupportFragmentManager(), "web_view_dialog");
    }

    /**
     * A dialog, as large as the window allows, that shows a WebPageView for its "url" argument
     * under its "title" argument.
     */
    public static class WebViewDialog extends AppCompatDialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.setTitle(getArguments().getString("title"));
            return dialog;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // The layout holds R.id.webPageFrame, where the page goes.
            return inflater.inflate(R.layout.web_page_frame, container, false);
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // After recreation the child fragment manager restores the page.
            if (savedInstanceState == null) {
                WebPageView page = new WebPageView();
                // A copy, so the child gets its own Bundle with the same "title" and "url".
                page.setArguments(new Bundle(getArguments()));
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.webPageFrame, page)
                        .commit();
            }
        }

        @Override
        public void onStart() {
            super.onStart();

            // Set once super.onStart has shown the dialog, so the window fills the screen instead
            // of keeping the theme's size.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
