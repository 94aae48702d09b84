package com.lanvotia.anyaudioguide.logging

/** Decides whether on-device logs are persisted; a missing saved value means enabled. */
object PersistOnDeviceLogsPolicy {
    fun enabled(canAccessDebugSettings: Boolean, saved: String?): Boolean {
        // Without debug-settings access logs are never persisted. A saved value enables them only
        // if it is exactly "true".
        if (!canAccessDebugSettings) return false
        val value = saved ?: return true
        return value == "true"
    }
}
