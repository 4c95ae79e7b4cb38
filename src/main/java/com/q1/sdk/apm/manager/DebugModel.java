/*
 * Stores a small set of debug identifiers in SpUtils and reads them back. Each getter uses the
 * same key field as its matching save method, so a getter returns what that save call wrote.
 */
package com.q1.sdk.apm.manager;

import com.q1.common.util.SpUtils;

/**
 * 调试id
 */
public class DebugModel {
    /**
     * The key fields are public and not final. Reassigning one moves both its getter and its save
     * method to the new key, and values stored under the old key are no longer read.
     */
    public static String pid_key = "pid_key";
    public static String uuid_key = "uuid_key";
    public static String roleId_key = "roleId_key";
    public static String userId_key = "userId_key";
    public static String domain_key = "domain_key";



    public static int debugPid() {
        return SpUtils.getInt(pid_key);
    }
    public static String debugUuid() {
        return SpUtils.getString(uuid_key);
    }
    public static String debugRoleId() {
        return SpUtils.getString(roleId_key);
    }
    public static String debugUserId() {
        return SpUtils.getString(userId_key);
    }
    public static String debugDomain() {
        return SpUtils.getString(domain_key);
    }



    public static void saveDebugPid(int pid) {
        SpUtils.putInt(pid_key, pid);
    }
    public static void saveDebugUuid(String uuid) {
        SpUtils.putString(uuid_key, uuid);
    }
    public static void saveDebugRoleId(String roleId) {
        SpUtils.putString(roleId_key, roleId);
    }
    public static void saveDebugUserId(String userId) {
        SpUtils.putString(userId_key, userId);
    }
    public static void saveDomain(String domain) {
        SpUtils.putString(domain_key, domain);
    }
}
