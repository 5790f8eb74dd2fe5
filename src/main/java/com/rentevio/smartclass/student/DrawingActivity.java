/*
 * Hosts a DrawingFragment in one of two modes chosen by the static_frame extra. Static mode draws
 * over a fixed background image from the intent data, with some tools hidden and the back key
 * disabled. Otherwise the image in the intent data is loaded for normal editing.
 */
package com.rentevio.smartclass.student;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.rentevio.jqkjnet.student.R;

public class DrawingActivity extends WakeableActivity {
    /**
     * Set once in onCreate; while it is true the back key is swallowed.
     */
    private boolean staticFrame;

    @Override
    public void onBackPressed() {
        if (!staticFrame) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_activity_drawing);
        DrawingFragment fragment = (DrawingFragment) getSupportFragmentManager()
                .findFragmentById(R.id.drawingFragment);
        final Intent intent = getIntent();
        // The mode defaults to normal editing when the extra is absent.
        staticFrame = intent.getBooleanExtra("static_frame", false);
        if (staticFrame) {
            fragment.setBackgroundColorResource(android.R.color.white);
            // FIT_XY stretches the image to fill the view without keeping its aspect ratio.
            fragment.setBackgroundImage(intent.getData(), ImageView.ScaleType.FIT_XY);
            fragment.hideTools(DrawingFragment.Tool.IMAGE,
                    DrawingFragment.Tool.ROTATE_CW,
                    DrawingFragment.Tool.ROTATE_CCW,
                    DrawingFragment.Tool.ERASER,
                    DrawingFragment.Tool.UNDO,
                    DrawingFragment.Tool.REDO
            );
        } else {
            fragment.loadImage(intent.getData());
        }
    }
}
