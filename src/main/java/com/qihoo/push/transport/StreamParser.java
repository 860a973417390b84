package com.qihoo.push.transport;

import java.nio.ByteBuffer;
import java.util.List;

/** Cuts the bytes read from the connection into messages. */
public interface StreamParser {
    List parse(ByteBuffer data, int length);

    void clear();
}
