/*
 * Chat event receiver: it filters which messages it accepts, and it takes batches of peers with an
 * unread count and message recalls.
 */
package com.rentevio.smartclass.student;

import com.rentevio.smartclass.student.chat.model.ChatMessage;
import com.rentevio.smartclass.student.chat.model.ChatPeer;

public interface ChatListener {

    boolean canHandle(ChatMessage msg);

    void onMessages(String id, String unreadCount, ChatPeer[] chatList);

    void onMessageRecalled(ChatMessage message);
}
