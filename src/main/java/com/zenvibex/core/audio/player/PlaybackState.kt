/*
 * Player states: IDLE after stop, PLAYING during a run, COMPLETED at its end.
 */
package com.zenvibex.core.audio.player

enum class PlaybackState { IDLE, PLAYING, COMPLETED }
