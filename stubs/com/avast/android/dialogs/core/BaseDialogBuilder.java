/*
 * Stand-in for the base dialog builder of android-styled-dialogs (com.avast.android.dialogs, not served):
 * self() the builder itself, prepareArguments() the dialog's arguments.
 */
package com.avast.android.dialogs.core;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public abstract class BaseDialogBuilder {

    protected final Context context;
    private final FragmentManager fragmentManager;
    private final Class<? extends BaseDialogFragment> dialogClass;

    protected BaseDialogBuilder(Context context, FragmentManager fragmentManager, Class<? extends BaseDialogFragment> dialogClass) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.dialogClass = dialogClass;
    }

    protected abstract BaseDialogBuilder self();

    protected abstract Bundle prepareArguments();

    public BaseDialogFragment create() {
        return (BaseDialogFragment) Fragment.instantiate(context, dialogClass.getName(), prepareArguments());
    }

    public BaseDialogFragment show() {
        BaseDialogFragment dialog = create();
        // The tag here is the dialog class's name; the library's builder uses its default tag
        // unless setTag() set one.
        dialog.show(fragmentManager, dialogClass.getName());
        return dialog;
    }
}
