package com.zenvibex.core.audio.medley.analysis

/**
 * The energy order of a medley's songs; a null arc leaves the order to the caller (auto).
 */
enum class NarrativeArc { RISING, FALLING, PEAK_MIDDLE, FLAT }
