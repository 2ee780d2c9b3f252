package cx.d1.pushsdk.data.model

/**
 * behavior is the event type the option reports: "action", "link" or "dismiss".
 */
data class D1PushSdkOptions(
    val label: String?,
    val behavior: String?
)
