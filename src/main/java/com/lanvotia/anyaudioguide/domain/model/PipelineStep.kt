/*
 * Names the stages of a pipeline, plus IDLE and ERROR states.
 */
package com.lanvotia.anyaudioguide.domain.model

enum class PipelineStep { IDLE, RECORDING, TRANSCRIBING, GENERATING, SYNTHESIZING, PLAYING, ERROR }
