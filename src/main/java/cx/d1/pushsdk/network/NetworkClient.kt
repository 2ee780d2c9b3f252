/*
 * Sends JSON requests to the configured environment's base url on one shared worker thread, so
 * requests never overlap and run in the order they were submitted. A failed post goes to the
 * single global error handler with its path and body, which is everything needed to send it again.
 * A failed get is only printed, and its callback never runs.
 */
package cx.d1.pushsdk.network

import cx.d1.pushsdk.helper.APPLICATION_JSON
import cx.d1.pushsdk.infra.D1PushSdk
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * HTTP to the configured environment's url + path. Requests run one at a time, in order, off the
 * main thread, and their callbacks run on that thread too.
 */
internal object NetworkClient {

    /**
     * One thread means a slow request delays every later one, and this ordering is what lets the
     * tests post a marker and know that all earlier requests are done.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * This is null until it is set, and a post that fails before then is dropped silently.
     */
    private var onGlobalError: ((error: Exception, path: String, json: String) -> Unit)? = null

    /**
     * Called when a post fails: no connection, or an answer other than 2xx.
     */
    fun setOnGlobalError(onGlobalError: (error: Exception, path: String, json: String) -> Unit) {
        this.onGlobalError = onGlobalError
    }

    /**
     * Calls back with the body of a 2xx answer only.
     */
    fun get(path: String, callback: (String) -> Unit) {
        // The url is read when get is called, not when the request runs, so a later setup with
        // another environment does not redirect requests already queued.
        val url = D1PushSdk.config.environment.url + path
        executor.execute {
            try {
                // IOException covers both connection failures and non-2xx answers, since request
                // throws one for those.
                callback(request(url, "GET", null))
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    fun post(path: String, json: String, callback: (() -> Unit)? = null) {
        val url = D1PushSdk.config.environment.url + path
        executor.execute {
            try {
                request(url, "POST", json)
            } catch (e: IOException) {
                // Connection errors and bad status codes both arrive here, along with the exact
                // path and body that were sent.
                onGlobalError?.invoke(e, path, json)
                // The return skips the success callback, so that callback runs only after a 2xx
                // answer.
                return@execute
            }
            callback?.invoke()
        }
    }

    private fun request(url: String, method: String, json: String?): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.setRequestProperty("Content-Type", APPLICATION_JSON)
            // Only a request with a body sets doOutput, because HttpURLConnection turns a GET with
            // doOutput set into a POST.
            if (json != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(json.toByteArray()) }
            }
            // Reading responseCode sends the request if it has not gone yet. For example, a 404
            // throws here before any body is read.
            if (connection.responseCode !in 200..299) {
                throw IOException("$method $url answered ${connection.responseCode}")
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // The finally block disconnects on success and on a throw alike.
            connection.disconnect()
        }
    }
}
