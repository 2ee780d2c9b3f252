/*
 * Holds SDK-wide constants: environment base URLs, the JSON content type, device attributes read
 * once from the Android Build class, preference keys, event paths, and one shared Gson instance
 * used for every JSON conversion.
 */
package cx.d1.pushsdk.helper

import android.os.Build
import com.google.gson.Gson

/**
 * URLs of environments
 */
const val URL_DEV = "https://pushmanager.dev.pushsdk.example/v1/PushManager"
const val URL_STG = " https://pushmanager.stg.pushsdk.example/v1/PushManager"
const val URL_PROD = "https://pushmanager.pushsdk.example/v1/PushManager"

/**
 * Headers
 */
const val APPLICATION_JSON = "application/json; charset=utf-8"

/**
 * Device attributes
 */
val MODEL = Build.MODEL
val OS_VERSION: String = Build.VERSION.SDK_INT.toString()
val PUSH_ENABLED: Boolean = true
val APP_VERSION: String = "1.0"
val PLATFORM: String = "android"

/**
 * Key/value to preferences
 */
const val KEY_PREFS_DEVICE_ID = "_d1_device_id"
const val PREFS_SDK = "_d1_sdk_preferences"
const val KEY_D1_MID = "_d1_mid"

/**
 * Events
 */
const val PUSHMANAGER_EVENT = "/event"
const val PUSHMANAGER_EVENTS = "/events"

/**
 * This is a mutable top-level var, so reassigning it changes parsing for the repository and the
 * extension helpers alike.
 */
var gson = Gson()

const val BLANK = ""
const val ZERO = 0L
const val _D1_VERSION = "_d1_version"

/**
 * Database
 */
const val D1_DATABASE = "d1-push-sdk-db"

/**
 * Date format
 */
const val yyyyMMdd = "yyyyMMdd"
