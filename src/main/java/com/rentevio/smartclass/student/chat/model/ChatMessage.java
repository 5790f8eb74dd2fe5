package com.rentevio.smartclass.student.chat.model;

import java.util.Date;

/**
 * One chat message exchanged with a peer; path names the image or file of those types.
 */
public class ChatMessage {

    public static final int TYPE_TEXT = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_FILE = 2;

    public String id;
    public String peerId;
    public int type;
    public String text;
    public String path;
    public Date createdAt;
    public boolean outgoing;
    public boolean unread;
}
