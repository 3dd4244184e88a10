/*
 * Starts the stub server once, then builds clients as Clojure proxies of the abstract class. The
 * first two tests check how a proxy maps, replaces and clones its methods, and the rest exercise a
 * connected client against the server. The server's kept events are shared by all tests, so each
 * test queries its own service or state values.
 */
import static org.junit.Assert.*;

import clojure.java.api.Clojure;
import com.aphyr.riemann.Proto$Event;
import com.aphyr.riemann.Proto$Msg;
import com.aphyr.riemann.client.AbstractRiemannClient;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import org.junit.BeforeClass;
import org.junit.Test;
import riemann.client.proxy$com.aphyr.riemann.client.AbstractRiemannClient$ff19274a;

public class ClientTest {
    @BeforeClass
    public static void startServer() throws Exception {
        EventServer.start();
    }

    private static Object clj(String forms) {
        // load-string returns the value of the last form; the ns prefix lets the forms name
        // AbstractRiemannClient unqualified.
        return Clojure.var("clojure.core", "load-string").invoke(
                "(ns riemann.client (:import (com.aphyr.riemann.client AbstractRiemannClient)))" + forms);
    }

    private static AbstractRiemannClient connected() {
        // With no mappings, every call reaches the superclass's methods.
        AbstractRiemannClient c = (AbstractRiemannClient) clj("(proxy [AbstractRiemannClient] [])");
        c.connect();
        return c;
    }

    @Test
    public void mappedFnsGetTheProxyAndArgumentsAndTheirResultsAreCastAndAreCloned() {
        // Every mapped every call stores the proxy and its arguments in seen and returns nil, so
        // the Java caller gets null.
        AbstractRiemannClient c = (AbstractRiemannClient) clj("(def seen (atom nil))"
                + "(proxy [AbstractRiemannClient] [] (hashCode [] 42) (isConnected [] true)"
                + "  (every [& args] (reset! seen (cons this args)) nil))");
        assertEquals(AbstractRiemannClient$ff19274a.class, c.getClass());
        assertEquals(42, c.hashCode());
        Object copy = c.clone();
        assertNotSame(c, copy);
        // The copy answers 42 too, so the clone kept the mapping.
        assertEquals(42, copy.hashCode());
        assertTrue(c.isConnected());
        Runnable task = () -> {};
        assertNull(c.every(5, 7, TimeUnit.SECONDS, task));
        // The long arguments arrive boxed as Long, so 5L and 7L compare equal.
        assertEquals(List.of(c, 5L, 7L, TimeUnit.SECONDS, task), clj("@seen"));
    }

    @Test
    public void updateProxyReplacesOrRemovesFnsAndProxySuperReachesTheSuperclass() {
        AbstractRiemannClient c = (AbstractRiemannClient) clj("(def c (proxy [AbstractRiemannClient] []"
                + "  (toString [] (str \"mapped \" (proxy-super toString))))) c");
        // hashCode is not mapped, so plain matches Object's own toString format.
        String plain = c.getClass().getName() + "@" + Integer.toHexString(c.hashCode());
        assertEquals("mapped " + plain, c.toString());
        assertEquals(true, clj("(fn? (get (proxy-mappings c) \"toString\"))"));
        clj("(update-proxy c {\"toString\" (fn [this] \"replaced\")})");
        assertEquals("replaced", c.toString());
        // A nil mapping removes the entry, and toString falls back to the superclass.
        clj("(update-proxy c {\"toString\" nil})");
        assertEquals(plain, c.toString());
    }

    @Test
    public void messagesAreAnsweredSyncAndAsyncUntilDisconnected() {
        AbstractRiemannClient c = connected();
        c.flush();
        c.reconnect();
        Proto$Msg msg = new Proto$Msg();
        // A message with no query is stored as events (none here) and answered ok.
        assertTrue(c.sendRecvMessage(msg).ok);
        assertTrue(c.aSendMaybeRecvMessage(msg).deref().ok);
        msg.query = "bad";
        // The stub rejects "bad", yet only ok turns false; no exception reaches the caller.
        assertFalse(c.aSendRecvMessage(msg).deref().ok);
        assertFalse(c.sendMaybeRecvMessage(msg).ok);
        assertTrue(c.isConnected());
        c.disconnect();
        assertFalse(c.isConnected());
        // Writing on the closed socket fails inside the async task, so join throws
        // CompletionException.
        assertThrows(CompletionException.class, () -> c.aSendRecvMessage(msg).deref());
    }

    @Test
    public void eventsSentInEveryFormComeBackFromAQuery() {
        AbstractRiemannClient c = connected();
        Proto$Event e = new Proto$Event();
        e.service = "forms";
        c.sendEvents(List.of(e));
        c.sendEvents(new Proto$Event[] {e});
        assertTrue(c.sendEventsWithAck(List.of(e)));
        assertTrue(c.sendEventsWithAck(new Proto$Event[] {e}));
        assertTrue(c.aSendEventsWithAck(List.of(e)).deref());
        assertTrue(c.aSendEventsWithAck(new Proto$Event[] {e}).deref());
        // Six sends of the same event are each kept, so the query returns 6.
        assertEquals(6, c.query("service = \"forms\"").size());
        c.event().service("dsl").state("warn").description("built").metric(2.5).send();
        Proto$Event built = c.query("state = \"warn\"").get(0);
        // The double metric boxes to Double, so it equals 2.5.
        assertEquals(List.of("dsl", "built", 2.5), List.of(built.service, built.description, built.metric));
    }

    @Test
    public void unreadableQueriesThrowTheServersErrorAndExceptionsAreSentAsErrors() {
        AbstractRiemannClient c = connected();
        // The server's error text becomes the exception's message.
        assertEquals("can't read the query: metric > 1",
                assertThrows(RuntimeException.class, () -> c.query("metric > 1")).getMessage());
        c.sendException("thrower", new IllegalStateException("boom"));
        Proto$Event error = c.query("state = \"error\"").get(0);
        assertEquals("thrower", error.service);
        assertTrue(error.description.startsWith("java.lang.IllegalStateException: boom\n\tat "));
    }

    @Test
    public void periodicTasksRunUntilCancelled() throws Exception {
        AbstractRiemannClient c = connected();
        ScheduledFuture<?> ticks =
                c.every(5, 0, TimeUnit.MILLISECONDS, client -> client.event().service("tick").send());
        Thread.sleep(100);
        ticks.cancel(false);
        // Waits after cancel(false), so that a run already in progress has finished before
        // counting.
        Thread.sleep(50);
        int sent = c.query("service = \"tick\"").size();
        assertTrue(sent >= 2);
        Thread.sleep(50);
        // Cancelled, so no more ticks arrive during the further wait.
        assertEquals(sent, c.query("service = \"tick\"").size());
        CountDownLatch once = new CountDownLatch(1);
        // countDown takes no client, so this picks the Runnable overload: 60 seconds, first run at
        // once.
        c.every(60, once::countDown);
        assertTrue(once.await(500, TimeUnit.MILLISECONDS));
    }
}
