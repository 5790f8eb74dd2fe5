/*
 * Robolectric tests for the answer sheet and the text input dialog. open() builds a new
 * SheetActivity, adds an AnswerSheetFragment set up by type with four options and two questions,
 * and returns the answer-sheet container, whose children are the question rows; option() then
 * picks one control in a row. Answers reach the test only through onSubmit, which stores them in
 * the activity, so each check reads activity.answers after clickSubmit. The dialog test builds its
 * dialog through the builder chain, runs it on the main looper and finds its views by their text.
 */
package com.rentevio.smartclass.student;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.rentevio.jqkjnet.student.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SheetAndDialogTest {

    public static class SheetActivity extends FragmentActivity implements AnswerSheetFragment.OnSubmitListener {
        /**
         * Starts as {"none"} so a test can tell whether onSubmit was called: the hidden-submit
         * test expects this value unchanged, while the Essay case expects it replaced by null.
         */
        String[] answers = {"none"};

        @Override
        public void onSubmit(AnswerSheetFragment fragment, String[] answers) {
            this.answers = answers;
        }
    }

    private SheetActivity activity;
    private AnswerSheetFragment sheet;

    /**
     * Each call makes a new activity and sheet and overwrites both fields, so later checks always
     * read the newest ones.
     */
    private ViewGroup open(String type) {
        activity = Robolectric.buildActivity(SheetActivity.class).setup().get();
        Bundle args = new Bundle();
        args.putString("qa_type", type);
        args.putInt("qa_option_count", 4);
        args.putInt("qa_question_count", 2);
        sheet = new AnswerSheetFragment();
        sheet.setArguments(args);
        // commitNow adds the fragment at once, which is why getView() on the next line already
        // holds the sheet's views.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, sheet).commitNow();
        return sheet.getView().findViewById(R.id.answerSheet);
    }

    /**
     * A row with an R.id.options group gives its k-th control; a row without one, such as a Blank
     * row, gives its second child and ignores k.
     */
    private static View option(ViewGroup rows, int row, int k) {
        ViewGroup options = rows.getChildAt(row).findViewById(R.id.options);
        return options != null ? options.getChildAt(k) : ((ViewGroup) rows.getChildAt(row)).getChildAt(1);
    }

    @Test
    public void eachTypeBuildsRowsAndSubmitGivesOneAnswerPerRow() {
        // Each case holds the type, the expected answer for row 0 and the expected answer for row
        // 1, which is left untouched. Choice answers have one character per option: MultipleChoice
        // checks options 3 and 1 and expects "0101", SingleChoice checks option 3 and expects
        // "0001", and YesNo has two options, so length - 1 is 1 and gives "01".
        String[][] cases = {{"MultipleChoice", "0101", "0000"}, {"SingleChoice", "0001", "0000"},
                {"YesNo", "01", "00"}, {"Blank", "x", ""}};
        for (String[] c : cases) {
            ViewGroup rows = open(c[0]);
            assertEquals(2, rows.getChildCount());
            // The text " x " is expected back as "x", so the spaces around it are dropped, while
            // the empty second row gives "".
            if (c[0].equals("Blank")) {
                ((EditText) option(rows, 0, 0)).setText(" x ");
            } else {
                ((CompoundButton) option(rows, 0, c[1].length() - 1)).setChecked(true);
                if (c[0].equals("MultipleChoice")) ((CompoundButton) option(rows, 0, 1)).setChecked(true);
            }
            assertEquals(true, sheet.clickSubmit());
            // The type is the assertion message, so a failure names its case.
            assertEquals(c[0], Arrays.asList(c[1], c[2]), Arrays.asList(activity.answers));
        }
        // An Essay sheet hands null to onSubmit rather than an array.
        open("Essay");
        sheet.clickSubmit();
        assertNull(activity.answers);
    }

    @Test
    public void disabledOrHiddenSubmitDoesNothing() {
        ViewGroup rows = open("MultipleChoice");
        // Disabling answers reaches the controls of every row, shown here with the last option of
        // the second row, and makes clickSubmit report false.
        sheet.setAnswerEnabled(false);
        assertFalse(option(rows, 1, 3).isEnabled());
        assertFalse(sheet.clickSubmit());
        sheet.setAnswerEnabled(true);
        // With answers enabled again, an invisible submit button alone makes clickSubmit refuse.
        sheet.getView().findViewById(R.id.submit).setVisibility(View.INVISIBLE);
        assertFalse(sheet.clickSubmit());
        // Neither refused submit reached onSubmit.
        assertEquals("none", activity.answers[0]);
    }

    @Test
    public void textInputDialogShowsDefaultAndReturnsEditedText() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // show() is declared to return BaseDialogFragment, hence the cast.
        TextInputDialog dialog = (TextInputDialog) TextInputDialog.create(activity, activity.getSupportFragmentManager())
                .setDefaultContent("Tom").setHintRes(R.string.app_name).setPositiveButtonText("OK").show();
        // show() commits a fragment transaction that runs on the main looper; idling it creates
        // the dialog's views.
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> found = new ArrayList<>();
        dialog.getView().findViewsWithText(found, "Tom", View.FIND_VIEWS_WITH_TEXT);
        EditText input = (EditText) found.get(0);
        input.setText("Jerry");
        // The soft keyboard is shown here so the last assertion can check that closing the dialog
        // hides it.
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        imm.showSoftInput(input, 0);
        // findViewsWithText appends to found without clearing it, so the EditText stays at index 0
        // and the OK button lands at index 1.
        dialog.getView().findViewsWithText(found, "OK", View.FIND_VIEWS_WITH_TEXT);
        found.get(1).performClick();
        // Runs the dismissal that the click posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Jerry", dialog.getInputText());
        assertFalse(dialog.isAdded());
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }
}
