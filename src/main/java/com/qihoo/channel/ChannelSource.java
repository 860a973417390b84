package com.qihoo.channel;

import java.nio.charset.Charset;

/**
 * The one definition of the channel format the packer writes into the APK Signing Block.
 * <p>
 * Beside the v2 signature block the packer adds an ID-value pair whose ID is CHANNEL_BLOCK_MAGIC and
 * whose value is: uint32 length (little-endian), then
 * CHANNEL_BEGIN_MAGIC, the channel encrypted with CHANNEL_KEY (CryptoUtils: DES, Base64 text),
 * CHANNEL_END_MAGIC, the 32 hex characters of the channel's MD5 each stored minus 96, MD5_MAGIC,
 * and last the 16 bytes of MD5("np_" + channel without "np_" + the v2 block's signers).
 * Without a signing block the same bytes may stand in the ZIP comment.
 */
public interface ChannelSource {
    /** ID of the APK Signature Scheme v2 block, 0x7109871a little-endian. */
    byte[] V2_BLOCK_MAGIC = {0x1a, (byte) 0x87, 0x09, 0x71};
    /** ID of the channel block. */
    byte[] CHANNEL_BLOCK_MAGIC = {(byte) 0xa3, 0x5c, 0x09, 0x71};
    byte[] CHANNEL_BEGIN_MAGIC = "<qch>".getBytes(Charset.forName("UTF-8"));
    int BEGIN_MAGIC_LENGTH = CHANNEL_BEGIN_MAGIC.length;
    byte[] CHANNEL_END_MAGIC = "</qch>".getBytes(Charset.forName("UTF-8"));
    byte[] MD5_MAGIC = "<md5>".getBytes(Charset.forName("UTF-8"));
    /** The 8-character DES key of the channel text. */
    String CHANNEL_KEY = "qhChan01";
}
