/*
 * Connects to an event server on localhost port 5555 over Java object streams and gets one reply
 * for each message sent. Every send funnels into sendRecvMessage, which writes a message and reads
 * its answer while holding the output stream's lock, so callers on different threads never
 * interleave requests and replies. The a-prefixed forms run that same call on the common fork-join
 * pool and hand back the future's join as the promise. connect must run before any send, because
 * the streams stay null until then. The periodic-task overloads all end in one lazily built
 * scheduler.
 */
package com.aphyr.riemann.client;

import com.aphyr.riemann.Proto$Event;
import com.aphyr.riemann.Proto$Msg;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/** A client of the event server on localhost, port 5555: sends it events, queries it and runs periodic tasks. */
public abstract class AbstractRiemannClient implements Cloneable {
    private Socket socket;
    private ObjectOutputStream out;
    private ObjectInputStream in;
    private RiemannScheduler scheduler;

    public void connect() {
        io(() -> {
            socket = new Socket("localhost", 5555);
            out = new ObjectOutputStream(socket.getOutputStream());
            // Creating an ObjectInputStream blocks until the peer's stream header arrives, so our
            // own header is flushed first; the server does the same, and without this both ends
            // would wait on each other.
            out.flush();
            in = new ObjectInputStream(socket.getInputStream());
        });
    }

    public void disconnect() {
        // Closing the socket also closes both streams; this needs a prior connect, since socket is
        // null until then.
        io(() -> socket.close());
    }

    public void reconnect() {
        // A fresh socket and fresh streams replace the old ones.
        disconnect();
        connect();
    }

    public boolean isConnected() {
        // isClosed turns true only after close here, so a socket whose server has gone away still
        // counts as connected.
        return socket != null && !socket.isClosed();
    }

    public void flush() {
        io(() -> out.flush());
    }

    public Proto$Msg sendRecvMessage(Proto$Msg msg) {
        synchronized (out) {
            try {
                out.writeObject(msg);
                // Forgets what was written, so that a changed object is sent anew and none is kept.
                out.reset();
                out.flush();
                // The reply is read under the same lock as the write, so it always belongs to the
                // message just written.
                return (Proto$Msg) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                // Any stream failure, such as writing after disconnect, surfaces as
                // IllegalStateException; through the async forms, join rethrows it wrapped in
                // CompletionException.
                throw new IllegalStateException(e);
            }
        }
    }

    /** The server answers every message, so this waits for the answer too. */
    public Proto$Msg sendMaybeRecvMessage(Proto$Msg msg) {
        return sendRecvMessage(msg);
    }

    public IPromise<Proto$Msg> aSendRecvMessage(Proto$Msg msg) {
        return async(() -> sendRecvMessage(msg));
    }

    public IPromise<Proto$Msg> aSendMaybeRecvMessage(Proto$Msg msg) {
        return async(() -> sendMaybeRecvMessage(msg));
    }

    public void sendEvents(List<Proto$Event> events) {
        sendMaybeRecvMessage(eventsMessage(events));
    }

    public void sendEvents(Proto$Event[] events) {
        sendEvents(Arrays.asList(events));
    }

    public Boolean sendEventsWithAck(List<Proto$Event> events) {
        return sendRecvMessage(eventsMessage(events)).ok;
    }

    public Boolean sendEventsWithAck(Proto$Event[] events) {
        return sendEventsWithAck(Arrays.asList(events));
    }

    public IPromise<Boolean> aSendEventsWithAck(List<Proto$Event> events) {
        return async(() -> sendEventsWithAck(events));
    }

    public IPromise<Boolean> aSendEventsWithAck(Proto$Event[] events) {
        return aSendEventsWithAck(Arrays.asList(events));
    }

    public List<Proto$Event> query(String q) {
        Proto$Msg msg = new Proto$Msg();
        msg.query = q;
        Proto$Msg answer = sendRecvMessage(msg);
        // Only query checks ok; the send methods hand a failed answer back without throwing.
        if (!answer.ok)
            throw new RuntimeException(answer.error);
        return answer.events;
    }

    public EventDSL event() {
        return new EventDSL(this);
    }

    public void sendException(String service, Throwable e) {
        StringWriter trace = new StringWriter();
        // printStackTrace writes the exception's toString line and then one tab-indented "at" line
        // per frame, so the event's description holds the whole trace.
        e.printStackTrace(new PrintWriter(trace));
        event().service(service).state("error").description(trace.toString()).send();
    }

    public synchronized RiemannScheduler scheduler() {
        // The method is synchronized, so concurrent first calls still build only one scheduler.
        if (scheduler == null)
            scheduler = new RiemannScheduler();
        return scheduler;
    }

    public ScheduledFuture<?> every(long interval, long delay, TimeUnit unit, Runnable task) {
        // every takes the interval before the delay, while scheduleAtFixedRate takes the delay
        // first: every(60, task) becomes delay 0, period 60 seconds, with a first run at once.
        return scheduler().scheduleAtFixedRate(task, delay, interval, unit);
    }

    public ScheduledFuture<?> every(long interval, long delay, TimeUnit unit, RiemannScheduler$Task task) {
        // Adapts the task into a Runnable that passes this client on each run.
        return every(interval, delay, unit, () -> task.run(this));
    }

    public ScheduledFuture<?> every(long interval, long delay, Runnable task) {
        return every(interval, delay, TimeUnit.SECONDS, task);
    }

    public ScheduledFuture<?> every(long interval, long delay, RiemannScheduler$Task task) {
        return every(interval, delay, TimeUnit.SECONDS, task);
    }

    public ScheduledFuture<?> every(long interval, TimeUnit unit, Runnable task) {
        return every(interval, 0, unit, task);
    }

    public ScheduledFuture<?> every(long interval, TimeUnit unit, RiemannScheduler$Task task) {
        return every(interval, 0, unit, task);
    }

    public ScheduledFuture<?> every(long interval, Runnable task) {
        return every(interval, 0, task);
    }

    public ScheduledFuture<?> every(long interval, RiemannScheduler$Task task) {
        return every(interval, 0, task);
    }

    /** Object's field-by-field copy: a cloned proxy keeps its fn map. */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    private static Proto$Msg eventsMessage(List<Proto$Event> events) {
        Proto$Msg msg = new Proto$Msg();
        // The events are copied into the message's own list.
        msg.events.addAll(events);
        return msg;
    }

    private interface Io {
        void run() throws IOException;
    }

    /**
     * Lets the lambdas in connect, disconnect and flush throw IOException and rethrows it
     * unchecked.
     */
    private static void io(Io action) {
        try {
            action.run();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static <T> IPromise<T> async(Supplier<T> task) {
        // The task starts at once; deref only waits through join.
        return CompletableFuture.supplyAsync(task)::join;
    }
}
