/*
 * Test helpers that start a Python gateway stub once on a free port, with the stub writing its
 * messages to a temporary outbox file. serverTest boots the application on a fresh temporary data
 * folder, points it at that stub and hands the test an Api. Api wraps the test client with JSON
 * and bearer-token helpers and a sign-up flow that reads the OTP back from the stub's last outbox
 * line.
 */
package snr.keikopos.server

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.testing.testApplication
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** stubs/gateway.py on a free loopback port, started once for all tests. */
object Gateway {
    /**
     * Binding port 0 makes the OS pick a free port; the socket is closed at once so the stub can
     * bind that port.
     */
    val port = ServerSocket(0).use { it.localPort }
    val outbox: File = Files.createTempFile("outbox", ".jsonl").toFile()
    val url = "http://127.0.0.1:$port"

    init {
        val process = ProcessBuilder("python3", "stubs/gateway.py", "$port", outbox.path).inheritIO().start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        var tries = 0
        // Polls every 100 ms, for up to about 100 tries, until a connection succeeds; if it never
        // does, init ends anyway and the tests fail later.
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure && tries++ < 100) Thread.sleep(100)
    }

    /**
     * Rereads the whole outbox on each call and throws if it is still empty.
     */
    fun lastMessage() = Json.parseToJsonElement(outbox.readLines().last())
}

/** The server as the program joins it, on a new data folder, calling the stub gateway. */
fun serverTest(block: suspend Api.() -> Unit) = testApplication {
    val dataDir = Files.createTempDirectory("keikopos").toFile()
    val gateway = Gateway.url
    application { module(dataDir, gateway, "test-secret") }
    Api(client, dataDir).block()
}

class Api(val client: HttpClient, val dataDir: File) {
    suspend fun send(method: HttpMethod, path: String, body: String? = null, token: String? = null) = client.request(path) {
        this.method = method
        // The Authorization header is sent only when a token is given.
        if (token != null) header("Authorization", "Bearer $token")
        if (body != null) {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
    }

    suspend fun get(path: String, token: String? = null) = send(HttpMethod.Get, path, token = token)
    suspend fun post(path: String, body: String = "{}", token: String? = null) = send(HttpMethod.Post, path, body, token)
    suspend fun delete(path: String) = send(HttpMethod.Delete, path)

    /** Signs up through OTP and logs in; answers the login token. */
    suspend fun signUp(email: String, phone: String, password: String = "rahasia", type: String = "Small"): String {
        post("/api/Auth/send-otp", """{"email":"$email","phone":"$phone"}""").expect(HttpStatusCode.OK)
        // The OTP comes from the stub's latest message, so this must directly follow send-otp with
        // no other message in between.
        val otp = Gateway.lastMessage()["otp"].text
        post("/api/Auth/register-with-otp", """{"email":"$email","otp":"$otp","nama":"Ani","password":"$password",
            "type":"$type","perusahaanNama":"Toko Ani","perusahaanTlp":"$phone","permissionList":["jual","beli"]}""").expect(HttpStatusCode.OK)
        return post("/api/Auth/login-master", """{"email":"$email","password":"$password"}""").json()["token"].text
    }
}

suspend fun HttpResponse.json() = Json.parseToJsonElement(bodyAsText())
/**
 * The body text is the assertion message, so a failure shows the server's reply; the response is
 * returned for chaining.
 */
suspend fun HttpResponse.expect(status: HttpStatusCode) = apply { assertEquals(status, this.status, bodyAsText()) }
/**
 * getValue throws when the key is absent rather than returning null.
 */
operator fun JsonElement.get(key: String) = jsonObject.getValue(key)
operator fun JsonElement.get(index: Int) = jsonArray[index]
val JsonElement.text get() = jsonPrimitive.content
val JsonElement.size get() = jsonArray.size
