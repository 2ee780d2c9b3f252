/*
 * Robolectric tests of how the SDK handles incoming Firebase messages and notification
 * interactions. Before each test the host is reset, a launcher activity is registered so a tap has
 * something to open, and the SDK is set up with a registered device and stored categories.
 * Messages go through the messaging service's handleIntent on a background thread, and
 * notification intents go straight to the broadcast receiver, whose notify event is then read from
 * the local server. Assertions are made against Robolectric's shadow NotificationManager and the
 * activities it records as started.
 */
package cx.d1.pushsdk

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.provider.Settings
import com.google.firebase.messaging.RemoteMessage
import cx.d1.pushsdk.infra.D1PushSdk
import cx.d1.pushsdk.infra.D1PushSdkEventActionBroadcastReceiver
import cx.d1.pushsdk.infra.D1PushSdkFirebaseMessagingService
import cx.d1.pushsdk.stubs.PushManagerServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import java.io.File

@RunWith(RobolectricTestRunner::class)
class D1PushSdkMessagingTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val launcher get() = ComponentName(app, "cx.d1.app.MainActivity")
    /**
     * This is a getter, so each read returns the notifications posted at that moment rather than a
     * snapshot taken at construction.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun registerTheAppAndTheDevice() {
        // Clears the stored tables and the server's pending events first, so the events read below
        // belong to this test.
        resetHost()
        // The tap tests expect the launcher activity to open, so the package manager must know an
        // activity with the MAIN action and the LAUNCHER category.
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            launcher,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        )
        // This consumes the register and pushtoken events, so later server.next calls see only
        // this test's own events.
        registeredDevice()
        // Waits until categories are stored and all earlier requests have finished, so a
        // notification can find the offer buttons.
        awaitCategories()
    }

    /**
     * Builds extras in the shape of an FCM notification message with the title Sale and the body
     * Half price. Each given pair is added as a data key, and a later pair overwrites an earlier
     * one with the same key.
     */
    private fun fcmExtras(vararg data: Pair<String, String>) = Bundle().apply {
        putString("gcm.n.e", "1")
        putString("gcm.notification.title", "Sale")
        putString("gcm.notification.body", "Half price")
        data.forEach { (key, value) -> putString(key, value) }
    }

    /** Delivers a message as Firebase does: the FCM intent, through handleIntent, off the main thread. */
    private fun deliver(vararg data: Pair<String, String>) {
        // Each message gets a fresh service, created through Robolectric so that its Context is
        // attached.
        val service = Robolectric.buildService(D1PushSdkFirebaseMessagingService::class.java).create().get()
        val intent = Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(fcmExtras(*data))
        // background blocks until handleIntent returns, so the notification is already posted when
        // deliver returns.
        background { service.handleIntent(intent) }
    }

    /** Hands a notification's intent to the receiver, as Android does; returns the notify event sent. */
    private fun receive(pendingIntent: PendingIntent): PushManagerServer.Received {
        // The saved intent is what the PendingIntent would deliver; calling onReceive directly
        // skips Android's broadcast dispatch.
        D1PushSdkEventActionBroadcastReceiver().onReceive(app, shadowOf(pendingIntent).savedIntent)
        // Each receive expects exactly one event, so an interaction that sends none fails after
        // five seconds inside server.next.
        return server.next()
    }

    private fun PushManagerServer.Received.assertNotify(mid: String, eventType: String) {
        assertEquals("notify", this.eventType)
        assertEquals(mid, payload["mid"].asString)
        assertEquals(eventType, payload["eventType"].asString)
    }

    @Test
    fun isD1MessageNeedsANonBlankMessageId() {
        // Three cases: a real id, an id of whitespace only, and no _d1_mid at all.
        assertTrue(D1PushSdk.isD1Message(RemoteMessage(fcmExtras("_d1_mid" to "mid-1"))))
        assertFalse(D1PushSdk.isD1Message(RemoteMessage(fcmExtras("_d1_mid" to " "))))
        assertFalse(D1PushSdk.isD1Message(RemoteMessage(fcmExtras())))
    }

    @Test
    fun aD1MessageShowsItsNotificationWithTheCategoryButtons() {
        deliver("_d1_mid" to "mid-1", "category" to "offer")
        val notification = notifications.single()
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Half price", notification.extras.getString(Notification.EXTRA_TEXT))
        // The labels come from the categories fetched at setup, not from D1PushSdkMockData, whose
        // offer category has other options.
        assertEquals(listOf("Buy", "Details", "Later"), notification.actions.map { it.title.toString() })
        val receiver = D1PushSdkEventActionBroadcastReceiver::class.java.name
        // Both the tap and the swipe-away must reach the SDK's receiver, which is how the tap and
        // remove events get reported.
        assertEquals(receiver, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        assertEquals(receiver, shadowOf(notification.deleteIntent).savedIntent.component!!.className)
    }

    @Test
    fun messagesWithoutAKnownCategoryGetNoButtons() {
        // A missing category key and two ids for which the stored categories give no buttons; each
        // message must still show a notification.
        deliver("_d1_mid" to "mid-1")
        deliver("_d1_mid" to "mid-2", "category" to "unknown")
        deliver("_d1_mid" to "mid-3", "category" to "news")
        assertEquals(3, notifications.size)
        assertTrue(notifications.all { it.actions == null })
    }

    @Test
    fun aMessageWhileNoCategoriesAreStoredIsShownAndFetchesThem() {
        // This runs on another thread because Room rejects queries on the main thread by default.
        background { D1PushSdk.getD1PushSdkDatabase().categoryDao().remove() }
        // Version 2 is announced while nothing is stored, so the notification must show without
        // buttons while the SDK fetches the categories.
        deliver("_d1_mid" to "mid-1", "category" to "offer", "_d1_version" to "2")
        assertNull(notifications.single().actions)
        // This polls for up to five seconds, because the fetch finishes on the network thread
        // after deliver has returned.
        eventually { storedCategories()?.version == 2L }
    }

    @Test
    fun messagesWithTheSameSoundShareOneChannelThatPlaysIt() {
        // One message asks for the default sound and one names none. A single channel carrying the
        // default notification sound is expected, and both notifications must use it.
        deliver("_d1_mid" to "mid-1", "gcm.notification.sound" to "default")
        deliver("_d1_mid" to "mid-2")
        val channel = app.getSystemService(NotificationManager::class.java)!!.notificationChannels.single()
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, channel.sound)
        assertTrue(notifications.all { it.channelId == channel.id })
    }

    @Test
    fun otherMessagesGoToFirebaseAndShowNoD1Notification() {
        // Without _d1_mid this is not a D1 message, so whatever is shown must have no buttons and
        // no content intent aimed at a component.
        deliver("category" to "offer")
        assertTrue(notifications.none { it.actions != null || shadowOf(it.contentIntent).savedIntent.component != null })
    }

    @Test
    fun aNewerCategoriesVersionRefetchesAndStoresThem() {
        val newer = File.createTempFile("categories", ".json")
        // Copies the categories file with version 2 changed to 3, so a second server answers with
        // a newer list. This only works while the file holds the exact text "version": 2.
        newer.writeText(File("stubs/categories.json").readText().replace("\"version\": 2", "\"version\": 3"))
        // Port 0 lets the operating system pick a free port.
        val newerServer = PushManagerServer(0, newer)
        setupSdk(url = newerServer.url, autoRegister = false)
        // Announcing version 3 while version 2 is stored must make the SDK fetch and store the
        // newer list.
        deliver("_d1_mid" to "mid-1", "_d1_version" to "3")
        eventually { storedCategories()?.version == 3L }
        newerServer.stop()
    }

    @Test
    fun aNewTokenIsSent() {
        // Calls onNewToken directly, as Firebase does on a token refresh, and expects the token to
        // be sent at once as a pushtoken event.
        Robolectric.buildService(D1PushSdkFirebaseMessagingService::class.java).create().get().onNewToken("token-2")
        val token = server.next()
        assertEquals("pushtoken", token.eventType)
        assertEquals("token-2", token.payload["token"].asString)
    }

    @Test
    fun aTapOpensTheAppClearsTheNotificationsAndIsReported() {
        deliver("_d1_mid" to "mid-1")
        // A tap must report tap, start the launcher activity with the event type in an extra, and
        // clear every notification.
        receive(notifications.single().contentIntent).assertNotify("mid-1", "tap")
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(launcher, opened.component)
        // The extra's key is the package name followed by .EVENT.
        assertEquals("tap", opened.getStringExtra("${app.packageName}.EVENT"))
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun deleteAndButtonsReportTheirEventType() {
        deliver("_d1_mid" to "mid-1", "category" to "offer")
        val notification = notifications.single()
        // A delete reports remove but, unlike a tap, opens nothing and leaves the notification
        // posted.
        receive(notification.deleteIntent).assertNotify("mid-1", "remove")
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(1, notifications.size)
        // Each button is received in turn, and the expected types follow the option behaviors of
        // the stored offer category.
        val buttons = notification.actions.map { receive(it.actionIntent).payload["eventType"].asString }
        assertEquals(listOf("action", "link", "dismiss"), buttons)
    }

    @Test
    fun aTapOnAMessageWithAnImageOpensTheImage() {
        // When the message carries an image url, the tap must open that url with ACTION_VIEW
        // instead of the launcher.
        deliver("_d1_mid" to "mid-1", "gcm.notification.image" to "https://images.example/sale.png")
        receive(notifications.single().contentIntent).assertNotify("mid-1", "tap")
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://images.example/sale.png", opened.dataString)
    }

    @Test
    fun hasInternetFollowsTheNetworkCallbacks() {
        // Setup is expected to have registered exactly one network callback; single fails on zero
        // or on several.
        val callback = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        val network = ShadowNetwork.newInstance(1)
        // hasInternet must follow each callback immediately: true after onAvailable and false
        // after onLost.
        callback.onAvailable(network)
        assertEquals(true, D1PushSdk.hasInternet)
        callback.onLost(network)
        assertEquals(false, D1PushSdk.hasInternet)
    }
}
