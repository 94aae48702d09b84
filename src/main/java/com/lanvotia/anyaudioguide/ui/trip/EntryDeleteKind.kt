package com.lanvotia.anyaudioguide.ui.trip

/** Kind of trip entry being deleted. */
enum class EntryDeleteKind { Stop, Poi, Lodging }
