/*
 * Sends the given push token to the store backend through a new repository, and ignores any
 * failure.
 */
package com.valronia

import com.valronia.store.StoreRepository

internal suspend fun MainActivity.initAppFcmToken(token: String) {
        try {
            val repository = StoreRepository(this@initAppFcmToken)
            repository.updateFcmToken(token)
        } catch (e: Exception) {
        }
    }
