package snr.keikopos.server

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

/**
 * One client serves every gateway call; the ContentNegotiation plugin writes the map bodies as
 * JSON.
 */
private val gatewayClient = HttpClient(OkHttp) { install(ContentNegotiation) { json() } }

/** Posts [body] to the gateway's [path]; true when it answers success. */
internal suspend fun postToGateway(gatewayUrl: String, path: String, body: Map<String, String>) = try {
    gatewayClient.post("$gatewayUrl$path") {
        contentType(ContentType.Application.Json)
        setBody(body)
    }.status.isSuccess()
} catch (e: Exception) {
    // Any failure to reach the gateway, such as a refused connection or a timeout, is reported as
    // false instead of as an exception.
    false
}

/** Six-digit codes per email, valid five minutes, sent by WhatsApp through the gateway. */
class OtpService(private val gatewayUrl: String) {
    private val codes = ConcurrentHashMap<String, Pair<String, Long>>()
    private val verified = ConcurrentHashMap.newKeySet<String>()
    private val random = SecureRandom()

    suspend fun sendOtp(email: String, phone: String): Boolean {
        // Zero-padded so every code has six digits, e.g. 4821 becomes "004821".
        val otp = "%06d".format(random.nextInt(1_000_000))
        // A new send replaces the email's earlier code and deadline. The code is stored before the
        // gateway call, so it exists even when the send fails.
        codes[email] = otp to System.currentTimeMillis() + 5 * 60_000
        return postToGateway(gatewayUrl, "/api/whatsapp/otp", mapOf("phone" to phone, "otp" to otp, "appName" to "KeikoPOS"))
    }

    /** Consumes a valid code and marks the email verified. */
    fun verifyOtp(email: String, otp: String): Boolean {
        val (code, expiry) = codes[email] ?: return false
        // A wrong or late code leaves the entry in place.
        if (code != otp || System.currentTimeMillis() > expiry) return false
        // The entry is removed only on success, so a code verifies at most once.
        codes.remove(email)
        verified += email
        return true
    }

    fun isVerified(email: String) = email in verified

    fun clearVerified(email: String) {
        verified -= email
    }
}

/** Accounts whose subscription runs out, and WhatsApp reminders to them. */
class RenewalService(private val registryService: RegistryService, private val gatewayUrl: String) {
    /**
     * Dates are compared as ISO strings; take(10) keeps yyyy-MM-dd, so string order is date order.
     * Accounts already past due also match, because the test is <= limit.
     */
    fun expiring(days: Long) = java.time.LocalDate.now().plusDays(days).toString().let { limit ->
        registryService.getAllUsers().filter { it.dueDate != null && it.dueDate.take(10) <= limit }
    }

    /** Sends each expiring account a reminder; answers how many were sent. */
    suspend fun remind(days: Long) = expiring(days).count { user ->
        val message = "Halo ${user.namaUsers ?: user.email}, langganan KeikoPOS Anda berakhir pada ${user.dueDate}. Silakan perpanjang."
        // Accounts without a phone are skipped and not counted. The && stops before any post is
        // made for them.
        user.perusahaanTlp != null &&
            postToGateway(gatewayUrl, "/api/whatsapp/message", mapOf("phone" to user.perusahaanTlp, "message" to message, "appName" to "KeikoPOS"))
    }
}
