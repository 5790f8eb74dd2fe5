/*
 * Single callback that hands over a MediaProjection once it is ready.
 */
package com.rentevio.smartclass.student;

import android.media.projection.MediaProjection;

public interface ProjectionListener {

    void onProjectionReady(MediaProjection projection);

}
