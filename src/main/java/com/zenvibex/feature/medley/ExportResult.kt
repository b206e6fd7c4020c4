/*
 * Models an export outcome as either a stateless success or an error carrying a message; being
 * sealed, a `when` over it needs no else branch.
 */
package com.zenvibex.feature.medley

sealed interface ExportResult {
    data object Success : ExportResult

    data class Error(val message: String) : ExportResult
}
