package com.valronia

import com.valronia.store.StoreRepository

/**
 * Обновляет FCM-токен на сервере. Ошибки игнорируются.
 */
private suspend fun sendFcmToken(repo: StoreRepository, token: String?) {
    try {
        // A null token throws here and is swallowed, so nothing is sent.
        repo.updateFcmToken(token!!)
    } catch (_: Exception) {
    }
}
