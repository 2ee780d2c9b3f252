/*
 * Handles notification action broadcasts by reading the event name and the original RemoteMessage
 * from package-prefixed intent extras. Unless the event is remove, it opens the app or an image
 * URL and clears the app's notifications. The event is then forwarded to the SDK through the
 * RemoteMessage send extension.
 */
package cx.d1.pushsdk.infra

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.firebase.messaging.RemoteMessage
import cx.d1.pushsdk.helper.BLANK
import cx.d1.pushsdk.helper.send

class D1PushSdkEventActionBroadcastReceiver : BroadcastReceiver() {
    /**
     * Opens the app or image, clears every notification of this app, then reports the event for
     * the delivered message. A swiped-away notification is only reported.
     */
    override fun onReceive(
        context: Context?,
        intent: Intent?
    ) {
        // Extra keys are prefixed with the app's package name, so whoever builds the broadcast
        // intent must use the same prefix.
        val event = intent?.getStringExtra("${context?.packageName}.EVENT")
        if (event != D1PushSdkEventTypeEnum.REMOVE.description) {
            sendAction(context, intent)
            cancelAllNotification(context)
        }
        val message = intent?.getParcelableExtra<RemoteMessage>("${context?.packageName}.REMOTE_MESSAGE")
        sendEvent(event, message)
    }

    private fun sendEvent(
        event: String?,
        message: RemoteMessage?
    ) {
        message?.send(event = event)
    }

    private fun cancelAllNotification(context: Context?) {
        (context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
    }

    private fun sendAction(
        context: Context?,
        intent: Intent?
    ) {

        // A missing image URL becomes blank, which selects the app launch branch.
        val imageUrl = intent?.getStringExtra("${context?.packageName}.IMAGE_URL") ?: BLANK
        if (imageUrl.isEmpty()) {
            val resultIntent: Intent? =
                context?.packageManager?.getLaunchIntentForPackage(context.packageName)?.apply {
                    // The new task flag is required because the activity is started from a
                    // receiver context rather than an activity. The event extra is copied so the
                    // launched activity can read it.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    putExtra(
                        "${context.packageName}.EVENT",
                        intent?.getStringExtra("${context.packageName}.EVENT")
                    )
                }

            context?.startActivity(resultIntent)
        } else {
            val resultIntent: Intent? = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(imageUrl)
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                    Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context?.startActivity(resultIntent)
        }
    }
}
