package com.aphyr.riemann;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** One message between client and server: events or a query, and the server's answer. */
public class Proto$Msg implements Serializable {
    public boolean ok;
    public String error, query;
    /**
     * Starts empty, never null, so events can be added directly.
     */
    public List<Proto$Event> events = new ArrayList<>();
}
