/*
 * Stand-in for the base dialog fragment of android-styled-dialogs (com.avast.android.dialogs, not served),
 * in the scrambled form its callers use: a(builder) fills the dialog's content, a() dismisses,
 * b() is the shown dialog, and the nested a_2 builds the content (a() its inflater, a(View) the custom view).
 */
package com.avast.android.dialogs.a;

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

public abstract class b_2 extends DialogFragment {

    protected abstract a_2 a(a_2 builder);

    public void a() {
        dismiss();
    }

    public Dialog b() {
        return getDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(new a_2(inflater)).create();
    }

    public static class a_2 {

        private final LayoutInflater inflater;
        private CharSequence title;
        private View view;
        private CharSequence positiveText;
        private View.OnClickListener positiveListener;

        a_2(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        public LayoutInflater a() {
            return inflater;
        }

        public a_2 a(View view) {
            this.view = view;
            return this;
        }

        public a_2 setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public a_2 setPositiveButton(CharSequence text, View.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        /**
         * Title, custom view and positive button, top to bottom; each only when set.
         */
        View create() {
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
