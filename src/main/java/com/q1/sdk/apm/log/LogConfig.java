package com.q1.sdk.apm.log;

/**
 * Settings for the main file log: directory, key, days kept, level, file-name prefix and size.
 */
public class LogConfig {
    public String logdir;
    public String pubkey;
    public int cachedays;
    public int level;
    public String nameprefix;
    public long maxFileSize;
}
