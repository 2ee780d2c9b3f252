/*
 * Stand-in for the Push Manager server, which can't be had here. It records every event posted to
 * …/event (one JSON object) and …/events (a JSON array), printing a line for each, answers 200, and
 * answers GET …/config/{appId}/category/{version} with the categories configured for that app in the
 * JSON file it is started with ({"appId": {"version": …, "categories": […]}}), 404 where there are none.
 */
package cx.d1.pushsdk.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class PushManagerServer(port: Int, categoriesFile: File) {

    /** One recorded event, with the path it was posted to. */
    class Received(val path: String, val event: JsonObject) {
        val eventType: String get() = event["eventType"].asString
        val payload: JsonObject get() = event["event"].asJsonObject
    }

    private val categories = JsonParser.parseString(categoriesFile.readText()).asJsonObject
    private val received = LinkedBlockingQueue<Received>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}/v1/PushManager"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    /** The next event recorded, waiting for it at most five seconds. */
    fun next(): Received = received.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no event received")

    /** Drops the events recorded and not yet taken. */
    fun clear() = received.clear()

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes().decodeToString()
        val category = Regex(".*/config/([^/]+)/category/\\d+").matchEntire(path)
        when {
            exchange.requestMethod == "POST" && path.endsWith("/event") ->
                record(path, JsonParser.parseString(body).asJsonObject)
            exchange.requestMethod == "POST" && path.endsWith("/events") ->
                JsonParser.parseString(body).asJsonArray.forEach { record(path, it.asJsonObject) }
            exchange.requestMethod == "GET" && category != null -> {
                val answer = categories[category.groupValues[1]] ?: return answer(exchange, 404, "")
                return answer(exchange, 200, answer.toString())
            }
            else -> return answer(exchange, 404, "")
        }
        answer(exchange, 200, "")
    }

    private fun record(path: String, event: JsonObject) {
        println("Push Manager stub: POST $path ${event["eventType"]} $event")
        received.add(Received(path, event))
    }

    private fun answer(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }
}

/** Starts the stand-in: PushManagerServer PORT CATEGORIES_FILE. */
fun main(args: Array<String>) {
    val server = PushManagerServer(args[0].toInt(), File(args[1]))
    println("Push Manager stub listening on ${server.url}")
}
