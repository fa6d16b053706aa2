package com.example.slang

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.slang.ScreensKit.all
import com.example.slang.ScreensKit.byText
import com.example.slang.ScreensKit.idle
import com.example.slang.ScreensKit.latestDialog
import com.example.slang.ScreensKit.waitUntil
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStandIn
import stubs.ReportServer

/** The synthetic report through the real screens and DeviceReport to the stub server. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsUploadTest {
    private lateinit var server: ReportServer

    @Before fun start() {
        AndroidKeyStoreStandIn.install()
        server = ReportServer.start(443, File("target/tls/server-ec.p12"), Files.createTempDirectory("yo-reports").toFile())
        InterfaceLanguage.select(RuntimeEnvironment.getApplication(), "et")
    }

    @After fun stop() = server.close()

    @Test fun syntheticReportIsApprovedRetriedAndStored() {
        val smoke = Robolectric.buildActivity(DiagnosticsSmokeActivity::class.java).setup().get()
        smoke.window.decorView.byText("Jaga diagnostikat").performClick()
        idle()
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val intent = shadowOf(smoke).nextStartedActivity
        val upload = Robolectric.buildActivity(DiagnosticsUploadActivity::class.java, intent).setup().get()
        val root = upload.window.decorView
        val status = root.all<TextView>().first { it.isTextSelectable }
        val retry = root.byText(upload.getString(R.string.yo_report_retry))
        fun outcome(): String {
            waitUntil("an upload result") { status.text.toString() != upload.getString(R.string.yo_report_sending) }
            return status.text.toString()
        }

        // A new device's key is not approved yet: the server lists it and the screen shows it.
        val approval = upload.getString(R.string.yo_report_approval)
        val first = outcome()
        assertTrue(first, first.startsWith(approval))
        val key = first.removePrefix("$approval\n\n")
        assertEquals(key, server.pendingKeys.readText().trim())
        assertTrue(retry.isShown)

        // Approved, but the server fails once: the retry button stays and a second retry gets through.
        server.approve(key)
        server.failNext()
        retry.performClick()
        assertEquals(upload.getString(R.string.yo_report_fail), outcome())
        retry.performClick()
        assertEquals(upload.getString(R.string.yo_report_ok), outcome())
        assertTrue(!retry.isShown)
        val stored = server.report(intent.getStringExtra("yo_report_receipt")!!)
        assertNotNull(stored)
        assertTrue(stored, stored!!.contains("\"chat_visit_analysis\""))

        // A report over 16 KiB never leaves the device: the screen closes at once.
        val big = Robolectric.buildActivity(DiagnosticsUploadActivity::class.java, DiagnosticsUploadActivity.intent(smoke, "x".repeat(16_385)))
            .setup().get()
        assertTrue(big.isFinishing)
    }
}
