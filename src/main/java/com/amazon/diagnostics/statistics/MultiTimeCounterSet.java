/*
 * Keeps the session's time counters as frames on a stack and forwards every counting call to
 * whichever frame is on top. Frames are pushed and popped in nested order by their users; popping
 * dumps that frame's counters, and dump writes all frames, root first.
 */
package com.amazon.diagnostics.statistics;

import com.amazon.diagnostics.logger.MessageType;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/**
 * A stack of named time counter frames. Counters always go to the frame on top; the bottom frame
 * is never popped, so counting outside any pushed frame lands there.
 * <p>
 * Every method holds the instance lock, because the GC notification thread increments counters
 * while the logging threads push and pop frames.
 */
public class MultiTimeCounterSet implements TimeCounterSet {
    /**
     * Used as a stack: push and peek work at the head, so descendingIterator runs from the root
     * up.
     */
    private final Deque<AsyncTimeCounterSet> frames = new ArrayDeque<>();

    /**
     * Not synchronized: it runs before the instance can be shared.
     */
    public MultiTimeCounterSet(String rootFrameName) {
        frames.push(new AsyncTimeCounterSet(rootFrameName));
    }

    public synchronized void pushFrame(String frameName) {
        frames.push(new AsyncTimeCounterSet(frameName));
    }

    /**
     * Removes the top frame and dumps its counters at the given level. With no pushed frame this
     * does nothing.
     */
    public synchronized void popFrame(MessageType messageLevel) {
        // E.g. with the root and one scope frame, size is 2, so the scope frame is popped and
        // dumped; a second call finds size 1 and leaves the root.
        if (frames.size() > 1) {
            frames.pop().dump(messageLevel);
        }
    }

    @Override
    public synchronized void startCounter(String name) {
        // peek is never null, because the root frame is never removed.
        frames.peek().startCounter(name);
    }

    @Override
    public synchronized void stopCounter(String name) {
        frames.peek().stopCounter(name);
    }

    @Override
    public synchronized void incrementCounter(String counterName, long incrementValue) {
        frames.peek().incrementCounter(counterName, incrementValue);
    }

    /**
     * Dumps every frame, bottom first.
     */
    @Override
    public synchronized void dump(MessageType messageLevel) {
        for (Iterator<AsyncTimeCounterSet> frame = frames.descendingIterator(); frame.hasNext(); ) {
            frame.next().dump(messageLevel);
        }
    }

    @Override
    public synchronized void reset() {
        // Clears counters in every frame but keeps the frames themselves.
        frames.forEach(AsyncTimeCounterSet::reset);
    }
}
