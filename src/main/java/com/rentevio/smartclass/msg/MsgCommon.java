package com.rentevio.smartclass.msg;

import com.msg.core.message.Message2;

/**
 * System command: 0 release, 1 shutdown, -1 logged in elsewhere.
 */
public class MsgCommon extends Message2 {
    public int action;
}
