package com.rentevio.smartclass.msg;

import com.msg.core.message.Message2;

/**
 * Asks the student to cast its screen to host:port (action 1), or to stop (action 0). With hosts,
 * the first of them that answers on port is used.
 */
public class MsgHDDemon extends Message2 {
    public int action;
    public String host;
    public int port;
    public String[] hosts;
}
