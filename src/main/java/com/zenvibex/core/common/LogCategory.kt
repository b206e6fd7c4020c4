/*
 * The categories AppLogger puts in each line, after the level.
 */
package com.zenvibex.core.common

enum class LogCategory { MEDLEY }
