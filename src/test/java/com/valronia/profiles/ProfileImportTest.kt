/*
 * Checks ProfileStore's key import against the Robolectric application context. A key is either a
 * scheme followed by URL-safe, unpadded Base64 of an INI config, with an optional #-fragment
 * naming the profile, or the INI text itself. The tests cover which profile becomes active, names
 * taken from the fragment or built as server:port, duplicate imports, rejection of unusable input,
 * and replaceAll restoring from exported JSON.
 */
package com.valronia

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class ProfileImportTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * The exact text built here is what activeProfileConfigText must return after an import.
     */
    private fun ini(server: String, port: Int = 443) = "[qeli]\nserver = $server\nport = $port\ntransport = tcp"
    private fun link(scheme: String, text: String) =
        scheme + Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray())

    @Test
    fun linkImportedAndMadeActive() {
        assertNull(ProfileStore.activeProfileConfigText(ctx))
        val first = ini("vpn.one.test")
        // The fragment is percent-decoded into the name, so "Home%20server" becomes "Home server".
        // The first import into an empty store becomes active.
        assertTrue(ProfileStore.importFromKeyUrl(ctx, link("qeli://", first) + "#Home%20server"))
        assertEquals(first, ProfileStore.activeProfileConfigText(ctx))
        assertEquals("Home server", ProfileStore.load(ctx).single().name)

        // Others are added without taking the active place.
        assertTrue(ProfileStore.importFromKeyUrl(ctx, link("kingvpn://", ini("vpn.two.test", 8443))))
        // Plain INI text with surrounding whitespace is accepted as well. Without a fragment, the
        // name is server:port, for example "vpn.three.test:443".
        assertTrue(ProfileStore.importFromKeyUrl(ctx, "  " + ini("vpn.three.test") + "\n"))
        assertEquals(listOf("Home server", "vpn.two.test:8443", "vpn.three.test:443"), ProfileStore.load(ctx).map { it.name })
        assertEquals(first, ProfileStore.activeProfileConfigText(ctx))
        // The same config again adds nothing but counts as imported, and its profile becomes active.
        assertTrue(ProfileStore.importFromKeyUrl(ctx, link("qeli://", ini("vpn.two.test", 8443))))
        assertEquals(3, ProfileStore.load(ctx).size)
        assertEquals(ini("vpn.two.test", 8443), ProfileStore.activeProfileConfigText(ctx))
    }

    @Test
    fun unusableLinksRejected() {
        // Each input must return false: a placeholder server, port 70000 outside 1..65535, a
        // payload that is not Base64, an unknown scheme, and a config with no server. The store
        // stays empty afterwards.
        for (bad in listOf(
            link("qeli://", ini("SERVER_IP_OR_HOST")),
            link("qeli://", ini("vpn.test", 70000)),
            "qeli://%%%not-base64",
            "https://example.test/key",
            "[qeli]\nport = 443",
        )) assertFalse(bad, ProfileStore.importFromKeyUrl(ctx, bad))
        assertTrue(ProfileStore.load(ctx).isEmpty())
    }

    @Test
    fun restoreReplacesProfilesAndKeepsOrMovesActive() {
        ProfileStore.importFromKeyUrl(ctx, ini("vpn.old.test"))
        val backup = ProfileStore.exportJson(ctx)
        // Inside the JSON string the config needs escaped newlines, so each newline is replaced by
        // a backslash and n. The old active profile is gone, so "a" becomes active.
        val replaced = ProfileStore.replaceAll(ctx, """[{"id":"a","name":"A","config":"${ini("vpn.a.test").replace("\n", "\\n")}"}]""")
        assertEquals("a", ProfileStore.activeId(ctx))
        assertEquals(replaced, ProfileStore.load(ctx))
        ProfileStore.replaceAll(ctx, backup)
        assertEquals(ini("vpn.old.test"), ProfileStore.activeProfileConfigText(ctx))
        // Malformed JSON throws, and the next assertion shows the one restored profile is left in
        // place.
        assertTrue(runCatching { ProfileStore.replaceAll(ctx, "{not json") }.isFailure)
        assertEquals(1, ProfileStore.load(ctx).size)
    }
}
