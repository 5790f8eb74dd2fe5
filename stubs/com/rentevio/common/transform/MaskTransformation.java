/*
 * Stand-in for com.rentevio.common.transform.MaskTransformation (vendor common library, not served):
 * a Glide transformation that cuts the bitmap to the shape of a mask drawable, in grey when asked.
 */
package com.rentevio.common.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Draws the mask drawable at the output size, then draws the source scaled to that size over it
 * with SRC_IN, so the image keeps only the mask's opaque pixels, with zero saturation when gray is
 * set.
 */
public class MaskTransformation extends BitmapTransformation {

    private static final String ID = "com.rentevio.common.transform.MaskTransformation";

    private final Context context;
    private final int maskRes;
    private final boolean gray;

    public MaskTransformation(Context context, int maskRes, boolean gray) {
        this.context = context.getApplicationContext();
        this.maskRes = maskRes;
        this.gray = gray;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        Bitmap result = pool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        result.setHasAlpha(true);
        Canvas canvas = new Canvas(result);
        Drawable mask = context.getResources().getDrawable(maskRes);
        mask.setBounds(0, 0, outWidth, outHeight);
        mask.draw(canvas);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        if (gray) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        }
        canvas.drawBitmap(Bitmap.createScaledBitmap(toTransform, outWidth, outHeight, true), 0, 0, paint);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MaskTransformation && ((MaskTransformation) o).maskRes == maskRes
                && ((MaskTransformation) o).gray == gray;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() + maskRes * 10 + (gray ? 1 : 0);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update((ID + maskRes + gray).getBytes(Charset.forName("UTF-8")));
    }
}
