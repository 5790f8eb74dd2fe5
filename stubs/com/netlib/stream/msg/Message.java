/*
 * Stand-in for the stream library's message base (not served by any registry). A message is the
 * Gson JSON of its public fields plus its class name: {"type": "<class>", "data": {...}}.
 */
package com.netlib.stream.msg;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

public abstract class Message {

    private static final Gson GSON = new Gson();

    public byte[] toBytes() {
        JsonObject root = new JsonObject();
        root.addProperty("type", getClass().getName());
        root.add("data", GSON.toJsonTree(this));
        return GSON.toJson(root).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns the message, or null for anything that is not a known message.
     */
    public static Message fromBytes(byte[] data, int offset, int length) {
        try {
            JsonObject root = new JsonParser().parse(new String(data, offset, length, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            Class<?> type = Class.forName(root.get("type").getAsString(), false, Message.class.getClassLoader());
            if (Message.class.isAssignableFrom(type)) {
                return (Message) GSON.fromJson(root.get("data"), type);
            }
        } catch (Exception e) {
            // not a message
        }
        return null;
    }
}
