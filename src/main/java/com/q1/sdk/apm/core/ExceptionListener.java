/*
 * Receives detected problems: crashes as CrashInfo text, main-thread stalls as BlockInfo.
 */
package com.q1.sdk.apm.core;

import com.q1.sdk.apm.bean.BlockInfo;
import com.q1.sdk.apm.bean.CrashInfo;

public interface ExceptionListener {
    void onCrash(CrashInfo crashInfo);

    void onBlock(BlockInfo blockInfo);
}
