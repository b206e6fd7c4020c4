/*
 * A no-argument function object whose every call returns null.
 */
package com.zenvibex.feature.medley

class MedleyEditorNullFunction : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
