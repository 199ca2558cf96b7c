/*
 * Shows the store screen and drives its server calls. loadTariffs fills the tariff list when the
 * view is created. Each row's button calls buy, and the trial and promo buttons call activateTrial
 * and applyPromo. Every call runs in the view lifecycle's coroutine scope with a fresh
 * StoreRepository. It first shows progress or disables its button, and it undoes that in finally.
 * The view can be destroyed while a request is out, so results are applied through _binding, which
 * is null after onDestroyView, or only after an isAdded check, instead of through binding, which
 * would throw.
 */
package com.valronia.store

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.google.android.material.button.MaterialButton
import com.valronia.MainActivity
import com.valronia.ProfileStore
import com.valronia.R
import com.valronia.databinding.FragmentStoreBinding
import com.valronia.store.models.Tariff

import kotlinx.coroutines.launch

/** The store: tariffs to buy (→ PaymentActivity), the trial and promo codes. */
class StoreFragment : Fragment() {

    private var _binding: FragmentStoreBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; outside that window the !! throws.
     */
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentStoreBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.btnTrial.setOnClickListener { activateTrial() }
        binding.btnApplyPromo.setOnClickListener { applyPromo() }
        loadTariffs()
    }

    override fun onDestroyView() {
        // Clearing the reference lets the view tree be freed while the fragment lives on, and
        // makes pending results see a null _binding.
        _binding = null
        super.onDestroyView()
    }

    private fun loadTariffs() {
        binding.progressBarStore.visibility = View.VISIBLE
        viewLifecycleOwner.lifecycleScope.launch {
            // runCatching turns any failure into a null result, which ends in the generic error
            // toast.
            val result = runCatching { StoreRepository(requireContext()).getTariffs() }
            // Returns quietly if the view is gone by the time the result arrives.
            val b = _binding ?: return@launch
            b.progressBarStore.visibility = View.GONE
            val tariffs = result.getOrNull()
            if (tariffs == null) {
                Toast.makeText(context, getString(R.string.loading_error_generic), Toast.LENGTH_SHORT).show()
                return@launch
            }
            // Clearing first keeps a second load from duplicating rows.
            b.tariffsContainer.removeAllViews()
            tariffs.tariffs.forEach { b.tariffsContainer.addView(tariffRow(it)) }
            b.trialCard.visibility = if (tariffs.trialEnabled) View.VISIBLE else View.GONE
            // The trial text is set even when the card is hidden.
            b.tvTrialInfo.text = getString(R.string.subscription_days_remaining, tariffs.trialDays)
        }
    }

    /** One tariff: label, price with currency, the saving when there is one, and its buy button. */
    private fun tariffRow(t: Tariff): View {
        val ctx = requireContext()
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_row)
            // Padding and margins are raw pixels, not dp.
            setPadding(32, 24, 32, 24)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = 16 }
        }
        row.addView(TextView(ctx).apply { text = t.label; textSize = 18f })
        // Whole prices print without decimals: 299.0 gives "299" and 4.5 gives "4.50".
        // String.format uses the default locale, so the separator may be a comma.
        val price = if (t.price % 1.0 == 0.0) t.price.toLong().toString() else String.format("%.2f", t.price)
        row.addView(TextView(ctx).apply { text = "$price ${t.currency}" })
        if (t.savePercent > 0) row.addView(TextView(ctx).apply { text = getString(R.string.save_percent, t.savePercent) })
        row.addView(MaterialButton(ctx).apply {
            text = getString(R.string.buy_tariff)
            // The row's own button is passed in, so buy disables only that one.
            setOnClickListener { buy(t, this) }
        })
        return row
    }

    private fun buy(t: Tariff, button: View) {
        button.isEnabled = false
        binding.progressBarStore.visibility = View.VISIBLE
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val resp = StoreRepository(requireContext()).createPayment(t.days, t.currency)
                // A detached fragment shows no navigation or toast, but finally still runs.
                if (!isAdded) return@launch
                val url = resp.paymentUrl?.takeIf { it.isNotBlank() }
                val orderId = resp.orderId?.takeIf { it.isNotBlank() }
                // Payment opens only on success with a non-blank URL and order id. Otherwise the
                // toast shows the server's message, then its error code, then a generic text.
                if (resp.success && url != null && orderId != null) {
                    (requireActivity() as MainActivity).openPayment(url, orderId)
                } else {
                    Toast.makeText(context, resp.message ?: resp.error ?: getString(R.string.payment_error), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                if (isAdded) Toast.makeText(context, getString(R.string.error_network, e.message ?: ""), Toast.LENGTH_SHORT).show()
            } finally {
                // Re-enabled in every outcome, including the early return for a detached fragment.
                button.isEnabled = true
                _binding?.progressBarStore?.visibility = View.GONE
            }
        }
    }

    private fun activateTrial() {
        binding.btnTrial.isEnabled = false
        binding.progressBarStore.visibility = View.VISIBLE
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val repo = StoreRepository(requireContext())
                val resp = repo.activateTrial()
                if (!isAdded) return@launch
                if (resp.success) {
                    // The trial's key becomes a profile, then the activity's list shows it.
                    val key = resp.vpnLink?.let { repo.resolveVpnLink(it) }
                    if (!key.isNullOrBlank()) ProfileStore.importFromKeyUrl(requireContext(), key)
                    (activity as? MainActivity)?.loadProfiles()
                    Toast.makeText(context, R.string.trial_activated, Toast.LENGTH_LONG).show()
                    _binding?.trialCard?.visibility = View.GONE
                } else if (resp.error == "trial_used") {
                    Toast.makeText(context, R.string.trial_blocked_device, Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(context, resp.message ?: resp.error ?: getString(R.string.payment_error), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                if (isAdded) Toast.makeText(context, getString(R.string.error_network, e.message ?: ""), Toast.LENGTH_SHORT).show()
            } finally {
                _binding?.let { it.btnTrial.isEnabled = true; it.progressBarStore.visibility = View.GONE }
            }
        }
    }

    private fun applyPromo() {
        // Whitespace-only input counts as empty and only sets a field error, with no request.
        val code = binding.etPromoCode.text?.toString()?.trim().orEmpty()
        if (code.isEmpty()) {
            binding.etPromoCode.error = getString(R.string.enter_promo)
            return
        }
        binding.btnApplyPromo.isEnabled = false
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val resp = StoreRepository(requireContext()).applyPromo(code)
                if (!isAdded) return@launch
                if (resp.success) {
                    _binding?.etPromoCode?.text?.clear()
                    // Without a server message the toast shows the bonus days as "+N", or "+0"
                    // when none are given.
                    Toast.makeText(context, resp.message ?: "+${resp.bonusDays ?: 0}", Toast.LENGTH_LONG).show()
                } else {
                    // Failures are shown on the field itself rather than as a toast.
                    _binding?.etPromoCode?.error = resp.message ?: resp.error ?: getString(R.string.payment_error)
                }
            } catch (e: Exception) {
                if (isAdded) Toast.makeText(context, getString(R.string.error_network, e.message ?: ""), Toast.LENGTH_SHORT).show()
            } finally {
                _binding?.btnApplyPromo?.isEnabled = true
            }
        }
    }
}
