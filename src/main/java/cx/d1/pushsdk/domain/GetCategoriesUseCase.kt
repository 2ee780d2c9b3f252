/*
 * Forwards a categories request for a version straight to the repository, passing the callback
 * through unchanged and adding no logic.
 */
package cx.d1.pushsdk.domain

import cx.d1.pushsdk.data.model.D1PushSdkCategoriesResponse
import cx.d1.pushsdk.data.repository.D1PushSdkRepository

internal class GetCategoriesUseCase(private val repository: D1PushSdkRepository) {

    operator fun invoke(version: Long, callback: (D1PushSdkCategoriesResponse) -> Unit) {
        repository.getCategories(version, callback)
    }
}
