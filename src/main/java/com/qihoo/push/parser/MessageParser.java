/*
 * Turns raw bytes from the push connection into PushMessage objects, keeping an incomplete tail
 * between calls in a static 1 MiB buffer. parse appends each new chunk after the kept bytes, then
 * parseMessages scans from the start. Each message has a version and opcode header; most opcodes
 * follow it with a length-prefixed block of "key:value" text lines, and some add a length-prefixed
 * list of binary entries. After each complete message the view is sliced so the next starts at
 * position 0, and keepUnparsed finally moves the rest of an unfinished message to the buffer's
 * front.
 */
package com.qihoo.push.parser;

import com.qihoo.push.transport.StreamParser;
import com.qihoo.pushsdk.message.MessageEntry;
import com.qihoo.pushsdk.message.PushMessage;
import com.qihoo.pushsdk.utils.AppContext;
import com.qihoo.pushsdk.utils.LogUtils;
import com.qihoo.qdas.QDasManager;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MessageParser implements StreamParser {
    private static final String TAG = "a";
    /**
     * Static, so all instances share one buffer; its limit marks the end of bytes still waiting to
     * be parsed, and the block below starts it empty.
     */
    private static ByteBuffer sharedBuffer = ByteBuffer
            .allocate(0x100000);
    static {
        sharedBuffer.limit(0);
    }

    private synchronized ByteBuffer appendToBuffer(ByteBuffer newData,
                                              int length) {
        // Drops the kept bytes if the chunk length is negative, larger than the source array, or
        // too big to fit after them. If it still does not fit the whole buffer, the chunk is
        // ignored and the empty buffer returned.
        if (length < 0 || length > newData.capacity()
                || length > sharedBuffer.capacity() - sharedBuffer.limit()) {
            clear();
            if (length < 0 || length > newData.capacity()
                    || length > sharedBuffer.capacity()) {
                return sharedBuffer;
            }
        }
        // Appends after the kept bytes and resets position to 0: 18 kept plus 40 new gives limit
        // 58, with the new bytes at 18 to 57.
        sharedBuffer.position(sharedBuffer.limit());
        sharedBuffer.limit(sharedBuffer.limit() + length);
        // Copies from index 0 of the source array whatever its position, so the caller's bytes
        // must begin there; NioConnection clears readBuffer before reading.
        sharedBuffer.put(newData.array(), 0, length);
        sharedBuffer.position(0);
        byte[] array = sharedBuffer.array();

        LogUtils.v(TAG,"!===start==append======================!");
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        // Logs every buffered byte at verbose level on each call.
        for(int i=0;i<sharedBuffer.limit();i++){
            sb.append(array[i]+",");
        }
        sb.append("]");
        LogUtils.v(TAG,sb.toString());
        LogUtils.v(TAG,"!===end==append======================!");

        return sharedBuffer;
    }

    @Override
    public List parse(ByteBuffer data, int length) {

        return parseMessages(appendToBuffer(data,length));
    }

    @SuppressWarnings("unchecked")
    private List parseMessages(ByteBuffer buffer) {
        List messages = new ArrayList();
        short opCode = 0;
        short version = 5;

        PushMessage message = null;
        short propertyLength = 0;

        try {
            while (buffer.hasRemaining()) {
                int length;
                int position = buffer.position();
                switch (position) {
                    case 0: {
                        if (buffer.remaining() < 4) {
                            return messages;
                        } else {
                            version = buffer.getShort();
                            LogUtils.v(TAG, "version:" + version);

                            opCode = buffer.getShort();
                            LogUtils.v(TAG, "opCode:" + opCode);

                            message = new PushMessage(version, opCode);
                            LogUtils.v(TAG, String.format(Locale.ENGLISH,
                                    "new message version:%d,opCode:%d", version,opCode));

                            // A bad header empties the buffer and throws. The catch below reports
                            // it, and keepUnparsed then finds the buffer empty and does nothing.
                            if(opCode<0 || opCode>20 || version!=5){
                                clear();
                                throw new IllegalArgumentException(String.format(
                                        Locale.ENGLISH,"opCode:%d is incorrect",opCode));
                            }

                            // Opcode 1 consists of the 4-byte header alone.
                            if(opCode==1) {
                                message.setProperty("op",String.valueOf(1));
                                messages.add(message);
                                if(buffer.hasRemaining()) {
                                    // The slice starts at the next message with position 0, and
                                    // its arrayOffset records where that message begins in the
                                    // shared array; keepUnparsed relies on that offset.
                                    buffer = buffer.slice();
                                    buffer.position(0);
                                }else{
                                    clear();
                                }
                            }
                            // Leaves position at 4, so the next pass enters case 4.
                            break;

                        }
                    }
                    case 4: {

                        if (buffer.remaining() < 2) {
                            return messages;
                        } else {
                            propertyLength = buffer.getShort();
                        }
                        // the property block follows at once (it may be empty: nothing left to read)
                    }
                    case 6: {
                        if(message == null){
                            message = new PushMessage(version, opCode);
                        }
                        message.setProperty("op",String.valueOf(opCode));

                        // Waits for the whole property block; otherwise it returns, and the
                        // message is parsed again once more bytes arrive.
                        if (propertyLength >= 0 && buffer.remaining() >= propertyLength) {
                            byte[] propBytes = new byte[propertyLength];
                            buffer.get(propBytes);
                            String propContent = new String(propBytes, 0,propertyLength, Charset.defaultCharset());
                            LogUtils.v(TAG, "propContent : " + propContent);
                            // Java's split drops trailing empty strings, so a final newline adds
                            // no empty line.
                            String[] lines = propContent.split("\n");

                            for (int i = 0; i < lines.length; i++) {
                                String line;
                                try{
                                    // The re-decoded line is only logged; the split below works on
                                    // the original line.
                                    line = new String(lines[i].getBytes(), "UTF-8");
                                }catch (Exception e){
                                    line = new String(lines[i].getBytes());
                                    QDasManager.onError(AppContext.getContext(), e, "error_qihoo");
                                }
                                LogUtils.v(TAG, String.format("push message property:%s",line));
                                String[] keyValue = lines[i].split(":");
                                // Keys starting with "addr" need exactly two colons, and the two
                                // parts after the key are joined back with ":". Other keys take
                                // one value, or an empty value when there is no colon; lines with
                                // more parts are ignored.
                                if (keyValue[0].startsWith("addr")) {
                                    if(keyValue.length==3) {
                                        message.setProperty(keyValue[0], keyValue[1]+":"+keyValue[2]);
                                    }
                                } else {
                                    if (keyValue.length == 2) {
                                        message.setProperty(keyValue[0], keyValue[1]);
                                    } else if (keyValue.length == 1) {
                                        message.setProperty(keyValue[0], "");
                                    }
                                }
                            }
                            LogUtils.d(TAG,"message parser : " + message.toString());
                            // These opcodes end after the property block and have no body.
                            if (opCode == 6 || opCode==7 || opCode==9
                                    || opCode==4 || opCode==16 || opCode==17) {
                                messages.add(message);
                                if(buffer.hasRemaining()) {
                                    buffer = buffer.slice();
                                    buffer.position(0);
                                }else{
                                    clear();
                                }

                                continue;
                            } else {
                                if(buffer.remaining() < 4){
                                    return messages;
                                }
                            }
                        } else {
                            return messages;
                        }
                        // the body follows at once (an empty property block leaves the position at 6)
                    }
                    default: {
                        if (buffer.position() < 6 || buffer.remaining() < 4) {
                            return messages;
                        }
                        LogUtils.d(TAG, String.format(Locale.ENGLISH,
                                "property length:%d,position:%d,length:%d",
                                propertyLength, buffer.position(), buffer.limit()));

                        // The body length covers all entries and must have fully arrived before
                        // any entry is read: 26 holds one entry with 10 content bytes, 16 header
                        // bytes plus 10.
                        length = buffer.getInt();
                        if (length < 0 || buffer.remaining() < length) {
                            return messages;
                        }
                        // each entry: 8-byte id, 4-byte type, 4-byte content length, then the content
                        int entryLength;
                        // consumed grows by 16 plus each content length. The loop stops when the
                        // declared length is covered, when at most 16 bytes remain, or at an entry
                        // with a non-positive length or more content than is left.
                        for (int consumed = 0; buffer.remaining() > 16 && consumed < length; consumed += 16, consumed += entryLength) {
                            long id = buffer.getLong();
                            int type = buffer.getInt();
                            entryLength = buffer.getInt();
                            if (buffer.remaining() < entryLength || entryLength <= 0) {
                                break;
                            }
                            byte[] content = new byte[entryLength];
                            buffer.get(content);
                            message.addEntry(new MessageEntry(id, type, content));
                        }
                        // Bytes left belong to the next message, so the view is sliced to start
                        // there.
                        if (buffer.hasRemaining()) {
                            buffer = buffer.slice();
                            buffer.position(0);
                            messages.add(message);
                            continue;
                        }
                        // Everything was consumed, so the shared buffer is emptied and nothing is
                        // carried over.
                        if (message != null) {
                            clear();
                            messages.add(message);
                        }
                        return messages;
                    }
                }
            } // end while
        }catch(Exception e){
            clear();
            QDasManager.onError(AppContext.getContext(), e, "error_qihoo");
        } finally {
            // Runs on every exit, including the early returns for incomplete data, so the start of
            // the unfinished message is kept for the next call.
            keepUnparsed(buffer);
        }
        return messages;
    }

    /** Moves the bytes not parsed yet (from the start of the current message) to the front. */
    private synchronized void keepUnparsed(ByteBuffer rest) {
        // 0 means no complete message was consumed and the bytes are already in place. With limit
        // 30 and a 12-byte message done, bytes 12 to 29 move to 0 to 17 and the limit becomes 18.
        int start = rest.arrayOffset();
        if (start == 0 || sharedBuffer.limit() == 0) {
            return;
        }
        int length = sharedBuffer.limit() - start;
        System.arraycopy(sharedBuffer.array(), start, sharedBuffer.array(), 0, length);
        sharedBuffer.position(0);
        sharedBuffer.limit(length);
    }

    @Override
    public synchronized void clear() {
        // Sets the limit to 0 to drop every kept byte; NioConnection's cleanup calls clear on its
        // parser, so bytes from a closed connection are not joined to a new one.
        sharedBuffer.position(0);
        sharedBuffer.limit(0);
    }
}
