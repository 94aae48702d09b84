/*
 * Folds free-form role text into one of four slugs and, from that slug or an admin flag, decides
 * whether the holder counts as staff.
 */
package com.lanvotia.anyaudioguide.data.auth

/**
 * Role slugs and their normalization.
 */
object AppRoles {
    const val USER = "user"
    const val TESTER = "tester"
    const val SUPER_TESTER = "super_tester"
    const val ADMIN = "admin"

    /**
     * The text is trimmed and lowercased first, so " Super-Tester " gives super_tester, while
     * unknown or empty text gives USER.
     */
    fun normalize(role: String): String = when (role.trim().lowercase()) {
        "super tester", "super_tester", "supertester", "super-tester" -> SUPER_TESTER
        "tester" -> TESTER
        "admin" -> ADMIN
        else -> USER
    }

    /** True for admins and tester-class roles. */
    fun isStaff(role: String, isAdmin: Boolean): Boolean {
        if (isAdmin) return true
        return when (normalize(role)) {
            TESTER, SUPER_TESTER, ADMIN -> true
            else -> false
        }
    }
}
