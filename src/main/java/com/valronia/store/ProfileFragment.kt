/*
 * Shows the signed-in account's profile, subscription state and referral code, offers a
 * support-message form, and lets the user delete the account. onViewCreated binds every view and
 * click handler and then calls loadProfile, which fetches the profile and subscription through
 * StoreRepository in a coroutine tied to the view lifecycle; onResume runs the same fetch again.
 * The copy and share handlers read the referral code back from its TextView, so they act only
 * after loadProfile has filled it. Each network action launches on
 * viewLifecycleOwner.lifecycleScope, checks isAdded after suspending, rethrows
 * CancellationException and turns other exceptions into a toast. Account deletion passes through a
 * confirmation dialog, then stops the VPN service and clears local auth and stored profiles.
 */
package com.valronia.store

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.google.android.material.button.MaterialButton
import com.valronia.MainActivity
import com.valronia.ProfileStore
import com.valronia.R
import com.valronia.VpnServiceImpl

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class ProfileFragment : Fragment() {

    /**
     * These lateinit view references are assigned only in onViewCreated, so reading any of them
     * before that point throws UninitializedPropertyAccessException.
     */
    private lateinit var progressBar: ProgressBar
    private lateinit var profileCard: View
    private lateinit var tvNickname: TextView
    private lateinit var tvAccountId: TextView
    private lateinit var tvSubStatus: TextView
    private lateinit var tvSubExpires: TextView
    private lateinit var progressDays: ProgressBar
    private lateinit var tvRegisteredAt: TextView
    private lateinit var btnDeleteAccount: MaterialButton
    private lateinit var tvReferralCode: TextView
    private lateinit var tvReferralStats: TextView
    private lateinit var btnCopyReferral: MaterialButton
    private lateinit var btnShareReferral: MaterialButton

    /**
     * Support form inputs; sendSupportMessage reads them directly when the send button is tapped.
     */
    private lateinit var rgSupportCategory: RadioGroup
    private lateinit var etSupportSubject: EditText
    private lateinit var etSupportMessage: EditText
    private lateinit var btnSendSupport: MaterialButton
    private lateinit var btnMyTickets: MaterialButton

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        progressBar = view.findViewById(R.id.progressBarProfile)
        profileCard = view.findViewById(R.id.profileCard)
        tvNickname = view.findViewById(R.id.tvNickname)
        tvAccountId = view.findViewById(R.id.tvAccountId)
        tvSubStatus = view.findViewById(R.id.tvSubStatus)
        tvSubExpires = view.findViewById(R.id.tvSubExpires)
        progressDays = view.findViewById(R.id.progressDays)
        tvRegisteredAt = view.findViewById(R.id.tvRegisteredAt)
        btnDeleteAccount = view.findViewById(R.id.btnDeleteAccount)
        tvReferralCode = view.findViewById(R.id.tvReferralCode)
        tvReferralStats = view.findViewById(R.id.tvReferralStats)
        btnCopyReferral = view.findViewById(R.id.btnCopyReferral)
        btnShareReferral = view.findViewById(R.id.btnShareReferral)

        btnCopyReferral.setOnClickListener { copyReferralCode() }
        btnShareReferral.setOnClickListener { shareReferralCode() }

        rgSupportCategory = view.findViewById(R.id.rgSupportCategory)
        etSupportSubject = view.findViewById(R.id.etSupportSubject)
        etSupportMessage = view.findViewById(R.id.etSupportMessage)
        btnSendSupport = view.findViewById(R.id.btnSendSupport)
        btnMyTickets = view.findViewById(R.id.btnMyTickets)

        btnDeleteAccount.setOnClickListener { confirmDeleteAccount() }
        btnSendSupport.setOnClickListener { sendSupportMessage() }
        btnMyTickets.setOnClickListener {
            (activity as? MainActivity)?.showSupportScreen()
        }
        // Tapping the account id copies it, but not when it is blank or is the "—" placeholder
        // that loadProfile writes when no id is known.
        tvAccountId.setOnClickListener {
            val id = tvAccountId.text.toString()
            if (id.isNotBlank() && id != "—") {
                val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                clipboard.setPrimaryClip(android.content.ClipData.newPlainText("account_id", id))
                Toast.makeText(context, R.string.account_id_copied, Toast.LENGTH_SHORT).show()
            }
        }

        loadProfile()
    }

    override fun onResume() {
        super.onResume()
        // Reloads every time the fragment resumes, so returning to this screen refreshes the
        // subscription and ticket counter; on first display this follows the load started in
        // onViewCreated.
        loadProfile()
    }

    private fun loadProfile() {
        progressBar.visibility = View.VISIBLE
        // INVISIBLE rather than GONE keeps the card's layout space while the spinner shows, so the
        // screen does not jump when data arrives.
        profileCard.visibility = View.INVISIBLE

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val repo = StoreRepository(requireContext())
                val profile = repo.getFullProfile()
                val sub = repo.getSubscriptionStatus()

                // The fragment may have been detached while the requests were suspended; returning
                // here avoids requireContext and getString throwing on a detached fragment.
                if (!isAdded) return@launch
                progressBar.visibility = View.GONE
                profileCard.visibility = View.VISIBLE

                // Falls back step by step: a blank or null server accountId uses the locally
                // stored id from AuthManager, and if that is null too the "—" placeholder is
                // shown.
                val id = profile?.accountId?.takeIf { it.isNotBlank() }
                    ?: AuthManager.getAccountId(requireContext()) ?: "—"
                tvAccountId.text = id
                // With no usable nickname the account id doubles as the display name.
                tvNickname.text = profile?.nickname?.takeIf { it.isNotBlank() } ?: id

                val createdAt = profile?.createdAt
                if (createdAt != null) {
                    // Keeps only the text before the first "T", so an ISO-style date-time shows
                    // just its date part; a value with no "T" is shown whole.
                    tvRegisteredAt.text = getString(R.string.registered_at, createdAt.substringBefore("T"))
                } else {
                    tvRegisteredAt.text = getString(R.string.registered_at_unknown)
                }

                // The profile's referral fields win; the subscription response is consulted only
                // when the profile value is null (or blank, for the code), and counts default to
                // 0.
                val referralCode = profile?.referralCode?.takeIf { it.isNotBlank() }
                    ?: sub?.referralCode?.takeIf { it.isNotBlank() }
                val referralCount = profile?.referralCount ?: sub?.referralCount ?: 0
                val referralEarnedDays = profile?.referralEarnedDays ?: sub?.referralEarnedDays ?: 0
                // Without a code the referral views keep their existing text, which the copy and
                // share handlers then check.
                if (!referralCode.isNullOrBlank()) {
                    tvReferralCode.text = referralCode
                    tvReferralStats.text = getString(R.string.referral_stats, referralCount, referralEarnedDays)
                }

                // A null subscription leaves the status, expiry and progress views unchanged.
                if (sub != null) {
                    // Active needs both flags; a subscription that is not both active and present
                    // is labelled expired if isExpired, otherwise as none.
                    if (sub.isActive && sub.hasSubscription) {
                        tvSubStatus.text = getString(R.string.sub_status_active)
                        tvSubStatus.setTextColor(resources.getColor(R.color.status_connected, null))
                    } else if (sub.isExpired) {
                        tvSubStatus.text = getString(R.string.sub_status_expired)
                        tvSubStatus.setTextColor(resources.getColor(R.color.error, null))
                    } else {
                        tvSubStatus.text = getString(R.string.sub_status_none)
                        tvSubStatus.setTextColor(resources.getColor(R.color.text_secondary, null))
                    }

                    if (sub.expiresAt != null) {
                        tvSubExpires.text = getString(R.string.sub_expires_at, sub.expiresAt) +
                            "\n" + getString(R.string.sub_days_remaining, sub.daysRemaining)
                    } else {
                        tvSubExpires.text = getString(R.string.sub_status_none)
                    }

                    // A null tariff length assumes 30 days, e.g. 12 days remaining draws the bar
                    // 12/30 full; ProgressBar clamps progress to its max.
                    val maxDays = sub.tariffDays ?: 30
                    progressDays.max = maxDays
                    progressDays.progress = sub.daysRemaining
                }

                // Support tickets counter
                try {
                    // Fetched in its own try so a failing ticket request leaves the already filled
                    // profile untouched and shows no error toast.
                    val tickets = repo.getSupportTickets()
                    if (!isAdded) return@launch
                    val unread = tickets.unread
                    btnMyTickets.text = if (unread > 0) {
                        getString(R.string.support_my_tickets_unread, unread)
                    } else {
                        getString(R.string.support_my_tickets)
                    }
                } catch (_: Exception) {}

            } catch (e: CancellationException) {
                // Rethrown so cancellation when the view is destroyed ends the coroutine instead
                // of being reported as a network error.
                throw e
            } catch (e: Exception) {
                if (!isAdded) return@launch
                Log.e(TAG, "loadProfile error: ${e.message}")
                // On failure the card is still revealed, showing whatever its views held before,
                // alongside the error toast.
                progressBar.visibility = View.GONE
                profileCard.visibility = View.VISIBLE
                Toast.makeText(context, getString(R.string.error_network, e.message ?: ""), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun sendSupportMessage() {
        val subject = etSupportSubject.text.toString().trim()
        val message = etSupportMessage.text.toString().trim()
        // Only the rbProblem button selects the first label; any other checked id, including none
        // checked, sends the second.
        val category = when (rgSupportCategory.checkedRadioButtonId) {
            R.id.rbProblem -> "Проблема"
            else -> "Предложение"
        }

        // Only the message is required; an empty subject is sent as an empty string.
        if (message.isEmpty()) {
            etSupportMessage.error = getString(R.string.support_message_hint)
            return
        }

        // Disabled while the request is in flight so repeated taps cannot submit duplicate
        // tickets; the finally block re-enables it if the fragment is still added.
        btnSendSupport.isEnabled = false
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val repo = StoreRepository(requireContext())
                val resp = repo.sendSupportTicket(category, subject, message)
                if (!isAdded) return@launch
                if (resp.success) {
                    Toast.makeText(context, R.string.support_sent, Toast.LENGTH_LONG).show()
                    etSupportSubject.text.clear()
                    etSupportMessage.text.clear()
                    (activity as? MainActivity)?.showSupportScreen()
                } else {
                    // A server-supplied error text is preferred; otherwise a generic error string
                    // resource is shown.
                    val errMsg = resp.error ?: getString(R.string.payment_error)
                    Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (!isAdded) return@launch
                Toast.makeText(context, getString(R.string.error_network, e.message ?: ""), Toast.LENGTH_SHORT).show()
            } finally {
                if (isAdded) btnSendSupport.isEnabled = true
            }
        }
    }

    private fun copyReferralCode() {
        val code = tvReferralCode.text.toString()
        // Same placeholder check as the account id copy, so nothing is copied before a real code
        // is loaded.
        if (code.isNotBlank() && code != "—") {
            val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
            clipboard.setPrimaryClip(android.content.ClipData.newPlainText("referral", code))
            Toast.makeText(context, R.string.code_copied, Toast.LENGTH_SHORT).show()
        }
    }

    private fun shareReferralCode() {
        val code = tvReferralCode.text.toString()
        if (code.isNotBlank() && code != "—") {
            val shareText = getString(R.string.share_referral_text, code)
            val shareIntent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(android.content.Intent.EXTRA_TEXT, shareText)
            }
            try {
                // startActivity throws if no activity can handle the chooser; that exception is
                // swallowed and nothing happens.
                startActivity(android.content.Intent.createChooser(shareIntent, "Поделиться"))
            } catch (_: Exception) {}
        }
    }

    /**
     * The destructive request runs only from the positive button; cancel just dismisses the
     * dialog.
     */
    private fun confirmDeleteAccount() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.delete_account_confirm_title)
            .setMessage(R.string.delete_account_confirm_message)
            .setPositiveButton(R.string.delete_account_confirm_yes) { _, _ -> deleteAccount() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun deleteAccount() {
        // Stays disabled after a successful deletion; only the failure paths turn it back on.
        btnDeleteAccount.isEnabled = false
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val repo = StoreRepository(requireContext())
                val ok = repo.deleteAccount()
                if (!isAdded) return@launch
                if (ok) {
                    // Stop VPN
                    try {
                        val svcIntent = Intent(requireContext(), VpnServiceImpl::class.java)
                        svcIntent.action = VpnServiceImpl.ACTION_DISCONNECT
                        // Sends the disconnect action to the VPN service; a failure here is
                        // ignored so local cleanup below still runs.
                        requireContext().startForegroundService(svcIntent)
                    } catch (_: Exception) {}
                    // Clear local data
                    AuthManager.clearAuth(requireContext())
                    // After auth is cleared, the account is marked as deleted through AuthManager
                    // before any profile data is removed.
                    AuthManager.setAccountDeleted(requireContext())
                    // Clear profiles from ProfileStore
                    try {
                        // Removes only the "profiles_json" key from the profile store; other keys
                        // in that store are left as they are.
                        ProfileStore.open(requireContext()).edit().remove("profiles_json").apply()
                    } catch (_: Exception) {}
                    // Reload profiles in MainActivity
                    try {
                        (activity as? MainActivity)?.loadProfiles()
                    } catch (_: Exception) {}
                    // The success toast is shown only after local state is cleared and the
                    // activity has reloaded its now empty profile list.
                    Toast.makeText(context, R.string.delete_account_success, Toast.LENGTH_LONG).show()
                    (activity as? MainActivity)?.showAccountDeletedDialog()
                } else {
                    Toast.makeText(context, R.string.delete_account_failed, Toast.LENGTH_SHORT).show()
                    // Re-enabled so the user can retry after the server reports failure.
                    btnDeleteAccount.isEnabled = true
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (!isAdded) return@launch
                Log.e(TAG, "deleteAccount error: ${e.message}")
                Toast.makeText(context, R.string.delete_account_failed, Toast.LENGTH_SHORT).show()
                btnDeleteAccount.isEnabled = true
            }
        }
    }

    companion object {
        /**
         * Tag for the Log.e calls in loadProfile and deleteAccount.
         */
        private const val TAG = "KingProfile"
    }
}
