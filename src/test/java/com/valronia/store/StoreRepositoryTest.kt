/*
 * Exercises StoreRepository against the shared ApiServer under Robolectric. Before each test, a
 * new random ANDROID_ID is set and the repository's static device-login cooldown is cleared by
 * reflection. Most tests run the suspend calls inside runBlocking and steer the server directly,
 * for example expiring or revoking tokens, marking orders paid or answering tickets. The tests
 * cover token refresh and recovery, payments, trials, promo and referral codes, support tickets
 * and error reports. withServerHeld, at the end, locks the server's private monitor so a test can
 * keep requests unanswered while it arranges state.
 */
package com.valronia.store

import android.content.Context
import android.os.Looper
import android.provider.Settings
import com.valronia.ProfileStore
import com.valronia.stubs.ApiServer
import com.valronia.waitUntil
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** StoreRepository's rules against the API stand-in (each test signs in with its own device id). */
@RunWith(RobolectricTestRunner::class)
class StoreRepositoryTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val server = ApiServer.shared()
    private val repo = StoreRepository(ctx)
    /**
     * Saved here and put back in restore(), because the server object outlives each test.
     */
    private val autoTrial = server.autoTrialDays

    @Before fun newDevice() {
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, "dev-" + UUID.randomUUID())
        allowDeviceLogin()
    }

    @After fun restore() { server.autoTrialDays = autoTrial }

    /** The device-login cooldown is process-wide; each test starts outside it. */
    private fun allowDeviceLogin() = StoreRepository::class.java.getDeclaredField("lastDeviceLoginAtMs")
        .apply { isAccessible = true }.setLong(null, 0L)

    /**
     * Fails with the server's error text if the login fails. It then clears the cooldown again, so
     * the test's own later recovery is allowed.
     */
    private fun login() = runBlocking { repo.deviceLogin().also { assertTrue(it.error, it.success); allowDeviceLogin() } }

    @Test fun expiredTokenIsRefreshedAndTheCallRetried() = runBlocking {
        val auth = login()
        server.expireToken(auth.token!!)
        // The call made with an expired token still returns a status, and the token saved
        // afterwards differs, so a refresh happened and the call was retried. The account id stays
        // the same.
        assertNotNull(repo.getSubscriptionStatus())
        val renewed = AuthManager.getToken(ctx)
        assertNotEquals(auth.token, renewed)
        assertEquals(auth.accountId, AuthManager.getAccountId(ctx))
    }

    @Test fun unknownTokenRecoversByDeviceLoginOnceThenCooldownClearsSession() = runBlocking {
        val auth = login()
        server.revokeToken(auth.token!!)
        // After the revoke, the call still succeeds through a device login to the same account.
        // login() had cleared the cooldown, so this login is allowed and starts a new cooldown.
        assertNotNull(repo.getTariffs())
        assertEquals(auth.accountId, AuthManager.getAccountId(ctx))
        // A second loss inside the cooldown: no device login, the session is cleared.
        server.revokeToken(AuthManager.getToken(ctx)!!)
        // The second revoke falls inside that cooldown, so the call yields null and the stored
        // token is cleared.
        assertNull(repo.getTariffs())
        assertNull(AuthManager.getToken(ctx))
    }

    @Test fun sessionThatAnotherRequestRecoveredMeanwhileIsKept() {
        val stale = login().token!!
        val accountId = AuthManager.getAccountId(ctx)!!
        // The other request's device login; the cooldown starts.
        val recovered = runBlocking { repo.deviceLogin() }.token!!
        // Puts the now-dead token back, as if this request had read it before the other one
        // finished.
        AuthManager.saveAuth(ctx, stale, accountId)
        server.revokeToken(stale)
        val main = shadowOf(Looper.getMainLooper())
        // UNDISPATCHED runs the coroutine on this thread until its first suspension, so its
        // request is already out when async returns.
        val status = CoroutineScope(Dispatchers.Main).async(start = CoroutineStart.UNDISPATCHED) { repo.getSubscriptionStatus() }
        // Its 401 has come back; its refresh goes out with the stale token and waits while the
        // other request saves its token.
        val until = System.currentTimeMillis() + 10_000
        // Waits until something is posted to the main looper, which is taken as the first response
        // having come back.
        while (main.isIdle && System.currentTimeMillis() < until) Thread.sleep(5)
        // While the server is held, the looper runs the posted continuation, and the recovered
        // token is saved before any reply can come. The assertions then require the repository to
        // end up with that newer token instead of clearing the session.
        withServerHeld { main.idle(); AuthManager.saveAuth(ctx, recovered, accountId) }
        waitUntil("the status") { status.isCompleted }
        assertNotNull(status.getCompleted())
        assertEquals(recovered, AuthManager.getToken(ctx))
    }

    @Test fun orderStaysUnpaidUntilMarkedPaidThenKeyIsImported() = runBlocking {
        server.autoTrialDays = 0
        login()
        val tariffs = repo.getTariffs()!!.tariffs
        // The 90-day tariff must show a saving and the 30-day one none.
        val quarter = tariffs.first { it.days == 90 }
        assertTrue(quarter.savePercent > 0)
        assertEquals(0, tariffs.first { it.days == 30 }.savePercent)
        // There is no subscription yet, so no key is given.
        assertFalse(repo.getOrCreateVpnKey().success)

        val order = repo.createPayment(quarter.days, quarter.currency)
        assertTrue(order.success)
        assertTrue(order.paymentUrl!!.startsWith("https://"))
        assertEquals("pending", repo.checkPayment(order.orderId!!).status)
        assertFalse(repo.createPayment(7).success)

        assertTrue(server.markPaid(order.orderId!!))
        val paid = repo.checkPayment(order.orderId!!)
        assertEquals("paid", paid.status)
        // Marking the order paid grants the tariff's 90 days, and checkPayment shows them.
        assertEquals(90, paid.subscription!!.daysRemaining)
        val key = repo.getOrCreateVpnKey()
        assertTrue(key.success)
        assertFalse(key.hasExistingKey)
        // resolveVpnLink turns the returned link into a key that importFromKeyUrl accepts. The
        // resulting config points at 127.0.0.1.
        assertTrue(ProfileStore.importFromKeyUrl(ctx, repo.resolveVpnLink(key.vpnLink!!)!!))
        assertTrue(ProfileStore.activeProfileConfigText(ctx)!!.contains("127.0.0.1"))
        // A second request reports the existing key instead of a new one.
        assertTrue(repo.getOrCreateVpnKey().hasExistingKey)
    }

    @Test fun trialOncePerDeviceEvenAfterAccountDeletion() = runBlocking {
        server.autoTrialDays = 0
        val first = login()
        val trial = repo.activateTrial()
        assertTrue(trial.success)
        assertNotNull(trial.vpnLink)
        // The trial grants server.trialDays. A second activation on the same account fails with
        // "trial_used".
        assertEquals(server.trialDays, trial.subscription!!.daysRemaining)
        val again = repo.activateTrial()
        assertFalse(again.success)
        assertEquals("trial_used", again.error)

        assertTrue(repo.deleteAccount())
        assertNull(server.account(first.accountId!!))
        // After deletion, the same device logs in as a new account marked trialBlocked, so the
        // trial stays refused per device, not per account.
        val second = login()
        assertTrue(second.created)
        assertTrue(second.trialBlocked)
        assertNotEquals(first.accountId, second.accountId)
        assertEquals("trial_used", repo.activateTrial().error)
    }

    @Test fun promoCodeAppliesOnceAndUnknownIsRefused() = runBlocking {
        login()
        val before = repo.getSubscriptionStatus()!!.daysRemaining
        val ok = repo.applyPromo("welcome10")
        assertTrue(ok.success)
        assertEquals(10, ok.bonusDays)
        // The promo bonus is added to daysRemaining: before + 10.
        assertEquals(before + 10, repo.getSubscriptionStatus()!!.daysRemaining)
        assertFalse(repo.applyPromo("WELCOME10").success)
        assertEquals("invalid_promo", repo.applyPromo("NOPE").error)
    }

    @Test fun referralCodeBringsBonusToBothAccounts() = runBlocking {
        val inviterId = login().accountId!!
        val inviterCode = repo.getReferralStatus()!!.referralCode
        // newDevice() switches ANDROID_ID and clears the cooldown, so the next login creates a
        // second account, the invitee.
        newDevice()
        assertTrue(login().showReferralOffer)
        // An account's own referral code is refused. The inviter's code pays the server's bonus
        // once and raises the inviter's referralCount to 1.
        assertFalse(repo.applyReferral(repo.getReferralStatus()!!.referralCode).success)
        assertEquals(server.referralBonusDays, repo.applyReferral(inviterCode).bonusDays)
        assertFalse(repo.applyReferral(inviterCode).success)
        assertEquals(1, server.account(inviterId)!!.referralCount)
    }

    @Test fun ticketIsSentListedOpenedAndAnswered() = runBlocking {
        login()
        // A message of a single blank is refused.
        assertFalse(repo.sendSupportTicket("Проблема", "x", " ").success)
        assertTrue(repo.sendSupportTicket("Проблема", "No handshake", "It hangs").success)
        val ticket = repo.getSupportTickets().tickets.single()
        assertEquals("No handshake", ticket.subject)
        assertEquals("open", ticket.status)

        server.adminReply(ticket.id, "Try again")
        // An admin reply makes the ticket unread and moves it to "pending". Reading the thread
        // then clears the unread count.
        assertEquals(1, repo.getSupportTickets().unread)
        val thread = repo.getSupportThread(ticket.id)
        assertEquals(listOf("user", "admin"), thread.messages.map { it.sender })
        assertEquals("pending", thread.ticket!!.status)
        assertEquals(0, repo.getSupportTickets().unread)

        assertTrue(repo.replySupportTicket(ticket.id, "Works now").success)
        assertEquals(3, repo.getSupportThread(ticket.id).messages.size)
        server.closeTicket(ticket.id)
        // A closed ticket refuses replies, and an id that does not exist fails.
        assertFalse(repo.replySupportTicket(ticket.id, "more").success)
        assertFalse(repo.getSupportThread(ticket.id + 1000).success)
    }

    @Test fun errorReportsReachTheServerWithoutSession() {
        val where = "store-test-" + UUID.randomUUID()
        // No login happens here. recordError and flushAsync send the report off the test thread,
        // so the loop polls the server's reports for up to ten seconds, using the unique context
        // string to find this one.
        ErrorReporter.recordError(ctx, where, IllegalStateException("boom"))
        ErrorReporter.flushAsync(ctx)
        val until = System.currentTimeMillis() + 10_000
        while (server.errorReports().none { it.optString("context") == where } && System.currentTimeMillis() < until) Thread.sleep(50)
        assertEquals("boom", server.errorReports().single { it.optString("context") == where }.optString("message"))
    }
}

/** Runs [block] with the API stand-in held, so that no request is answered before it ends. */
fun <T> withServerHeld(block: () -> T): T =
    synchronized(ApiServer::class.java.getDeclaredField("lock").apply { isAccessible = true }.get(ApiServer.shared())) { block() }
