/*
 * Names three states for loading all saved tours: resting, fetching, or failed.
 */
package com.lanvotia.anyaudioguide.data.repository

enum class SavedToursLoadAllState {
    Resting,
    Fetching,
    Failed,
}
