/*
 * Stand-in for the base dialog fragment of android-styled-dialogs (com.avast.android.dialogs, not served):
 * build(builder) fills the dialog's content, and the nested Builder makes it (getLayoutInflater(), setView(View)).
 */
package com.avast.android.dialogs.core;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class BaseDialogFragment extends DialogFragment {

    protected abstract Builder build(Builder builder);

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return build(new Builder(inflater)).create();
    }

    public static class Builder {

        private final LayoutInflater inflater;
        private CharSequence title;
        private View view;
        private CharSequence positiveText;
        private View.OnClickListener positiveListener;

        Builder(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        public LayoutInflater getLayoutInflater() {
            return inflater;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, View.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        /**
         * Title, custom view and positive button, top to bottom; each only when set.
         */
        View create() {
            // This stub lays out at most a title, the custom view and one positive button in a
            // plain vertical LinearLayout; the library's builder also offers a message and
            // negative and neutral buttons.
            Context context = inflater.getContext();
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            if (title != null) {
                TextView titleView = new TextView(context);
                titleView.setText(title);
                layout.addView(titleView);
            }
            if (view != null) {
                layout.addView(view);
            }
            if (positiveText != null) {
                Button button = new Button(context);
                button.setText(positiveText);
                button.setOnClickListener(positiveListener);
                layout.addView(button);
            }
            return layout;
        }
    }
}
