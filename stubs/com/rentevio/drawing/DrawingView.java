/*
 * Stand-in for the classroom drawing library's canvas view (not served by any registry): finger
 * strokes over a background colour and an optional image, an eraser, undo/redo and rotation by
 * quarter turns.
 */
package com.rentevio.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class DrawingView extends View {

    private final List<Stroke> strokes = new ArrayList<>();
    private final List<Stroke> undone = new ArrayList<>();
    private final Matrix imageMatrix = new Matrix();
    private Bitmap image;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
    private Stroke current;
    private boolean eraser;

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows image under the strokes, placed by scaleType (FIT_XY stretches, others fit centred). */
    public void setImage(Bitmap image, ImageView.ScaleType scaleType) {
        this.image = image;
        this.scaleType = scaleType;
        invalidate();
    }

    public void setEraser(boolean eraser) {
        this.eraser = eraser;
    }

    public boolean isEraser() {
        return eraser;
    }

    public void clear() {
        strokes.clear();
        undone.clear();
        invalidate();
    }

    public void undo() {
        if (!strokes.isEmpty()) {
            undone.add(strokes.remove(strokes.size() - 1));
            invalidate();
        }
    }

    public void redo() {
        if (!undone.isEmpty()) {
            strokes.add(undone.remove(undone.size() - 1));
            invalidate();
        }
    }

    /** Turns the image and the strokes by degrees (a multiple of 90) about the view's centre. */
    public void rotate(int degrees) {
        if (image != null) {
            Matrix m = new Matrix();
            m.postRotate(degrees);
            image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), m, true);
        }
        Matrix m = new Matrix();
        m.postRotate(degrees, getWidth() / 2f, getHeight() / 2f);
        for (Stroke s : strokes) {
            s.path.transform(m);
        }
        for (Stroke s : undone) {
            s.path.transform(m);
        }
        invalidate();
    }

    /** The drawing as it is shown: background, image and strokes. */
    public Bitmap getBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        draw(canvas);
        return bitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                current = new Stroke(eraser);
                current.path.moveTo(x, y);
                strokes.add(current);
                undone.clear();
                break;
            case MotionEvent.ACTION_MOVE:
                if (current != null) {
                    current.path.lineTo(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (current != null) {
                    current.path.lineTo(x, y);
                    current = null;
                }
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (image != null) {
            imageMatrix.setRectToRect(new RectF(0, 0, image.getWidth(), image.getHeight()),
                    new RectF(0, 0, getWidth(), getHeight()),
                    scaleType == ImageView.ScaleType.FIT_XY ? Matrix.ScaleToFit.FILL : Matrix.ScaleToFit.CENTER);
            canvas.drawBitmap(image, imageMatrix, null);
        }
        // Strokes go on their own layer so the eraser clears strokes only, not the image.
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        for (Stroke s : strokes) {
            canvas.drawPath(s.path, s.paint);
        }
        canvas.restoreToCount(layer);
    }

    private static final class Stroke {
        final Path path = new Path();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Stroke(boolean eraser) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            if (eraser) {
                paint.setStrokeWidth(40);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            } else {
                paint.setStrokeWidth(6);
                paint.setColor(Color.RED);
            }
        }
    }
}
