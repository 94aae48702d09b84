package com.lanvotia.anyaudioguide.ui.profile

import com.lanvotia.anyaudioguide.viewmodel.ProfileHubViewModel

/** Refresh callback for the Profile Hub; calls refresh with its default argument. */
internal fun ProfileHubViewModel.refreshCallback(): () -> Unit = this::refresh
