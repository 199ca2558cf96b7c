/*
 * Carries a success flag, a list of support tickets and an unread count as one immutable value.
 */
package com.valronia.store.models

data class SupportListResponse(
    val success: Boolean,
    val tickets: List<SupportTicket>,
    val unread: Int
)
