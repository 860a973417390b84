/*
 * Keeps a text file as a sequence of byte lines by indexing each line's start and end offsets in
 * memory. This index lets callers read one line, replace the last line, append a line or drop the
 * first line. reload opens the file in rws mode and scans it byte by byte to build the span list
 * that getLine, getLineCount, replaceLastLine and deleteLine rely on. After a successful write,
 * appendLine, replaceLastLine and deleteLine close the file, which clears the spans and sets
 * loaded to false, so reload must run before the next read or write. appendLine, replaceLastLine,
 * deleteLine and getLine synchronize on the instance.
 */
package com.qihoo.mysdk.report.storage;

import com.qihoo.sdk.report.storage.CommonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public final class LineFile {

    /**
     * Byte range of one line: start is the offset of its first byte, and end is the offset of its
     * first '\r' or '\n' (or the file length for the last line), so end - start is the content
     * length without the terminator.
     */
    final class LineSpan {
        public long start;
        public long end;

        /**
         *
         * @param start start position
         * @param end   end position
         */
        public LineSpan(long start, long end) {
            this.start = start;
            this.end = end;
        }

    }

    /**
     * Largest line, in bytes, that getLine will return; longer lines come back as an empty array.
     */
    private long maxLineLength = 20480;
    /**
     * Holds LineSpan entries in file order; reload fills it and close clears it.
     */
    private List lines = null;
    private String path = "";
    private RandomAccessFile file = null;
    /**
     * True only between a successful reload and the next close; every read or write method checks
     * it first.
     */
    private boolean loaded = false;

    /**
     *
     * Open the line file and load its line positions
     *
     * @param path file path
     */
    public LineFile(String path) {
        lines = new ArrayList(64);
        this.path = path;
        // The file is scanned right away, so the object is usable after construction if opening
        // succeeded.
        reload();
    }

    /**
     *
     * Reload the file
     */
    public final void reload(){
        CommonUtil.logDebug("LineFile", "reload");
        // Closing first drops the old handle and clears the span list, so spans from an earlier
        // scan never mix with the new ones.
        close();

        try {
            File f = new File(path);
            if (!f.getParentFile().exists()) {
                f.getParentFile().mkdirs();
            }
            if (!f.exists()) {
                CommonUtil.logDebug("LineFile", "开始创建文件" + path);

                try {
                    f.createNewFile();
                    CommonUtil.logDebug("LineFile", "文件" + path + "创建成功");
                } catch (Throwable e) {
                    CommonUtil.logError("LineFile", "", e);
                }
            }

            // rws mode makes each write reach storage synchronously together with the file
            // metadata.
            file = new RandomAccessFile(path, "rws");

            long lineStart = file.getFilePointer();
            // Stays true until the current line meets its first terminator, so only that first
            // '\r' or '\n' ends the span: for "ab\r\n" the span is (0,2), and the '\n' at 3 only
            // starts the next line at 4.
            boolean passEmptyLine = true;
            int b;
            while (true) {
                b = file.read();
                if (b == -1) {
                    break;
                }

                if ((b == '\n' || b == '\r') && passEmptyLine) {
                    long pos = file.getFilePointer() - 1;
                    LineSpan span = new LineSpan(lineStart, pos);
                    lines.add(span);
                    passEmptyLine = false;
                }
                // Only '\n' starts a new line: in "a\rb\nc" the first span is (0,1), the "b"
                // belongs to no span, and the next line starts at 4.
                if (b == '\n') {
                    lineStart = file.getFilePointer();
                    passEmptyLine = true;
                }
            }
            // The bytes after the last '\n' always form a final span, even when empty: "ab\n"
            // gives spans (0,2) and (3,3), and an empty file gives (0,0).
            long pos = file.getFilePointer();
            LineSpan span = new LineSpan(lineStart, pos);
            lines.add(span);

            loaded = true;
        } catch (Throwable e) {
            loaded = false;
            CommonUtil.logError("LineFile", "", e);
        }
    }

    /**
     * get the number of lines
     * @return the number of lines
     */
    public final int getLineCount() {
        int count = 0;
        try {
            if (!loaded) {
                CommonUtil.logWarn("LineFile", "isReady=false", null);
                return 0;
            }

            // An empty file still holds the single (0,0) span from reload, so this length check is
            // what makes it count as zero lines.
            if (file.length() == 0) {
                return 0;
            }
            count = lines.size();
        } catch (Throwable t) {
            CommonUtil.logError("LineFile", "", t);
            return 0;
        }

        return count;
    }

    /**
     * Get the contents of the last line
     * @return  the last line of contents
     */
    public final byte[] getLastLine() {
        // For an empty file lastIdx is clamped to 0, and getLine reads the empty (0,0) span and
        // returns an empty array.
        int lastIdx = getLineCount() - 1;
        if (lastIdx < 0) {
            lastIdx = 0;
        }
        return getLine(lastIdx);
    }

    /**
     *
     * Delete the first line; the whole file is removed when it holds no more than one line
     * @return if delete lines success
     */
    public final synchronized boolean deleteLine() {
        CommonUtil.logDebug("LineFile", "deleteLine: count: 1");
        if (!loaded) {
            CommonUtil.logWarn("LineFile", "isReady=false", null);
            return false;
        }

        // With one span or none, nothing follows the first line, so the whole file is deleted
        // instead of rewritten.
        if (1 >= lines.size()) {
            close();
            ReportEnv.deleteFile(new File(path));
            return true;
        }
        long pos = 0;
        // The second line starts right after the first line's '\n', so copying from there drops
        // the first line together with its terminator.
        LineSpan span = (LineSpan) lines.get(1);
        pos = span.start;

        String tempPath = path + ".tmp";

        File tempFile = new File(tempPath);
        if (tempFile.exists()) {
            ReportEnv.deleteFile(tempFile);
        }
        OutputStream outputStream = null;
        try {

            tempFile.createNewFile();
            outputStream = new FileOutputStream(tempFile, true);
            byte[] buffer = new byte[1024];
            int length = 0;


            // The rest of the file goes into path.tmp in 1 KB chunks; the original is then deleted
            // and the temp file renamed into its place.
            file.seek(pos);
            while ((length = file.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }


            boolean result = false;
            File oldFile = new File(path);
            result = ReportEnv.deleteFile(oldFile);
            if (result) {
                tempFile.renameTo(oldFile);

            } else {
                return false;
            }


        } catch (Throwable e) {

            CommonUtil.logError("LineFile", "", e);
            return false;

        } finally {
            try {

                // Closing in finally leaves the object unloaded on both success and failure, so
                // callers must reload before using it again.
                close();

                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Throwable e) {

                CommonUtil.logError("LineFile", "", e);
            }

        }
        return true;
    }


    /**
     *
     * Close the file
     */
    public final void close() {
        try {

            if (file != null) {
                file.close();
                file = null;
            }

            // With the spans cleared, getLine and the other methods refuse to work until reload
            // runs again.
            lines.clear();
        } catch (Throwable e) {
            CommonUtil.logError("LineFile", "", e);
        }
        loaded = false;
    }

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
    }

    /**
     *
     * Add a line
     * @param body the contents of the added line
     * @return if append line success
     */
    public final synchronized boolean appendLine(byte[] body) throws IOException {
        CommonUtil.logDebug("LineFile", "appenLine");
        if (!loaded) {
            CommonUtil.logWarn("LineFile", "isReady=false", null);
            return false;
        }

        file.seek(file.length());

        // A '\n' is written before the body only when the file already has content, so the file
        // never starts with an empty line and each body becomes its own line.
        if (file.length() > 0) {
            file.write('\n');
        }
        file.write(body);

        // The span list is now stale, so the file is closed and a reload is needed before reading
        // the new line.
        close();
        return true;
    }

    /**
     *
     * Gets the contents of the line
     * @param index the line index, starting from 0
     * @return the line contents, or an empty array on failure
     */
    public final synchronized byte[] getLine(int index) {
        try {
            if (!loaded) {
                CommonUtil.logWarn("LineFile", "isReady=false", null);
                return new byte[0];
            }

            // An out-of-range index throws here, and the catch turns that into an empty array.
            LineSpan span = (LineSpan) lines.get(index);
            long start = span.start;
            int contentLength = (int) (span.end - start);
            // more than 20K is not acceptable
            if (contentLength > maxLineLength) {
                return new byte[0];
            }

            byte[] buf = new byte[contentLength];
            file.seek(start);
            file.read(buf, 0, contentLength);
            return buf;
        } catch (Throwable e) {
            CommonUtil.logError("LineFile", "", e);
            return new byte[0];
        }

    }


    /**
     *
     * Replace the contents of the last line
     * @param body the contents of the added line
     * @return if replace line success
     */
    public final synchronized boolean replaceLastLine(byte[] body) throws IOException {
        if (!loaded) {
            CommonUtil.logWarn("LineFile", "isReady=false", null);
            return false;
        }

        // getLineCount returns 0 for an empty file, so lastIdx is clamped to 0 and the (0,0) span
        // makes the body the whole file.
        int lastIdx = getLineCount() - 1;
        if (lastIdx < 0) {
            lastIdx = 0;
        }
        LineSpan span = (LineSpan) lines.get(lastIdx);
        long start = span.start;

        // Truncating at the last line's start removes that line and everything after it: for
        // "ab\ncd" the file is cut to "ab\n" (length 3) and the body is written from offset 3, so
        // it becomes the new last line.
        file.setLength(start);


        file.seek(start);
        file.write(body);

        close();
        return true;
    }
}
