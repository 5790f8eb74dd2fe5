/*
 * Single-line text input dialog built on SimpleDialogFragment. InputBuilder writes the default
 * text, input type and hint resource into the fragment arguments. build() reads them back,
 * installs an EditText with the text preselected, and getInputText returns what the user typed.
 * Dismissing hides the soft keyboard first.
 */
package com.rentevio.smartclass.student;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.avast.android.dialogs.core.BaseDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;

public class TextInputDialog extends SimpleDialogFragment {

    public static TextInputDialog.InputBuilder create(Context context, FragmentManager fragmentManager) {
        return new TextInputDialog.InputBuilder(context, fragmentManager, TextInputDialog.class);
    }

    private EditText inputField;
    /**
     * The default from the arguments, or "" when there is none; later replaced by whatever
     * getInputText reads.
     */
    private String content;

    @Override
    protected BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
        // Made only inside build(), so inputField is null until the dialog has been built.
        inputField = new EditText(builder.getLayoutInflater().getContext());
        inputField.setMaxLines(1);
        final BaseDialogFragment.Builder result = super.build(builder);
        result.setView(inputField);
        int inputType = InputType.TYPE_CLASS_TEXT;
        int hint = 0;
        final Bundle arguments = getArguments();
        if (arguments != null) {
            // The fallbacks match the builder's defaults: TYPE_CLASS_TEXT, and 0 meaning no hint.
            inputType = arguments.getInt("input_type", InputType.TYPE_CLASS_TEXT);
            hint = arguments.getInt("hint", 0);
            content = arguments.getString("default_content", null);
        }
        if (content == null)
            content = "";
        inputField.setInputType(inputType);
        // A hint id of 0 gives an empty hint instead of calling getString(0), which would throw
        // Resources.NotFoundException.
        inputField.setHint(hint != 0 ? getString(hint) : "");
        inputField.setText(content);
        inputField.requestFocus();
        // With everything selected, the first keystroke replaces the default content.
        inputField.selectAll();
        return result;
    }

    @Override
    public void dismiss() {
        // Hidden before super.dismiss(), while the focused view still has its window token.
        View focusView = getDialog().getCurrentFocus();
        if (focusView != null && focusView instanceof TextView) {
            InputMethodManager imm = (InputMethodManager) focusView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
            }
        }
        super.dismiss();
    }

    /**
     * Needs build() to have run first; it also updates content.
     */
    public String getInputText() {
        content = inputField.getText().toString();
        return content;
    }

    public static class InputBuilder extends SimpleDialogFragment.SimpleDialogBuilder {

        private String defaultContent;
        private int inputType = InputType.TYPE_CLASS_TEXT;
        private int hintRes;

        InputBuilder(Context context, FragmentManager fragmentManager, Class<? extends SimpleDialogFragment> dialogClass) {
            super(context, fragmentManager, dialogClass);
        }

        /**
         * These keys and defaults must stay in step with the reads in build().
         */
        @Override
        protected Bundle prepareArguments() {
            Bundle b = super.prepareArguments();
            b.putString("default_content", defaultContent);
            b.putInt("input_type", inputType);
            b.putInt("hint", hintRes);
            return b;
        }

        public InputBuilder setDefaultContent(String defaultContent) {
            this.defaultContent = defaultContent;
            return this;
        }

        @Override
        protected InputBuilder self() {
            return this;
        }

        public InputBuilder setHintRes(int hintRes) {
            this.hintRes = hintRes;
            return this;
        }
    }
}
