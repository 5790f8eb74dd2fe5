/*
 * Callbacks for a student controller being attached or detached, for state changes, and for user
 * profile updates.
 */
package com.rentevio.smartclass.student;

public interface AvatarListener {

    void onControllerAttached(StudentController controller);

    void onControllerDetached(StudentController controller);

    void onStateChanged(int newState);

    void onUserUpdated(String userId, String name, String roomId, String avatarUrl);

}
