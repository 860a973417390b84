package com.qihoo.push.task;

import com.qihoo.pushsdk.message.PushMessage;

/** Requests that wait for an answer: each gets a deadline and is reported when it passes. */
public interface TaskQueue {
    void schedule(QueuedTask task);

    void cancelTask(String id);

    void sendTask(PushMessage message);

    void clearTasks();
}
