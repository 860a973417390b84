/*
 * Runs one non-blocking TCP client connection on a background selector loop and reports its events
 * to a MessageCallback. start opens the selector, begins connecting and submits run to a thread
 * pool. Other threads reach the loop only through pendingChanges and the per-channel write queues,
 * then wake the selector. The loop applies those changes, waits up to a second, expires timed
 * tasks and dispatches events: a finished connect switches the key to writing, emptied write
 * queues switch it to reading, and read bytes pass through the StreamParser to the callback.
 */
package com.qihoo.push.connection;

import com.qihoo.push.task.QueuedTask;
import com.qihoo.push.task.TaskQueue;
import com.qihoo.push.transport.MessageCallback;
import com.qihoo.push.transport.StreamParser;
import com.qihoo.pushsdk.message.MessageCenter;
import com.qihoo.pushsdk.message.PushMessage;
import com.qihoo.pushsdk.utils.AppContext;
import com.qihoo.pushsdk.utils.LogUtils;
import com.qihoo.qdas.QDasManager;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import lombok.SneakyThrows;

public class NioConnection implements TaskQueue, Runnable {

    private static final String TAG = "b";

    private Selector selector;
    private SocketChannel channel;
    /**
     * Each start submits a fresh run loop to this pool.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private Future loopFuture;
    /**
     * Holds 1 MiB; handleRead refills it from position 0 on each readable event, and the parser
     * copies from the start of its array.
     */
    private ByteBuffer readBuffer = ByteBuffer
            .allocate(0x100000);
    /**
     * Registration requests from other threads. Type 1 registers a channel with the given ops and
     * type 2 changes its interest set; only the loop thread applies them, between select calls.
     */
    private final List pendingChanges;
    /**
     * Maps each SocketChannel to its ordered list of PushMessages waiting to be written; every
     * access synchronizes on the map itself.
     */
    private Map writeQueues;

    /**
     * Timed tasks; every access synchronizes on this queue, and expireTasks scans all entries
     * rather than only the head.
     */
    private final PriorityQueue delayedTasks;

    /**
     * Never returns 0: a task whose deadline is not later than the other's compares as greater, so
     * deadlines 100 and 200 give 1, while 200 and 100 give -1.
     */
    private static Comparator delayOrder = new Comparator() {
        public int compareTasks(QueuedTask first, QueuedTask second) {
            return first.deadline - second.deadline <= 0L ? 1 : -1;
        }

        @Override
        public int compare(Object o, Object o1) {
            return compareTasks((QueuedTask)o,(QueuedTask)o1);
        }
    };

    private MessageCallback listener;
    private StreamParser parser;

    public NioConnection(MessageCallback listener,StreamParser parser) {
        this.pendingChanges = new LinkedList();
        this.writeQueues = new HashMap();
        this.delayedTasks = new PriorityQueue() {
            @Override
            public Comparator comparator() {
                return NioConnection.delayOrder;
            }
        };
        this.listener = listener;
        this.parser = parser;
    }

    @SneakyThrows
    private void connect(SocketAddress address) {
        if (this.channel != null && this.channel.isConnectionPending()) {
            return;
        }
        if (this.channel != null && this.channel.isOpen()) {
            this.channel.close();
        }

        this.channel = SocketChannel.open();
        this.channel.configureBlocking(false);

        this.channel.connect(address);

        synchronized (this.pendingChanges) {
            this.pendingChanges.add(new PendingChange(this.channel, 1, SelectionKey.OP_CONNECT));
        }
    }

    @SneakyThrows
    private void handleWrite(SelectionKey key) {
        SocketChannel channel = (SocketChannel) key.channel();
        synchronized (this.writeQueues) {
            List queue = (List) this.writeQueues.get(channel);

            while (queue != null && !queue.isEmpty()) {
                PushMessage task = (PushMessage) queue.get(0);

                ByteBuffer buffer = task.toBuffer();
                try {
                    channel.write(buffer);
                } catch (IOException ie) {
                    key.cancel();
                    if(channel!=null) channel.close();
                    if (listener != null) listener.onDisconnected();
                    QDasManager.onError(AppContext.getContext(), ie, "error_qihoo");
                }

                if (buffer.remaining() > 0) {
                    break;
                }
                if (listener != null) {
                    this.listener.onSent(task, true);
                }
                queue.remove(0);
            }
            // If the queue is empty, we are no longer interested in writing
            // on this channel
            if (queue == null || queue.isEmpty()) {
                // With nothing left to send, interest returns to reading; enqueueWrite queues
                // OP_WRITE again for the next message.
                key.interestOps(SelectionKey.OP_READ);
            }
        }
    }

    private void clearQueue() {
        synchronized (delayedTasks) {
            delayedTasks.clear();
        }
    }

    /**
     * Removes every task whose deadline has passed, telling its callback once through the notified
     * flag. It runs after each select, so expiry is checked at least about once a second while the
     * loop runs.
     */
    private void expireTasks() {
        synchronized (delayedTasks) {
            long now = System.currentTimeMillis();
            final Iterator iterator = delayedTasks.iterator();
            while (iterator.hasNext()) {
                QueuedTask task = (QueuedTask) iterator.next();
                if (task.deadline < now) {
                    if (task.callback != null && !task.notified) {
                        task.callback.onExpired(task.id, true);
                        task.notified = true;
                    }
                    iterator.remove();
                }
            }
        }
    }

    @SneakyThrows
    public synchronized void start(SocketAddress address) {
        if (selector == null) {
            selector = Selector.open();
        }

        try {
            connect(address);
        } catch (Exception e) {
            cleanup();
            if(listener!=null) {
                listener.onDisconnected();
            }
            QDasManager.onError(AppContext.getContext(), e, "error_qihoo");
            return ;
        }

        if (loopFuture != null) {
            this.loopFuture.cancel(true);
        }
        loopFuture = executor.submit(this);
        if(loopFuture == null) LogUtils.d(TAG,"start but mFuture == null!! ! ");
        MessageCenter.getInstance().onStart();
    }

    /**
     * Clears the listener first, so the cancelled loop's finally block sees null: it then does the
     * full cleanup and reports no disconnection.
     */
    public synchronized void stop() {
        listener = null;
        if (this.loopFuture != null) {
            this.loopFuture.cancel(true);
            loopFuture = null;
        }
    }

    @Override
    public void run() {

        try {
            while (true) {
                // Drained under its lock before each select, so requests added meanwhile wait for
                // the next pass.
                synchronized (pendingChanges) {
                    Iterator it = pendingChanges.iterator();
                    while (it.hasNext()) {
                        PendingChange change = (PendingChange) it.next();
                        switch (change.type) {
                            case 1: {
                                change.channel.register(selector, change.ops);
                                break;
                            }
                            case 2: {
                                SelectionKey key = change.channel
                                        .keyFor(selector);
                                if(key!=null) {
                                    key.interestOps(change.ops);
                                }
                                // register on a channel already registered with this selector
                                // updates its interest set, and for a channel without a key it
                                // creates one.
                                change.channel.register(selector, change.ops);
                                break;
                            }
                        }
                    }

                    pendingChanges.clear();
                }

                // Checked after applying changes, so a loop cancelled by start or stop exits
                // before blocking in select again.
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }

                if (selector != null) {
                    // Waits at most 1000 ms so timed tasks expire even when no I/O arrives;
                    // enqueueWrite's wakeup ends the wait early.
                    int ready = selector.select(1000L);
                    expireTasks();
                    if (ready == 0) {
                        continue;
                    }
                    Iterator selectedKeys = this.selector.selectedKeys()
                            .iterator();
                    while (selectedKeys.hasNext()) {
                        SelectionKey key = (SelectionKey) selectedKeys.next();
                        // Selected keys must be removed by hand, or the next select reports them
                        // again.
                        selectedKeys.remove();

                        if (!key.isValid()) {
                            continue;
                        }
                        // Check what event is available and deal with it
                        if (key.isConnectable()) {
                            // Handles one event per key per pass: connect before read, and read
                            // before write.
                            this.handleConnect(key);
                        } else if (key.isReadable()) {
                            this.handleRead(key);
                        } else if (key.isWritable()) {
                            this.handleWrite(key);
                        }
                    }
                } else {
                    break;
                }
            }
        } catch(ClosedChannelException e0){
            QDasManager.onError(AppContext.getContext(), e0, "error_qihoo");
        } catch (InterruptedIOException e1) {
            QDasManager.onError(AppContext.getContext(), e1, "error_qihoo");
            Thread.currentThread().interrupt();
        } catch (IOException e2) {
            QDasManager.onError(AppContext.getContext(), e2, "error_qihoo");
        } finally {
            synchronized (this) {
                if (listener != null && Thread.currentThread().isInterrupted()) {
                    return; // start has replaced this loop: the channel and selector are the new loop's
                }
                clearQueue();
                cleanup();
            }
            // A null listener means stop ran, so no disconnection is reported.
            if (listener != null) {
                this.listener.onDisconnected();
            }else{
                LogUtils.d(TAG,"run finally and is stop");
            }
        }

    }

    private void handleConnect(SelectionKey key) {

        // A successful finish reports onConnected and then switches interest to writing so queued
        // messages go out; a false result is reported as a disconnection.
        SocketChannel channel = (SocketChannel) key.channel();
        try {
            boolean connected = channel.finishConnect();
            if (this.listener != null) {
                if (connected) {
                    this.listener.onConnected(channel);
                }else {
                    this.listener.onDisconnected();
                }
            }
        } catch (IOException e) {
            key.cancel();
            if(this.listener!=null){
                this.listener.onDisconnected();
            }
            QDasManager.onError(AppContext.getContext(), e, "error_qihoo");
            return ;
        }
        key.interestOps(SelectionKey.OP_WRITE);
    }


    /**
     * Closes the channel and selector, and drops unapplied changes and the parser's kept bytes.
     * Write queues and timed tasks are not touched here. Errors are reported, not thrown.
     */
    private synchronized void cleanup(){
        try {
            if (this.channel != null) {
                this.channel.close();
                this.channel = null;
            }
            if (this.selector != null && this.selector.isOpen()) {
                this.selector.close();
                this.selector = null;
            }
            if(!pendingChanges.isEmpty()) {
                pendingChanges.clear();
            }
            parser.clear();
        } catch (Exception e) {
            QDasManager.onError(AppContext.getContext(), e, "error_qihoo");
        }
    }


    @SneakyThrows
    private void handleRead(SelectionKey key) {
        // Reads until the channel has nothing more or the peer has closed. Once the 1 MiB buffer
        // is full, read returns 0 and the loop stops, so one event delivers at most 1 MiB.
        SocketChannel channel = (SocketChannel) key.channel();

        readBuffer.clear();

        int bytesRead = 0;
        int read = 0;
        try {
            do{
                read = channel.read(readBuffer);
                bytesRead += Math.max(read, 0);
            }while(read!=0 && read!=-1);

        } catch (IOException ie) {
            key.cancel();
            channel.close();
            if (listener != null) listener.onDisconnected();
            QDasManager.onError(AppContext.getContext(), ie, "error_qihoo");
            return ;
        }

        // -1 means the peer closed the connection.
        if (read == -1) {
            if (bytesRead > 0) dispatchMessages(readBuffer, bytesRead); // what came before the end of the stream
            key.channel().close();
            key.cancel();
            if (listener != null) listener.onDisconnected();
            return;
        }

        if(bytesRead > 0){
            dispatchMessages(readBuffer,bytesRead);
        }
    }

    public void enqueueWrite(SocketChannel channel, PushMessage task) {

        // Without a selector (never started or already cleaned up), the message is dropped with no
        // notice.
        if(selector == null){
            return;
        }

        synchronized (pendingChanges) {
            // The type 2 request re-enables OP_WRITE on the loop thread. Locks are taken in the
            // order pendingChanges, then writeQueues.
            pendingChanges.add(new PendingChange(channel, 2, SelectionKey.OP_WRITE));
            synchronized (writeQueues) {
                Iterator channels = this.writeQueues.keySet().iterator();
                while (channels.hasNext()) { // a closed channel's messages can't be sent: drop its queue
                    if (!((SocketChannel) channels.next()).isOpen()) channels.remove();
                }
                List queue = (List) this.writeQueues.get(channel);
                if (queue == null) {
                    queue = new ArrayList();
                    this.writeQueues.put(channel, queue);
                }
                queue.add(task);
            }
        }

        // Wakes the selector so the change is applied at once, not after up to a second.
        selector.wakeup();
    }

    private void dispatchMessages(ByteBuffer buffer,int bytesRead) {
        // The callback receives the list even when the parser returned no complete messages.
        List messages = this.parser.parse(buffer,bytesRead);
        if (this.listener != null) {
            this.listener.onMessages(messages);
        }
    }

    @Override
    public void schedule(QueuedTask task) {
        synchronized (delayedTasks) {
            // Deadline is now plus delay in milliseconds: a delay of 5000 scheduled at 1,000,000
            // gives 1,005,000, expired by the first expireTasks after that.
            task.deadline= System.currentTimeMillis() + task.delay;
            delayedTasks.add(task);
        }
    }

    @Override
    public void cancelTask(String taskId) {
        synchronized (delayedTasks) {
            final Iterator iterator = delayedTasks.iterator();
            while (iterator.hasNext()) {
                QueuedTask task = (QueuedTask) iterator.next();
                if (task.id.equals(taskId)) {
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public void sendTask(PushMessage msg) {
        QueuedTask delayedTask = QueuedTask.fromMessage(msg);
        this.schedule(delayedTask);
    }


    @Override
    public void clearTasks() {
        synchronized (delayedTasks) {
            delayedTasks.clear();
        }
    }

}
