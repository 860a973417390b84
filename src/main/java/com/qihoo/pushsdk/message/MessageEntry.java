package com.qihoo.pushsdk.message;

/** One entry of a message body: id, type and content bytes. */
public class MessageEntry {
    public final long id;
    public final int type;
    public final byte[] content;

    public MessageEntry(long id, int type, byte[] content) {
        this.id = id;
        this.type = type;
        this.content = content;
    }
}
