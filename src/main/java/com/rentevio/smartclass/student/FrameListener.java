/*
 * Callbacks delivering a display's frame as byte-array chunks with size and type, and single
 * images as bytes.
 */
package com.rentevio.smartclass.student;

import java.util.List;

public interface FrameListener {

    void onFrame(int displayId, int width, int height, int type, List<byte[]> frame);

    void onImage(byte[] bytes);

}
