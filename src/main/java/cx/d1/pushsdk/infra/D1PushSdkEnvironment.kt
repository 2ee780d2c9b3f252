package cx.d1.pushsdk.infra

import cx.d1.pushsdk.helper.URL_DEV
import cx.d1.pushsdk.helper.URL_PROD
import cx.d1.pushsdk.helper.URL_STG

/**
 * It's the class which define the environment of SDK
 */
sealed class D1PushSdkEnvironment(
    val url: String
) {
    object DEV : D1PushSdkEnvironment(url = URL_DEV)

    object STG : D1PushSdkEnvironment(url = URL_STG)

    object PROD : D1PushSdkEnvironment(url = URL_PROD)

    /**
     * Takes any base URL outside the three fixed environments, used exactly as given.
     */
    class CUSTOM(url: String) : D1PushSdkEnvironment(url = url)
}
