/*
 * Marks the referral offer done and ignores any exception the repository throws.
 */
package com.valronia

import com.valronia.store.StoreRepository

internal suspend fun markReferralOfferDoneSafely(repo: StoreRepository) {
        try { repo.markReferralOfferDone() } catch (e: Exception) {}
    }
