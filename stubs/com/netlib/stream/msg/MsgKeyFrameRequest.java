/*
 * Stand-in for the stream library's key-frame request (not served by any registry): a client asks
 * the stream server to send a key frame next.
 */
package com.netlib.stream.msg;

public class MsgKeyFrameRequest extends Message {
}
