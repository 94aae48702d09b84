package com.lanvotia.anyaudioguide.ui.trip

/** Which end of the trip a date picking flow is editing. */
enum class TripDateField { START, END }
