package com.lanvotia.anyaudioguide.data.profile

/**
 * Private to this file, so only code in this file can use it.
 */
private const val AETHER_GATES_PREFS = "aether_in_app_gates"
