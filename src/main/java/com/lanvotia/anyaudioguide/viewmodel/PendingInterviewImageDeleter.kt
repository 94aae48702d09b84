package com.lanvotia.anyaudioguide.viewmodel

import java.io.File

/** Deletes a discarded interview image file, ignoring any failure. */
internal class PendingInterviewImageDeleter(private val path: String) {

    suspend operator fun invoke() {
        // delete returns false for a missing file; any exception is swallowed too.
        runCatching { File(path).delete() }
    }
}
