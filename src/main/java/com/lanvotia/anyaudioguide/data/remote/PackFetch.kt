package com.lanvotia.anyaudioguide.data.remote

/** Result of a canned-pack fetch. */
internal sealed class PackFetch {
    /** No pack available. */
    data object NoPack : PackFetch()

    /** Not ready yet; retry later. */
    data object Later : PackFetch()
    /**
     * The only outcome that carries data: the manifest of the fetched pack.
     */
    data class Ok(val manifest: CannedManifest) : PackFetch()

    /** The fetch failed. */
    data object Failed : PackFetch()
}
