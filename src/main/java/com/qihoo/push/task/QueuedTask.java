package com.qihoo.push.task;

import com.qihoo.push.transport.MessageCallback;
import com.qihoo.pushsdk.message.PushMessage;

/** A sent request waiting for its answer; ordered by deadline. */
public class QueuedTask implements Comparable<QueuedTask> {
    public String id;
    public long delay;
    public long deadline;
    public boolean notified;
    public MessageCallback callback;

    /** The task of a message that waits for an answer: its "id" property, its timeout and callback. */
    public static QueuedTask fromMessage(PushMessage message) {
        QueuedTask task = new QueuedTask();
        task.id = message.getProperty("id");
        task.delay = message.timeout;
        task.callback = message.callback;
        return task;
    }

    @Override
    public int compareTo(QueuedTask other) {
        return deadline < other.deadline ? -1 : (deadline == other.deadline ? 0 : 1);
    }
}
