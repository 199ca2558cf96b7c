/*
 * Runs a two-step email sign-in screen. sendCode checks the address and asks StoreRepository to
 * send a code; on success it shows the code field, the Verify button and a 60-second resend
 * countdown. verifyCode sends the code together with the device's ANDROID_ID. If that succeeds, it
 * saves the token through AuthManager, registers the messaging token and records consent, then
 * applies an optional referral code and tries to import a VPN profile into ProfileStore before
 * invoking the onAuthSuccess callback. Both requests run in lifecycleScope coroutines that show
 * the progress bar and disable the button that started them. The countdown timer is the only state
 * kept between calls, and it is cancelled in onDestroyView.
 */
package com.valronia.store

import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.valronia.ProfileStore
import com.valronia.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * The host must register a callback with setOnAuthSuccess before verification finishes, or the
 * success path completes without notifying anyone.
 */
class AuthFragment : Fragment() {

    private lateinit var etEmail: EditText
    private lateinit var btnSendCode: Button
    /**
     * Held as a plain View because only its visibility is ever changed.
     */
    private lateinit var tilCode: View
    private lateinit var etCode: EditText
    private lateinit var btnVerify: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var tvTitle: TextView
    private lateinit var tvSubtitle: TextView
    private lateinit var tvTimer: TextView
    private lateinit var etReferral: EditText
    private lateinit var cbConsent: CheckBox
    private lateinit var cbAge18: CheckBox
    private lateinit var tvPolicyLink: TextView
    private lateinit var tvSpamHint: TextView

    /**
     * Kept so that startCountdown and onDestroyView can cancel a running countdown.
     */
    private var countdownTimer: CountDownTimer? = null
    /**
     * Invoked only at the end of the successful verification path; when it is null, success just
     * shows the toast.
     */
    private var onAuthSuccess: (() -> Unit)? = null

    fun setOnAuthSuccess(listener: () -> Unit) { onAuthSuccess = listener }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_auth, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        etEmail = view.findViewById(R.id.etEmail)
        btnSendCode = view.findViewById(R.id.btnSendCode)
        tilCode = view.findViewById(R.id.tilCode)
        etCode = view.findViewById(R.id.etCode)
        btnVerify = view.findViewById(R.id.btnVerify)
        progressBar = view.findViewById(R.id.progressBar)
        tvTitle = view.findViewById(R.id.tvAuthTitle)
        tvSubtitle = view.findViewById(R.id.tvAuthSubtitle)
        tvTimer = view.findViewById(R.id.tvTimer)

        // Hide code block initially
        tilCode.visibility = View.GONE
        btnVerify.visibility = View.GONE
        tvTimer.visibility = View.GONE
        progressBar.visibility = View.GONE

        etReferral = view.findViewById(R.id.etReferral)
        cbConsent = view.findViewById(R.id.cbConsent)
        cbAge18 = view.findViewById(R.id.cbAge18)
        tvPolicyLink = view.findViewById(R.id.tvPolicyLink)
        tvSpamHint = view.findViewById(R.id.tvSpamHint)

        // Enable "Verify" button only if both checkboxes are checked
        btnVerify.isEnabled = false
        // Each listener reads the other box's current state, so the button follows whichever box
        // changed last. For example, checking consent while the age box is unchecked leaves Verify
        // disabled.
        cbConsent.setOnCheckedChangeListener { _, isChecked ->
            btnVerify.isEnabled = isChecked && cbAge18.isChecked
        }
        cbAge18.setOnCheckedChangeListener { _, isChecked ->
            btnVerify.isEnabled = cbConsent.isChecked && isChecked
        }

        tvPolicyLink.setOnClickListener {
            val intent = android.content.Intent(android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse("https://store.example/privacy"))
            // If no activity can open the link, the exception is swallowed and the click does
            // nothing.
            try { startActivity(intent) } catch (e: Exception) { }
        }

        btnSendCode.setOnClickListener { sendCode() }
        btnVerify.setOnClickListener { verifyCode() }
    }

    private fun sendCode() {
        val email = etEmail.text.toString().trim()
        // Only emptiness and the presence of an @ are checked, so "a@" passes. A failed check
        // shows the error on the field and sends no request.
        if (email.isEmpty() || !email.contains("@")) {
            etEmail.error = getString(R.string.enter_email)
            return
        }

        progressBar.visibility = View.VISIBLE
        // The button is disabled before the coroutine starts, so repeated taps cannot launch a
        // second send.
        btnSendCode.isEnabled = false

        lifecycleScope.launch {
            try {
                // requireContext throws if the fragment has been detached by now, and the generic
                // catch below then reports that as a network error.
                val repo = StoreRepository(requireContext())
                val response = repo.sendCode(email)
                // The progress bar is hidden before branching, so both the success and the
                // rejection paths leave it hidden.
                progressBar.visibility = View.GONE

                if (response.success) {
                    // Show code input
                    tilCode.visibility = View.VISIBLE
                    btnVerify.visibility = View.VISIBLE
                    tvTimer.visibility = View.VISIBLE
                    tvSpamHint.visibility = View.VISIBLE
                    etEmail.isEnabled = false
                    // The send button stays disabled and dimmed until the countdown's onFinish
                    // restores it.
                    btnSendCode.isEnabled = false
                    btnSendCode.alpha = 0.5f

                    // Start countdown (60 seconds)
                    startCountdown()

                    Toast.makeText(context, getString(R.string.code_sent_to, email), Toast.LENGTH_SHORT).show()
                } else {
                    // A server rejection re-enables sending so the user can retry. A null message
                    // falls back to the payment_error string.
                    btnSendCode.isEnabled = true
                    Toast.makeText(context, response.message ?: getString(R.string.payment_error), Toast.LENGTH_SHORT).show()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                progressBar.visibility = View.GONE
                btnSendCode.isEnabled = true
                Toast.makeText(context, getString(R.string.error_network, e.message ?: ""), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The email field was disabled after a successful send, so this reads the same address the
     * code was sent to.
     */
    private fun verifyCode() {
        val email = etEmail.text.toString().trim()
        val code = etCode.text.toString().trim()

        // Only the length is checked, not whether the characters are digits: "12345a" passes.
        if (code.length != 6) {
            etCode.error = getString(R.string.enter_6digit)
            return
        }

        progressBar.visibility = View.VISIBLE
        btnVerify.isEnabled = false

        var deviceId: String? = null
        // ANDROID_ID is read before launching. If reading it throws, deviceId stays null and null
        // is sent to verifyCode.
        try { deviceId = android.provider.Settings.Secure.getString(requireContext().contentResolver, android.provider.Settings.Secure.ANDROID_ID) } catch (e: Exception) { }
        lifecycleScope.launch {
            try {
                val repo = StoreRepository(requireContext())
                val response = repo.verifyCode(email, code, deviceId)
                progressBar.visibility = View.GONE

                // The token must be present as well as success. The smart cast then lets
                // response.token be passed as non-null below.
                if (response.success && response.token != null) {
                    val ctx = requireContext()
                    AuthManager.saveAuth(ctx, response.token, email)
                    FirebaseCrashlytics.getInstance().setUserId(email)

                    // Send FCM token to the server
                    com.google.firebase.messaging.FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                        lifecycleScope.launch {
                            // The token arrives in an asynchronous callback, so the upload runs in
                            // a separate coroutine that is not awaited. It can finish after
                            // onAuthSuccess, and this try block does not catch its errors.
                            repo.updateFcmToken(token)
                        }
                    }

                    // Save user consent
                    try {
                        // The consent record is posted with a fixed policy version. Any exception
                        // is swallowed so that a consent failure never blocks login.
                        val consentBody = org.json.JSONObject()
                            .put("accepted", true)
                            .put("policy_version", "1.0")
                        ApiClient.post("/api/app/consent", consentBody, response.token)
                    } catch (_: Exception) {}

                    // Apply referral code if provided (before VPN key fetch)
                    val refCode = etReferral.text.toString().trim()
                    // This is set only when the server reports success, and it decides whether the
                    // 2-second wait below happens.
                    var referralApplied = false
                    if (refCode.isNotEmpty()) {
                        try {
                            val refResponse = repo.applyReferral(refCode)
                            if (refResponse.success) referralApplied = true
                            if (refResponse.success) {
                                // If the server omits bonusDays, the toast reports 7 days.
                                val bonus = refResponse.bonusDays ?: 7
                                Toast.makeText(context, "Реферальный код применён! +$bonus дней", Toast.LENGTH_LONG).show()
                                Log.d("KingAuth", "Referral applied: +${bonus} days")
                            } else {
                                Log.w("KingAuth", "Referral failed: ${refResponse.error}")
                            }
                        } catch (e: Exception) {
                            Log.e("KingAuth", "Referral exception: ${e.message}")
                        }
                    }

                    // Wait for server to propagate referral bonus before fetching VPN key
                    if (referralApplied) {
                        // The pause runs only after a successful referral. A failed or absent code
                        // goes straight to key import.
                        Log.d("KingAuth", "Waiting 2s for server to process referral bonus...")
                        kotlinx.coroutines.delay(2000)
                    }

                    // Fetch VPN profile with fallback and retry (up to 2 attempts)
                    var vpnKeyImported = false
                    // Two attempts run, with a 1.5-second pause between them. If both fail, the
                    // fallback below is tried.
                    for (attempt in 1..2) {
                        try {
                            val vpnKey = repo.getOrCreateVpnKey()
                            Log.d("KingAuth", "getOrCreateVpnKey attempt $attempt: success=${vpnKey.success}, hasExisting=${vpnKey.hasExistingKey}, link=${vpnKey.vpnLink?.take(30)}...")
                            // A link counts only when the call succeeded and the link is
                            // non-blank. A blank or null result from resolveVpnLink also counts as
                            // a failed attempt.
                            if (vpnKey.success && !vpnKey.vpnLink.isNullOrBlank()) {
                                val resolved = repo.resolveVpnLink(vpnKey.vpnLink)
                                if (!resolved.isNullOrBlank()) {
                                    ProfileStore.importFromKeyUrl(requireContext(), resolved)
                                    Log.d("KingAuth", "VPN key imported successfully on attempt $attempt")
                                    vpnKeyImported = true
                                    break
                                }
                            }
                        } catch (e: Exception) { Log.e("KingAuth", "Key import attempt $attempt failed: ${e.message}") }
                        // The pause only separates attempts; it does not run after the last one.
                        if (!vpnKeyImported && attempt < 2) { Log.d("KingAuth", "Retrying key import in 1.5s..."); kotlinx.coroutines.delay(1500) }
                    }
                    // The fallback runs only when neither getOrCreateVpnKey attempt imported a
                    // profile.
                    if (!vpnKeyImported) {
                        // Fallback: try getProfileKeyLink as last resort
                        try {
                            val fallbackLink = repo.getProfileKeyLink()
                            if (!fallbackLink.isNullOrBlank()) {
                                ProfileStore.importFromKeyUrl(requireContext(), fallbackLink)
                                Log.d("KingAuth", "VPN key imported via fallback getProfileKeyLink")
                                vpnKeyImported = true
                            }
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) { Log.e("KingAuth", "Fallback key import also failed: ${e.message}") }
                    }
                    // Login still completes without a key; this case only logs a warning.
                    if (!vpnKeyImported) { Log.w("KingAuth", "WARNING: VPN key could not be imported after all attempts") }

                    Toast.makeText(context, getString(R.string.login_success), Toast.LENGTH_SHORT).show()
                    // The callback runs after all the awaited steps above, but possibly before the
                    // messaging-token upload finishes.
                    onAuthSuccess?.invoke()
                } else {
                    btnVerify.isEnabled = true
                    // The device_mismatch error always gets a fixed message, whatever
                    // response.message says. Other failures use the server message, or
                    // invalid_code when it is null.
                    val errorMsg = if (response.error == "device_mismatch") {
                        "Этот аккаунт уже привязан к другому устройству. Войдите с того же телефона или обратитесь в поддержку."
                    } else response.message ?: getString(R.string.invalid_code)
                    Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                progressBar.visibility = View.GONE
                btnVerify.isEnabled = true
                Toast.makeText(context, getString(R.string.error_network, e.message ?: ""), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Cancelling the previous timer first means that restarting the countdown never leaves two
     * timers writing to tvTimer.
     */
    private fun startCountdown() {
        countdownTimer?.cancel()
        countdownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millis: Long) {
                // Integer division truncates, so 59500 ms shows as 59 seconds.
                val secs = millis / 1000
                tvTimer.text = getString(R.string.resend_timer, secs)
            }
            // This restores the send button to its full-opacity, enabled state and relabels it as
            // a resend action.
            override fun onFinish() {
                tvTimer.visibility = View.GONE
                btnSendCode.isEnabled = true
                btnSendCode.alpha = 1f
                btnSendCode.text = getString(R.string.resend_code)
            }
        }.start()
    }

    override fun onDestroyView() {
        // The timer is cancelled before the views are released, so onTick and onFinish never touch
        // a destroyed view.
        countdownTimer?.cancel()
        super.onDestroyView()
    }
}
