/*
 * Builds a question-answer sheet from the fragment arguments and passes the student's answers to a
 * listener. onCreateView reads the question type and counts, and one of the add methods inflates
 * one row per question into the placeholder layout. The two fields it sets are used by every later
 * call, so setAnswerEnabled and clickSubmit work only after the view exists. Tapping submit walks
 * each row with readAnswer to get one string per question. The array goes to the target fragment
 * or, failing that, the activity, whichever implements OnSubmitListener.
 */
package com.rentevio.smartclass.student;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.rentevio.common.util.ImageUtils;
import com.rentevio.jqkjnet.student.R;

public class AnswerSheetFragment extends Fragment {

    /**
     * Receives one string per answer row, in row order, or null when the sheet has no rows.
     */
    interface OnSubmitListener {
        void onSubmit(AnswerSheetFragment fragment, String[] answers);
    }

    private LinearLayout placeholder;
    private View submitButton;

    /**
     * Flattens one view subtree into an answer string by a depth-first walk in child order: each
     * CompoundButton adds "1" or "0", each EditText adds its trimmed text, and every other leaf
     * adds nothing. For example, a row whose only compound buttons are four checkboxes with B and
     * D ticked yields "0101".
     */
    private String readAnswer(View v) {
        if (v instanceof ViewGroup) {
            String answer = "";
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                answer += readAnswer(vg.getChildAt(i));
            }
            return answer;
        } else if (v instanceof CompoundButton) {
            return ((CompoundButton) v).isChecked() ? "1" : "0";
        } else if (v instanceof EditText) {
            return ((EditText) v).getText().toString().trim();
        }
        return "";
    }

    /**
     * Adds count rows, numbered from 1, each holding optionCount checkboxes lettered from A, so
     * several options per row can be ticked. optionCount must be at most 26, since charAt(k) past
     * Z throws.
     */
    private void addMultipleChoiceOptions(LayoutInflater inflater, int count, int optionCount) {
        Context context = inflater.getContext();
        for (int i = 0; i < count; i++) {
            View v = inflater.inflate(R.layout.qa_options_multiple_choice, placeholder, false);
            TextView index = v.findViewById(R.id.index);
            index.setText(String.valueOf(i + 1));
            LinearLayout options = v.findViewById(R.id.options);
            for (int k = 0; k < optionCount; k++) {
                CheckBox cb = (CheckBox) inflater.inflate(R.layout.qa_check_box, options, false);
                cb.setText(String.valueOf("ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(k)));
                cb.setBackground(ImageUtils.tintDrawable(context, R.drawable.ic_qa_option, R.color.qa_option));
                options.addView(cb);
            }
            placeholder.addView(v);
        }
    }

    /**
     * Builds the same row shape as the multiple-choice rows, but the buttons go into a RadioGroup
     * so at most one option per row stays checked; the 26-option limit holds here too.
     */
    private void addSingleChoiceOptions(LayoutInflater inflater, int count, int optionCount) {
        Context context = inflater.getContext();
        for (int i = 0; i < count; i++) {
            View v = inflater.inflate(R.layout.qa_options_single_choice, placeholder, false);
            TextView index = v.findViewById(R.id.index);
            index.setText(String.valueOf(i + 1));
            RadioGroup options = v.findViewById(R.id.options);
            for (int k = 0; k < optionCount; k++) {
                RadioButton rb = (RadioButton) inflater.inflate(R.layout.qa_radio_button, options, false);
                rb.setText(String.valueOf("ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(k)));
                rb.setBackground(ImageUtils.tintDrawable(context, R.drawable.ic_qa_option, R.color.qa_option));
                options.addView(rb);
            }
            placeholder.addView(v);
        }
    }

    /**
     * Yes/no rows reuse the two radio buttons already in the row layout, which must be the first
     * two children of its RadioGroup; only their backgrounds are set here.
     */
    private void addYesNoOptions(LayoutInflater inflater, int count) {
        Context context = inflater.getContext();
        for (int i = 0; i < count; i++) {
            View v = inflater.inflate(R.layout.qa_options_yes_no, placeholder, false);
            TextView index = v.findViewById(R.id.index);
            index.setText(String.valueOf(i + 1));
            RadioGroup options = v.findViewById(R.id.options);
            RadioButton yesButton = (RadioButton) options.getChildAt(0);
            yesButton.setBackground(ImageUtils.tintDrawable(context, R.drawable.ic_qa_option, R.color.qa_option));
            RadioButton noButton = (RadioButton) options.getChildAt(1);
            noButton.setBackground(ImageUtils.tintDrawable(context, R.drawable.ic_qa_option, R.color.qa_option));
            placeholder.addView(v);
        }
    }

    /**
     * Blank rows come straight from their layout with only the number filled in; any EditText in
     * that layout supplies the answer through readAnswer.
     */
    private void addBlankOptions(LayoutInflater inflater, int count) {
        for (int i = 0; i < count; i++) {
            View v = inflater.inflate(R.layout.qa_options_blank, placeholder, false);
            TextView index = v.findViewById(R.id.index);
            index.setText(String.valueOf(i + 1));
            placeholder.addView(v);
        }
        // Turns off the sheet's dividers for blank rows only; the other row types keep whatever
        // dividers the layout sets.
        placeholder.setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
    }

    /**
     * Changes only leaf views; the ViewGroups along the way keep their own enabled state.
     */
    private void setViewEnabled(View v, boolean enabled) {
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                setViewEnabled(vg.getChildAt(i), enabled);
            }
        } else {
            v.setEnabled(enabled);
        }
    }

    /**
     * Does nothing once the fragment has no activity, or when neither the target fragment nor the
     * activity implements OnSubmitListener. A listening target fragment takes precedence over the
     * activity, so only one of them is notified.
     */
    private void submit() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Fragment target = getTargetFragment();
            if (target != null && target instanceof OnSubmitListener) {
                OnSubmitListener listener = (OnSubmitListener) target;
                listener.onSubmit(this, collectAnswers());
            } else if (activity instanceof OnSubmitListener) {
                OnSubmitListener listener = (OnSubmitListener) activity;
                listener.onSubmit(this, collectAnswers());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.qa_fragment_answer_sheet, container, false);
        placeholder = v.findViewById(R.id.answerSheet);
        // Vertical so the question rows stack in the order they are added, which is also the order
        // of the answers array.
        placeholder.setOrientation(LinearLayout.VERTICAL);
        submitButton = v.findViewById(R.id.submit);
        submitButton.setActivated(true);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        // qa_type names a QuestionType constant; qa_option_count and qa_question_count default to
        // 0, which gives an empty sheet.
        Bundle args = getArguments();
        if (args != null) {
            QuestionType type = null;
            // valueOf throws for a missing or unknown type name; the exception is printed and type
            // stays null, so no rows are added.
            try {
                type = QuestionType.valueOf(args.getString("qa_type"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            int optionCount = args.getInt("qa_option_count", 0);
            int questionCount = args.getInt("qa_question_count", 0);
            // LongBlank and Photo have no branch here, so those types also produce an empty sheet.
            if (QuestionType.SingleChoice == type) {
                addSingleChoiceOptions(inflater, questionCount, optionCount);
            } else if (QuestionType.MultipleChoice == type) {
                addMultipleChoiceOptions(inflater, questionCount, optionCount);
            } else if (QuestionType.YesNo == type) {
                addYesNoOptions(inflater, questionCount);
            } else if (QuestionType.Blank == type) {
                addBlankOptions(inflater, questionCount);
            }
        }
        return v;
    }

    /**
     * Returns null rather than an empty array when there are no rows.
     */
    private String[] collectAnswers() {
        int rowCount = placeholder.getChildCount();
        if (rowCount > 0) {
            String[] answers = new String[rowCount];
            for (int i = 0; i < rowCount; i++) {
                View child = placeholder.getChildAt(i);
                answers[i] = readAnswer(child);
            }
            return answers;
        }
        return null;
    }

    /**
     * Locks or unlocks the submit button and every answer widget together.
     */
    public void setAnswerEnabled(boolean enabled) {
        submitButton.setEnabled(enabled);
        setViewEnabled(placeholder, enabled);
    }

    /**
     * Presses submit on the caller's behalf only when the button is enabled and visible, and
     * returns whether the click happened; performClick runs the same listener, so submit()
     * delivers the answers.
     */
    public boolean clickSubmit() {
        if (submitButton.isEnabled() && submitButton.getVisibility() == View.VISIBLE) {
            submitButton.performClick();
            return true;
        }
        return false;
    }
}
