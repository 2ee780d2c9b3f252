/*
 * Supplies a fixed categories response, version 1, with one category, offer, whose two options
 * report action and dismiss.
 */
package cx.d1.pushsdk.data.mock

import cx.d1.pushsdk.data.model.D1PushSdkCategories
import cx.d1.pushsdk.data.model.D1PushSdkCategoriesResponse
import cx.d1.pushsdk.data.model.D1PushSdkOptions

internal object D1PushSdkMockData {

    /**
     * Built once, on first access to the object, and the same instance is handed to every caller.
     */
    val categoriesMock = D1PushSdkCategoriesResponse(
        version = 1,
        categories = listOf(
            D1PushSdkCategories(
                id = "offer",
                options = listOf(
                    D1PushSdkOptions(label = "Open", behavior = "action"),
                    D1PushSdkOptions(label = "Dismiss", behavior = "dismiss")
                )
            )
        )
    )
}
