package com.valronia.store.models

/**
 * expiresAt is a nullable String held apart from the hasSubscription flag.
 */
data class UserInfo(
    val accountId: String,
    val email: String?,
    val hasSubscription: Boolean,
    val expiresAt: String?,
    val trialUsed: Boolean,   // true — триал по этому аккаунту уже брался
    val nickname: String?,
)
