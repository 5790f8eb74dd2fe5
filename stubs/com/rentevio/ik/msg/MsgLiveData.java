/*
 * Stand-in for the classroom client library's live-stream frame message (not served by any
 * registry): one encoded frame, dataLength bytes of data.
 */
package com.rentevio.ik.msg;

import com.netlib.stream.msg.Message;

public class MsgLiveData extends Message {
    public byte[] data;
    public int dataLength;
    public boolean keyFrame;
}
