package com.lanvotia.anyaudioguide.domain.model

/** Result of probing the backend for a single trip. */
enum class ServerTripCheck { Exists, Gone, NoAccess, Unknown }
