/*
 * Requests the category list for the configured app and a known version, then parses the reply
 * with the shared Gson instance. It calls back only when the returned version differs. Parse
 * failures are printed and swallowed, so in that case the callback never fires.
 */
package cx.d1.pushsdk.data.repository

import cx.d1.pushsdk.data.mock.D1PushSdkMockData
import cx.d1.pushsdk.data.model.D1PushSdkCategoriesResponse
import cx.d1.pushsdk.helper.gson
import cx.d1.pushsdk.infra.D1PushSdk
import cx.d1.pushsdk.network.NetworkClient

internal class D1PushSdkRepository {

    fun getCategories(version: Long, callback: (D1PushSdkCategoriesResponse) -> Unit) {
        NetworkClient.get(path = "/config/${D1PushSdk.config.appId}/category/$version") { response ->
            try {
                val categories = gson.fromJson(response, D1PushSdkCategoriesResponse::class.java)
                // Asking with version 3 and receiving version 3 means no callback at all.
                if (categories.version != version) {
                    callback(categories)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun getCategoriesMock(): D1PushSdkCategoriesResponse? {
        return D1PushSdkMockData.categoriesMock
    }
}
