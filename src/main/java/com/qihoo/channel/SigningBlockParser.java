package com.qihoo.channel;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Finds the parts of an APK (a ZIP) the channel is kept in. Each finder gives (little-endian buffer, file
 * offset); the offset is 0 when the part is not there.
 */
final class SigningBlockParser {
    private static final int EOCD_SIZE = 22;
    private static final int EOCD_SIGNATURE = 0x06054b50;
    /** "APK Sig Block 42" as two little-endian longs. */
    private static final long SIG_BLOCK_MAGIC_LO = 0x20676953204b5041L;
    private static final long SIG_BLOCK_MAGIC_HI = 0x3234206b636f6c42L;

    /** The End of Central Directory record with its comment. */
    static Pair findEndOfCentralDirectory(RandomAccessFile apk) throws IOException {
        long length = apk.length();
        if (length >= EOCD_SIZE) {
            byte[] tail = new byte[(int) Math.min(length, EOCD_SIZE + 0xffff)];
            apk.seek(length - tail.length);
            apk.readFully(tail);
            ByteBuffer buffer = ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = tail.length - EOCD_SIZE; i >= 0; i--) {
                if (buffer.getInt(i) == EOCD_SIGNATURE && (buffer.getShort(i + 20) & 0xffff) == tail.length - EOCD_SIZE - i) {
                    ByteBuffer eocd = ByteBuffer.wrap(Arrays.copyOfRange(tail, i, tail.length)).order(ByteOrder.LITTLE_ENDIAN);
                    return Pair.of(eocd, length - tail.length + i);
                }
            }
        }
        return Pair.of(ByteBuffer.allocate(EOCD_SIZE).order(ByteOrder.LITTLE_ENDIAN), 0L);
    }

    /** The APK Signing Block right before the central directory, from its first size field to its magic. */
    static Pair findSigningBlock(RandomAccessFile apk) throws IOException {
        long centralDirectory = ((ByteBuffer) findEndOfCentralDirectory(apk).first).getInt(16) & 0xffffffffL;
        if (centralDirectory >= 32 && centralDirectory <= apk.length()) {
            byte[] footer = new byte[24];
            apk.seek(centralDirectory - footer.length);
            apk.readFully(footer);
            ByteBuffer buffer = ByteBuffer.wrap(footer).order(ByteOrder.LITTLE_ENDIAN);
            long size = buffer.getLong(0);
            long start = centralDirectory - size - 8;
            if (buffer.getLong(8) == SIG_BLOCK_MAGIC_LO && buffer.getLong(16) == SIG_BLOCK_MAGIC_HI
                    && size >= footer.length && start > 0) {
                byte[] block = new byte[(int) (size + 8)];
                apk.seek(start);
                apk.readFully(block);
                return Pair.of(ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN), start);
            }
        }
        return Pair.of(ByteBuffer.allocate(0), 0L);
    }
}
