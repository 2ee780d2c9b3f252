/*
 * Runs a push-notification client as a singleton: it keeps a device ID in shared preferences,
 * posts device, token, user-link and notification events through NetworkClient, and caches
 * categories and failed events in a Room database. `setup` must be the first call, because
 * `config` and `applicationContext` are lateinit and nearly every path reads them. `start` then
 * sets up network monitoring, checks categories, resends stored events, optionally auto-registers,
 * and fetches the Firebase token. Each public action first runs `hasDeviceId`, which also loads
 * the `deviceID` field that the event builders read. Database work is queued on one single-thread
 * executor, so those tasks run one after another.
 */
package cx.d1.pushsdk.infra

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log

import androidx.room.Room

import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage

import cx.d1.pushsdk.data.model.D1PushSdkCategoriesResponse
import cx.d1.pushsdk.data.repository.D1PushSdkRepository
import cx.d1.pushsdk.domain.GetCategoriesUseCase
import cx.d1.pushsdk.exceptions.D1PushSdkInvalidDeviceIdException
import cx.d1.pushsdk.helper.APP_VERSION
import cx.d1.pushsdk.helper.BLANK
import cx.d1.pushsdk.helper.D1_DATABASE
import cx.d1.pushsdk.helper.KEY_D1_MID
import cx.d1.pushsdk.helper.KEY_PREFS_DEVICE_ID
import cx.d1.pushsdk.helper.MODEL
import cx.d1.pushsdk.helper.OS_VERSION
import cx.d1.pushsdk.helper.PLATFORM
import cx.d1.pushsdk.helper.PREFS_SDK
import cx.d1.pushsdk.helper.PUSHMANAGER_EVENT
import cx.d1.pushsdk.helper.PUSHMANAGER_EVENTS
import cx.d1.pushsdk.helper.PUSH_ENABLED
import cx.d1.pushsdk.helper.ZERO
import cx.d1.pushsdk.helper.fromModelToString
import cx.d1.pushsdk.helper.gson
import cx.d1.pushsdk.helper.transformToModel
import cx.d1.pushsdk.helper.yyyyMMdd
import cx.d1.pushsdk.infra.model.D1PushSdkEvent
import cx.d1.pushsdk.infra.model.D1PushSdkModel
import cx.d1.pushsdk.local.database.D1PushSdkDatabase
import cx.d1.pushsdk.local.entity.Category
import cx.d1.pushsdk.local.entity.Event
import cx.d1.pushsdk.network.NetworkClient

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors

object D1PushSdk {

    /**
     * Null until the network callback first fires; afterwards true on onAvailable and false on
     * onLosing, onUnavailable or onLost.
     */
    var hasInternet: Boolean? = null

    /**
     * Set only by `hasDeviceId`, when preferences hold a non-blank ID, or by `saveDeviceId`; the
     * event builders read it, and reading it before either has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var deviceID: String

    /**
     * Assigned in `setup`; preferences, the database and the connectivity manager all depend on
     * it.
     */
    private lateinit var applicationContext: Context

    internal lateinit var config: D1PushSdkConfig

    /**
     * Built on first access, so `applicationContext` must be set by then.
     */
    private val database: D1PushSdkDatabase by lazy {
        buildDatabase()
    }

    internal var categories: D1PushSdkCategoriesResponse? = null

    private val getCategoriesUseCase: GetCategoriesUseCase = GetCategoriesUseCase(D1PushSdkRepository())

    // Room rejects database access on the main thread, so database work runs on this one thread.
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * The first call builds the database; queries made through it must run off the main thread.
     */
    internal fun getD1PushSdkDatabase(): D1PushSdkDatabase {
        return database
    }

    // Requests that fail (except batch uploads) are stored locally to be resent later
    private fun setOfflineCapture() {

        // Batch posts are left out because their events are already stored rows that
        // `resendStoredEvents` read. Any other failed request's JSON is parsed back into a model
        // and saved as an Event.
        NetworkClient.setOnGlobalError { _, path, json ->
            if (!path.equals(other = PUSHMANAGER_EVENTS, ignoreCase = true)) {
                executor.execute {
                    json.transformToModel<D1PushSdkModel>().let { event ->
                        Event(event = event).let {
                            getD1PushSdkDatabase().eventDao().save(it)
                        }
                    }
                }
            }
        }
    }

    /**
     * `config` and the context are assigned before `start`, which reads both. `getCategories` is
     * also queued inside `start`, so two category checks run one after the other on the executor.
     * The offline handler is registered last, after `start` has already issued its first requests.
     */
    fun setup(applicationContext: Context, config: D1PushSdkConfig) {
        this.config = config
        D1PushSdk.applicationContext = applicationContext
        start()
        getCategories()
        setOfflineCapture()
    }

    /**
     * True only when the intent extras contain a non-blank string under KEY_D1_MID; missing extras
     * or a missing key give false.
     */
    fun isD1Message(message: RemoteMessage): Boolean {
        return message.toIntent().extras?.getString(KEY_D1_MID)?.isNotBlank() == true
    }

    private fun getPreferences(): SharedPreferences {
        return applicationContext.getSharedPreferences(PREFS_SDK, Context.MODE_PRIVATE)
    }

    /**
     * Fetches only when the category table is empty, asking the use case for version 1.
     */
    private fun getCategories() {
        executor.execute {
            val result = getD1PushSdkDatabase().categoryDao().getCategory()
            if (result.isNullOrEmpty()) {
                getCategoriesAndSave(1)
            }
        }
    }

    /**
     * Queries Room directly, so callers must already be on a background thread, as the executor
     * tasks here are.
     */
    internal fun getCategoriesFromDatabase(): Category? {
        // Null while no category row is stored.
        return getD1PushSdkDatabase().categoryDao().getCategory().firstOrNull()
    }

    /**
     * A null notification version counts as ZERO. Example: stored version 3 and notification
     * version 5 means 5 > 3, so the table is cleared and version 3 is passed to the use case; a
     * notification version of 3 triggers nothing. The row is deleted before the fetch, so if the
     * callback never runs, the table stays empty until `getCategories` asks for version 1.
     */
    internal fun getCategoriesWhenReceiveNotification(versionFromNotification: Long? = null) {
        executor.execute {
            val versionFromDB = getCategoriesFromDatabase()?.version ?: ZERO
            if ((versionFromNotification ?: ZERO) > versionFromDB) {
                getD1PushSdkDatabase().categoryDao().remove()
                getCategoriesAndSave(versionFromDB)
            }
        }
    }

    /**
     * The callback stores the response's own version, which can differ from the requested one,
     * along with the categories serialized to a string.
     */
    private fun getCategoriesAndSave(version: Long) {
        getCategoriesUseCase(version) {
            getD1PushSdkDatabase().categoryDao().save(
                Category(
                    version = it.version,
                    categories = it.categories.fromModelToString()
                )
            )
        }
    }

    /**
     * The order matters. With autoRegister on and no stored ID, `autoRegister` saves a new UUID,
     * so the `hasDeviceId` check that follows finds it and requests the token in this same start.
     * Without a stored ID and with autoRegister off, no token is requested.
     */
    private fun start() {
        registerMonitorNetwork()
        getCategories()
        resendStoredEvents()
        autoRegister()
        hasDeviceId(
            yes = {
                getToken()
            }
        )
    }

    // Resends the events stored while offline
    private fun resendStoredEvents() {
        // Reads every stored event on the executor and sends them together in one batch post; with
        // no stored events, nothing is sent.
        executor.execute {
            getD1PushSdkDatabase().eventDao().getEvents().let {
                if (it.isEmpty()) return@let
                sendVariousEvents(it)
            }
        }
    }

    /**
     * The Firebase token arrives asynchronously; a non-null result goes to `registerPushToken`
     * with no user ID or hash. That call checks the device ID again.
     */
    private fun getToken() {
        hasDeviceId(
            yes = {
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    task.result?.let { token ->
                        registerPushToken(token)
                        if (config.logEnabled)
                            Log.v("Token", token)
                    }
                }
            },
            no = {
                Log.w("D1PushSDK", "Device not registered")
            }
        )
    }

    /**
     * `updateDevice` runs first. On a device that already has an ID, this posts an update and
     * skips registration. On a new device, it only logs a warning, and then a random UUID is
     * registered.
     */
    private fun autoRegister() {
        if (config.autoRegister) {
            updateDevice()
            hasDeviceId(
                no = {
                    registerDevice(UUID.randomUUID().toString())
                }
            )
        }
    }

    /**
     * Throws `D1PushSdkInvalidDeviceIdException` when the ID is blank, for example after
     * `registerDevice("  ")` trims to an empty string.
     */
    private fun registerDeviceRequest() {
        if (deviceID.isBlank()) {
            throw D1PushSdkInvalidDeviceIdException()
        }
        NetworkClient.post(path = PUSHMANAGER_EVENT, json = gson.toJson(getRegisterDeviceEvent()))
    }

    /**
     * Writes only when no ID is stored yet. Example: with "abc" already stored,
     * `registerDevice("xyz")` leaves "abc" in place, and `hasDeviceId` loads "abc" into the field,
     * so "abc" is registered. The argument is trimmed, so " id " becomes "id".
     */
    private fun saveDeviceId(deviceID: String) {
        hasDeviceId(
            no = {
                D1PushSdk.deviceID = deviceID.trim()
                getPreferences().edit().putString(KEY_PREFS_DEVICE_ID, this.deviceID).apply()
            }
        )
    }

    /**
     * Reads preferences on every call, so it reflects the latest saved ID. Null or blank runs
     * `no`; otherwise the value is copied into `deviceID` before `yes` runs. Both callbacks run
     * synchronously on the caller's thread.
     */
    private fun hasDeviceId(
        yes: (() -> Unit)? = null,
        no: (() -> Unit)? = null
    ) {
        getPreferences().getString(KEY_PREFS_DEVICE_ID, null).also { deviceID ->
            if (deviceID.isNullOrBlank()) {
                no?.invoke()
            } else {
                if (config.logEnabled)
                    Log.d("D1PushSDK", deviceID)
                D1PushSdk.deviceID = deviceID
                yes?.invoke()
            }
        }
    }

    /**
     * Re-sends a register event for the stored ID; with no stored ID it only logs a warning.
     */
    fun registerDevice() {
        hasDeviceId(
            yes = {
                registerDevice(deviceID)
            },
            no = {
                Log.w("D1PushSDK", "Device not registered")
            }
        )
    }

    /**
     * Saving must come first, because `registerDeviceRequest` reads the field that `saveDeviceId`
     * or `hasDeviceId` sets.
     */
    fun registerDevice(deviceID: String) {
        saveDeviceId(deviceID)
        registerDeviceRequest()
    }

    fun registerPushToken() {
        getToken()
    }

    /**
     * Posts a pushtoken event with PUSH_ENABLED as the enabled flag; it is not sent when no device
     * ID is stored.
     */
    fun registerPushToken(
        token: String,
        userId: String? = null,
        userHash: String? = null
    ) {
        hasDeviceId(
            yes = {
                NetworkClient.post(
                    path = PUSHMANAGER_EVENT,
                    json = gson.toJson(getRegisterPushTokenEvent(token, PUSH_ENABLED, userId, userHash))
                )
            },
            no = {
                Log.w("D1PushSDK", "Device not registered")
            }
        )
    }

    /**
     * Reuses the pushtoken event type with the enabled flag false and a null token.
     */
    fun disableNotification(userId: String? = null, userHash: String? = null) {
        hasDeviceId(
            yes = {
                NetworkClient.post(
                    path = PUSHMANAGER_EVENT,
                    json = gson.toJson(
                        getRegisterPushTokenEvent(pushEnabled = false, userId = userId, userHash = userHash)
                    )
                )
            },
            no = {
                Log.w("D1PushSDK", "Device not registered")
            }
        )
    }

    /**
     * `identifier` is sent as the event's userId, and `data` goes into the botToken field.
     */
    fun linkUser(
        identifier: String,
        userHash: String? = null,
        data: Map<String, String>? = null
    ) {
        hasDeviceId(
            yes = {
                NetworkClient.post(
                    path = PUSHMANAGER_EVENT,
                    json = gson.toJson(getLinkUserEvent(identifier, userHash, data))
                )
            },
            no = {
                Log.w("D1PushSDK", "Device not registered")
            }
        )
    }

    fun unlinkUser(userId: String, userHash: String? = null) {
        hasDeviceId(
            yes = {
                NetworkClient.post(
                    path = PUSHMANAGER_EVENT,
                    json = gson.toJson(getUnlinkUserEvent(userId, userHash))
                )
            },
            no = {
                Log.w("D1PushSDK", "Device not registered")
            }
        )
    }

    fun cleanLinksUser(userId: String, userHash: String? = null) {
        hasDeviceId(
            yes = {
                NetworkClient.post(
                    path = PUSHMANAGER_EVENT,
                    json = gson.toJson(getCleanLinksUserEvent(userId, userHash))
                )
            },
            no = {
                Log.w("D1PushSDK", "Device not registered")
            }
        )
    }

    fun updateDevice() {
        hasDeviceId(
            yes = {
                NetworkClient.post(
                    path = PUSHMANAGER_EVENT,
                    json = gson.toJson(getUpdateDeviceEvent())
                )
            },
            no = {
                Log.w("D1PushSDK", "Device not registered")
            }
        )
    }

    /**
     * `sdkDispatched` is sent as the event's actionId.
     */
    internal fun sendNotifyEvent(
        eventType: D1PushSdkEventTypeEnum,
        message: RemoteMessage,
        sdkDispatched: String?
    ) {
        hasDeviceId(
            yes = {
                NetworkClient.post(
                    path = PUSHMANAGER_EVENT,
                    json = gson.toJson(getNotifyEvent(eventType, message, sdkDispatched))
                )
            },
            no = {
                Log.w("D1PushSDK", "Device not registered")
            }
        )
    }

    /**
     * Current date, formatted with the yyyyMMdd pattern in the default locale, followed directly
     * by a random UUID with no separator.
     */
    private fun buildEventId(): String {
        return SimpleDateFormat(yyyyMMdd, Locale.getDefault()).format(Date()) + UUID.randomUUID()
    }

    /**
     * Only the inner models are serialized. The rows are removed inside the post callback, so
     * events that are never acknowledged stay for the next start.
     */
    private fun sendVariousEvents(events: List<Event>) {
        NetworkClient.post(path = PUSHMANAGER_EVENTS, json = gson.toJson(events.map { it.event })) {
            // Clears the sent events only once the post callback runs. Until then they remain for
            // the next start, as do events stored meanwhile.
            getD1PushSdkDatabase().eventDao().remove(events)
        }
    }

    /**
     * timeZone receives the current time in epoch milliseconds, not an offset.
     */
    internal fun getRegisterDeviceEvent(): D1PushSdkModel {
        return D1PushSdkModel(
            eventId = buildEventId(),
            deviceId = deviceID,
            appId = config.appId,
            host = applicationContext.packageName,
            platform = PLATFORM,
            eventType = "register",
            event = D1PushSdkEvent(
                isEnabled = PUSH_ENABLED,
                timeZone = Calendar.getInstance().timeInMillis,
                osVersion = OS_VERSION,
                appVersion = APP_VERSION,
                modelName = MODEL
            )
        )
    }

    /**
     * Same payload as the register event; only the event type differs.
     */
    private fun getUpdateDeviceEvent(): D1PushSdkModel {
        return D1PushSdkModel(
            eventId = buildEventId(),
            deviceId = deviceID,
            appId = config.appId,
            host = applicationContext.packageName,
            platform = PLATFORM,
            eventType = "update",
            event = D1PushSdkEvent(
                isEnabled = PUSH_ENABLED,
                timeZone = Calendar.getInstance().timeInMillis,
                osVersion = OS_VERSION,
                appVersion = APP_VERSION,
                modelName = MODEL
            )
        )
    }

    /**
     * The token is null when called from `disableNotification`; lang is always BLANK.
     */
    internal fun getRegisterPushTokenEvent(
        token: String? = null,
        pushEnabled: Boolean,
        userId: String? = null,
        userHash: String? = null
    ): D1PushSdkModel {
        return D1PushSdkModel(
            eventId = buildEventId(),
            deviceId = deviceID,
            appId = config.appId,
            host = applicationContext.packageName,
            platform = PLATFORM,
            eventType = "pushtoken",
            event = D1PushSdkEvent(
                isEnabled = pushEnabled,
                timeZone = Calendar.getInstance().timeInMillis,
                token = token,
                lang = BLANK,
                userId = userId,
                userHash = userHash
            )
        )
    }

    /**
     * The only builder here that marks the user as linked and fills botToken.
     */
    internal fun getLinkUserEvent(
        userId: String,
        userHash: String? = null,
        data: Map<String, String>? = null
    ): D1PushSdkModel {
        return D1PushSdkModel(
            eventId = buildEventId(),
            deviceId = deviceID,
            appId = config.appId,
            host = applicationContext.packageName,
            platform = PLATFORM,
            eventType = "useradd",
            event = D1PushSdkEvent(
                userId = userId,
                userHash = userHash,
                isLinkedUser = true,
                isLinkedBot = false,
                botToken = data
            )
        )
    }

    /**
     * mid is blank when the message lacks KEY_D1_MID. actionTime and formTime come from two
     * separate Calendar calls, so they can differ by a few milliseconds.
     */
    private fun getNotifyEvent(
        eventType: D1PushSdkEventTypeEnum,
        message: RemoteMessage,
        actionId: String?
    ): D1PushSdkModel {
        return D1PushSdkModel(
            eventId = buildEventId(),
            deviceId = deviceID,
            appId = config.appId,
            host = applicationContext.packageName,
            platform = PLATFORM,
            eventType = "notify",
            event = D1PushSdkEvent(
                mid = getD1MessageId(message),
                deviceId = deviceID,
                eventType = eventType.description,
                actionId = actionId,
                actionTime = Calendar.getInstance().timeInMillis,
                formTime = Calendar.getInstance().timeInMillis
            )
        )
    }

    /**
     * Same fields as the clean-links event; only the event type "userdel" tells them apart.
     */
    internal fun getUnlinkUserEvent(
        userId: String,
        userHash: String? = null
    ): D1PushSdkModel {
        return D1PushSdkModel(
            eventId = buildEventId(),
            deviceId = deviceID,
            appId = config.appId,
            host = applicationContext.packageName,
            platform = PLATFORM,
            eventType = "userdel",
            event = D1PushSdkEvent(
                userId = userId,
                userHash = userHash,
                isLinkedUser = false,
                isLinkedBot = false
            )
        )
    }

    internal fun getCleanLinksUserEvent(
        userId: String,
        userHash: String? = null
    ): D1PushSdkModel {
        return D1PushSdkModel(
            eventId = buildEventId(),
            deviceId = deviceID,
            appId = config.appId,
            host = applicationContext.packageName,
            platform = PLATFORM,
            eventType = "userclean",
            event = D1PushSdkEvent(
                userId = userId,
                userHash = userHash,
                isLinkedUser = false,
                isLinkedBot = false
            )
        )
    }

    /**
     * Asks for a network with internet capability over Wi-Fi or cellular transport.
     */
    private fun buildNetworkRequest(): NetworkRequest {
        return NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build()
    }

    /**
     * onLosing sets the flag to false while the network may still be up, before onLost fires.
     */
    private fun buildNetworkCallback(): ConnectivityManager.NetworkCallback {
        return object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                hasInternet = true
            }

            override fun onLosing(network: Network, maxMsToLive: Int) {
                super.onLosing(network, maxMsToLive)
                hasInternet = false
            }

            override fun onUnavailable() {
                super.onUnavailable()
                hasInternet = false
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                hasInternet = false
            }
        }
    }

    private fun getConnectivityManager(): ConnectivityManager {
        return (applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
    }

    /**
     * Each call registers a new callback, and nothing here unregisters it, so calling `setup`
     * twice leaves two callbacks writing `hasInternet`.
     */
    private fun registerMonitorNetwork() {
        getConnectivityManager().requestNetwork(buildNetworkRequest(), buildNetworkCallback())
    }

    /**
     * Returns BLANK instead of null when the extras or the key are missing.
     */
    internal fun getD1MessageId(message: RemoteMessage): String {
        return message.toIntent().extras?.getString(KEY_D1_MID) ?: BLANK
    }

    /**
     * Built with no main-thread allowance, which is why database work goes through `executor`.
     */
    private fun buildDatabase(): D1PushSdkDatabase {
        return Room.databaseBuilder(
            applicationContext,
            D1PushSdkDatabase::class.java, D1_DATABASE
        ).build()
    }
}
