package cx.d1.pushsdk.infra.model

/**
 * One event sent to the Push Manager; Gson writes it as JSON under these field names.
 */
internal data class D1PushSdkModel(
    val eventId: String,
    val deviceId: String,
    val appId: String,
    val host: String,
    val platform: String,
    val eventType: String,
    val event: D1PushSdkEvent
)
