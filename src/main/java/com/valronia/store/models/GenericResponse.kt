/*
 * Carries a success flag with optional error and message text.
 */
package com.valronia.store.models

data class GenericResponse(
    val success: Boolean,
    val error: String?,
    val message: String?
)
