package com.qihoo.push.connection;

import java.nio.channels.SocketChannel;

/** A selector change asked for by another thread: type 1 registers the channel, 2 changes its ops. */
class PendingChange {
    public final SocketChannel channel;
    public final int type;
    public final int ops;

    PendingChange(SocketChannel channel, int type, int ops) {
        this.channel = channel;
        this.type = type;
        this.ops = ops;
    }
}
