/*
 * Runs the support screen as two modes in one view. showList loads the account's tickets into
 * historyBox, and openThread loads one ticket's messages into messagesBox. openTicketId records
 * which mode is current. send reads it to choose between a reply and a new ticket, and back reads
 * it to choose between returning to the list and leaving the screen. Each load runs in the view
 * lifecycle's scope. When its result arrives, the result is dropped if the view is gone or the
 * mode changed meanwhile, so a slow list load cannot overwrite a thread opened later.
 */
package com.valronia.store

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.valronia.R
import com.valronia.databinding.FragmentSupportBinding
import com.valronia.store.models.SupportMessage
import com.valronia.store.models.SupportTicket

import kotlinx.coroutines.launch

/**
 * Support: the list of the account's tickets (a message typed there opens a new ticket), one ticket's
 * thread with replies, and back. The argument "ticket_id" (from a push) opens that thread directly.
 */
class SupportFragment : Fragment() {

    private var _binding: FragmentSupportBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; outside that window the !! throws.
     */
    private val binding get() = _binding!!

    /** The ticket whose thread is shown, or -1 while the list is shown. */
    private var openTicketId = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentSupportBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.btnSupportBack.setOnClickListener { back() }
        binding.btnSend.setOnClickListener { send() }
        binding.tvHistoryToggle.text = getString(R.string.support_history)
        binding.tvHistoryToggle.setOnClickListener {
            // The list and its box are shown or hidden together, keyed on the list's current
            // visibility.
            val show = binding.historyList.visibility != View.VISIBLE
            binding.historyList.visibility = if (show) View.VISIBLE else View.GONE
            binding.historyBox.visibility = if (show) View.VISIBLE else View.GONE
        }
        val ticketId = arguments?.getInt(ARG_TICKET_ID, -1) ?: -1
        // A missing argument or any id of 0 or less shows the list; newInstance() without an id
        // stores -1.
        if (ticketId > 0) openThread(ticketId) else showList()
    }

    override fun onDestroyView() {
        _binding = null
        super.onDestroyView()
    }

    private fun back() {
        // From a thread, back returns to the list; from the list, it leaves the screen.
        if (openTicketId > 0) showList() else requireActivity().onBackPressed()
    }

    private fun showList() = with(binding) {
        // Set before the load starts, so a thread result still in flight sees a different id and
        // is discarded.
        openTicketId = -1
        scrollMessages.visibility = View.GONE
        messagesBox.removeAllViews()
        tvHistoryToggle.visibility = View.VISIBLE
        historyList.visibility = View.VISIBLE
        historyBox.visibility = View.VISIBLE
        inputRow.visibility = View.VISIBLE
        etMessage.hint = getString(R.string.support_message_hint)
        progressSupport.visibility = View.VISIBLE
        viewLifecycleOwner.lifecycleScope.launch {
            // Any failure becomes null and is shown as an empty list, not as an error.
            val list = runCatching { StoreRepository(requireContext()).getSupportTickets() }.getOrNull()
            val b = _binding ?: return@launch
            b.progressSupport.visibility = View.GONE
            // If a thread was opened while the list loaded, the list result is dropped.
            if (openTicketId > 0) return@launch
            b.historyBox.removeAllViews()
            val tickets = list?.tickets.orEmpty()
            b.tvSupportEmpty.text = getString(R.string.support_no_tickets)
            b.tvSupportEmpty.visibility = if (tickets.isEmpty()) View.VISIBLE else View.GONE
            tickets.forEach { b.historyBox.addView(ticketRow(it)) }
        }
    }

    private fun ticketRow(t: SupportTicket): View {
        val ctx = requireContext()
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_row)
            setPadding(32, 24, 32, 24)
            // Tapping a row opens that ticket's thread in the same view.
            setOnClickListener { openThread(t.id) }
        }
        row.addView(TextView(ctx).apply {
            // Unread tickets get a leading dot and bold text.
            text = if (t.userUnread) "● ${t.subject}" else t.subject
            if (t.userUnread) setTypeface(typeface, Typeface.BOLD)
        })
        row.addView(TextView(ctx).apply { text = statusText(t.status) })
        return row
    }

    /**
     * Any status other than closed or pending, including unknown ones, shows as open.
     */
    private fun statusText(status: String): String = getString(when (status) {
        "closed" -> R.string.support_status_closed
        "pending" -> R.string.support_status_pending
        else -> R.string.support_status_open
    })

    private fun openThread(ticketId: Int) = with(binding) {
        openTicketId = ticketId
        tvHistoryToggle.visibility = View.GONE
        historyList.visibility = View.GONE
        tvSupportEmpty.visibility = View.GONE
        scrollMessages.visibility = View.VISIBLE
        etMessage.hint = getString(R.string.support_reply_hint)
        progressSupport.visibility = View.VISIBLE
        viewLifecycleOwner.lifecycleScope.launch {
            val thread = runCatching { StoreRepository(requireContext()).getSupportThread(ticketId) }.getOrNull()
            val b = _binding ?: return@launch
            b.progressSupport.visibility = View.GONE
            // A later openThread or showList changed openTicketId, so this result belongs to
            // neither and is dropped.
            if (openTicketId != ticketId) return@launch
            if (thread == null || !thread.success) {
                Toast.makeText(context, thread?.error ?: getString(R.string.loading_error_generic), Toast.LENGTH_SHORT).show()
                // A failed load falls back to the list, which also resets openTicketId to -1.
                showList()
                return@launch
            }
            b.messagesBox.removeAllViews()
            thread.messages.forEach { b.messagesBox.addView(messageRow(it)) }
            // Closed tickets hide the input row; any other status, or a missing ticket, shows it.
            b.inputRow.visibility = if (thread.ticket?.status == "closed") View.GONE else View.VISIBLE
            // Posted so the scroll runs after the new rows are laid out, landing on the newest
            // message.
            b.scrollMessages.post { _binding?.scrollMessages?.fullScroll(View.FOCUS_DOWN) }
        }
    }

    private fun messageRow(m: SupportMessage): View {
        // Only sender "user" counts as the user's own message; every other sender is shown as the
        // admin.
        val mine = m.sender == "user"
        return TextView(requireContext()).apply {
            val label = getString(if (mine) R.string.support_you_label else R.string.support_admin_label)
            text = "$label\n${m.body}"
            setBackgroundResource(if (mine) R.drawable.bg_bubble_user else R.drawable.bg_bubble_admin)
            setPadding(32, 20, 32, 20)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = 16; gravity = if (mine) android.view.Gravity.END else android.view.Gravity.START }
        }
    }

    /** In a thread: a reply. In the list: a new ticket whose subject is the message's first line. */
    private fun send() {
        val text = binding.etMessage.text.toString().trim()
        if (text.isEmpty()) {
            binding.etMessage.error = getString(if (openTicketId > 0) R.string.support_reply_hint else R.string.support_message_hint)
            return
        }
        // Captured before the request, so a mode change during the request cannot turn a reply
        // into a new ticket or the reverse.
        val ticketId = openTicketId
        binding.btnSend.isEnabled = false
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val repo = StoreRepository(requireContext())
                val resp = if (ticketId > 0) repo.replySupportTicket(ticketId, text)
                else repo.sendSupportTicket("Проблема", text.lineSequence().first().take(60), text)
                if (!isAdded) return@launch
                if (resp.success) {
                    _binding?.etMessage?.text?.clear()
                    // A reply reloads the thread so it appears there; a new ticket returns to the
                    // list, whose reload includes it.
                    if (ticketId > 0) openThread(ticketId) else {
                        Toast.makeText(context, R.string.support_sent, Toast.LENGTH_LONG).show()
                        showList()
                    }
                } else {
                    val fallback = getString(if (ticketId > 0) R.string.support_reply_error else R.string.payment_error)
                    Toast.makeText(context, resp.message ?: fallback, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                if (isAdded) Toast.makeText(context, getString(R.string.error_network, e.message ?: ""), Toast.LENGTH_SHORT).show()
            } finally {
                _binding?.btnSend?.isEnabled = true
            }
        }
    }

    companion object {
        /**
         * Key shared by newInstance and onViewCreated.
         */
        const val ARG_TICKET_ID = "ticket_id"

        fun newInstance(ticketId: Int = -1) = SupportFragment().apply {
            arguments = Bundle().apply { putInt(ARG_TICKET_ID, ticketId) }
        }
    }
}
