/*
 * Five fixed reasons, Password through Resume, that identify why reauthentication is requested.
 */
package com.lanvotia.anyaudioguide.viewmodel

enum class ReauthReason {
    Password,
    Email,
    Delete,
    Pause,
    Resume,
}
