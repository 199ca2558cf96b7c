/*
 * Applies a referral code and reports the outcome in a toast. On success it also imports the
 * account VPN key and reloads profiles.
 */
package com.valronia

import android.widget.Toast
import com.valronia.store.StoreRepository
import kotlinx.coroutines.delay

internal suspend fun MainActivity.maybeShowReferralApply(code: String, repo: StoreRepository) {
        if (code.isNotEmpty()) {
            val result = repo.applyReferral(code)
            if (!result.success) {
                Toast.makeText(this, R.string.referral_invalid, Toast.LENGTH_SHORT).show()
            } else {
                // Shows 7 days when the result carries no bonus.
                Toast.makeText(this, getString(R.string.referral_applied, result.bonusDays ?: 7), Toast.LENGTH_LONG).show()
                delay(2000)
                importAccountVpnKey(repo, null)
                loadProfiles()
            }
        }
        // Runs for empty codes and for either outcome, and exceptions thrown here propagate.
        repo.markReferralOfferDone()
    }
