/*
 * Hilt-injected view model that holds the AudioIoRouter it receives and exposes it publicly,
 * adding no logic of its own.
 */
package com.lanvotia.anyaudioguide.viewmodel

import androidx.lifecycle.ViewModel

import com.lanvotia.anyaudioguide.audio.AudioIoRouter

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class AudioIoViewModel @Inject constructor(
    val router: AudioIoRouter,
) : ViewModel()
