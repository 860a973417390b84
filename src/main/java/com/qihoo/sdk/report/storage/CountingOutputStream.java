/*
 * Caps how many bytes pass to an output stream. A buffered stream sits over an inner forwarding
 * stream, and the forwarding stream's array write adds to bytesWritten once the target accepts the
 * bytes. Each accepted write is flushed at once, so the count matches what reached the target
 * before the next capacity check. Checked exceptions from the target are rethrown without being
 * declared.
 */
package com.qihoo.sdk.report.storage;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.OutputStream;

public final class CountingOutputStream implements Closeable {
    public final long capacity;
    public long bytesWritten;
    public final BufferedOutputStream buffered;

    public CountingOutputStream(OutputStream out, long capacity) {
        this.capacity = capacity;
        this.buffered = new BufferedOutputStream(new ForwardingOutputStream(out));
    }

    /** Writes the bytes unless they would take the count past the capacity: false then, and nothing written. */
    public boolean write(byte[] buffer, int offset, int count) {
        // With capacity 100 and 90 bytes written, a count of 10 passes (100 is not over 100) but
        // 11 is refused.
        if (bytesWritten + count > capacity) {
            return false;
        }
        try {
            buffered.write(buffer, offset, count);
            // Flushing pushes the bytes through the forwarding stream, which updates bytesWritten;
            // unflushed bytes would escape the next capacity check.
            buffered.flush();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
        return true;
    }

    @Override
    public void close() {
        try {
            buffered.flush();
            CommonUtil.closeQuietly(buffered);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // 不声明受检异常直接抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The RuntimeException return type lets callers write "throw sneakyThrow(t)", so the
        // compiler sees every path ending.
        throw (T) t;
    }

    final class ForwardingOutputStream extends OutputStream {
        private final OutputStream target;

        ForwardingOutputStream(OutputStream out) {
            target = out;
        }

        @Override
        public void write(byte[] buffer, int offset, int count) {
            try {
                target.write(buffer, offset, count);
                // Counting comes after the target write, so a failed write leaves the count
                // unchanged.
                bytesWritten += count;
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public void write(int oneByte) {
            try {
                target.write(oneByte);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public void flush() {
            try {
                target.flush();
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public void close() {
            try {
                target.close();
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }
    }
}
