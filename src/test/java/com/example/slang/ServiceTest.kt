package com.example.slang

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ComponentName
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Rect
import android.view.View
import android.widget.TextView
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers
import stubs.FeedServer

/**
 * AccessibilityTranslatorService driven as the system drives it: a focused window with a
 * built node tree, settings stored as the settings screen stores them, and its overlay windows,
 * dialogs and notifications read back as the user would see them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TreeSearchNodeShadow::class, RootWindowShadow::class])
class ServiceTest {
    @get:Rule val temp = TemporaryFolder()
    private val kit = ServiceTestKit()
    private var feed: FeedServer? = null

    @After fun stop() {
        kit.stop(); feed?.close()
    }

    private fun linkMari() {
        kit.consent()
        val profile = TrustedChatAdapters(true).forPackage(FIXTURE)!!.profile
        kit.settings.save(AppRule(FIXTURE, ChatMode.SELECTED, profile, setOf("Mari"), mapOf("mari-7" to "Mari")))
    }

    @Test fun linkedChatShowsCardOrBadgeAndClearsWhenConsentIsWithdrawn() {
        linkMari()
        val chat = fixtureChat("Bro is cooked fr")
        kit.start(chat); kit.idle()
        // The card opens on the first term; its term strip switches to "cooked" and its meaning.
        kit.find("cooked")!!.performClick()
        assertEquals("cooked", kit.card()?.findViewById<TextView>(R.id.overlay_term)?.text.toString())

        // Leaving the chat clears the card; back in it with automatic bubbles off, the badge opens it.
        kit.show(null); kit.idle()
        assertTrue(kit.overlays().isEmpty())
        kit.settings.automaticBubble = false
        kit.show(chat); kit.idle()
        assertNull(kit.card())
        kit.find("SL · 3")!!.performClick(); kit.idle(100)
        assertTrue(kit.cardText(), kit.cardText().contains("cooked"))

        kit.settings.withdrawLiveNotice(); kit.idle()
        assertTrue(kit.overlays().isEmpty())
    }

    @Test fun bindingFlowSavesSelectedRule() {
        kit.consent()
        // A chat screen without its composer cannot be bound: the action ends the binding with a notice.
        val chat = fixtureChat("Bro is cooked fr")
        val incomplete = fixtureChat("Bro is cooked fr", withComposer = false)
        kit.settings.pendingPackage = FIXTURE
        kit.start(incomplete); kit.idle()
        kit.overlays().single().performClick(); kit.idle(100)
        assertNull(kit.settings.pendingPackage)
        assertEquals(ChatMode.OFF, kit.settings.rule(FIXTURE).mode)
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); kit.idle()

        kit.settings.pendingPackage = FIXTURE
        kit.show(chat); kit.idle()
        kit.overlays().single().performClick(); kit.idle(100)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); kit.idle()
        val rule = kit.settings.rule(FIXTURE)
        assertEquals(ChatMode.SELECTED, rule.mode)
        assertEquals(mapOf("mari-7" to "Mari"), rule.selectedContacts)
        assertNull(kit.settings.pendingPackage)
        assertTrue(kit.cardText().contains("cooked"))
    }

    @Test @Config(shadows = [TreeSearchNodeShadow::class, RootWindowShadow::class, WindowScreenshotShadow::class])
    fun windowReadingTestWindowShowsItsMatches() {
        kit.consent()
        kit.settings.setWindowReading("com.viber.voip", true)
        val screen = Screen("com.viber.voip").apply {
            val line = node(null, "ngl that fit is fire", Rect(40, 1600, 1040, 1700))
            val field = node(null, "", Rect(40, 2000, 900, 2150), editable = true)
            node(null, null, Rect(0, 0, 1080, 2400), children = listOf(line, field))
        }
        kit.start(screen); kit.idle()
        assertTrue(kit.cardText(), kit.cardText().contains("fire"))
    }

    @Test fun snapchatOpenChatFallsBackToBadgeAndRemembersDismissal() {
        fun install(version: String) = shadowOf(kit.app.packageManager).installPackage(PackageInfo().apply {
            packageName = SNAPCHAT; versionName = version
            applicationInfo = ApplicationInfo().apply { packageName = SNAPCHAT; enabled = true }
        })
        install("13.21.0.0")
        kit.consent(); kit.settings.snapchatOpenChats = true
        val screen = Screen(SNAPCHAT).apply {
            val message = node(null, "ngl that fit is fire", Rect(40, 1700, 1040, 1800))
            val list = node("chat_message_list", null, Rect(0, 200, 1080, 1950), children = listOf(message))
            val field = node("chat_input_text_field", "", Rect(100, 2000, 900, 2150), editable = true)
            val bar = node("chat_input_bar", null, Rect(0, 1980, 1080, 2200), children = listOf(field))
            node(null, null, Rect(0, 0, 1080, 2400), children = listOf(list, bar))
        }
        // Another Snapchat version than the one the view ids were validated for is not read.
        kit.start(screen); kit.idle()
        assertTrue(kit.overlays().isEmpty())
        // At the validated version the inline outlines are asked for; screenshots fail here, so the badge shows.
        install("13.20.0.41"); kit.idle(3_000)
        kit.find("SL · ")!!.performClick(); kit.idle(100)
        assertTrue(kit.cardText(), kit.cardText().contains("ngl"))
        kit.card()?.findViewById<View>(R.id.overlay_close)?.performClick()
        kit.idle(5_000)
        assertTrue(kit.overlays().isEmpty())
    }

    /** The bundled dictionary plus "rizz", as release version 2. */
    private fun releaseWithRizz(): File {
        val json = JSONObject(kit.app.assets.open("dictionary.json").use { it.readBytes().decodeToString() })
        json.put("version", "2").getJSONArray("entries").put(JSONObject().put("term", "rizz").put(
            "translations", JSONObject().put("et", JSONArray().put("võlu, flirtimisoskus")).put("en", JSONArray().put("charm, flirting skill"))
        ))
        return temp.newFile("dictionary.json").apply { writeText(json.toString()) }
    }

    /** Idles the main looper in small steps while the dictionary worker runs, until done() or 10 s. */
    private fun awaitWorker(done: () -> Boolean) {
        repeat(200) { if (done()) return; kit.idle(20); Thread.sleep(30) }
    }

    @Test fun reviewedReleaseIsVerifiedInstalledAndExplained() {
        val release = releaseWithRizz()
        val keystore = File("target/tls/server-ec.p12")
        linkMari()
        val chat = fixtureChat("you got rizz")
        // A release whose body does not match the advertised sha256 is refused.
        feed = FeedServer.start(443, keystore, release, "0".repeat(64))
        kit.start(chat)
        val refresh = ReflectionHelpers.getField<Any>(kit.service, "dictionaryRefresh")
        kit.idle(100)
        awaitWorker { !ReflectionHelpers.getField<Boolean>(refresh, "active") }
        assertNull(AssetDictionaryRepository(kit.app).releaseCache.entries())
        assertNull(kit.card())
        kit.stop(); feed!!.close()

        feed = FeedServer.start(443, keystore, release)
        kit.start(chat)
        val bundled = ReflectionHelpers.getField<Any>(kit.service, "analyzer")
        awaitWorker { ReflectionHelpers.getField<Any>(kit.service, "analyzer") !== bundled }
        assertTrue(AssetDictionaryRepository(kit.app).releaseCache.entries()!!.any { it.term == "rizz" })
        // Back in the chat, the swapped analyzer explains the new term.
        kit.show(null); kit.idle()
        kit.show(chat); kit.idle()
        assertTrue(kit.cardText(), kit.cardText().contains("rizz"))
    }

    @Test fun measuredVisitRemindsOptedInTesterOnly() {
        val manager = shadowOf(kit.app.getSystemService(NotificationManager::class.java))
        shadowOf(kit.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        linkMari()
        val chat = fixtureChat("Bro is cooked fr")
        kit.start(chat); kit.idle()
        assertTrue(manager.allNotifications.isEmpty())

        kit.app.getSharedPreferences("LogoTrialActivity", 0).edit().putBoolean("technical_test_participation_v1", true).commit()
        kit.show(null); kit.idle()
        kit.show(chat); kit.idle()
        val open = shadowOf(manager.allNotifications.single().contentIntent).savedIntent
        assertEquals(ComponentName(kit.app, LogoTrialActivity::class.java), open.component)
        assertTrue(open.getBooleanExtra("open_test_diagnostics", false))

        TestDiagnosticsReminder.reset(kit.app)
        assertTrue(manager.allNotifications.isEmpty())
    }
}
