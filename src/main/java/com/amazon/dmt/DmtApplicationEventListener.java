/*
 * Hooks into Jersey's monitoring: application events are ignored and each request gets a new
 * DmtRequestEventListener numbered from a counter shared across requests.
 */
package com.amazon.dmt;

import java.util.concurrent.atomic.AtomicInteger;

import org.glassfish.jersey.server.monitoring.ApplicationEvent;
import org.glassfish.jersey.server.monitoring.ApplicationEventListener;
import org.glassfish.jersey.server.monitoring.RequestEvent;
import org.glassfish.jersey.server.monitoring.RequestEventListener;

/**
 * Gives every request its own DmtRequestEventListener with a running request number. It is
 * registered by class in ExtractorServer, so it carries no @Provider: package scanning would
 * register it a second time.
 */
public class DmtApplicationEventListener implements ApplicationEventListener {

    /**
     * Atomic because Jersey calls onRequest from concurrent request threads; the first request
     * gets 1.
     */
    private final AtomicInteger requestCounter = new AtomicInteger(0);

    @Override
    public void onEvent(ApplicationEvent event) {
    }

    @Override
    public RequestEventListener onRequest(RequestEvent requestEvent) {
        return new DmtRequestEventListener(requestCounter.incrementAndGet());
    }
}
