/*
 * Extension helpers that convert between JSON and models through the shared Gson instance, and map
 * event name strings from notification intents to SDK event types. send reports a delivered
 * RemoteMessage to D1PushSdk for a recognised event name. getEventType resolves only a subset of
 * those names to their descriptions.
 */
package cx.d1.pushsdk.helper

import com.google.firebase.messaging.RemoteMessage
import cx.d1.pushsdk.infra.D1PushSdk
import cx.d1.pushsdk.infra.D1PushSdkEventTypeEnum

internal inline fun <reified T> String.transformToModel(): T = gson.fromJson(this, T::class.java)

/**
 * A null event or an unrecognised name, including one in a different letter case, sends nothing.
 * Every recognised branch passes a blank sdkDispatched value.
 */
internal fun RemoteMessage.send(event: String?) {
    event?.run {
        when (this) {
            "action" -> {
                D1PushSdk.sendNotifyEvent(
                    eventType = D1PushSdkEventTypeEnum.ACTION,
                    message = this@send,
                    sdkDispatched = BLANK
                )
            }
            "remove" -> {
                D1PushSdk
                    .sendNotifyEvent(
                        eventType = D1PushSdkEventTypeEnum.REMOVE,
                        message = this@send,
                        sdkDispatched = BLANK
                    )
            }
            "tap" -> {
                D1PushSdk
                    .sendNotifyEvent(
                        eventType = D1PushSdkEventTypeEnum.TAP,
                        message = this@send,
                        sdkDispatched = BLANK
                    )
            }
            "link" -> {
                D1PushSdk.sendNotifyEvent(
                    eventType = D1PushSdkEventTypeEnum.LINK,
                    message = this@send,
                    sdkDispatched = BLANK
                )
            }
            "dismiss" -> {
                D1PushSdk
                    .sendNotifyEvent(
                        eventType = D1PushSdkEventTypeEnum.DISMISS,
                        message = this@send,
                        sdkDispatched = BLANK
                    )
            }
        }
    }
}

/**
 * Only action, link and dismiss resolve here; tap and remove return null even though send accepts
 * them.
 */
internal fun String.getEventType(): String? = when (this) {
    "action" -> {
        D1PushSdkEventTypeEnum.ACTION.description
    }
    "link" -> {
        D1PushSdkEventTypeEnum.LINK.description
    }
    "dismiss" -> {
        D1PushSdkEventTypeEnum.DISMISS.description
    }
    else -> null
}

internal fun <T> T.fromModelToString() = gson.toJson(this)

/**
 * Returns true both for a null reference and for the four-character text null.
 */
internal fun String?.isNull(): Boolean = this == null || this == "null"
