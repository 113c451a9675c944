/*
 * Builds the Ktor handlers for the registry account flows: OTP sending and checks, login, password
 * reset, promo claims and license checks, plus the admin and renewal routes. Handlers read JSON
 * bodies as string maps, look accounts up through RegistryService by email or phone, and answer
 * with GenericResponse or a map. Login issues a token that is an HMAC of the account email under
 * authSecret; the subscription and license handlers recompute it from the claimed email and
 * compare. Password reset requires a verified OTP from OtpService before the new hash is saved.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingHandler
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.time.LocalDate
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.mindrot.jbcrypt.BCrypt
import snr.keikopos.db.entities.PromotionEntity
import snr.keikopos.models.GenericResponse

/** The login token of [email]: its HMAC-SHA256 under AUTH_SECRET, in hex. */
fun authToken(email: String): String = Mac.getInstance("HmacSHA256")
    .apply { init(SecretKeySpec(authSecret.toByteArray(), "HmacSHA256")) }
    .doFinal(email.toByteArray()).joinToString("") { "%02x".format(it) }

/**
 * The token is recomputed on each check rather than stored, so it stays valid while authSecret and
 * the email are unchanged. Nothing here expires it.
 */
fun verifyAuthToken(token: String, email: String) = token == authToken(email)

/** Whether the call carries `Authorization: Bearer <token>` for [email]. */
fun requireValidAuth(call: ApplicationCall, email: String) =
    verifyAuthToken(call.request.headers["Authorization"]?.removePrefix("Bearer ")?.trim() ?: "", email)

/** Devices a tier may bind; 0 is unlimited. */
fun getMaxDevices(tier: String) = when (tier) {
    "Medium" -> 3
    "Enterprise" -> 0
    else -> 1
}

/**
 * Reads the body as a map of string fields; handlers treat a missing key as null.
 */
private suspend fun ApplicationCall.body() = receive<Map<String, String>>()

internal fun sendOtpHandler(otpService: OtpService): RoutingHandler = {
    val body = call.body()
    val email = body["email"]
    val phone = body["phone"]
    when {
        // isNullOrBlank rejects missing and whitespace-only values alike.
        email.isNullOrBlank() || phone.isNullOrBlank() ->
            call.respond(HttpStatusCode.BadRequest, GenericResponse(false, "Email dan phone wajib diisi"))
        // sendOtp's Boolean result picks between the success answer and a 502.
        otpService.sendOtp(email, phone) -> call.respond(GenericResponse(true, "OTP terkirim"))
        else -> call.respond(HttpStatusCode.BadGateway, GenericResponse(false, "OTP gagal dikirim"))
    }
}

/**
 * A missing or non-numeric lastVersion falls back to 0.
 */
internal fun userMasterSyncHandler(registryService: RegistryService): RoutingHandler = {
    call.respond(registryService.getUsersAfter(call.request.queryParameters["lastVersion"]?.toLongOrNull() ?: 0L))
}

internal fun userMasterByEmailHandler(registryService: RegistryService): RoutingHandler = {
    val user = registryService.getUserMasterByEmailOrPhone(call.parameters["email"]!!)
    if (user == null) call.respond(HttpStatusCode.NotFound, GenericResponse(false, "User tidak ditemukan"))
    else call.respond(user)
}

/**
 * Absent fields are passed as empty strings, so OtpService decides the outcome for them.
 */
internal fun verifyOtpHandler(otpService: OtpService): RoutingHandler = {
    val body = call.body()
    if (otpService.verifyOtp(body["email"] ?: "", body["otp"] ?: "")) call.respond(GenericResponse(true, "OTP valid"))
    else call.respond(HttpStatusCode.BadRequest, GenericResponse(false, "OTP tidak valid atau kadaluwarsa"))
}

internal fun registerWithOtpHandler(otpService: OtpService, registryService: RegistryService): RoutingHandler = {
    registerWithOtp(otpService, registryService)
}

/**
 * Takes email, or phone when email is absent, as the identifier. An unknown account and a wrong
 * password get the same 401 answer.
 */
internal fun loginMasterHandler(registryService: RegistryService): RoutingHandler = {
    val body = call.body()
    val user = (body["email"] ?: body["phone"])?.let { registryService.getUserMasterByEmailOrPhone(it) }
    if (user == null || !BCrypt.checkpw(body["password"] ?: "", user.password)) {
        call.respond(HttpStatusCode.Unauthorized, GenericResponse(false, "Email atau password salah"))
    } else {
        // The token is computed from the stored email, so a login by phone yields the token for
        // that account's email.
        call.respond(mapOf("token" to authToken(user.email), "userMaster" to user))
    }
}

internal fun resetPasswordRequestHandler(registryService: RegistryService, otpService: OtpService): RoutingHandler = {
    val email = call.body()["email"] ?: ""
    val phone = registryService.getUserMasterByEmailOrPhone(email)?.perusahaanTlp
    when {
        // The existence check comes before sending. An account with no perusahaanTlp, or a failed
        // send, gets the 502 answer.
        !registryService.isEmailExists(email) -> call.respond(HttpStatusCode.NotFound, GenericResponse(false, "User tidak ditemukan"))
        phone != null && otpService.sendOtp(email, phone) -> call.respond(GenericResponse(true, "OTP terkirim"))
        else -> call.respond(HttpStatusCode.BadGateway, GenericResponse(false, "OTP gagal dikirim"))
    }
}

internal fun resetPasswordHandler(otpService: OtpService, registryService: RegistryService): RoutingHandler = {
    val body = call.body()
    val email = body["email"] ?: ""
    val password = body["password"]
    val user = registryService.getUserMasterByEmailOrPhone(email)
    if (user == null || password.isNullOrBlank() || !otpService.verifyOtp(email, body["otp"] ?: "")) {
        call.respond(HttpStatusCode.BadRequest, GenericResponse(false, "OTP tidak valid atau kadaluwarsa"))
    } else {
        // BCrypt.gensalt makes a fresh salt for each hash, and timestamp is set to the current
        // clock.
        registryService.saveUserMaster(user.copy(password = BCrypt.hashpw(password, BCrypt.gensalt()), timestamp = System.currentTimeMillis()))
        // Runs only on the success path, after the account is saved.
        otpService.clearVerified(email)
        call.respond(GenericResponse(true, "Password berhasil diubah"))
    }
}

/** Claims an unused promo code for the account: Enterprise for a year from today. */
internal fun updateSubscriptionHandler(registryService: RegistryService): RoutingHandler = {
    val body = call.body()
    val email = body["email"] ?: ""
    val promoCode = body["promoCode"]
    val user = registryService.getUserMasterByEmailOrPhone(email)
    when {
        // Auth is checked first, so an unauthenticated caller gets a bare 401 whether or not the
        // account exists.
        !requireValidAuth(call, email) -> call.respond(HttpStatusCode.Unauthorized)
        user == null -> call.respond(HttpStatusCode.NotFound, GenericResponse(false, "User tidak ditemukan"))
        promoCode.isNullOrBlank() -> call.respond(HttpStatusCode.BadRequest, GenericResponse(false, "Kode promo wajib diisi"))
        // A code is refused once any promotion row exists for it, whichever account claimed it.
        registryService.promotionDao().getByKodePromo(promoCode) != null ->
            call.respond(HttpStatusCode.Conflict, GenericResponse(false, "Kode promo sudah digunakan"))
        else -> {
            // Uses the server's local date. toString gives ISO yyyy-MM-dd, so the stored start
            // date and dueDate are strings exactly one year apart.
            val today = LocalDate.now()
            val dueDate = today.plusYears(1).toString()
            // promoTipe falls back to a fixed type when the body lacks it; the promo's end date is
            // the same dueDate given to the account.
            registryService.promotionDao().upsert(PromotionEntity(promoCode, body["promoTipe"] ?: "Salesoft", today.toString(), dueDate))
            val updated = user.copy(jenis = "Enterprise", dueDate = dueDate, timestamp = System.currentTimeMillis())
            registryService.saveUserMaster(updated)
            call.respond(GenericResponse(true, "Langganan diperbarui", listOf(updated)))
        }
    }
}

internal fun refreshLicenseHandler(registryService: RegistryService): RoutingHandler = {
    val email = call.body()["email"] ?: ""
    val user = registryService.getUserMasterByEmailOrPhone(email)
    when {
        // expired is true when dueDate is null or when its first ten characters sort before
        // today's ISO date. For yyyy-MM-dd, string order matches date order, so a dueDate equal to
        // today is not yet expired.
        !requireValidAuth(call, email) -> call.respond(HttpStatusCode.Unauthorized)
        user == null -> call.respond(HttpStatusCode.NotFound, GenericResponse(false, "User tidak ditemukan"))
        else -> call.respond(mapOf(
            "jenis" to user.jenis,
            "dueDate" to user.dueDate,
            "expired" to (user.dueDate == null || user.dueDate.take(10) < LocalDate.now().toString())
        ))
    }
}

/**
 * Pairs each account with the tenants registered under its email.
 */
fun Route.installAdminRoutes(registryService: RegistryService) {
    get("/users") {
        call.respond(registryService.getAllUsers().map { mapOf("userMaster" to it, "tenants" to registryService.getRegistrations(it.email)) })
    }
}

fun Route.installRenewalRoutes(registryService: RegistryService, renewalService: RenewalService) {
    get("/expiring") {
        // days defaults to 7 when missing or not a number.
        call.respond(renewalService.expiring(call.request.queryParameters["days"]?.toLongOrNull() ?: 7))
    }
    post("/remind") {
        // remind returns how many reminders were sent; that count appears in the message and as
        // the only data item.
        val sent = renewalService.remind(call.request.queryParameters["days"]?.toLongOrNull() ?: 7)
        call.respond(GenericResponse(true, "$sent pengingat terkirim", listOf(sent)))
    }
}
