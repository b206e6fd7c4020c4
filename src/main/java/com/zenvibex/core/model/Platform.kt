/*
 * Gives new model objects a random UUID, in text form, as their id.
 */
package com.zenvibex.core.model

import java.util.UUID

/**
 * Platform services of the JVM.
 */
object Platform {
    fun randomUUIDString(): String = UUID.randomUUID().toString()
}
