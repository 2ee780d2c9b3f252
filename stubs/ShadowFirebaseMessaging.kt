/*
 * Stand-in for Google Play services' push token, which Robolectric lacks: a Robolectric shadow of
 * FirebaseMessaging that issues a token as a device would, made once per app install and kept in the
 * app's storage. Firebase Messaging itself is the real package.
 */
package cx.d1.pushsdk.stubs

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import java.util.UUID

@Implements(FirebaseMessaging::class)
class ShadowFirebaseMessaging {

    /**
     * Returns an already completed task holding a token made on the device, whereas the real
     * getToken completes later with a token from Firebase.
     */
    @Implementation
    fun getToken(): Task<String> {
        val preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences("firebase_messaging_stub", Context.MODE_PRIVATE)
        val token = preferences.getString("token", null)
            ?: "${UUID.randomUUID()}:${UUID.randomUUID()}".also { preferences.edit().putString("token", it).apply() }
        return Tasks.forResult(token)
    }

    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(): FirebaseMessaging = Shadow.newInstanceOf(FirebaseMessaging::class.java)
    }
}
