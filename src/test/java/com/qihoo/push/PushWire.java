/*
 * Builds bytes in the push wire format for the connection tests, big-endian through
 * DataOutputStream. A message is a short 5, a short op, then the properties as a short length plus
 * bytes when given, then an int total length followed by the entries when there are any. An entry
 * is a long id, an int type, an int content length and the content. For example, message(6,
 * "id:7\n") is 2+2+2+5 = 11 bytes. concat joins finished byte arrays.
 */
package com.qihoo.push;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Bytes as the push server writes them: header, "key:value" lines, then (when given) the entries. */
public final class PushWire {
    public static byte[] message(int op, String props, byte[]... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The leading short is always 5, the same value the connection test gives PushMessage.
        out.writeShort(5);
        out.writeShort(op);
        if (props != null) {
            // The length counts chars, while writeBytes keeps only the low byte of each char, so
            // the two agree only for single-byte text.
            out.writeShort(props.length());
            out.writeBytes(props);
        }
        // With no entries, not even the length field is written.
        if (entries.length > 0) {
            int length = 0;
            for (byte[] e : entries) {
                length += e.length;
            }
            // The sum of the entries' sizes: entry(9, 3, "ab") is 8+4+4+2 = 18 bytes.
            out.writeInt(length);
            for (byte[] e : entries) {
                out.write(e);
            }
        }
        return bytes.toByteArray();
    }

    public static byte[] entry(long id, int type, String content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(id);
        out.writeInt(type);
        // Like props, the length counts chars and writeBytes writes one byte per char.
        out.writeInt(content.length());
        out.writeBytes(content);
        return bytes.toByteArray();
    }

    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            // Lets a test send, for example, two messages in one write.
            bytes.write(p, 0, p.length);
        }
        return bytes.toByteArray();
    }
}
