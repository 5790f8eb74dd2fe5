/*
 * Callbacks for being kicked or sent a remote event, each with a delay, and for disconnection.
 */
package com.rentevio.smartclass.student;

public interface ConnectionListener {

    void onKicked(String reason, int delay);

    void onRemoteEvent(String what, int delay);

    void onDisconnected();

}
