/*
 * One notification category: its id and its options, which may be null.
 */
package cx.d1.pushsdk.data.model

data class D1PushSdkCategories(
    val id: String,
    val options: List<D1PushSdkOptions>?
)
