/*
 * Helpers shared by the Robolectric tests: one local Push Manager server for the whole run, SDK
 * setup against it, and ways to wait for background work. Room access and Firebase delivery go to
 * a throwaway thread through background, which blocks until the block returns. eventually polls a
 * condition every 100 ms, up to 50 times.
 */
package cx.d1.pushsdk

import android.os.Looper
import cx.d1.pushsdk.infra.D1PushSdk
import cx.d1.pushsdk.infra.D1PushSdkConfig
import cx.d1.pushsdk.infra.D1PushSdkEnvironment
import cx.d1.pushsdk.network.NetworkClient
import cx.d1.pushsdk.stubs.PushManagerServer
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.Executors

/** The Push Manager stand-in, one for all tests. */
val server = PushManagerServer(0, File("stubs/categories.json"))

/**
 * D1PushSdk is an object, and its database outlives a test: empty it, where a test before built it,
 * and drop what the stand-in received.
 */
fun resetHost() {
    // The clear runs on another thread because Room rejects main-thread queries.
    runCatching { background { D1PushSdk.getD1PushSdkDatabase().clearAllTables() } }
    server.clear()
}

/**
 * The app id is always demo-app, and logging is on, which the log-count test depends on.
 */
fun setupSdk(url: String = server.url, autoRegister: Boolean = true) = D1PushSdk.setup(
    RuntimeEnvironment.getApplication(),
    D1PushSdkConfig("demo-app", D1PushSdkEnvironment.CUSTOM(url), autoRegister, logEnabled = true)
)

/** Sets the SDK up as an app does on its first start; returns the new device id. */
fun registeredDevice(): String {
    setupSdk()
    // The register event comes first in the queue; the pushtoken event after it is read and
    // dropped once the looper has run.
    val deviceId = server.next().event["deviceId"].asString
    idleMainLooper()
    server.next()
    return deviceId
}

/** Waits for the categories that setup fetches, and for every request made before. */
fun awaitCategories() {
    eventually { storedCategories() != null }
    // Requests run one at a time and in order, so once this marker arrives every earlier post and
    // get has finished.
    NetworkClient.post("/event", """{"eventType": "barrier"}""")
    // Events read before the marker are thrown away.
    while (server.next().eventType != "barrier") continue
}

internal fun storedCategories() = background { D1PushSdk.getCategoriesFromDatabase() }

internal fun storedEvents() = background { D1PushSdk.getD1PushSdkDatabase().eventDao().getEvents() }

/** Runs on another thread, as Room and Firebase's delivery want. */
fun <T> background(block: () -> T): T = Executors.newSingleThreadExecutor().submit(block).get()

fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Fifty checks 100 ms apart give about five seconds before the test fails.
 */
fun eventually(condition: () -> Boolean) {
    repeat(50) {
        if (condition()) return
        Thread.sleep(100)
    }
    fail("condition not met in 5 s")
}
