package com.q1.sdk.apm.utils;

import java.util.LinkedList;

/**
 * Keeps the newest maxSize elements; adding past that drops the oldest.
 */
public class LimitedSizeQueue<E> extends LinkedList<E> {
    private final int maxSize;

    public LimitedSizeQueue(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public boolean add(E element) {
        super.add(element);
        while (size() > maxSize) {
            removeFirst();
        }
        return true;
    }
}
