package com.lanvotia.anyaudioguide.audio.shortstt

import java.io.File

/**
 * Orders pack directories so that those without a `.pending_delete` marker
 * come before those carrying one.
 */
public class PendingDeleteComparator<T> : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        val aPend = File(a, ".pending_delete").exists()
        val bPend = File(b, ".pending_delete").exists()
        // Boolean order puts false first, so directories without the marker sort ahead.
        return aPend.compareTo(bPend)
    }
}
