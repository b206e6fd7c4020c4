package com.zenvibex.feature.medley

const val MAX_MEDLEY_SONGS = 10
/**
 * Milliseconds of segment time left at which next-segment lyrics preload.
 */
const val LYRIC_PRELOAD_THRESHOLD_MS = 15_000L
const val LYRIC_SHOW_CARD_THRESHOLD_MS = 10_000L
const val CUT_POINT_PREVIEW_DURATION_MS = 5_000L
