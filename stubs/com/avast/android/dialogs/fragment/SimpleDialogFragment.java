/*
 * Stand-in for the simple dialog fragment of android-styled-dialogs (com.avast.android.dialogs, not served):
 * a title and a positive button that dismisses; the nested SimpleDialogBuilder is its builder.
 */
package com.avast.android.dialogs.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.avast.android.dialogs.core.BaseDialogBuilder;
import com.avast.android.dialogs.core.BaseDialogFragment;

public class SimpleDialogFragment extends BaseDialogFragment {

    @Override
    protected Builder build(Builder builder) {
        Bundle args = getArguments();
        if (args != null) {
            CharSequence title = args.getCharSequence("title");
            if (title != null) {
                builder.setTitle(title);
            }
            CharSequence positive = args.getCharSequence("positive_button");
            if (positive != null) {
                builder.setPositiveButton(positive, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Here the positive button only dismisses; the library's
                        // SimpleDialogFragment also notifies its positive-button listeners.
                        dismiss();
                    }
                });
            }
        }
        return builder;
    }

    public static class SimpleDialogBuilder extends BaseDialogBuilder {

        private CharSequence title;
        private CharSequence positiveText;

        public SimpleDialogBuilder(Context context, FragmentManager fragmentManager, Class<? extends SimpleDialogFragment> dialogClass) {
            super(context, fragmentManager, dialogClass);
        }

        @Override
        protected SimpleDialogBuilder self() {
            return this;
        }

        public SimpleDialogBuilder setTitle(int titleRes) {
            title = context.getString(titleRes);
            return self();
        }

        public SimpleDialogBuilder setPositiveButtonText(CharSequence text) {
            positiveText = text;
            return self();
        }

        @Override
        protected Bundle prepareArguments() {
            Bundle args = new Bundle();
            args.putCharSequence("title", title);
            args.putCharSequence("positive_button", positiveText);
            return args;
        }
    }
}
