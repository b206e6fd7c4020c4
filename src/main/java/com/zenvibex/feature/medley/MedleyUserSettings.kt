package com.zenvibex.feature.medley

import com.zenvibex.core.model.medley.TransitionType

// ============================================================
// 数据类
// ============================================================

/**
 * 用户设置
 *
 * @param energyProfile 能量曲线风格偏好
 * @param bpmStrictness BPM 容差风格
 * @param transitionStyle 转场风格偏好
 * @param autoOptimize 是否自动优化
 */
data class MedleyUserSettings(
    val energyProfile: EnergyProfile = EnergyProfile.AUTO,
    val bpmStrictness: BpmStrictness = BpmStrictness.STANDARD,
    val transitionStyle: TransitionType = TransitionType.CROSSFADE,
    val autoOptimize: Boolean = true
)
