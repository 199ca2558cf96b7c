/*
 * Holds one support message: its id, sender, body and creation time as text.
 */
package com.valronia.store.models

data class SupportMessage(
    val id: Int,
    val sender: String,
    val body: String,
    val createdAt: String
)
