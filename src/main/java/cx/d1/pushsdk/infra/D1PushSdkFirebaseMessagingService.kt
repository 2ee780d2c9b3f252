/*
 * Receives Firebase Cloud Messaging intents and handles the messages that D1PushSdk recognizes,
 * posting them as its own notifications. For such a message, onMessageReceived first sets
 * channelId from the notification sound, then processMessage creates the channel and builds the
 * notification. The tap, dismiss and category buttons each carry a PendingIntent that broadcasts
 * the message, an event name and an image URL to D1PushSdkEventActionBroadcastReceiver. Category
 * buttons come from categories stored as JSON, matched against the message's "category" data
 * entry. Afterwards the message's version entry is passed to
 * D1PushSdk.getCategoriesWhenReceiveNotification.
 */
package cx.d1.pushsdk.infra

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.MessagingAnalytics
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.reflect.TypeToken
import cx.d1.pushsdk.data.model.D1PushSdkCategories
import cx.d1.pushsdk.data.model.D1PushSdkOptions
import cx.d1.pushsdk.helper._D1_VERSION
import cx.d1.pushsdk.helper.gson
import cx.d1.pushsdk.helper.getEventType
import kotlin.random.Random

class D1PushSdkFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Shared per-message state: produceChannelId must assign it before createNotificationChannel
     * or getNotification read it, or lateinit throws UninitializedPropertyAccessException.
     */
    private lateinit var channelId: String

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        if (D1PushSdk.isD1Message(message)) {
            // Must run before processMessage, which reads channelId.
            produceChannelId(message.notification?.sound)
            processMessage(message)
            // A message without this data entry passes null.
            val version = message.data[_D1_VERSION]?.toLong()
            D1PushSdk.getCategoriesWhenReceiveNotification(version)
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        D1PushSdk.registerPushToken(token)
        if (D1PushSdk.config.logEnabled) {
            println("Token: $token")
        }
    }

    private fun produceChannelId(sound: String?) {
        // A channel's sound is fixed once it is created, so messages that play the same sound share
        // one channel.
        channelId = getSoundUri(sound).toString()
    }

    override fun handleIntent(intent: Intent) {

        // Only message-receive intents are inspected, and any other action goes to the base class
        // unchanged.
        if ("com.google.android.c2dm.intent.RECEIVE" != intent.action) {
            super.handleIntent(intent)
            return
        }

        // The !! throws if a receive intent carries no extras.
        val remoteMessage = RemoteMessage(intent.extras!!)

        // D1 messages go straight to onMessageReceived and are not passed to super.handleIntent;
        // all other messages keep the base class's handling.
        if (D1PushSdk.isD1Message(remoteMessage)) {
            onMessageReceived(remoteMessage)
        } else {
            super.handleIntent(intent)
        }

        // Runs for every receive intent, D1 or not, and any exception from it is swallowed.
        try {
            MessagingAnalytics.logNotificationReceived(intent)
        } catch (e: Exception) {
        }
    }

    @SuppressLint("LaunchActivityFromNotification")
    private fun getNotification(
        notificationRemote: RemoteMessage.Notification,
        message: RemoteMessage,
        category: String?
    ): NotificationCompat.Builder {
        val builder = NotificationCompat.Builder(this, channelId)
        builder.setSmallIcon(android.R.drawable.bottom_bar)
        builder.setContentTitle(notificationRemote.title)
        builder.setContentText(notificationRemote.body)
        builder.priority = NotificationCompat.PRIORITY_HIGH
        // From Android O on the channel's sound applies, so this setting matters only on earlier
        // versions.
        builder.setSound(getSoundUri(notificationRemote.sound))
        // Dismissing sends the REMOVE event with no image URL, while tapping sends TAP together
        // with the notification image URL.
        builder.setDeleteIntent(actionIntent(D1PushSdkEventTypeEnum.REMOVE.description, null, message))
        builder.setContentIntent(actionIntent(D1PushSdkEventTypeEnum.TAP.description, notificationRemote.imageUrl, message))
        builder.setAutoCancel(true)
        // Adds nothing when there is no category or no matching stored category; otherwise each
        // option becomes one button.
        getOptionsNotifications(message, category)?.forEach { builder.addAction(it) }
        return builder
    }

    private fun createNotificationChannel(sound: String?) {
        // Channels exist only from Android O. Creating a channel whose id already exists does not
        // change its sound, which is why the id is derived from the sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "name"
            val descriptionText = "description"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(channelId, name, importance).apply {
                description = descriptionText
                setSound(getSoundUri(sound), null)
            }
            val notificationManager: NotificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun getSoundUri(soundName: String?): Uri {
        // Null or empty sound names, and names that are no raw resource of the app, use the system
        // default notification sound.
        if (soundName.isNullOrEmpty()) {
            // For example, a sound named "chime" with no raw resource makes getResourceIdFromName
            // throw, and the catch below also returns this default URI.
            return Settings.System.DEFAULT_NOTIFICATION_URI
        }
        return try {
            Uri.parse(getPathOfTheSound(soundName))
        } catch (e: Exception) {
            Settings.System.DEFAULT_NOTIFICATION_URI
        }
    }

    private fun getPathOfTheSound(soundName: String): String {
        return "android.resource://${applicationContext.packageName}/${getResourceIdFromName(soundName)}"
    }

    private fun getResourceIdFromName(soundName: String): Int {
        // getIdentifier returns 0 for an unknown name; that value is turned into an exception so
        // getSoundUri falls back to the default sound.
        return applicationContext.resources
            .getIdentifier(soundName, "raw", applicationContext.packageName)
            .takeIf { it != 0 } ?: throw Resources.NotFoundException(soundName)
    }

    private fun processMessage(remoteMessage: RemoteMessage) {
        val notificationRemote = remoteMessage.notification
        // Data-only messages post nothing, and printNotification also prints only when a
        // notification part exists.
        if (notificationRemote != null) {
            createNotificationChannel(notificationRemote.sound)
            showNotification(
                notificationRemote,
                remoteMessage,
                remoteMessage.data["category"]
            )
        }
        printNotification(remoteMessage)
    }

    private fun printNotification(remoteMessage: RemoteMessage) {
        if (D1PushSdk.config.logEnabled) {
            remoteMessage.notification?.let {
                println("title: ${it.title} - body: ${it.body} - imageUrl: ${it.imageUrl} - sound: ${it.sound} - data: ${remoteMessage.data}")
            }
        }
    }

    private fun showNotification(
        notificationRemote: RemoteMessage.Notification,
        message: RemoteMessage,
        category: String?
    ) {
        with(NotificationManagerCompat.from(applicationContext)) {
            // A random id makes each message a separate notification instead of replacing an
            // earlier one.
            notify(
                Random.nextInt(),
                getNotification(notificationRemote, message, category).build()
            )
        }
    }

    private fun actionIntent(
        event: String?,
        imageUrl: Uri?,
        remoteMessage: RemoteMessage
    ): PendingIntent {

        val intent = Intent(applicationContext, D1PushSdkEventActionBroadcastReceiver::class.java)
            .apply {
                // Keys are prefixed with the package name; the receiver has to read the same keys.
                putExtra("${applicationContext.packageName}.REMOTE_MESSAGE", remoteMessage)
                putExtra("${applicationContext.packageName}.EVENT", event)
                putExtra("${applicationContext.packageName}.IMAGE_URL", imageUrl?.toString())
            }

        return PendingIntent.getBroadcast(
            applicationContext,
            Random.nextInt(),
            intent,
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                PendingIntent.FLAG_IMMUTABLE
            } else {
                0
            }
        )

    }

    private fun getOptionsNotifications(
        message: RemoteMessage,
        categoryFromNotification: String?
    ): List<NotificationCompat.Action>? {
        // No category in the message data means no action buttons.
        if (categoryFromNotification == null) return null
        // Parses the stored categories JSON into a list; this yields null when nothing is stored.
        val categories: List<D1PushSdkCategories>? = gson.fromJson(
            D1PushSdk.getCategoriesFromDatabase()?.categories,
            object : TypeToken<List<D1PushSdkCategories>>() {}.type
        )
        val category = getCategory(categories, categoryFromNotification)
        return if (category != null) {
            getOptions(category)?.let { getActions(it, message) }
        } else {
            null
        }
    }

    private fun getCategory(
        response: List<D1PushSdkCategories>?,
        categoryFromNotification: String
    ): D1PushSdkCategories? =
        if (response.isNullOrEmpty() || categoryFromNotification.isBlank()) {
            null
        } else {
            // Takes the first category whose id equals the message value, so later duplicates are
            // ignored.
            response.firstOrNull { it.id == categoryFromNotification }
        }

    private fun getOptions(category: D1PushSdkCategories): List<D1PushSdkOptions>? =
        if (category.options.isNullOrEmpty()) null else category.options

    private fun getActions(
        options: List<D1PushSdkOptions>,
        message: RemoteMessage
    ): List<NotificationCompat.Action> {
        return options.map {
            // Each option's behavior is mapped to an event name through getEventType, and a null
            // behavior sends a null event. Every button shows the same system icon with the option
            // label.
            val pendingIntent = actionIntent(it.behavior?.getEventType(), null, message)

            NotificationCompat.Action(
                android.R.drawable.bottom_bar,
                it.label,
                pendingIntent
            )
        }
    }
}
