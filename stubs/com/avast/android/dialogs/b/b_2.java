/*
 * Stand-in for the simple dialog fragment of android-styled-dialogs (com.avast.android.dialogs, not served):
 * a title and a positive button that dismisses; the nested a_2 is its builder (d() the builder itself).
 */
package com.avast.android.dialogs.b;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

public class b_2 extends com.avast.android.dialogs.a.b_2 {

    @Override
    protected com.avast.android.dialogs.a.b_2.a_2 a(com.avast.android.dialogs.a.b_2.a_2 builder) {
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
                        a();
                    }
                });
            }
        }
        return builder;
    }

    public static class a_2 extends com.avast.android.dialogs.a.a_2 {

        private CharSequence title;
        private CharSequence positiveText;

        public a_2(Context context, FragmentManager fragmentManager, Class<? extends b_2> dialogClass) {
            super(context, fragmentManager, dialogClass);
        }

        @Override
        protected com.avast.android.dialogs.a.a_2 a() {
            return d();
        }

        protected a_2 d() {
            return this;
        }

        public a_2 setTitle(int titleRes) {
            title = context.getString(titleRes);
            return d();
        }

        public a_2 setPositiveButtonText(CharSequence text) {
            positiveText = text;
            return d();
        }

        @Override
        protected Bundle b() {
            Bundle args = new Bundle();
            args.putCharSequence("title", title);
            args.putCharSequence("positive_button", positiveText);
            return args;
        }
    }
}
