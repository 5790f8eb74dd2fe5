/*
 * Stand-in for com.rentevio.common.util.ImageUtils (the vendor's common library, not served by a registry):
 * URL encoding, query parameter replacement, unique file names and tinted drawables.
 */
package com.rentevio.common.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class ImageUtils {

    public static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the uri with every value of key replaced by the one given (key dropped when value is null).
     */
    public static Uri replaceQueryParameter(Uri uri, String key, String value) {
        final Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String name : uri.getQueryParameterNames()) {
            if (!name.equals(key)) {
                for (String v : uri.getQueryParameters(name)) {
                    builder.appendQueryParameter(name, v);
                }
            }
        }
        if (value != null) {
            builder.appendQueryParameter(key, value);
        }
        return builder.build();
    }

    /**
     * A unique file base name: prefix (if any), time stamp and a random part.
     */
    public static String generateName(String prefix) {
        final String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        final String name = time + "_" + UUID.randomUUID().toString().substring(0, 8);
        return prefix != null ? prefix + name : name;
    }

    public static Drawable tintDrawable(Context context, int drawableRes, int colorRes) {
        final Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableRes).mutate());
        DrawableCompat.setTintList(drawable, ContextCompat.getColorStateList(context, colorRes));
        return drawable;
    }
}
