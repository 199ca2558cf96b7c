/*
 * Unit tests of TrustedWifiPolicy's pure decisions: whether a pause is allowed, what to do when a
 * pause completes, whether to resume after a delay, and how an SSID list is parsed and written
 * back.
 */
package com.valronia

import com.valronia.TrustedWifiPolicy.NetworkKind
import com.valronia.TrustedWifiPolicy.PauseCompletionAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TrustedWifiPolicyTest {
    @Test
    fun pauseDecisions() {
        // Pausing is allowed only when neither the kill switch nor lockdown is on.
        assertTrue(TrustedWifiPolicy.canPause(killSwitch = false, lockdown = false))
        assertFalse(TrustedWifiPolicy.canPause(killSwitch = true, lockdown = false))
        assertFalse(TrustedWifiPolicy.canPause(killSwitch = false, lockdown = true))

        // The defaults give the WAIT case; each check below changes one or two arguments from it.
        fun action(desired: Boolean = true, hard: Boolean = true, kind: NetworkKind = NetworkKind.TRUSTED_WIFI, observer: Boolean = true) =
            TrustedWifiPolicy.pauseCompletionAction(desired, hard, kind, observer)
        assertEquals(PauseCompletionAction.WAIT, action())
        // STOP comes only when the connection is no longer desired and there is no observer; with
        // no observer but still desired, the result is RESUME.
        assertEquals(PauseCompletionAction.STOP, action(desired = false, observer = false))
        assertEquals(PauseCompletionAction.RESUME, action(observer = false))
        assertEquals(PauseCompletionAction.RESUME, action(hard = false))
        assertEquals(PauseCompletionAction.RESUME, action(kind = NetworkKind.CELLULAR))
        // An unknown Wi-Fi gives its own action, distinct from a plain resume.
        assertEquals(PauseCompletionAction.RESUME_AFTER_REDACTION, action(kind = NetworkKind.WIFI_UNKNOWN))

        assertFalse(TrustedWifiPolicy.shouldResumeAfterDelay(NetworkKind.TRUSTED_WIFI, resumeEvenIfTrusted = false))
        assertTrue(TrustedWifiPolicy.shouldResumeAfterDelay(NetworkKind.TRUSTED_WIFI, resumeEvenIfTrusted = true))
        assertTrue(TrustedWifiPolicy.shouldResumeAfterDelay(NetworkKind.OTHER_WIFI, resumeEvenIfTrusted = false))
        assertTrue(TrustedWifiPolicy.shouldEvaluateCallback(true))
        assertFalse(TrustedWifiPolicy.shouldEvaluateCallback(false))
    }

    @Test
    fun ssidListIsNormalized() {
        // Quotes and outer spaces are stripped, and items are split on commas and any line break.
        // Empty items and the second "Home" are dropped, first order is kept, and inner spaces
        // such as in "Cafe 2" survive.
        val list = TrustedWifiPolicy.parse(" \"Home\" ,Office\n\nHome\r\n  Cafe 2 ")
        assertEquals(listOf("Home", "Office", "Cafe 2"), list)
        // serialize joins the names with "\n"; parse reads that format back.
        assertEquals("Home\nOffice\nCafe 2", TrustedWifiPolicy.serialize(list))
        // A null setting gives an empty list.
        assertEquals(emptyList<String>(), TrustedWifiPolicy.parse(null))
    }
}
