package com.amazon.diagnostics.statistics;

import com.amazon.diagnostics.logger.Logger;
import com.amazon.sct.util.FormatUtils;

import java.util.Objects;
import java.util.Stack;

/**
 * Multithreaded version of time counter set.
 * <p>
 * This implementation, backed with {@link ThreadLocal},
 * allows nested use (recursive)
 * of {@link #startCounter(String)} and {@link #stopCounter(String)} of the same
 * counter.
 * <p>
 * This implementation allows dump of still running bottom-most counter,
 * while all underlying calls are already finished (in this case parent counter
 * still running).
 * <p>
 * This implementation have no protection against {@link OutOfMemoryError} caused
 * by uncalled {@link #stopCounter(String)}.
 */
public class AsyncTimeCounterSet extends AsyncCounterSet implements TimeCounterSet {
    private static final CounterFrame EMPTY_FRAME = new CounterFrame("<empty>", 0);
    /**
     * Each thread keeps its own stack of running counters, while totals go to the shared map.
     */
    private ThreadLocal<Stack<CounterFrame>> frames = ThreadLocal.withInitial(Stack::new);

    public AsyncTimeCounterSet(String name) {
        super(name);
    }

    @Override
    public void startCounter(String name) {
        getStack().push(new CounterFrame(name, System.nanoTime()));
    }

    @Override
    public void stopCounter(String name) {
        Stack<CounterFrame> stack = getStack();
        // An empty stack yields the placeholder frame, so the name check below fails for normal
        // counter names.
        CounterFrame lastFrame = stack.isEmpty() ? EMPTY_FRAME : stack.pop();
        // The popped frame is discarded even on a mismatch, so its time is lost.
        if (!lastFrame.counterName.equals(name)) {
            Logger.GENERAL.writeError("Time counter fail: stopCounter() called on '%s' instead of '%s'.",
                    name, lastFrame.counterName);
            return;
        }

        long elapsedTime = System.nanoTime() - lastFrame.startNanoTime;
        assert (elapsedTime >= 0) : "Time counter fail: negative elapsed time for counter '" + name + "'";
        // Adds only self time. Example: outer runs 0 to 100 ns with an inner counter 10 to 40 ns;
        // inner gets 30, outer gets 100 - 30 = 70.
        incrementCounter(name, elapsedTime - lastFrame.nestedExecutionTime);

        if (!stack.isEmpty()) {
            CounterFrame parentFrame = stack.peek();
            // The parent later subtracts this whole elapsed time, which already includes the
            // child's own nested time.
            parentFrame.nestedExecutionTime += elapsedTime;
        }
    }

    private Stack<CounterFrame> getStack() {
        return frames.get();
    }

    @Override
    protected String formatValue(long value) {
        return FormatUtils.nanosToString(value);
    }

    @Override
    public String toString() {
        String string = super.toString();
        Stack<CounterFrame> stack = getStack();
        if (stack.isEmpty()) {
            return string;
        }
        // Only the current thread's stack is shown, as the bottom frame's self time so far.
        CounterFrame rootFrame = stack.get(0);
        string += "\n    Still running (+"
                + FormatUtils.nanosToString(
                        System.nanoTime() - rootFrame.startNanoTime - rootFrame.nestedExecutionTime)
                + ")...";
        return string;
    }

    private static class CounterFrame {
        private String counterName;
        private long startNanoTime;
        private long nestedExecutionTime;

        CounterFrame(String counterName, long startNanoTime) {
            this.counterName = Objects.requireNonNull(counterName);
            this.startNanoTime = startNanoTime;
        }
    }
}
