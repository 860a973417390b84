package com.qihoo.sdk.report.config;

/**
 * The bits of the data fields the SDK may collect: a set bit allows the field.
 */
public final class ControlFlag {
    private final long flags;

    public ControlFlag(long flags) {
        this.flags = flags;
    }

    public boolean isEnabled(int bit) {
        return bit >= 0 && bit < 64 && ((flags >> bit) & 1L) == 1L;
    }

    public boolean isSet(int bit) {
        return isEnabled(bit);
    }
}
