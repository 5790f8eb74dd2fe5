package com.rentevio.smartclass.msg;

import com.msg.core.message.Message2;

/**
 * Starts (action 1) the teacher's desktop broadcast from host:port, or ends it (action 0). With
 * hosts, the first of them that answers on port is used.
 */
public class MsgHDDesktopLive extends Message2 {
    public int action;
    public String host;
    public int port;
    public String[] hosts;
}
