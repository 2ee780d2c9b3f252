/*
 * A list of categories together with the version number it was served under.
 */
package cx.d1.pushsdk.data.model

data class D1PushSdkCategoriesResponse(
    val version: Long,
    val categories: List<D1PushSdkCategories>
)
