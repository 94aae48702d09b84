/*
 * A closed set of plan stages, where only Held carries data: the removed names.
 */
package com.lanvotia.anyaudioguide.domain.model

sealed class GuidePlanStage {

    data object Refresh : GuidePlanStage()

    data class Held(val removedNames: List<String>) : GuidePlanStage()

    data object Applied : GuidePlanStage()
}
