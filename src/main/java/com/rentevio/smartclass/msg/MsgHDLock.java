package com.rentevio.smartclass.msg;

import com.msg.core.message.Message2;

/**
 * Locks (true) or unlocks (false) the student's screen.
 */
public class MsgHDLock extends Message2 {
    public boolean lock;
}
