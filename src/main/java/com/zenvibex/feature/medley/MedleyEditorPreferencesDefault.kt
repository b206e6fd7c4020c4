/*
 * Supplies default preferences by building a fresh MedleyUserPreferences on every call.
 */
package com.zenvibex.feature.medley

import com.zenvibex.feature.medley.preferences.MedleyUserPreferences

class MedleyEditorPreferencesDefault : suspend () -> MedleyUserPreferences {
    override suspend fun invoke(): MedleyUserPreferences = MedleyUserPreferences()
}
