package com.qihoo.push.transport;

import com.qihoo.pushsdk.message.PushMessage;

import java.nio.channels.SocketChannel;
import java.util.List;

/** Events of the push connection. */
public interface MessageCallback {
    void onConnected(SocketChannel channel);

    void onDisconnected();

    void onSent(PushMessage message, boolean success);

    void onMessages(List<PushMessage> messages);

    /** A request got no answer before its deadline. */
    void onExpired(String id, boolean expired);
}
