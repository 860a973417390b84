/*
 * Checks that MessageParser turns raw reads into whole PushMessage objects. The reads are built
 * with the PushWire helpers message, entry and concat, or taken from PushMessage's own encoder.
 * The tests check each message's op, properties and entries. They also check that a message cut
 * across two reads is held back and comes out once, whole, on the next read. Because bytes can
 * carry over between parse calls, the parser is cleared before each test.
 */
package com.qihoo.push.parser;

import static com.qihoo.push.PushWire.concat;
import static com.qihoo.push.PushWire.entry;
import static com.qihoo.push.PushWire.message;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.qihoo.pushsdk.message.MessageEntry;
import com.qihoo.pushsdk.message.PushMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageParserTest {
    private final MessageParser parser = new MessageParser();

    @Before
    public void clearSharedBuffer() {
        parser.clear();
    }

    /**
     * Copies the read into a fresh 4096-byte buffer, leaving its position at read.length, and
     * passes that length as the count of new bytes; a read longer than 4096 bytes would make put
     * throw BufferOverflowException.
     */
    private List<PushMessage> parse(byte[] read) {
        ByteBuffer buffer = ByteBuffer.allocate(4096);
        buffer.put(read);
        return parser.parse(buffer, read.length);
    }

    @Test
    public void decodesHeaderOnlyPropertyAndBodyMessagesOfOneRead() throws Exception {
        // One read holds three messages: op 1 with no property block, op 6 with properties only,
        // and op 2 with a property and two entries.
        byte[] read = concat(message(1, null),
                message(6, "addr1:10.0.0.1:443\nflag\n"),
                message(2, "id:m9\n", entry(9L, 3, "hello"), entry(10L, 4, "{\"a\":1}")));

        List<PushMessage> messages = parse(read);

        assertEquals(3, messages.size());
        // The message type comes back as the decimal string in property "op", so message(1, null)
        // gives "1".
        assertEquals("1", messages.get(0).getProperty("op"));
        PushMessage props = messages.get(1);
        assertEquals("6", props.getProperty("op"));
        assertEquals("10.0.0.1:443", props.getProperty("addr1"));
        // A property line with no colon reads back as the key with an empty value.
        assertEquals("", props.getProperty("flag"));
        PushMessage body = messages.get(2);
        assertEquals("m9", body.getProperty("id"));
        List<MessageEntry> entries = body.getEntries();
        assertEquals(2, entries.size());
        assertEquals(9L, entries.get(0).id);
        assertEquals(3, entries.get(0).type);
        assertArrayEquals("hello".getBytes(), entries.get(0).content);
        assertEquals(10L, entries.get(1).id);
        assertArrayEquals("{\"a\":1}".getBytes(), entries.get(1).content);
        // the buffer ended on a message boundary: the next read starts afresh
        assertEquals("m1", parse(message(7, "id:m1\n")).get(0).getProperty("id"));
    }

    private static byte[] encoded(PushMessage message) {
        // The duplicate has its own position, so draining it into the array leaves the buffer that
        // toBuffer returned untouched.
        ByteBuffer buffer = message.toBuffer().duplicate();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    @Test
    public void messagesWithNoPropertiesOrBodyAsTheEncoderWritesThemComeAtOnce() throws Exception {
        // The second constructor argument is what the parser reports as op, as the assertions on
        // "2" and "6" show.
        byte[] noBody = encoded(new PushMessage((short) 5, (short) 2)); // empty property block, empty body
        byte[] noProperties = encoded(new PushMessage((short) 5, (short) 6)); // empty property block

        // The hand-built message sits between the two encoded ones, so an empty block must not
        // swallow bytes that belong to the message after it.
        List<PushMessage> messages = parse(concat(noBody, message(7, "id:m2\n"), noProperties));

        assertEquals(3, messages.size());
        assertEquals("2", messages.get(0).getProperty("op"));
        assertEquals(0, messages.get(0).getEntries().size());
        assertEquals("m2", messages.get(1).getProperty("id"));
        assertEquals("6", messages.get(2).getProperty("op"));
        // A later read parses on its own, which shows the earlier read left no partial bytes
        // behind.
        assertEquals("m3", parse(message(7, "id:m3\n")).get(0).getProperty("id"));
    }

    @Test
    public void messageSplitOverTwoReadsComesOnceWhole() throws Exception {
        byte[] second = message(2, "id:b\n", entry(1L, 1, "split body"));
        // Cutting 6 bytes from the end falls inside the 10-byte "split body" content, so the first
        // read ends mid-entry.
        int cut = second.length - 6;
        byte[] first = concat(message(6, "id:a\n"), Arrays.copyOf(second, cut));

        List<PushMessage> one = parse(first);
        List<PushMessage> two = parse(concat(Arrays.copyOfRange(second, cut, second.length),
                message(4, "id:c\n")));

        // Only the complete op-6 message comes out of the first read; the partial op-2 bytes wait
        // for the rest.
        assertEquals(1, one.size());
        assertEquals("a", one.get(0).getProperty("id"));
        assertEquals(2, two.size());
        assertEquals("b", two.get(0).getProperty("id"));
        assertArrayEquals("split body".getBytes(), two.get(0).getEntries().get(0).content);
        assertEquals("c", two.get(1).getProperty("id"));
    }
}
