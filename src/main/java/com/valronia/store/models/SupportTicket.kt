/*
 * Support ticket with owner account, category, subject, status text, a user-unread flag and
 * created and updated times as strings.
 */
package com.valronia.store.models

data class SupportTicket(
    val id: Int,
    val accountId: String,
    val category: String,
    val subject: String,
    val status: String,
    val userUnread: Boolean,
    val createdAt: String,
    val updatedAt: String
)
