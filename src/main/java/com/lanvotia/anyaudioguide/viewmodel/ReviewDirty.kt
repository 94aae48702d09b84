/*
 * A draft is dirty only when a baseline exists and differs from it.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.domain.model.TourDraft

internal fun reviewDirty(draft: TourDraft?, baseline: TourDraft?): Boolean =
    baseline != null && draft != baseline
