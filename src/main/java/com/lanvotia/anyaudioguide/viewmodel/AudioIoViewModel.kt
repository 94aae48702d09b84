package com.lanvotia.anyaudioguide.viewmodel

import androidx.lifecycle.ViewModel

import com.lanvotia.anyaudioguide.audio.AudioIoRouter

import javax.inject.Inject

/**
 * The router is public, so holders of this view model call it directly.
 */
class AudioIoViewModel @Inject constructor(
    val router: AudioIoRouter,
) : ViewModel()
