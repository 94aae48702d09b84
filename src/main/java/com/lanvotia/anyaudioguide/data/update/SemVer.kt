/*
 * Holds a three-part version ordered numerically by major, then minor, then patch, so 1.10.0 sorts
 * after 1.9.9.
 */
package com.lanvotia.anyaudioguide.data.update

/** A major.minor.patch version, ordered field by field. */
data class SemVer(
    val major: Int,
    val minor: Int,
    val patch: Int,
) : Comparable<SemVer> {
    override fun compareTo(other: SemVer): Int =
        compareValuesBy(this, other, SemVer::major, SemVer::minor, SemVer::patch)

    override fun toString(): String = "$major.$minor.$patch"
}
