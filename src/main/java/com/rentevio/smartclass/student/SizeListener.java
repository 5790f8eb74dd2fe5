/*
 * Single callback reporting a new width and height.
 */
package com.rentevio.smartclass.student;

public interface SizeListener {

    void onResize(int width, int height);

}
