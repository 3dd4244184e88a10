package com.aphyr.riemann;

import java.io.Serializable;

/** One event: the state of a service, with a description and a numeric metric. */
public class Proto$Event implements Serializable {
    /**
     * Unset strings stay null; an unset metric is 0.0.
     */
    public String service, state, description;
    public double metric;
}
