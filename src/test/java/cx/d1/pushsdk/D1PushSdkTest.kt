/*
 * Robolectric tests of the SDK calls that send events to the Push Manager: setup, device
 * registration, tokens, user links and the retry of stored events. Each test starts from an empty
 * database and an empty server queue. It then reads events in the order they were sent through
 * server.next, which waits up to five seconds for each one. Events built from Firebase's token
 * need the main looper idled, since a Task listener with no executor runs on the main thread.
 */
package cx.d1.pushsdk

import com.google.firebase.messaging.FirebaseMessaging
import cx.d1.pushsdk.data.repository.D1PushSdkRepository
import cx.d1.pushsdk.exceptions.D1PushSdkInvalidDeviceIdException
import cx.d1.pushsdk.infra.D1PushSdk
import cx.d1.pushsdk.stubs.PushManagerServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class D1PushSdkTest {

    @Before
    fun reset() = resetHost()

    /**
     * Checks the envelope: the event type, and the device and app ids outside the payload. The app
     * id is the one that setupSdk always passes.
     */
    private fun PushManagerServer.Received.assertEvent(eventType: String, deviceId: String) {
        assertEquals(eventType, this.eventType)
        assertEquals(deviceId, event["deviceId"].asString)
        assertEquals("demo-app", event["appId"].asString)
    }

    @Test
    fun setupRegistersANewDeviceThenSendsItsTokenAndUpdatesItOnTheNextStart() {
        setupSdk()
        val register = server.next()
        val deviceId = register.event["deviceId"].asString
        register.assertEvent("register", deviceId)
        // The Firebase token reaches the SDK through a main-thread Task listener, so the looper
        // must run before the pushtoken event is sent.
        idleMainLooper()
        val token = server.next()
        token.assertEvent("pushtoken", deviceId)
        // The token comes from ShadowFirebaseMessaging and is kept in preferences, so reading it
        // again gives the value the SDK sent.
        assertEquals(FirebaseMessaging.getInstance().token.result, token.payload["token"].asString)

        // A second setup with the device already stored must send update instead of register.
        setupSdk()
        server.next().assertEvent("update", deviceId)
    }

    @Test
    fun setupStoresTheCategoriesWhenNoneAreStored() {
        setupSdk(autoRegister = false)
        eventually { storedCategories() != null }
        // Version 2 and the offer id come from the categories file, and the contains check with no
        // spaces expects the list stored as compact JSON.
        assertEquals(2L, storedCategories()!!.version)
        assertTrue(storedCategories()!!.categories!!.contains("\"id\":\"offer\""))
    }

    @Test
    fun categoriesAreAnsweredOnlyWhenTheirVersionDiffersFromTheOneAsked() {
        setupSdk(autoRegister = false)
        val answered = LinkedBlockingQueue<String>()
        // Version 2 is the server's current one, so this request must not call back. Both requests
        // run in order on one thread, so a stray answer to it would be polled first as asked 2 and
        // fail the test.
        D1PushSdkRepository().getCategories(2) { answered.add("asked 2") }
        D1PushSdkRepository().getCategories(1) { answered.add("asked 1, got ${it.version}") }
        assertEquals("asked 1, got 2", answered.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun registerDeviceResendsTheStoredId() {
        val deviceId = registeredDevice()
        // With no argument, or with a new id, the device id already stored is sent, not the one
        // passed.
        D1PushSdk.registerDevice()
        server.next().assertEvent("register", deviceId)
        D1PushSdk.registerDevice("another-id")
        server.next().assertEvent("register", deviceId)
    }

    @Test
    fun registerPushTokenSendsFirebasesTokenOrTheOneGiven() {
        val deviceId = registeredDevice()
        D1PushSdk.registerPushToken()
        idleMainLooper()
        val firebaseToken = server.next()
        firebaseToken.assertEvent("pushtoken", deviceId)
        assertEquals(FirebaseMessaging.getInstance().token.result, firebaseToken.payload["token"].asString)
        // With arguments, the given token, user and hash are sent in place of Firebase's token,
        // with isEnabled true.
        D1PushSdk.registerPushToken("token-1", "user-1", "hash-1")
        val given = server.next().payload
        assertEquals(listOf("token-1", "user-1", "hash-1"), listOf("token", "userId", "userHash").map { given[it].asString })
        assertTrue(given["isEnabled"].asBoolean)
    }

    @Test
    fun disableNotificationSendsAPushTokenEventThatIsNotEnabled() {
        val deviceId = registeredDevice()
        // This reuses the pushtoken event type; only isEnabled false tells it apart from a
        // registration.
        D1PushSdk.disableNotification("user-1", "hash-1")
        val disable = server.next()
        disable.assertEvent("pushtoken", deviceId)
        assertFalse(disable.payload["isEnabled"].asBoolean)
        assertEquals("user-1", disable.payload["userId"].asString)
    }

    @Test
    fun linkUserSendsTheUserAndItsData() {
        val deviceId = registeredDevice()
        D1PushSdk.linkUser("user-1", "hash-1", mapOf("bot" to "token"))
        val link = server.next()
        link.assertEvent("useradd", deviceId)
        assertEquals("user-1", link.payload["userId"].asString)
        // The map is sent as botToken, a JSON object with the same keys as the map.
        assertEquals("token", link.payload["botToken"].asJsonObject["bot"].asString)
    }

    @Test
    fun unlinkUserAndCleanLinksUserSendTheirEvents() {
        val deviceId = registeredDevice()
        D1PushSdk.unlinkUser("user-1", "hash-1")
        D1PushSdk.cleanLinksUser("user-1")
        // The events must arrive as userdel, then userclean, each carrying the user id; the order
        // holds because all requests share one thread.
        listOf("userdel", "userclean").forEach { eventType ->
            val event = server.next()
            event.assertEvent(eventType, deviceId)
            assertEquals("user-1", event.payload["userId"].asString)
        }
    }

    @Test
    fun updateDeviceSendsUpdate() {
        val deviceId = registeredDevice()
        D1PushSdk.updateDevice()
        server.next().assertEvent("update", deviceId)
    }

    @Test
    fun withoutADeviceIdTheJobsSendNothingAndABlankIdIsRefused() {
        setupSdk(autoRegister = false)
        D1PushSdk.registerDevice()
        D1PushSdk.registerPushToken()
        D1PushSdk.registerPushToken("token-1")
        D1PushSdk.disableNotification()
        D1PushSdk.linkUser("user-1")
        D1PushSdk.unlinkUser("user-1")
        D1PushSdk.cleanLinksUser("user-1")
        D1PushSdk.updateDevice()
        // Idled so that any check waiting on the main thread has run before the logs are counted.
        idleMainLooper()
        // Eight calls without a registered device must each log Device not registered under the
        // tag D1PushSDK and send nothing.
        assertEquals(8, ShadowLog.getLogsForTag("D1PushSDK").count { it.msg == "Device not registered" })
        // Whitespace only counts as blank, so " " throws before anything is sent.
        assertThrows(D1PushSdkInvalidDeviceIdException::class.java) { D1PushSdk.registerDevice(" ") }

        // A non-blank id is then accepted and sent exactly as given.
        D1PushSdk.registerDevice("device-1")
        server.next().assertEvent("register", "device-1")
    }

    @Test
    fun eventsThatFailWhileTheServerIsDownAreSentTogetherAtTheNextSetup() {
        // Opens and closes a socket to get a port that nothing listens on, so every post fails
        // with a connection error.
        val downUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/v1/PushManager"
        setupSdk(url = downUrl, autoRegister = false)
        D1PushSdk.registerDevice("device-1")
        D1PushSdk.linkUser("user-1")
        // Each failed post reaches the global error handler and is expected to be stored as an
        // Event row, so two failures give two rows.
        eventually { storedEvents().size == 2 }

        // Setup against the working server resends the stored events in one post to /events, and
        // the server records them one by one.
        setupSdk(autoRegister = false)
        val sent = listOf(server.next(), server.next())
        // The events are sorted because the test does not check their order within the batch.
        assertEquals(listOf("register", "useradd"), sent.map { it.eventType }.sorted())
        assertTrue(sent.all { it.path == "/v1/PushManager/events" })
        // The rows must be removed once the batch post succeeds.
        eventually { storedEvents().isEmpty() }
    }
}
