/*
 * Wraps the medley that an orchestration run produced, for its caller.
 */
package com.zenvibex.core.audio.medley.scoring

import com.zenvibex.core.model.medley.MedleySequence

data class OrchestrationResult(val sequence: MedleySequence)
