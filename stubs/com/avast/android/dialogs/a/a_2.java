/*
 * Stand-in for the base dialog builder of android-styled-dialogs (com.avast.android.dialogs, not served),
 * in the scrambled form its callers use: a() the builder itself, b() the dialog's arguments.
 */
package com.avast.android.dialogs.a;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public abstract class a_2 {

    protected final Context context;
    private final FragmentManager fragmentManager;
    private final Class<? extends b_2> dialogClass;

    protected a_2(Context context, FragmentManager fragmentManager, Class<? extends b_2> dialogClass) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.dialogClass = dialogClass;
    }

    protected abstract a_2 a();

    protected abstract Bundle b();

    public b_2 create() {
        return (b_2) Fragment.instantiate(context, dialogClass.getName(), b());
    }

    public b_2 show() {
        b_2 dialog = create();
        dialog.show(fragmentManager, dialogClass.getName());
        return dialog;
    }
}
