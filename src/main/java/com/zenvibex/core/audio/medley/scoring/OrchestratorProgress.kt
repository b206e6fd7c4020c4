/*
 * A progress report: step counts up to totalSteps, which is the number of songs plus one.
 */
package com.zenvibex.core.audio.medley.scoring

data class OrchestratorProgress(val step: Int, val totalSteps: Int)
