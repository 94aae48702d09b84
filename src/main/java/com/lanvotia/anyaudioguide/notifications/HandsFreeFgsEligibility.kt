package com.lanvotia.anyaudioguide.notifications

import android.app.ActivityManager
import android.content.Context
import android.os.Process

/**
 * Eligibility rules for starting [HandsFreeListeningService].
 *
 * Uses [ActivityManager.RunningAppProcessInfo.importance] of this process:
 * - `<= IMPORTANCE_VISIBLE` (200): user-visible foreground surface.
 * - `IMPORTANCE_TOP_SLEEPING` (325): top activity with the screen off.
 */
object HandsFreeFgsEligibility {

    /** Value of [ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE]. */
    private const val IMPORTANCE_VISIBLE: Int = 200

    /** Value of `ActivityManager.RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING`. */
    private const val IMPORTANCE_TOP_SLEEPING: Int = 325

    /**
     * Lower importance means more foreground. For example, 100 and 325 pass, while 230 and 300
     * fail.
     */
    fun isImportanceEligible(importance: Int): Boolean =
        importance <= IMPORTANCE_VISIBLE || importance == IMPORTANCE_TOP_SLEEPING

    fun currentImportance(context: Context): Int? {
        // Null also comes back when this pid is absent from the list. Callers treat null as not
        // eligible.
        val am = context.getSystemService(ActivityManager::class.java) ?: return null
        val pid = Process.myPid()
        return am.runningAppProcesses?.firstOrNull { it.pid == pid }?.importance
    }

    fun isTopSleeping(importance: Int?): Boolean = importance == IMPORTANCE_TOP_SLEEPING

    /**
     * True when a mic foreground service start can be attempted:
     * runtime mic permission granted and process importance is eligible.
     */
    fun canAttemptMicFgs(context: Context): Boolean {
        // Permission is checked first, so the process list is not read without it.
        if (!HandsFreeListeningService.hasRecordAudioPermission(context)) return false
        return canAttemptWhileInUseFgs(context)
    }

    /** Same importance rule as [canAttemptMicFgs] without the permission check. */
    fun canAttemptWhileInUseFgs(context: Context): Boolean {
        val importance = currentImportance(context) ?: return false
        return isImportanceEligible(importance)
    }
}
