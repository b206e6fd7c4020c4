package com.zenvibex.core.model.medley

/**
 * A named transition that the editor applies to every segment.
 */
data class TransitionPreset(
    val name: String,
    val defaultTransition: TransitionConfig,
)
