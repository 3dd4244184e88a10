/*
 * Routes the overridable methods of AbstractRiemannClient through a replaceable map of Clojure
 * functions keyed by method name, so a method's behaviour can be set or swapped at runtime. The
 * three IProxy methods install, merge and read that map. Each overriding method looks up its own
 * name and passes this as the first argument, followed by its own arguments with longs boxed. It
 * then casts the function's result to the declared return type. Until a map is installed, RT.get
 * on the null field finds nothing, so the inherited behaviour runs.
 */
package riemann.client.proxy$com.aphyr.riemann.client;

import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.IProxy;
import clojure.lang.Numbers;
import clojure.lang.RT;

import com.aphyr.riemann.Proto$Event;
import com.aphyr.riemann.Proto$Msg;
import com.aphyr.riemann.client.AbstractRiemannClient;
import com.aphyr.riemann.client.EventDSL;
import com.aphyr.riemann.client.IPromise;
import com.aphyr.riemann.client.RiemannScheduler;
import com.aphyr.riemann.client.RiemannScheduler$Task;

import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

// Each method calls the Clojure fn mapped under its name, or the superclass method when none is mapped.
public class AbstractRiemannClient$ff19274a extends AbstractRiemannClient implements IProxy {

    /**
     * Keys are method-name strings and values are IFn instances. Being volatile, a replaced map
     * becomes visible to calls on other threads without locking, and each call reads it once into
     * a local.
     */
    private volatile IPersistentMap __clojureFnMap;

    /**
     * Replaces the whole mapping, dropping any earlier entries; passing an empty map restores
     * superclass behaviour for every method.
     */
    public void __initClojureFnMappings(IPersistentMap m) {
        __clojureFnMap = m;
    }

    public void __updateClojureFnMappings(IPersistentMap m) {
        // Consing a map onto a persistent map merges its entries, with incoming keys winning. For
        // example, {"connect" f1} updated with {"connect" f2, "flush" f3} yields {"connect" f2,
        // "flush" f3}. Because this calls cons on the current map, a map must have been installed
        // first.
        __clojureFnMap = (IPersistentMap)__clojureFnMap.cons(m);
    }

    public IPersistentMap __getClojureFnMappings() {
        return __clojureFnMap;
    }

    public Boolean sendEventsWithAck(List events) {
        // Both sendEventsWithAck overloads use the same key, so one function receives either a
        // List or a Proto$Event array and must check which it got.
        IFn f = (IFn)RT.get(__clojureFnMap, "sendEventsWithAck");
        if (f != null)
            return (Boolean) f.invoke(this, events);
        // A missing entry and an entry mapped to nil both fall through here, since the lookup
        // returns null in both cases.
        return super.sendEventsWithAck(events);
    }

    public Boolean sendEventsWithAck(Proto$Event[] events) {
        IFn f = (IFn)RT.get(__clojureFnMap, "sendEventsWithAck");
        if (f != null)
            return (Boolean) f.invoke(this, events);
        return super.sendEventsWithAck(events);
    }

    public ScheduledFuture every(long delay, Runnable task) {
        IFn f = (IFn)RT.get(__clojureFnMap, "every");
        if (f != null)
            return (ScheduledFuture) f.invoke(this, Numbers.num(delay), task);
        return super.every(delay, task);
    }

    public void sendException(String service, Throwable e) {
        IFn f = (IFn)RT.get(__clojureFnMap, "sendException");
        // For void methods the function's return value is discarded.
        if (f != null)
            f.invoke(this, service, e);
        else
            super.sendException(service, e);
    }

    public String toString() {
        IFn f = (IFn)RT.get(__clojureFnMap, "toString");
        if (f != null)
            return (String) f.invoke(this);
        return super.toString();
    }

    public IPromise aSendRecvMessage(Proto$Msg msg) {
        IFn f = (IFn)RT.get(__clojureFnMap, "aSendRecvMessage");
        if (f != null)
            return (IPromise) f.invoke(this, msg);
        return super.aSendRecvMessage(msg);
    }

    public int hashCode() {
        IFn f = (IFn)RT.get(__clojureFnMap, "hashCode");
        if (f != null)
            return ((Number) f.invoke(this)).intValue();
        return super.hashCode();
    }

    public Proto$Msg sendMaybeRecvMessage(Proto$Msg msg) {
        IFn f = (IFn)RT.get(__clojureFnMap, "sendMaybeRecvMessage");
        if (f != null)
            return (Proto$Msg) f.invoke(this, msg);
        return super.sendMaybeRecvMessage(msg);
    }

    public ScheduledFuture every(long delay, TimeUnit unit, RiemannScheduler$Task task) {
        IFn f = (IFn)RT.get(__clojureFnMap, "every");
        // Six every overloads share one key. Here the function gets four arguments, as it does for
        // (interval, delay, task), so it must tell a TimeUnit second argument from a Long one.
        if (f != null)
            return (ScheduledFuture) f.invoke(this, Numbers.num(delay), unit, task);
        return super.every(delay, unit, task);
    }

    public ScheduledFuture every(long interval, long delay, Runnable task) {
        IFn f = (IFn)RT.get(__clojureFnMap, "every");
        if (f != null)
            return (ScheduledFuture) f.invoke(this, Numbers.num(interval), Numbers.num(delay), task);
        return super.every(interval, delay, task);
    }

    public IPromise aSendEventsWithAck(List events) {
        IFn f = (IFn)RT.get(__clojureFnMap, "aSendEventsWithAck");
        if (f != null)
            return (IPromise) f.invoke(this, events);
        return super.aSendEventsWithAck(events);
    }

    public Proto$Msg sendRecvMessage(Proto$Msg msg) {
        IFn f = (IFn)RT.get(__clojureFnMap, "sendRecvMessage");
        if (f != null)
            return (Proto$Msg) f.invoke(this, msg);
        return super.sendRecvMessage(msg);
    }

    public void sendEvents(List events) {
        IFn f = (IFn)RT.get(__clojureFnMap, "sendEvents");
        if (f != null)
            f.invoke(this, events);
        else
            super.sendEvents(events);
    }

    public ScheduledFuture every(long interval, long delay, RiemannScheduler$Task task) {
        IFn f = (IFn)RT.get(__clojureFnMap, "every");
        if (f != null)
            return (ScheduledFuture) f.invoke(this, Numbers.num(interval), Numbers.num(delay), task);
        return super.every(interval, delay, task);
    }

    public void connect() {
        IFn f = (IFn)RT.get(__clojureFnMap, "connect");
        if (f != null)
            f.invoke(this);
        else
            super.connect();
    }

    public ScheduledFuture every(long delay, TimeUnit unit, Runnable task) {
        IFn f = (IFn)RT.get(__clojureFnMap, "every");
        if (f != null)
            return (ScheduledFuture) f.invoke(this, Numbers.num(delay), unit, task);
        return super.every(delay, unit, task);
    }

    public ScheduledFuture every(long interval, long delay, TimeUnit unit, Runnable task) {
        IFn f = (IFn)RT.get(__clojureFnMap, "every");
        // Five arguments occur only for the two overloads that take interval, delay and unit,
        // which differ only in the task's type.
        if (f != null)
            return (ScheduledFuture) f.invoke(this, Numbers.num(interval), Numbers.num(delay), unit, task);
        return super.every(interval, delay, unit, task);
    }

    public IPromise aSendEventsWithAck(Proto$Event[] events) {
        IFn f = (IFn)RT.get(__clojureFnMap, "aSendEventsWithAck");
        if (f != null)
            return (IPromise) f.invoke(this, events);
        return super.aSendEventsWithAck(events);
    }

    public RiemannScheduler scheduler() {
        IFn f = (IFn)RT.get(__clojureFnMap, "scheduler");
        if (f != null)
            return (RiemannScheduler) f.invoke(this);
        return super.scheduler();
    }

    public Object clone() {
        IFn f = (IFn)RT.get(__clojureFnMap, "clone");
        // The result is returned uncast, so the function may return any object.
        if (f != null)
            return f.invoke(this);
        return super.clone();
    }

    public void reconnect() {
        IFn f = (IFn)RT.get(__clojureFnMap, "reconnect");
        if (f != null)
            f.invoke(this);
        else
            super.reconnect();
    }

    public EventDSL event() {
        IFn f = (IFn)RT.get(__clojureFnMap, "event");
        if (f != null)
            return (EventDSL) f.invoke(this);
        return super.event();
    }

    public IPromise aSendMaybeRecvMessage(Proto$Msg msg) {
        IFn f = (IFn)RT.get(__clojureFnMap, "aSendMaybeRecvMessage");
        if (f != null)
            return (IPromise) f.invoke(this, msg);
        return super.aSendMaybeRecvMessage(msg);
    }

    public boolean equals(Object obj) {
        IFn f = (IFn)RT.get(__clojureFnMap, "equals");
        // The result is unboxed with booleanValue, so a nil result throws NullPointerException and
        // a non-Boolean result throws ClassCastException.
        if (f != null)
            return ((Boolean) f.invoke(this, obj)).booleanValue();
        return super.equals(obj);
    }

    public ScheduledFuture every(long delay, RiemannScheduler$Task task) {
        IFn f = (IFn)RT.get(__clojureFnMap, "every");
        // Both two-argument every forms arrive here and at the Runnable version with three
        // arguments, differing only by the task's type.
        if (f != null)
            return (ScheduledFuture) f.invoke(this, Numbers.num(delay), task);
        return super.every(delay, task);
    }

    public void disconnect() {
        IFn f = (IFn)RT.get(__clojureFnMap, "disconnect");
        if (f != null)
            f.invoke(this);
        else
            super.disconnect();
    }

    public List query(String q) {
        IFn f = (IFn)RT.get(__clojureFnMap, "query");
        // A function result that is not a List throws ClassCastException here, in the caller's
        // thread.
        if (f != null)
            return (List) f.invoke(this, q);
        return super.query(q);
    }

    public void flush() {
        IFn f = (IFn)RT.get(__clojureFnMap, "flush");
        if (f != null)
            f.invoke(this);
        else
            super.flush();
    }

    public boolean isConnected() {
        IFn f = (IFn)RT.get(__clojureFnMap, "isConnected");
        // As with equals, the function must return a Boolean; nil cannot be unboxed.
        if (f != null)
            return ((Boolean) f.invoke(this)).booleanValue();
        return super.isConnected();
    }

    public ScheduledFuture every(long interval, long delay, TimeUnit unit, RiemannScheduler$Task task) {
        IFn f = (IFn)RT.get(__clojureFnMap, "every");
        if (f != null)
            return (ScheduledFuture) f.invoke(this, Numbers.num(interval), Numbers.num(delay), unit, task);
        return super.every(interval, delay, unit, task);
    }

    public void sendEvents(Proto$Event[] events) {
        // Shares the "sendEvents" key with the List overload, so one function handles both the
        // array and the List form.
        IFn f = (IFn)RT.get(__clojureFnMap, "sendEvents");
        if (f != null)
            f.invoke(this, events);
        else
            super.sendEvents(events);
    }

}
