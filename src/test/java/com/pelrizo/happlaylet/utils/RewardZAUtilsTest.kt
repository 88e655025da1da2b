/*
 * Checks RewardZAUtils under Robolectric. It covers choosing the ad the reward back-end names,
 * what is sent for each limit type, remote-config defaults, usage-access gates and settings,
 * foreground time, and awaiting an ad's result. Ads enter through RewardVideoAd.inventory and
 * AdManager.loadRewardVideo, and remote config through the online_config preferences that
 * OnlineConfig reads. Back-end calls go to RewardBackendStub, or to a MockWebServer once send
 * rewrites ApiFactory.baseUrl. setUp clears the ad models and points the base URL at
 * RewardBackendStub before each test, so no test sees another test's ads.
 */
package com.pelrizo.happlaylet.utils

import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Process
import android.provider.Settings
import androidx.fragment.app.FragmentActivity
import com.baidu.mobads.sdk.api.RewardVideoAd
import com.bytedance.sdk.commonsdk.biz.proguard.z3.AdManager
import com.google.gson.Gson
import com.pelrizo.happlaylet.CustomApplication
import com.pelrizo.support.ad.base.AppointResult
import com.pelrizo.support.data.ApiFactory
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder
import stubs.RewardBackendStub
import java.net.URLDecoder

@RunWith(RobolectricTestRunner::class)
class RewardZAUtilsTest {
    private val app get() = CustomApplication.getContext()
    /**
     * Answers every activation with zgCpc 0.35; port 0 lets the system pick a free port.
     */
    private val backend = RewardBackendStub("0.35", 0)
    /**
     * Receives the requests made inside send, and in the test that queues an answer on it
     * directly.
     */
    private val server = MockWebServer()
    /**
     * The activity is built and set up only when a test first uses it.
     */
    private val activity by lazy { Robolectric.buildActivity(FragmentActivity::class.java).setup().get() }

    @Before
    fun setUp() {
        // AdManager is a process-wide object, so models left from an earlier test would otherwise
        // be offered as candidates.
        AdManager.getAllWrapperModel().clear()
        // Each test starts against RewardBackendStub, which picks the first candidate it receives.
        ApiFactory.baseUrl = backend.baseUrl
        // Registers one installed package so that the installed checks and the installed-ad case
        // have something to find.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.installed" })
    }

    @After
    fun tearDown() {
        backend.stop()
        server.shutdown()
    }

    /**
     * Sets the app-op for usage stats on this app's uid, which canQueryUsageStats follows unless
     * the setting turns it off.
     */
    private fun usageOp(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode("android:get_usage_stats", Process.myUid(), app.packageName, mode)

    /**
     * Writes a value where OnlineConfig reads it; commit makes the value visible before the next
     * line runs.
     */
    private fun set(key: String, value: String) =
        app.getSharedPreferences("online_config", Context.MODE_PRIVATE).edit().putString(key, value).commit()

    /** Loads one stand-in ad for each promoted package to its act_url. */
    private fun load(vararg ads: Pair<String, String>) = ads.forEach {
        // Queues ad data for the next load, so a model's index in getAllWrapperModel follows the
        // order of ads.
        RewardVideoAd.inventory.add(mapOf("app_package" to it.first, "act_url" to it.second))
        AdManager.loadRewardVideo(app, "place-" + it.first)
    }

    /** The packages that one call sends to the back-end under limitType, or null when nothing is sent. */
    private fun send(limitType: String, vararg ads: Pair<String, String>): List<Any?>? {
        // Clears the models so only this call's ads are candidates; the call itself then goes to
        // server rather than RewardBackendStub.
        AdManager.getAllWrapperModel().clear()
        set("act_prom_ns_limit_type", limitType)
        load(*ads)
        ApiFactory.baseUrl = server.url("/").toString()
        // An empty JSON object parses to a response without data, so the call gets an answer but
        // no model.
        server.enqueue(MockResponse().setBody("{}"))
        // The server keeps counting across calls, so comparing with this count tells a sent
        // request from a skipped one.
        val before = server.requestCount
        runBlocking { RewardZAUtils.getEnableRewardModel(1) }
        if (server.requestCount == before) return null
        // The payload field is URL-encoded JSON, so it is cut from the form body between payload=
        // and the next & and then decoded.
        val payload = server.takeRequest().body.readUtf8().substringAfter("payload=").substringBefore("&")
        // Each candidate is a JSON object; only its packageName is kept, in the order sent.
        return Gson().fromJson(URLDecoder.decode(payload, "UTF-8"), List::class.java).map { (it as Map<*, *>)["packageName"] }
    }

    /**
     * Turns a callback gate into a value and checks that the answer arrives on the main thread.
     * While no answer has come, it idles the main looper and sleeps 10 ms, up to 500 times (about
     * five seconds). If no answer arrives, answer!! throws a NullPointerException.
     */
    private fun gate(call: ((Boolean) -> Unit) -> Unit): Boolean {
        var answer: Boolean? = null
        call {
            assertSame(Looper.getMainLooper().thread, Thread.currentThread())
            answer = it
        }
        repeat(500) {
            if (answer == null) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
        }
        return answer!!
    }

    @Test
    fun appStartsFromTheManifestAndTellsInstalledPackages() {
        // The Robolectric app is the manifest's application class, so getContext is set before the
        // tests run.
        assertTrue(app is CustomApplication)
        assertEquals("com.pelrizo.happlaylet", app.packageName)
        assertTrue(PackageUtils.isAppInstalled(app, "com.example.installed"))
        assertFalse(PackageUtils.isAppInstalled(app, "com.example.absent"))
    }

    @Test
    fun findsTheModelThatTheBackEndNames() {
        // RewardBackendStub answers with the first candidate it gets, so receiving
        // com.example.game back means the installed ad was not sent ahead of it.
        load("com.example.installed" to "1", "com.example.game" to "0")
        val found = runBlocking { RewardZAUtils.getEnableRewardModel(1) }!!
        assertEquals("com.example.game", found.packageInfo.packageName)
        // The result must carry the same model instance that AdManager holds for the ad loaded
        // second.
        assertSame(AdManager.getAllWrapperModel()[1], found.model)
        // After the call, getZgCpc must report the zgCpc from the back-end's answer.
        assertEquals("0.35", RewardZAUtils.getZgCpc())
    }

    @Test
    fun sendsByLimitTypeAndMatchesTheAnsweredGid() {
        // Neither package is installed; the two ads differ only in act_url, which is 0 for a and 1
        // for b.
        val a = "com.example.a" to "0"
        val b = "com.example.b" to "1"
        // Limit type 1 sends only the ad whose act_url is 0, and type 2 sends only the one whose
        // act_url is 1.
        assertEquals(listOf("com.example.a"), send("1", a, b))
        assertEquals(listOf("com.example.b"), send("2", a, b))
        // An answer naming b with gid x matches no loaded candidate's gid and must give null. The
        // ads from the previous send are still loaded.
        server.enqueue(MockResponse().setBody("""{"data":{"packageInfo":{"packageName":"com.example.b","gid":"x"}}}"""))
        assertNull(runBlocking { RewardZAUtils.getEnableRewardModel(1) })
        // Two sends plus this call make three requests, which shows that this call did reach the
        // server.
        assertEquals(3, server.requestCount)
        // With only a loaded under type 2 there is no candidate, so no request is made.
        assertNull(send("2", a))
    }

    @Test
    fun settingsFallBackToTheirDefaults() {
        // With nothing stored, the permission switch defaults to on and the experiment length
        // defaults to 30 days.
        assertTrue(RewardZAUtils.isPermissionEnabled())
        assertEquals(30, RewardZAUtils.getExpDuringDays())
        set("act_prom_ns_pp_permission_enable", "0")
        set("act_prom_ns_exp_during", "7")
        assertFalse(RewardZAUtils.isPermissionEnabled())
        assertEquals(7, RewardZAUtils.getExpDuringDays())
        set("act_prom_ns_exp_during", "7d")
        assertEquals(30, RewardZAUtils.getExpDuringDays())
    }

    @Test
    fun gatesAnswerOnTheMainThread() {
        usageOp(AppOpsManager.MODE_ALLOWED)
        // With no ads loaded, the gate answers false even though usage access is granted.
        assertFalse(gate { RewardZAUtils.requestUsageAccess(activity, it) })
        load("com.example.game" to "1")
        assertTrue(gate { RewardZAUtils.requestUsageAccess(activity, it) })
        // The per-package gate answers true for the installed package and false for an absent one.
        assertTrue(gate { RewardZAUtils.requestUsageAccessForPackage(activity, "com.example.installed", it) })
        assertFalse(gate { RewardZAUtils.requestUsageAccessForPackage(activity, "com.example.absent", it) })
    }

    @Test
    fun usageAccessFollowsTheAppOpUnlessTheSettingTurnsItOff() {
        usageOp(AppOpsManager.MODE_ALLOWED)
        assertTrue(RewardZAUtils.canQueryUsageStats(app))
        usageOp(AppOpsManager.MODE_IGNORED)
        assertFalse(RewardZAUtils.canQueryUsageStats(app))
        set("act_prom_ns_pp_permission_enable", "0")
        // Switching the permission setting off makes the check pass whatever the app-op says.
        assertTrue(RewardZAUtils.canQueryUsageStats(app))
    }

    @Test
    fun opensUsageAccessSettingsForTheApp() {
        RewardZAUtils.openUsageAccessSettings(activity)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, intent.action)
        // The settings intent carries this app's own package URI.
        assertEquals("package:com.pelrizo.happlaylet", intent.dataString)
    }

    @Test
    fun readsForegroundSecondsOfAPackage() {
        // One bucket with 90500 ms in the foreground, lying between timestamps 1000 and 2000,
        // inside the 0 to 3000 query.
        val stats = UsageStatsBuilder.newBuilder().setPackageName("com.example.game")
            .setFirstTimeStamp(1000).setLastTimeStamp(2000).setTotalTimeInForeground(90500).build()
        val manager = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        manager.addUsageStats(UsageStatsManager.INTERVAL_BEST, stats)
        // 90500 ms gives 90, so the seconds are truncated, not rounded.
        assertEquals(90, RewardZAUtils.getForegroundSeconds(app, "com.example.game", 0, 3000))
        manager.addUsageStats(UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder().setPackageName("com.example.game")
            .setFirstTimeStamp(2000).setLastTimeStamp(2900).setTotalTimeInForeground(9500).build())
        // A second bucket of 9500 ms gives 100, not 90 + 9 = 99, so the milliseconds are summed
        // before conversion.
        assertEquals(100, RewardZAUtils.getForegroundSeconds(app, "com.example.game", 0, 3000))
        // A package with no usage data gives -1, and so does turning the permission setting off
        // below.
        assertEquals(-1, RewardZAUtils.getForegroundSeconds(app, "com.example.absent", 0, 3000))
        set("act_prom_ns_pp_permission_enable", "0")
        assertEquals(-1, RewardZAUtils.getForegroundSeconds(app, "com.example.game", 0, 3000))
    }

    @Test
    fun showsALoadedAdAndAwaitsItsResult() {
        load("com.example.game" to "1")
        val model = AdManager.getAllWrapperModel()[0]
        // show reports show, reward and close at once, so the awaited result is rewarded; a null
        // model answers null without showing anything.
        assertEquals(AppointResult(true), runBlocking { RewardZAUtils.showAppointAndAwait(activity, model) })
        assertNull(runBlocking { RewardZAUtils.showAppointAndAwait(activity, null) })
    }
}
