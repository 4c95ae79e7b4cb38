package com.q1.sdk.apm.block;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * Frame times in arrival order, at most capacity of them; adding to a full queue drops the oldest.
 */
public class BlockCheckQueen {
    private final int capacity;
    private final ArrayDeque<Long> queue;

    public BlockCheckQueen(int capacity) {
        this.capacity = capacity;
        this.queue = new ArrayDeque<>(capacity);
    }

    public void add(long frameTimeNanos) {
        if (queue.size() >= capacity) {
            queue.pollFirst();
        }
        queue.addLast(frameTimeNanos);
    }

    /**
     * 0 when the queue is empty.
     */
    public long getOldest() {
        Long oldest = queue.peekFirst();
        return oldest == null ? 0 : oldest;
    }

    public int size() {
        return queue.size();
    }

    public void clear() {
        queue.clear();
    }

    /**
     * Oldest first.
     */
    public Iterator<Long> iterator() {
        return queue.iterator();
    }
}
