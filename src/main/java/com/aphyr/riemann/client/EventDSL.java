/*
 * Fills one event through chained setters and sends it through the client, blocking until the
 * server answers; the answer is dropped, and calling send again sends the same event object again.
 */
package com.aphyr.riemann.client;

import com.aphyr.riemann.Proto$Event;

import java.util.List;

/** Builds one event field by field and sends it through its client. */
public class EventDSL {
    private final AbstractRiemannClient client;
    private final Proto$Event event = new Proto$Event();

    public EventDSL(AbstractRiemannClient client) {
        this.client = client;
    }

    public EventDSL service(String service) {
        event.service = service;
        return this;
    }

    public EventDSL state(String state) {
        event.state = state;
        return this;
    }

    public EventDSL description(String description) {
        event.description = description;
        return this;
    }

    public EventDSL metric(double metric) {
        event.metric = metric;
        return this;
    }

    public void send() {
        client.sendEvents(List.of(event));
    }
}
