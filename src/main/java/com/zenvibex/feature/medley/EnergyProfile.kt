/*
 * Enumerates five energy profiles, each paired with a display label.
 */
package com.zenvibex.feature.medley

enum class EnergyProfile(val label: String) {
    AUTO("自动"),
    RISING("渐强"),
    FALLING("渐弱"),
    PEAK_MIDDLE("高潮在中"),
    FLAT("平缓"),
}
