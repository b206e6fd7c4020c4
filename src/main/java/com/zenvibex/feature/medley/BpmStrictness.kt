/*
 * Enumerates three BPM strictness levels, each paired with a display label.
 */
package com.zenvibex.feature.medley

enum class BpmStrictness(val label: String) {
    STANDARD("标准"),
    STRICT("严格"),
    LOOSE("宽松"),
}
