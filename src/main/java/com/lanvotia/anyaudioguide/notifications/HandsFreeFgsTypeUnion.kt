/*
 * Each method returns true when at least one flag is set; empty input gives false.
 */
package com.lanvotia.anyaudioguide.notifications

object HandsFreeFgsTypeUnion {
    fun microphone(flags: Iterable<Boolean>): Boolean = flags.any { it }

    fun location(flags: Iterable<Boolean>): Boolean = flags.any { it }
}
