/*
 * Tests the update flow end to end: repository checks and downloads against a local HTTPS server,
 * and the Download and install path through a Robolectric MainActivity. Each test fills the
 * `served` map, which the server reads on every request, so a test can swap the manifest between
 * checks. startServer must run before any request because it also replaces the process-wide
 * default SSL socket factory; stopServer puts that factory back and calls resetSingletons.
 * Repository tests call suspend functions directly under runBlocking, while UI tests click Compose
 * nodes and poll with waitUntil until a toast, a started activity or some text appears.
 */
package com.meldavel.zumotrack.update

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.meldavel.zumotrack.MainActivity
import com.meldavel.zumotrack.app
import com.meldavel.zumotrack.resetSingletons
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowToast

/**
 * The update website is a local HTTPS server; its self-signed certificate is trusted by this test
 * alone. Both ends use the JDK's TLS, whatever the machine's architecture.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class UpdateTest {
    /** Effects run on the main thread, as in the app (by default the rule resumes them on any thread). */
    @get:Rule
    val rule = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * Response bodies keyed by request path. A path with no entry gets a 404 with no body.
     */
    private val served = mutableMapOf<String, ByteArray>()
    private lateinit var server: HttpsServer
    /**
     * This is read when the instance is built, before startServer replaces it, so stopServer can
     * restore the factory that was in place before the test.
     */
    private val defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
    private val apk = javaClass.getResourceAsStream("/update-15.apk")!!.readBytes()
    /**
     * Lowercase hex with two digits per byte, so 64 characters; info() uses it as the expected
     * hash unless a test passes another one.
     */
    private val apkSha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    /**
     * A getter, so the path is rebuilt from app.cacheDir on each access rather than captured at
     * construction.
     */
    private val directory get() = File(app.cacheDir, "updates")

    @Before
    fun startServer() {
        // The same password opens the PKCS12 store and unlocks its private key for the key
        // manager.
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            UpdateTest::class.java.getResourceAsStream("/update-server.p12").use { load(it, password) }
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, password) }.keyManagers
        // The trust managers are built from the server's own keystore, so a client using this
        // context accepts the self-signed certificate the server presents.
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(keys) }.trustManagers
        val ssl = SSLContext.getInstance("TLS").apply { init(keyManagers, trustManagers, null) }
        // Port 0 lets the system pick a free port, and url() reads the real one back from
        // server.address. A backlog of 0 leaves the queue length to the system.
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { exchange ->
                val body = served[exchange.requestURI.path]
                // A length of -1 tells HttpServer that no body follows. Otherwise the exact byte
                // count is announced before the bytes are written.
                exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                body?.let { exchange.responseBody.write(it) }
                exchange.close()
            }
            start()
        }
        // Any HttpsURLConnection opened after this without its own factory uses this context,
        // including connections made by the code under test.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
    }

    @After
    fun stopServer() {
        server.stop(0)
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory)
        resetSingletons()
    }

    /** Also runs what the app posted to the main looper (its update scope, a download's steps). */
    private fun waitUntil(condition: () -> Boolean) = rule.waitUntil(10_000) {
        // The main looper is idled on every poll, so tasks posted between polls still run before
        // the condition is checked, for up to 10 seconds.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun url(path: String) = "https://localhost:${server.address.port}$path"

    /**
     * Every manifest points at /update.apk with version name 1.5. Only the version code and the
     * expected hash vary between tests.
     */
    private fun info(versionCode: Int, sha256: String = apkSha256) = UpdateInfo(versionCode, "1.5", url("/update.apk"), sha256)

    /**
     * The installed version is 14, so a manifest with versionCode 14 is up to date and one with 15
     * is available.
     */
    private fun repository() =
        UpdateRepository(14, PreferenceUpdateStore(app), HttpsUpdateTransport(url("/manifest.json")), directory)

    @Test
    fun checkTellsUpToDateInvalidManifestAndAvailable() = runBlocking {
        val repository = repository()
        served["/manifest.json"] = info(14).toJson().toByteArray()
        assertEquals(UpdateCheckResult.UpToDate, repository.check(force = true))
        // This JSON has no closing brace. The check must report InvalidManifest and leave no
        // update info in the state.
        served["/manifest.json"] = "{\"versionCode\": 15".toByteArray()
        assertEquals(UpdateCheckResult.InvalidManifest, repository.check(force = true))
        assertNull(repository.state.value.info)
        served["/manifest.json"] = info(15).toJson().toByteArray()
        assertEquals(UpdateCheckResult.Available, repository.check(force = true))
        assertEquals(UpdateState(info(15)), repository.state.value)
    }

    @Test
    fun settingsButtonToastsANetworkErrorWhenNoServerAnswers() {
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("Check for updates").performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Could not reach the update server" }
    }

    @Test
    fun downloadChecksTheHashAndARestartRestoresReady() = runBlocking {
        served["/update.apk"] = apk
        // This hash cannot match the served APK, so the download must end in VerificationFailed
        // and leave the updates directory empty.
        served["/manifest.json"] = info(15, sha256 = "0".repeat(64)).toJson().toByteArray()
        repository().apply {
            check(force = true)
            download()
            assertEquals(UpdatePhase.VerificationFailed, state.value.phase)
        }
        assertTrue(directory.list()!!.isEmpty())

        served["/manifest.json"] = info(15).toJson().toByteArray()
        // A new repository is built each time, so the Ready phase and installRequested come from a
        // fresh check and download, not from the first repository's memory.
        repository().apply {
            check(force = true)
            download()
            assertEquals(UpdatePhase.Ready, state.value.phase)
            assertTrue(state.value.installRequested)
        }
        assertTrue(File(directory, info(15).fileName).readBytes().contentEquals(apk))
        // This repository gets neither check nor download, so Ready here can only come from what
        // the previous run saved to the store and to disk.
        assertEquals(UpdateState(info(15), UpdatePhase.Ready), repository().state.value)
    }

    /** A check found this update before the app started: restored as Available, then Download. */
    private fun launchAndDownload(versionCode: Int): ActivityScenario<MainActivity> {
        served["/update.apk"] = apk
        // The cached check is stamped with the current time and holds the manifest for the
        // requested version code.
        PreferenceUpdateStore(app).save(CachedUpdateCheck(System.currentTimeMillis(), info(versionCode).toJson()))
        return ActivityScenario.launch(MainActivity::class.java).also {
            rule.onNodeWithText("Update 1.5 available").assertIsDisplayed()
            rule.onNodeWithText("Download").performClick()
        }
    }

    @Test
    fun installAsksForThePermissionThenOpensTheInstaller() {
        // With install permission denied, the first activity the app starts is the unknown-sources
        // settings screen.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val scenario = launchAndDownload(15)
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        rule.onNodeWithText("Allow installing updates from Zumo Track").assertIsDisplayed()

        // The permission is granted and the activity is moved through STARTED to RESUMED, as after
        // returning from settings. The next started activity must then be the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The installer receives a content URI from the app's file provider, pointing at the file
        // in the updates directory.
        assertEquals("content://com.meldavel.zumotrack.update-files/updates/${info(15).fileName}", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
        rule.onNodeWithText("Ready to install").assertIsDisplayed()
    }

    @Test
    fun installFailsForAnArchiveOfAnotherVersion() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The manifest claims version 16, but the archive served is the same one that passes as
        // version 15 elsewhere. Installing must fail and must start no activity.
        launchAndDownload(16)
        waitUntil { rule.onAllNodesWithText("Install failed").fetchSemanticsNodes().isNotEmpty() }
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
