/*
 * Installs two launcher apps in Robolectric's package manager and opens MainActivity's routing
 * page. It waits for the app list to load, then picks the "only selected apps" mode and ticks one
 * app. After saving, it checks the stored per-app mode and list, and that the connection view is
 * shown again.
 */
package com.valronia

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.ListView
import android.widget.RadioGroup
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RoutingPageTest {
    @Test
    fun selectedAppsAreSaved() {
        val app = RuntimeEnvironment.getApplication()
        val pm = shadowOf(app.packageManager)
        // Each app gets both a package entry and a launcher activity for MAIN/LAUNCHER, so it
        // counts as a launchable app.
        for ((pkg, label) in listOf("org.zeta.mail" to "zeta Mail", "com.alpha.maps" to "Alpha Maps")) {
            val ai = ApplicationInfo().apply { packageName = pkg; name = label; nonLocalizedLabel = label }
            pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ai })
            pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                android.content.pm.ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = ai } })
        }
        // setup() takes the activity through create, start and resume.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.binding.btnRouting.performClick()
        assertEquals(View.VISIBLE, activity.binding.viewRouting.visibility)
        val body = activity.binding.routingBody
        var list: ListView? = null
        // Up to 200 rounds of 20 ms of looper time plus a 10 ms sleep; the loop stops once a
        // ListView child with an adapter appears.
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            list = (0 until body.childCount).map { body.getChildAt(it) }.filterIsInstance<ListView>().firstOrNull()
            if (list?.adapter != null) break
            Thread.sleep(10)
        }
        val adapter = list!!.adapter
        // Sorted by label whatever the case, this app left out.
        assertEquals(listOf("com.alpha.maps", "org.zeta.mail"), (0 until adapter.count).map { (adapter.getItem(it) as MainActivity.AppEntry).pkg })
        // The first child of routingBody is the mode RadioGroup; its second button becomes
        // "include" in the saved preferences.
        val modes = body.getChildAt(0) as RadioGroup
        modes.check(modes.getChildAt(1).id) // only selected apps
        // Index 1 is org.zeta.mail after sorting. The saved set at the end shows that ticking the
        // box in this view reaches the adapter's selection.
        adapter.getView(1, null, list).findViewById<CheckBox>(R.id.appCheck).isChecked = true
        activity.binding.btnRoutingSave.performClick()

        val prefs = app.getSharedPreferences("app_state", 0)
        assertEquals("include", prefs.getString("per_app_mode", null))
        assertEquals(setOf("org.zeta.mail"), prefs.getStringSet("per_app_list", null))
        // Saving leaves the routing page and returns to the connection view.
        assertEquals(View.VISIBLE, activity.binding.viewConnection.visibility)
    }
}
