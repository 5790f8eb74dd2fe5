/*
 * Stand-in for the classroom client library's live-stream header message (not served by any
 * registry): the size, frame rate and bit rate of the stream that follows.
 */
package com.rentevio.ik.msg;

import com.netlib.stream.msg.Message;

public class MsgLiveOpen extends Message {
    public int width;
    public int height;
    public int frameRate;
    public int bitrate;
}
