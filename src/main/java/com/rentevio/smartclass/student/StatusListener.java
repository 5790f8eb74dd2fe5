/*
 * Callback reporting a new width and height together with the controller they belong to.
 */
package com.rentevio.smartclass.student;

public interface StatusListener {

    void onSizeChanged(StudentController controller, int width, int height);

}
