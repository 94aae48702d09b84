package com.lanvotia.anyaudioguide.data.invite

/**
 * A join attempt the server refused. Carries the classified [failure] so callers
 * can show a targeted message.
 */
class JoinRejectedException(val failure: JoinFailure) : Exception()
