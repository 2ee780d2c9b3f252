package cx.d1.pushsdk.infra

/**
 * It's the class which the app passes to D1PushSdk.setup
 */
class D1PushSdkConfig(
    val appId: String,
    val environment: D1PushSdkEnvironment,
    val autoRegister: Boolean,
    val logEnabled: Boolean
)
