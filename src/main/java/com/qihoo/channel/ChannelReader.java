/*
 * Reads a channel identifier stored inside an APK file. getChannel opens the file read-only and
 * asks SigningBlockParser for a signing block. If the block's flag is nonzero, it decodes the
 * channel from that block's bytes; otherwise it falls back to the end-of-central-directory record.
 * decodeChannel finds an MD5 marker, cuts out the bytes between begin and end markers, decrypts
 * them with CHANNEL_KEY and checks the result against a stored MD5. verifySignature compares an
 * MD5 over a channel prefix plus the V2 block with digest bytes at the end of the channel block.
 * Each public method opens and closes its own RandomAccessFile.
 */
package com.qihoo.channel;

import com.qihoo.gamecenter.sdk.common.cloud.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class ChannelReader implements ChannelSource {
    /**
     * Returns "err" for a null or empty path, "qch_" plus the decoded text on success, and
     * "default" when nothing decodes, the archive comment is empty, or opening or reading fails.
     */
    public static String getChannel(String fileSrc) {
        if (fileSrc != null && fileSrc.length() > 0) {
            File apkFile = new File(fileSrc);
            String channel = "default";
            RandomAccessFile apkRAFile = null;
            try {
                apkRAFile = new RandomAccessFile(apkFile, "r");
                Pair res = SigningBlockParser.findSigningBlock(apkRAFile);
                // Unboxes the parser's flag; zero means no signing block was found, so the ZIP
                // trailer path below is taken instead.
                long flag = (Long)res.second;
                if (0L != flag) {
                    ByteBuffer data = (ByteBuffer)res.first;
                    channel = decodeChannel(data.array());
                    if ("err" != channel) {
                        channel = "qch_" + channel;
                    } else {
                        channel = "default";
                    }
                } else {
                    res = SigningBlockParser.findEndOfCentralDirectory(apkRAFile);
                    // Reads the two-byte field at offset 20, which in a ZIP
                    // end-of-central-directory record is the comment length.
                    short commentLength = ((ByteBuffer)res.first).getShort(20);
                    if (commentLength == 0) {
                        return "default";
                    } else {
                        // Decodes over the whole record buffer, so the markers must lie in the
                        // archive comment.
                        channel = decodeChannel(((ByteBuffer)res.first).array());
                        if ("err" != channel) {
                            channel = "qch_" + channel;
                        } else {
                            channel = "default";
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                Logger.info("Reader", "读取APK文件异常，文件找不到");
                e.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            } finally {
                try {
                    if (apkRAFile != null) {
                        apkRAFile.close();
                    }
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            Logger.debug("Reader", "channel=" + channel);
            return channel;
        } else {
            Logger.info("Reader", "文件路径错误：" + fileSrc);
            return "err";
        }
    }

    /**
     * Returns true only when the signing-block flag is nonzero; a missing file or any read error
     * yields false.
     */
    public static boolean hasChannelBlock(String fileSrc) {
        File apkFile = new File(fileSrc);
        RandomAccessFile apkRAFile = null;

        try {
            boolean res = false;
            apkRAFile = new RandomAccessFile(apkFile, "r");
            Pair block = SigningBlockParser.findSigningBlock(apkRAFile);
            long flag = (Long)block.second;
            if (0L != flag) {
                res = true;
            }

            return res;
        } catch (FileNotFoundException e) {
            Logger.info("Reader", "读取APK文件异常，文件找不到");
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        } finally {
            try {
                if (apkRAFile != null) {
                    apkRAFile.close();
                }
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Strips the seven-character "qch_np_" prefix, so "qch_np_abc" is checked as "abc", and
     * verifySignature rebuilds "np_abc". Other values pass through unchanged, so "qch_abc" hashes
     * as "np_qch_abc".
     */
    public static boolean isChannelValid(String fileSrc) {
        String channel = getChannel(fileSrc);
        if (channel.startsWith("qch_np_")) {
            channel = channel.substring(7);
        }

        return verifySignature(fileSrc, channel);
    }

    /**
     * Returns true only when both blocks are found and the hex of the channel block's trailing 16
     * bytes equals, ignoring case, the MD5 of "np_" plus channel followed by the V2 block body.
     */
    public static boolean verifySignature(String fileSrc, String channel) {
        File apkFile = new File(fileSrc);
        RandomAccessFile apkRAFile = null;

        boolean matches;
        try {
            apkRAFile = new RandomAccessFile(apkFile, "r");
            Pair res = SigningBlockParser.findSigningBlock(apkRAFile);
            long flag = (Long)res.second;
            if (0L == flag) {
                return false;
            }

            ByteBuffer data = (ByteBuffer)res.first;
            byte[] apkContent = data.array();
            Logger.dump("Reader", apkContent);
            // A negative index means no channel block, which leads to false.
            int posV3 = ByteScanner.indexOf(apkContent, CHANNEL_BLOCK_MAGIC);
            //渠道签名块的起点在数据中的位置
            Logger.info("Reader", "beginChannelSigningBlock: " + Integer.toString(posV3));
            if (posV3 >= 0) {
                int posV2 = ByteScanner.indexOf(apkContent, V2_BLOCK_MAGIC);
                //APK Signing Block V2的起点在数据中的位置
                int posAfter = posV2 + 8;
                Logger.info("Reader", "beginV2SigningBlock: " + Integer.toString(posV2));
                // Expects a 4-byte length right after the 4-byte V2 marker, with the body
                // following. For example, posV2 = 100 reads the length from bytes 104 to 107, and
                // the body starts at 108.
                byte[] lengthV2Byte = Arrays.copyOfRange(apkContent, posV2 + 4, posAfter);
                Logger.dump("Reader", lengthV2Byte);
                int lengthV2 = ByteScanner.toInt(lengthV2Byte);
                //APK Signing Block V2的长度
                Logger.info("Reader", "apkSigningBlockSize: " + Integer.toString(lengthV2));
                byte[] v2Block = Arrays.copyOfRange(apkContent, posAfter, posAfter + lengthV2);
                Logger.dump("Reader", v2Block);
                // Prepends the channel text as UTF-8, so the same V2 block gives a different
                // digest for each channel.
                byte[] prefix = ("np_" + channel).getBytes("UTF-8");
                byte[] v2Fragment = new byte[prefix.length + lengthV2];
                System.arraycopy(prefix, 0, v2Fragment, 0, prefix.length);
                System.arraycopy(v2Block, 0, v2Fragment, prefix.length, lengthV2);
                String v2Md5 = Md5Utils.md5Bytes(v2Fragment);

                Logger.info("Reader", "md5ToCheck: " + v2Md5);

                // Uses the same layout for the channel block. For posV3 = 500 and lengthV3 = 40,
                // the length sits in bytes 504 to 507, the block ends at 548, and the digest is
                // bytes 532 to 547.
                posAfter = posV3 + 4;
                int posBeforeV3 = posV3 + 8;
                byte[] lengthV3Byte = Arrays.copyOfRange(apkContent, posAfter, posBeforeV3);
                Logger.dump("Reader", lengthV3Byte);
                int lengthV3 = ByteScanner.toInt(lengthV3Byte);
                //渠道签名块的长度
                Logger.info("Reader", "channelSigningBlockSize: " + Integer.toString(lengthV3));
                posAfter = posBeforeV3 + lengthV3;
                byte[] v3MagicByte = Arrays.copyOfRange(apkContent, posAfter - 16, posAfter);
                Logger.dump("Reader", v3MagicByte);
                String magicV3 = Md5Utils.toHex(v3MagicByte);
                Logger.info("Reader", "channelVerifyDataString: " + magicV3);
                matches = magicV3.equalsIgnoreCase(v2Md5);
                return matches;
            }

            // Reached when the channel marker is absent; control falls through to the final return
            // of false.
            matches = false;
        } catch (FileNotFoundException e) {
            Logger.info("Reader", "读取APK文件异常，文件找不到");
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        } finally {
            try {
                if (apkRAFile != null) {
                    apkRAFile.close();
                }
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Returns the bytes from just past the begin marker up to the end marker. If the markers were
     * at 10 and 30 and BEGIN_MAGIC_LENGTH were 4, it copies data[14..29], which is 16 bytes.
     */
    private static byte[] extractChannelBytes(byte[] data) {
        int posBegin = ByteScanner.indexOf(data, CHANNEL_BEGIN_MAGIC);
        Logger.info("Reader", "beginMagicIndex: " + posBegin);
        int posEnd = ByteScanner.indexOf(data, CHANNEL_END_MAGIC);
        Logger.info("Reader", "endMagicIndex: " + posEnd);
        int length = posEnd - posBegin - BEGIN_MAGIC_LENGTH;
        Logger.info("Reader", "encryptedChannelLength: " + length);
        // Returns null when either marker is missing (-1) or nothing lies between them.
        if (-1 < posBegin && -1 < posEnd && length > 0) {
            byte[] encrypted = new byte[length];
            int i = 0;

            for(int j = posBegin + BEGIN_MAGIC_LENGTH; i < length; ++j) {
                encrypted[i] = data[j];
                ++i;
            }

            return encrypted;
        } else {
            Logger.info("Reader", "Magic 字符串位置错误");
            return null;
        }
    }

    /**
     * Returns the decrypted channel, or "err" when the MD5 marker is misplaced, decryption yields
     * nothing, or the stored MD5 differs.
     */
    private static String decodeChannel(byte[] data) {
        int posMD5 = ByteScanner.indexOf(data, MD5_MAGIC);
        // The stored digest occupies the 32 bytes before the marker, so a smaller index cannot
        // hold it.
        if (posMD5 < 32) {
            Logger.info("Reader", "MD5 Magic 位置错误");
            return "err";
        } else {
            String result = Decryptor.decrypt(extractChannelBytes(data), CHANNEL_KEY);
            if (result != null && result.length() > 0) {
                // the 32 bytes before the MD5 magic hold the stored MD5, each shifted by -96
                byte[] md5Data = new byte[32];
                int i = 0;
                posMD5 = posMD5 - 32;

                for(int j = posMD5; i < 32; j++) {
                    // The byte cast wraps, so a stored -48 becomes 48, the character '0'.
                    md5Data[i] = (byte)(data[j] + 96);
                    i++;
                }

                // Uses the platform default charset; the comparison below is case-sensitive.
                String readMD5 = new String(md5Data);
                String calcMD5 = Md5Utils.md5String(result);
                // A null computed MD5 skips the check and the decrypted text is accepted.
                if (calcMD5 != null && !calcMD5.equals(readMD5)) {
                    Logger.info("Reader", "MD5 校验失败，数据被篡改");
                    return "err";
                } else {
                    return result;
                }
            } else {
                Logger.info("Reader", "渠道号解密失败");
                return "err";
            }
        }
    }
}
