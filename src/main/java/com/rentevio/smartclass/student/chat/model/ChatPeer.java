package com.rentevio.smartclass.student.chat.model;

/**
 * The other side of a conversation: a teacher or a classmate.
 */
public class ChatPeer {

    public String id;
    public String name;

    public ChatPeer(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
