/*
 * Registers queue-backed listeners with the memory-state and GC informers, forces a collection,
 * and expects one event on each queue within ten seconds. It then checks the captured agent log
 * for the System.gc() cause and for a statistics dump with a nonzero session total.
 */
package com.amazon.diagnostics.memory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.diagnostics.logger.AgentLogCapture;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;

class MemoryInformersTest {

    @Test
    void memoryAndGcEventsReachListenersAndStatisticsAreLogged() throws InterruptedException {
        try (AgentLogCapture log = new AgentLogCapture(Level.ALL)) {
            BlockingQueue<MemoryState> memoryEvents = new ArrayBlockingQueue<>(100);
            BlockingQueue<GCInformer.GCType> gcEvents = new ArrayBlockingQueue<>(100);
            // Held in a variable so the same reference can be removed afterwards; offer never
            // blocks, and any events beyond the 100 slots are dropped.
            MemoryStateListener memoryListener = memoryEvents::offer;
            MemoryStateInformer.getInstance().addListener(memoryListener);
            GCInformer.addListener(gcEvents::offer);

            System.gc();

            assertEquals(GCInformer.GCType.MAJOR_GC, gcEvents.poll(10, TimeUnit.SECONDS));
            assertEquals(MemoryState.NORMAL_MEMORY, memoryEvents.poll(10, TimeUnit.SECONDS));
            MemoryStateInformer.getInstance().removeListener(memoryListener);
            assertTrue(log.contains("caused by System.gc()"));

            GCInformer.dumpStatistics();
            // The (?s) flag lets .* run across the lines that follow the Session Total line.
            assertTrue(log.records.stream().anyMatch(r -> r.getMessage().matches("(?s)GC statistics:\n\tSession Total: [1-9]\\d* times in .*")));
        }
    }
}
