/*
 * Holds one process-wide set of param names to remove from reports. Names are added one at a time
 * and are looked up by exact, case-sensitive match.
 */
package com.q1.sdk.apm.report;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Names of params that are removed from every report (the config's paramsBlackList).
 */
public class PropertiesManager {
    /**
     * CopyOnWriteArraySet copies its array on each add, so lookups need no lock; duplicate names
     * are stored once, and no method removes a name.
     */
    private final Set<String> blackList = new CopyOnWriteArraySet<>();

    private static class SingleHolder {
        private static final PropertiesManager INSTANCE = new PropertiesManager();
    }

    public static PropertiesManager getInstance() {
        return SingleHolder.INSTANCE;
    }

    public void addToBlackList(String name) {
        blackList.add(name);
    }

    public boolean inBlackList(String name) {
        return blackList.contains(name);
    }
}
