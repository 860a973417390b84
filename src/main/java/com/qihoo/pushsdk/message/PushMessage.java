package com.qihoo.pushsdk.message;

import com.qihoo.push.transport.MessageCallback;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A push message: short version, short opCode; then (opCode 1 ends here) short length and that many
 * bytes of "key:value\n" properties; then (opCodes 4, 6, 7, 9, 16, 17 end here) int length and the
 * entries, each long id, int type, int length and the content.
 */
public class PushMessage {
    private final short version;
    private final short opCode;
    private final Map<String, String> properties = new LinkedHashMap<>();
    private final List<MessageEntry> entries = new ArrayList<>();
    private ByteBuffer buffer;
    /** For a request that waits for an answer: milliseconds to wait, and who hears when none came. */
    public long timeout;
    public MessageCallback callback;

    public PushMessage(short version, short opCode) {
        this.version = version;
        this.opCode = opCode;
    }

    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    public String getProperty(String key) {
        return properties.get(key);
    }

    public void addEntry(MessageEntry entry) {
        entries.add(entry);
    }

    public List<MessageEntry> getEntries() {
        return entries;
    }

    /** The encoded message; the same buffer on each call, so a partly written one goes on where it stopped. */
    public synchronized ByteBuffer toBuffer() {
        if (buffer != null) {
            return buffer;
        }
        StringBuilder props = new StringBuilder();
        for (Map.Entry<String, String> p : properties.entrySet()) {
            props.append(p.getKey()).append(':').append(p.getValue()).append('\n');
        }
        byte[] propBytes = props.toString().getBytes(Charset.forName("UTF-8"));
        int bodyLength = 0;
        for (MessageEntry e : entries) {
            bodyLength += 16 + e.content.length;
        }
        ByteBuffer out = ByteBuffer.allocate(4 + 2 + propBytes.length + 4 + bodyLength);
        out.putShort(version).putShort(opCode);
        if (opCode != 1) {
            out.putShort((short) propBytes.length).put(propBytes);
            if (opCode != 4 && opCode != 6 && opCode != 7 && opCode != 9 && opCode != 16 && opCode != 17) {
                out.putInt(bodyLength);
                for (MessageEntry e : entries) {
                    out.putLong(e.id).putInt(e.type).putInt(e.content.length).put(e.content);
                }
            }
        }
        out.flip();
        buffer = out;
        return buffer;
    }

    @Override
    public String toString() {
        return "PushMessage{version=" + version + ", opCode=" + opCode + ", properties=" + properties
                + ", entries=" + entries.size() + "}";
    }
}
