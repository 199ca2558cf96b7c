package com.valronia

import android.widget.Toast
import androidx.activity.result.ActivityResult
import com.valronia.store.PaymentActivity
import com.valronia.store.StoreRepository

/**
 * Обрабатывает результат возврата со страницы оплаты.
 * Получает ключ с сервера, импортирует, подключается.
 */
internal suspend fun MainActivity.handlePaymentResult(result: ActivityResult) {
    // Принудительно обновляем статус подписки с сервера.
    try {
        // Runs before the result-code check, so the status refreshes even for an unconfirmed
        // payment; failures are ignored.
        StoreRepository(this).getSubscriptionStatus()
    } catch (_: Exception) {
    }

    if (result.resultCode != PaymentActivity.RESULT_PAYMENT_SUCCESS) {
        // Оплата не подтверждена (код 100) — возвращаемся на экран оплаты.
        runOnUiThread { showStoreFragment() }
        return
    }

    try {
        val repo = StoreRepository(this)

        // Ошибка выдачи ключа не прерывает обработку: берём ключ из профиля.
        val vpnLink = (try {
            // A failed response, a blank link or an exception all give null and fall back to the
            // profile key.
            repo.getOrCreateVpnKey().takeIf { it.success }?.vpnLink?.takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }) ?: repo.getProfileKeyLink()

        if (!vpnLink.isNullOrBlank()) {
            // Перед импортом разворачиваем ссылку в публичную.
            val publicLink = repo.resolveVpnLink(vpnLink)
            // Only a successful import of a non-blank resolved link connects; anything else falls
            // through to the server-key toast.
            if (!publicLink.isNullOrBlank() && ProfileStore.importFromKeyUrl(this, publicLink)) {
                runOnUiThread {
                    loadProfiles()
                    Toast.makeText(this, "Оплата прошла! Подключение...", Toast.LENGTH_LONG).show()
                }
                showConnectionAndConnect()
                // Skips the store screen shown at the end.
                return
            }
        }

        runOnUiThread {
            Toast.makeText(this, "Оплата прошла! Ключ будет выдан сервером.",
                Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        runOnUiThread {
            Toast.makeText(
                this, "Оплата прошла! Ошибка импорта ключа: ${e.message}",
                Toast.LENGTH_LONG
            ).show()
        }
    }
    // Возвращаемся к экрану оплаты (с обновлёнными данными).
    runOnUiThread {
        showStoreFragment()
    }
}
