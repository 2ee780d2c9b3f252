package cx.d1.pushsdk.infra.model

/**
 * The payload of an event; each event type sets its own fields and leaves the rest null.
 */
internal data class D1PushSdkEvent(
    val isEnabled: Boolean? = null,
    val timeZone: Long? = null,
    val osVersion: String? = null,
    val appVersion: String? = null,
    val modelName: String? = null,
    val token: String? = null,
    val lang: String? = null,
    val userId: String? = null,
    val userHash: String? = null,
    val isLinkedUser: Boolean? = null,
    val isLinkedBot: Boolean? = null,
    val botToken: Map<String, String>? = null,
    val mid: String? = null,
    val deviceId: String? = null,
    val eventType: String? = null,
    val actionId: String? = null,
    val actionTime: Long? = null,
    val formTime: Long? = null
)
