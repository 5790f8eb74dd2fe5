/*
 * Builds, stores and reads chat messages per peer in the "messages" table of a LocalDatabase. The
 * create methods only build outgoing ChatMessage objects with a random UUID and the current time;
 * nothing is stored until saveMessage or saveMessages is called. All writes go through insert and
 * all message reads go through query, so the two must agree on column names and order. Reads are
 * filtered by peer id.
 */
package com.rentevio.smartclass.student.chat;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rentevio.smartclass.student.chat.model.ChatMessage;
import com.rentevio.smartclass.student.chat.model.ChatPeer;
import com.rentevio.storage.db.LocalDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Chat messages per peer, kept in the messages table of the local database.
 */
public class ChatHistory {

    private final LocalDatabase db;

    public ChatHistory(LocalDatabase db) {
        this.db = db;
    }

    /**
     * Every message built here is marked outgoing, and unread keeps its default false.
     */
    private static ChatMessage create(ChatPeer peer, int type, String text, String path) {
        ChatMessage msg = new ChatMessage();
        msg.id = UUID.randomUUID().toString();
        msg.peerId = peer.id;
        msg.type = type;
        msg.text = text;
        msg.path = path;
        msg.createdAt = new Date();
        msg.outgoing = true;
        return msg;
    }

    public ChatMessage createTextMessage(ChatPeer peer, String text) {
        return create(peer, ChatMessage.TYPE_TEXT, text, null);
    }

    public ChatMessage createImageMessage(ChatPeer peer, File file) {
        // For image and file messages, text holds the bare file name and path holds the absolute
        // path.
        return create(peer, ChatMessage.TYPE_IMAGE, file.getName(), file.getAbsolutePath());
    }

    public ChatMessage createFileMessage(ChatPeer peer, File file) {
        return create(peer, ChatMessage.TYPE_FILE, file.getName(), file.getAbsolutePath());
    }

    private static void insert(SQLiteDatabase sdb, ChatMessage msg) {
        ContentValues values = new ContentValues();
        values.put("id", msg.id);
        values.put("peer_id", msg.peerId);
        values.put("type", msg.type);
        values.put("text", msg.text);
        values.put("path", msg.path);
        // Stored as epoch milliseconds, the same unit loadMessagesBefore compares against.
        values.put("created_at", msg.createdAt.getTime());
        values.put("outgoing", msg.outgoing ? 1 : 0);
        values.put("unread", msg.unread ? 1 : 0);
        // CONFLICT_REPLACE overwrites a conflicting row instead of failing, so saving an already
        // stored message updates it.
        sdb.insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void saveMessage(ChatMessage message) {
        insert(db.getWritableDatabase(), message);
    }

    public void saveMessages(List<ChatMessage> msgs) {
        SQLiteDatabase sdb = db.getWritableDatabase();
        // All rows are written in one transaction. If any insert throws, endTransaction runs
        // without setTransactionSuccessful and the whole batch is rolled back.
        sdb.beginTransaction();
        try {
            for (ChatMessage msg : msgs) {
                insert(sdb, msg);
            }
            sdb.setTransactionSuccessful();
        } finally {
            sdb.endTransaction();
        }
    }

    /**
     * Reads columns by index 0 to 7. Any SQL passed here must select id, peer_id, type, text,
     * path, created_at, outgoing, unread in exactly that order.
     */
    private List<ChatMessage> query(String sql, String... args) {
        List<ChatMessage> list = new ArrayList<>();
        Cursor c = db.getReadableDatabase().rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                ChatMessage msg = new ChatMessage();
                msg.id = c.getString(0);
                msg.peerId = c.getString(1);
                msg.type = c.getInt(2);
                msg.text = c.getString(3);
                msg.path = c.getString(4);
                msg.createdAt = new Date(c.getLong(5));
                msg.outgoing = c.getInt(6) != 0;
                msg.unread = c.getInt(7) != 0;
                list.add(msg);
            }
        } finally {
            // Closes the cursor even when reading a row throws.
            c.close();
        }
        return list;
    }

    /**
     * Oldest first.
     */
    public List<ChatMessage> loadMessages(ChatPeer peer) {
        // rowid breaks ties between messages created in the same millisecond, keeping them in
        // insertion order.
        return query("SELECT id, peer_id, type, text, path, created_at, outgoing, unread FROM messages"
                + " WHERE peer_id = ? ORDER BY created_at, rowid", peer.id);
    }

    /**
     * The last count messages older than date, oldest first.
     */
    public List<ChatMessage> loadMessagesBefore(ChatPeer peer, Date date, int count) {
        // Sorts newest first so LIMIT keeps the newest count rows before date, and the reverse
        // below restores oldest-first order. For example, with messages at 1, 2, 3, 4 and 5 ms,
        // date 5 and count 2, the query returns 4 then 3, which becomes 3, 4.
        List<ChatMessage> list = query("SELECT id, peer_id, type, text, path, created_at, outgoing, unread FROM messages"
                        + " WHERE peer_id = ? AND created_at < ? ORDER BY created_at DESC, rowid DESC LIMIT ?",
                peer.id, String.valueOf(date.getTime()), String.valueOf(count));
        Collections.reverse(list);
        return list;
    }

    public int getUnreadCount(ChatPeer peer) {
        Cursor c = db.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM messages WHERE peer_id = ? AND unread = 1",
                new String[]{peer.id});
        try {
            // An empty cursor yields 0.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    public void clearHistory(ChatPeer peer) {
        // Removes every stored message for this peer, read or unread.
        db.getWritableDatabase().delete("messages", "peer_id = ?", new String[]{peer.id});
    }
}
