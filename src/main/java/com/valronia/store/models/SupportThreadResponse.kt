/*
 * Support thread result: a nullable ticket and error text beside a success flag and a message
 * list.
 */
package com.valronia.store.models

data class SupportThreadResponse(
    val success: Boolean,
    val ticket: SupportTicket?,
    val messages: List<SupportMessage>,
    val error: String?
)
