/*
 * Keeps one process-wide set of event actions that are not to be sent. addToBlackList records an
 * action, and inBlackList checks a given action by exact, case-sensitive match.
 */
package com.q1.sdk.apm.report;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Actions of events that are not sent (the config's reportBlackList).
 */
public class EventListManager {
    /**
     * CopyOnWriteArraySet allows reads and adds from different threads without locking, and stores
     * a repeated action only once.
     */
    private final Set<String> blackList = new CopyOnWriteArraySet<>();

    private static class SingleHolder {
        private static final EventListManager INSTANCE = new EventListManager();
    }

    public static EventListManager getInstance() {
        return SingleHolder.INSTANCE;
    }

    public void addToBlackList(String action) {
        blackList.add(action);
    }

    public boolean inBlackList(String action) {
        return blackList.contains(action);
    }
}
