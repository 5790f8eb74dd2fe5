/*
 * Hosts a drawing board whose tool bar buttons each map, by position, to one Tool value. When a
 * button is clicked, the fragment first looks for a listener registered for that tool and runs it
 * in place of the built-in action, so a host screen can replace any tool. The built-in actions
 * work on the DrawingView: the image tool goes through the system content picker and returns in
 * onActivityResult, and the save tool writes a JPEG file and reports the result with a toast.
 * Methods that touch views need onCreateView to have run first, because that is where the view
 * fields and the fragment's view are set up.
 */
package com.rentevio.smartclass.student;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.rentevio.common.util.ImageUtils;
import com.rentevio.drawing.DrawingView;
import com.rentevio.jqkjnet.student.R;
import com.rentevio.smartclass.student.discovery.FileOpener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A drawing board: a DrawingView and a tool bar with one button per Tool. Each button does what
 * its tool's name says unless a listener was set for it with setToolClickListener.
 */
public class DrawingFragment extends Fragment {

    /**
     * The declaration order matters: each ordinal indexes both TOOL_IDS and toolListeners, so a
     * new tool needs its button id added at the same position.
     */
    public enum Tool {
        IMAGE, ROTATE_CW, ROTATE_CCW, ERASER, UNDO, REDO, SAVE
    }

    /**
     * Request code that links the image picker's result in onActivityResult back to the IMAGE
     * tool.
     */
    private static final int REQUEST_IMAGE = 1;
    // Button ids in Tool order.
    private static final int[] TOOL_IDS = {
            R.id.drawingToolImage, R.id.drawingToolRotateCw, R.id.drawingToolRotateCcw,
            R.id.drawingToolEraser, R.id.drawingToolUndo, R.id.drawingToolRedo, R.id.drawingToolSave
    };

    /**
     * One optional override per Tool, indexed by ordinal; a null entry means the built-in action
     * runs.
     */
    private final View.OnClickListener[] toolListeners = new View.OnClickListener[TOOL_IDS.length];
    private DrawingView drawingView;
    private View toolbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.student_fragment_drawing, container, false);
        drawingView = root.findViewById(R.id.drawingView);
        toolbar = root.findViewById(R.id.drawingToolbar);
        for (final Tool tool : Tool.values()) {
            // The listener reads toolListeners at click time, so setToolClickListener takes effect
            // whether it is called before or after the view exists.
            root.findViewById(TOOL_IDS[tool.ordinal()]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    View.OnClickListener listener = toolListeners[tool.ordinal()];
                    if (listener != null) {
                        listener.onClick(view);
                    } else {
                        runTool(tool, view);
                    }
                }
            });
        }
        return root;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result without data, leaves the board unchanged.
        if (requestCode == REQUEST_IMAGE && resultCode == Activity.RESULT_OK && data != null) {
            loadImage(data.getData());
        }
    }

    public void setBackgroundColorResource(int colorRes) {
        drawingView.setBackgroundColor(ContextCompat.getColor(getContext(), colorRes));
    }

    /** Shows the image under the drawing, placed by scaleType. */
    public void setBackgroundImage(Uri uri, ImageView.ScaleType scaleType) {
        // decode gives null for a null uri or an unreadable stream, and that null goes to setImage
        // as it is.
        drawingView.setImage(decode(uri), scaleType);
    }

    /** Starts a new drawing on the image, fitted into the board. */
    public void loadImage(Uri uri) {
        // Clearing first drops the strokes of the previous drawing before the new image goes under
        // it.
        drawingView.clear();
        drawingView.setImage(decode(uri), ImageView.ScaleType.FIT_CENTER);
    }

    public void hideTools(Tool... tools) {
        for (Tool tool : tools) {
            // GONE rather than INVISIBLE, so the remaining buttons close up the space; getView()
            // must already exist.
            getView().findViewById(TOOL_IDS[tool.ordinal()]).setVisibility(View.GONE);
        }
    }

    /**
     * For drawing over other content: the board lets what lies under it show, and the tools that
     * change the board's own image are hidden.
     */
    public void enableOverlayMode() {
        // Only the fragment's root background is cleared here; the board's own color is set
        // separately through setBackgroundColorResource.
        getView().setBackgroundColor(Color.TRANSPARENT);
        hideTools(Tool.IMAGE, Tool.ROTATE_CW, Tool.ROTATE_CCW);
    }

    public void setToolClickListener(Tool tool, View.OnClickListener listener) {
        toolListeners[tool.ordinal()] = listener;
    }

    public void setToolbarVisible(boolean visible) {
        toolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * button is the clicked view, and only ERASER uses it, to mirror its on/off state.
     */
    private void runTool(Tool tool, View button) {
        switch (tool) {
            case IMAGE:
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_IMAGE);
                break;
            case ROTATE_CW:
                drawingView.rotate(90);
                break;
            case ROTATE_CCW:
                drawingView.rotate(-90);
                break;
            case ERASER:
                // Toggles the eraser and then reads it back, so the button's selected state
                // matches what the view actually holds.
                drawingView.setEraser(!drawingView.isEraser());
                button.setSelected(drawingView.isEraser());
                break;
            case UNDO:
                drawingView.undo();
                break;
            case REDO:
                drawingView.redo();
                break;
            case SAVE:
                saveDrawing();
                break;
        }
    }

    private void saveDrawing() {
        // The name comes from ImageUtils.generateName with a .jpg suffix; mkdirs creates the
        // drawings folder on the first save and has no effect if the folder exists.
        File file = new File(FileOpener.drawingsDir, ImageUtils.generateName(null) + ".jpg");
        file.getParentFile().mkdirs();
        boolean success = false;
        try (OutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 90; success stays false if compress reports failure or the stream
            // throws, and the toast below shows either outcome.
            success = drawingView.getBitmap().compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Toast.makeText(getContext(), success ? R.string.drawing_save_successful : R.string.drawing_save_failure,
                Toast.LENGTH_SHORT).show();
    }

    private Bitmap decode(Uri uri) {
        if (uri == null) {
            return null;
        }
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
