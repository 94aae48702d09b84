/*
 * Serializable error payload whose error text defaults to empty when absent.
 */
package com.lanvotia.anyaudioguide.data.billing

import kotlinx.serialization.Serializable

@Serializable
internal data class ErrorBody(val error: String = "")
