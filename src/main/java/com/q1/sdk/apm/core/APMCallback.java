/*
 * Callback through which a caller learns that SDK initialization has finished.
 */
package com.q1.sdk.apm.core;

public interface APMCallback {
    void onInitFinish();
}
