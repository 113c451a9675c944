/*
 * Registers a new tenant from the request body once its email passes an OTP check, rejecting
 * duplicate emails and, for Enterprise requests, promo codes already on record. Each check
 * responds and returns before anything is written. After that, the user is built with a bcrypt
 * password hash and an expiry date, then registered, and the promo code is stored. The email's
 * verified flag is cleared last.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.time.temporal.ChronoUnit
import org.mindrot.jbcrypt.BCrypt
import snr.keikopos.db.entities.PromotionEntity
import snr.keikopos.models.RegisterWithOtpRequest
import snr.keikopos.models.UsersMasterModel

suspend fun RoutingContext.registerWithOtp(
    otpService: OtpService,
    registryService: RegistryService,
) {
    val req = call.receive<RegisterWithOtpRequest>()

    // A supplied OTP is checked directly. Without one, the email must already be marked verified.
    val otpValid = if (!req.otp.isNullOrBlank()) {
        otpService.verifyOtp(req.email, req.otp)
    } else {
        otpService.isVerified(req.email)
    }

    if (!otpValid) {
        call.respond(HttpStatusCode.BadRequest, mapOf("message" to "OTP tidak valid atau kadaluwarsa"))
        return
    }

    if (registryService.isEmailExists(req.email)) {
        call.respond(HttpStatusCode.Conflict, mapOf("message" to "Email sudah terdaftar"))
        return
    }

    // Only Enterprise requests with a promo code run this check. Any stored row under that code
    // counts as already used.
    if (req.type == "Enterprise" && !req.promoCode.isNullOrBlank()) {
        val existing = registryService.promotionDao().getByKodePromo(req.promoCode)
        if (existing != null) {
            call.respond(HttpStatusCode.Conflict, mapOf("message" to "Kode promo sudah digunakan"))
            return
        }
    }

    val now = java.time.LocalDateTime.now()
    // Enterprise accounts expire one year out and every other type after 30 days. The value is
    // stored as a date string without a time.
    val expiryDate = when {
        req.type == "Enterprise" -> now.plus(1, ChronoUnit.YEARS).toLocalDate().toString()
        else -> now.plus(30, ChronoUnit.DAYS).toLocalDate().toString()
    }

    val uuid = java.util.UUID.randomUUID().toString()
    val hash = BCrypt.hashpw(req.password, BCrypt.gensalt())

    val newUser = UsersMasterModel(
        uuidUsers = uuid,
        email = req.email,
        namaUsers = req.nama,
        password = hash,
        createdDate = now.toString(),
        dueDate = expiryDate,
        jenis = req.type,
        userType = null,
        perusahaanNama = req.perusahaanNama,
        perusahaanSlogan = req.perusahaanSlogan,
        perusahaanAlamat = req.perusahaanAlamat,
        perusahaanTlp = req.perusahaanTlp,
        pkp = req.isPkp,
        timestamp = System.currentTimeMillis()
    )

    registryService.registerTenant(newUser, req.permissionList)

    // The promo row is valid from today for one year, the same span as the Enterprise expiry. A
    // missing promoTipe defaults to "Salesoft".
    if (req.type == "Enterprise" && !req.promoCode.isNullOrBlank()) {
        val startDate = now.toLocalDate().toString()
        val endDate = now.plus(1, ChronoUnit.YEARS).toLocalDate().toString()
        registryService.promotionDao().upsert(
            PromotionEntity(
                kodePromo = req.promoCode,
                tipeAplikasi = req.promoTipe ?: "Salesoft",
                startDate = startDate,
                endDate = endDate,
            )
        )
        println("[Register] Promo code ${req.promoCode} claimed by ${req.email}, expires $endDate")
    }

    otpService.clearVerified(req.email)

    // The response body is the model as built, including the bcrypt hash.
    call.respond(newUser)
}
