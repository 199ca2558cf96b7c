/*
 * Shows the user's subscription state, referral details and a promo-code form, with data fetched
 * through StoreRepository inside lifecycleScope coroutines. onViewCreated binds the views and
 * wires the buttons, then starts loadStatus, which runs again on every resume. showStatus fills
 * the views and stores the referral code that shareReferralCode later reads. A successful promo
 * redemption clears the field and reloads the status. The renew button only forwards to a listener
 * the host may register through setOnNavigateToStore.
 */
package com.valronia.store

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.valronia.R
import com.valronia.store.models.SubscriptionStatus
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class SubscriptionFragment : Fragment() {

    private lateinit var progressBar: ProgressBar
    private lateinit var contentLayout: LinearLayout
    private lateinit var tvStatus: TextView
    private lateinit var tvExpiresAt: TextView
    private lateinit var tvDaysRemaining: TextView
    private lateinit var progressDays: ProgressBar
    private lateinit var btnRenew: Button
    private lateinit var tvReferralCode: TextView
    private lateinit var btnShareReferral: Button
    private lateinit var tvReferralStats: TextView
    private lateinit var promoSection: LinearLayout
    private lateinit var etPromo: EditText
    private lateinit var btnPromo: Button

    /**
     * Stays null until setOnNavigateToStore is called; while it is null, tapping renew does
     * nothing.
     */
    private var onNavigateToStore: (() -> Unit)? = null
    /**
     * Empty until showStatus runs, so sharing is a no-op until a status has loaded successfully.
     */
    private var referralCode: String = ""

    fun setOnNavigateToStore(listener: () -> Unit) {
        onNavigateToStore = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_subscription, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        progressBar = view.findViewById(R.id.progressBarSub)
        contentLayout = view.findViewById(R.id.subscriptionContent)
        tvStatus = view.findViewById(R.id.tvSubStatus)
        tvExpiresAt = view.findViewById(R.id.tvExpiresAt)
        tvDaysRemaining = view.findViewById(R.id.tvDaysRemaining)
        progressDays = view.findViewById(R.id.progressDays)
        btnRenew = view.findViewById(R.id.btnRenew)
        tvReferralCode = view.findViewById(R.id.tvReferralCode)
        btnShareReferral = view.findViewById(R.id.btnShareReferral)
        tvReferralStats = view.findViewById(R.id.tvReferralStats)
        promoSection = view.findViewById(R.id.promoSectionSub)
        etPromo = view.findViewById(R.id.etPromoCodeSub)
        btnPromo = view.findViewById(R.id.btnApplyPromoSub)

        btnRenew.setOnClickListener {
            onNavigateToStore?.invoke()
        }

        btnShareReferral.setOnClickListener {
            shareReferralCode()
        }

        btnPromo.setOnClickListener {
            applyPromo()
        }

        loadStatus()
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, in addition to the load that onViewCreated starts, so on first
        // display both calls launch a request.
        loadStatus()
    }

    /**
     * Content stays hidden while loading. Every outcome but a cancellation, including a null
     * status or an exception, restores the content view before showing a toast.
     */
    private fun loadStatus() {
        progressBar.visibility = View.VISIBLE
        contentLayout.visibility = View.GONE

        // The coroutine belongs to the fragment's lifecycle and is cancelled when the fragment is
        // destroyed.
        lifecycleScope.launch {
            try {
                val repo = StoreRepository(requireContext())
                val status = repo.getSubscriptionStatus()
                progressBar.visibility = View.GONE
                contentLayout.visibility = View.VISIBLE

                if (status != null) {
                    showStatus(status)
                } else {
                    Toast.makeText(context, getString(R.string.loading_error_generic), Toast.LENGTH_SHORT).show()
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation is not caught by the generic handler below and
                // reported as an error toast.
                throw e
            } catch (e: Exception) {
                progressBar.visibility = View.GONE
                contentLayout.visibility = View.VISIBLE
                Toast.makeText(context, getString(R.string.payment_error_detail, e.message ?: ""), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showStatus(status: SubscriptionStatus) {
        // Active is shown only when both flags are true; if either is false, the expired text and
        // error colour are used.
        if (status.isActive && status.hasSubscription) {
            tvStatus.text = getString(R.string.sub_status_active)
            tvStatus.setTextColor(resources.getColor(R.color.status_connected, null))
        } else {
            tvStatus.text = getString(R.string.sub_status_expired)
            tvStatus.setTextColor(resources.getColor(R.color.error, null))
        }

        // A null expiry date is shown as a dash instead of failing the format.
        tvExpiresAt.text = getString(R.string.sub_expires_at, status.expiresAt ?: "—")

        tvDaysRemaining.text = getString(R.string.sub_days_remaining, status.daysRemaining)

        // Without tariffDays the bar assumes a 30-day period. For example, tariffDays 90 with 45
        // days remaining gives a half-full bar, and no tariff with 10 remaining gives 10 of 30.
        val maxDays = status.tariffDays ?: 30
        progressDays.max = maxDays
        // ProgressBar clamps progress to its max, so a remaining count above the tariff length
        // shows a full bar.
        progressDays.progress = status.daysRemaining

        tvReferralCode.text = getString(R.string.referral_your_code, status.referralCode)
        tvReferralStats.text = getString(R.string.referral_stats, status.referralCount, status.referralEarnedDays)
        // Kept in a field because the share button handler reads it after the status has been
        // rendered.
        referralCode = status.referralCode

        // The promo form is revealed only after a non-null status has been shown, not after a
        // failed or null load.
        promoSection.visibility = View.VISIBLE
    }

    private fun shareReferralCode() {
        // Guards against sharing before any status has loaded, or when the server returned a blank
        // code.
        if (referralCode.isBlank()) return

        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, getString(R.string.share_referral_text, referralCode))
        }
        // The chooser lets the user pick any app that accepts plain text.
        startActivity(Intent.createChooser(intent, getString(R.string.share)))
    }

    private fun applyPromo() {
        // Trimming means input made only of whitespace is rejected as empty.
        val code = etPromo.text.toString().trim()
        if (code.isEmpty()) {
            etPromo.error = getString(R.string.enter_promo)
            return
        }

        lifecycleScope.launch {
            try {
                val repo = StoreRepository(requireContext())
                val result = repo.applyPromo(code)

                if (result.success) {
                    Toast.makeText(context, result.message ?: "", Toast.LENGTH_LONG).show()
                    // Clearing the field and reloading afterwards refreshes the remaining days and
                    // expiry after a successful code.
                    etPromo.text.clear()
                    loadStatus()
                } else {
                    // Uses the server's error text when present, otherwise a generic payment error
                    // string.
                    Toast.makeText(context, result.error ?: getString(R.string.payment_error), Toast.LENGTH_SHORT).show()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Unlike a rejected code, which is reported above, this path covers exceptions
                // thrown by the request itself, shown with their message.
                Toast.makeText(context, getString(R.string.error_network, e.message ?: ""), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
