/*
 * Builds minimal APKs in a temporary folder and places an APK Signing Block before the central
 * directory; the block carries v2 signer bytes and a channel block in the packer's layout.
 * ChannelReader is then checked on reading, validating and verifying the channel. Implementing
 * ChannelSource gives the test its magic constants and CHANNEL_KEY. The channel block holds the
 * encrypted channel between begin and end magic, a shifted hex MD5, and an MD5 over the channel
 * plus the signer bytes. A spoiled MD5 or a missing block gives "default", and an empty path gives
 * "err".
 */
package com.qihoo.channel;

import com.qihoo.gamecenter.sdk.common.cloud.CryptoUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChannelReaderTest implements ChannelSource {
    /**
     * These bytes act as the v2 signer block content and are also mixed into the channel's signed
     * MD5, so the check against the signers passes.
     */
    private static final byte[] V2_SIGNERS = "v2 signers of the test apk".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Returns the low size bytes of value in little-endian order, e.g. le(300, 4) gives 2C 01 00
     * 00.
     */
    private static byte[] le(long value, int size) {
        return Arrays.copyOf(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array(), size);
    }

    private static byte[] concat(byte[]... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part);
        }
        return out.toByteArray();
    }

    /** An ID-value pair of the signing block whose value is a uint32-length-prefixed blob. */
    private static byte[] pair(byte[] id, byte[] blob) throws Exception {
        // The 8-byte length counts a four-byte ID, the four-byte blob length and the blob, so a
        // 10-byte blob gives 18.
        return concat(le(4 + 4 + blob.length, 8), id, le(blob.length, 4), blob);
    }

    /** The channel block as the packer writes it (ChannelSource); md5Offset spoils the stored MD5. */
    private static byte[] channelBlob(String channel, int md5Offset) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        // Each ASCII hex character of the digest is shifted down by 96; a nonzero md5Offset also
        // moves the first byte, so it no longer matches the channel.
        byte[] hex = Md5Utils.md5Bytes(channel.getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < hex.length; i++) {
            hex[i] = (byte) (hex[i] - 96 + (i == 0 ? md5Offset : 0));
        }
        // The channel is stored encrypted under CHANNEL_KEY, and the reader must decrypt it back
        // to "np_gc01".
        byte[] encrypted = CryptoUtils.encrypt(channel, CHANNEL_KEY).getBytes(StandardCharsets.UTF_8);
        // Hashing the channel together with the signer bytes ties the block to this channel, which
        // is why verifying "gc02" fails.
        byte[] signed = md5.digest(concat(channel.getBytes(StandardCharsets.UTF_8), V2_SIGNERS));
        return concat(CHANNEL_BEGIN_MAGIC, encrypted, CHANNEL_END_MAGIC, hex, MD5_MAGIC, signed);
    }

    /** A zip whose central directory is preceded by an APK Signing Block holding the pairs (none: no block). */
    private File apk(byte[]... pairs) throws Exception {
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write("<manifest/>".getBytes(StandardCharsets.UTF_8));
        }
        byte[] zipped = zipBytes.toByteArray();
        // With no zip comment, the end-of-central-directory record is the last 22 bytes; offset 16
        // holds the central directory start.
        ByteBuffer eocd = ByteBuffer.wrap(zipped, zipped.length - 22, 22).slice().order(ByteOrder.LITTLE_ENDIAN);
        int centralDirectory = eocd.getInt(16);
        byte[] block = new byte[0];
        if (pairs.length > 0) {
            byte[] body = concat(pairs);
            // The size field leaves out the leading 8-byte size: body plus the trailing size plus
            // the 16-byte magic, so a 100-byte body gives 124.
            long size = body.length + 8 + 16;
            block = concat(le(size, 8), body, le(size, 8), "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        }
        // eocd is a slice over zipped, so this write shifts the recorded central directory offset
        // inside zipped itself by the block length.
        eocd.putInt(16, centralDirectory + block.length);
        File file = folder.newFile();
        // The block is spliced in directly before the central directory, where the reader looks
        // for it.
        Files.write(file.toPath(), concat(Arrays.copyOf(zipped, centralDirectory), block,
                Arrays.copyOfRange(zipped, centralDirectory, zipped.length)));
        return file;
    }

    @Test
    public void theChannelIsReadFromTheSigningBlockAndCheckedAgainstTheV2Signers() throws Exception {
        String path = apk(pair(V2_BLOCK_MAGIC, V2_SIGNERS), pair(CHANNEL_BLOCK_MAGIC, channelBlob("np_gc01", 0))).getPath();
        // The reader returns the channel with a "qch_" prefix.
        assertEquals("qch_np_gc01", ChannelReader.getChannel(path));
        assertTrue(ChannelReader.isChannelValid(path));
        assertFalse("signed for another channel", ChannelReader.verifySignature(path, "gc02"));
    }

    @Test
    public void aWrongMd5NoBlockOrNoPathGiveNoChannel() throws Exception {
        String tampered = apk(pair(V2_BLOCK_MAGIC, V2_SIGNERS), pair(CHANNEL_BLOCK_MAGIC, channelBlob("np_gc01", 1))).getPath();
        // Only the first stored hex byte is off by one, and that alone makes the reader fall back
        // to "default".
        assertEquals("wrong MD5", "default", ChannelReader.getChannel(tampered));
        assertEquals("no signing block", "default", ChannelReader.getChannel(apk().getPath()));
        assertEquals("err", ChannelReader.getChannel(""));
    }
}
