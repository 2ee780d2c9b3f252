/*
 * Notification interactions: TAP and REMOVE come from the notification itself, and ACTION, LINK
 * and DISMISS from its buttons.
 */
package cx.d1.pushsdk.infra

/**
 * The description is the event type sent in a notify event, and the string the receiver matches.
 */
enum class D1PushSdkEventTypeEnum(val description: String) {
    ACTION("action"),
    REMOVE("remove"),
    TAP("tap"),
    LINK("link"),
    DISMISS("dismiss")
}
