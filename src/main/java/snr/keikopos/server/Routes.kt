package snr.keikopos.server

import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.accept
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.request.receive
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

import kotlinx.serialization.json.Json

import java.io.File
import java.io.InputStream

import org.slf4j.LoggerFactory

import snr.keikopos.db.getDatabaseBuilder
import snr.keikopos.models.GenericResponse

private val logger = LoggerFactory.getLogger("snr.keikopos.server.Routes")

fun Route.installRoutes(
    registryService: RegistryService,
    otpService: OtpService,
    baseDir: File,
    renewalService: RenewalService,
    ocrProxyService: OcrProxyService? = null
) {
    get("/") {
        call.respondText("KeikoPOS Ktor Server is running")
    }

    get("/api/health") {
        call.respond(HttpStatusCode.OK, mapOf("status" to "ok"))
    }

    // Admin management endpoints
    route("/api/admin") {
        installAdminRoutes(registryService)
    }

    // Renewal endpoints
    route("/api/renewal") {
        installRenewalRoutes(registryService, renewalService)
    }

    post("/api/upload-database") {
        val email = call.request.queryParameters["email"]
        if (email == null) {
            call.respond(HttpStatusCode.BadRequest, GenericResponse(false, "Email is required"))
            return@post
        }

        val sanitized = email.replace("@", "_").replace(".", "_")
        val tenantFolder = File(baseDir, sanitized)
        if (!tenantFolder.exists()) {
            tenantFolder.mkdirs()
        }

        val stagingFile = File(tenantFolder, "keikopos_staging.db")
        if (stagingFile.exists()) stagingFile.delete()

        try {
            val multipart = call.receiveMultipart()
            var fileReceived = false
            multipart.forEachPart { part ->
                when (part) {
                    is PartData.FileItem -> {
                        fileReceived = true
                        part.streamProvider().use { input: InputStream ->
                            stagingFile.outputStream().buffered().use { output ->
                                input.copyTo(output)
                            }
                        }
                    }
                    else -> {}
                }
                part.dispose()
            }

            if (!fileReceived) {
                call.respond(HttpStatusCode.BadRequest, GenericResponse(false, "No file found in multipart request"))
                return@post
            }

            // 1. Check if file is 0 bytes
            val fileSize = stagingFile.length()
            if (fileSize == 0L) {
                stagingFile.delete()
                call.respond(HttpStatusCode.BadRequest, GenericResponse(false, "Uploaded file is empty (0 bytes)"))
                return@post
            }

            // 2. Integrity Check: Try to open and query the file
            try {
                val db = getDatabaseBuilder(stagingFile.absolutePath).build()
                // Use selectAll to force a query execution
                db.tenantInfoDao().selectAll()
                db.close()
            } catch (integrityEx: Exception) {
                val errMsg = integrityEx.message ?: "Unknown error during integrity check"
                logger.warn("Integrity check failed for {}: {}", email, errMsg)
                stagingFile.delete()
                call.respond(
                    HttpStatusCode.BadRequest,
                    GenericResponse(false, "Database integrity check failed: $errMsg")
                )
                return@post
            }

            // Close cached Room DB connection before replacing the file
            registryService.closeTenantDb(email)

            // 3. Atomic-ish Swap
            val liveFile = File(tenantFolder, "keikopos.db")
            if (liveFile.exists()) {
                val oldFile = File(tenantFolder, "keikopos_backup_${System.currentTimeMillis()}.db")
                if (!liveFile.renameTo(oldFile)) {
                    liveFile.copyTo(oldFile, overwrite = true)
                    liveFile.delete()
                }
            }

            if (!stagingFile.renameTo(liveFile)) {
                stagingFile.copyTo(liveFile, overwrite = true)
                stagingFile.delete()
            }

            logger.info("[{}] DB Swapped ({} KB)", email, fileSize / 1024)
            call.respond(
                HttpStatusCode.OK,
                GenericResponse(true, "Database uploaded and swapped successfully (${fileSize / 1024} KB)")
            )
        } catch (e: Exception) {
            logger.error("Critical upload failure for {}: {}", email, e.message)
            logger.error("Upload failure details:", e)
            call.respond(
                HttpStatusCode.InternalServerError,
                GenericResponse(false, "Upload failed: ${e.message}")
            )
        }
    }

    route("/api/UsersMaster") {
        get("") {
            val identifier = call.request.queryParameters["email"]
                ?: call.request.queryParameters["phone"]
            if (identifier == null) {
                call.respond(HttpStatusCode.BadRequest, GenericResponse(false, "Email atau phone wajib diisi"))
                return@get
            }
            val master = registryService.getUserMasterByEmailOrPhone(identifier)
            if (master == null) {
                call.respond(HttpStatusCode.NotFound, GenericResponse(false, "User tidak ditemukan"))
            } else {
                val instances = registryService.getUserInstances(master.email)
                val tenants = instances.values.mapNotNull { jsonStr ->
                    try {
                        Json.decodeFromString<snr.keikopos.models.TenantRegistration>(jsonStr)
                    } catch (_: Exception) { null }
                }
                call.respond(HttpStatusCode.OK, mapOf("status" to "success", "userMaster" to master, "tenants" to tenants))
            }
        }
        post("") {
            try {
                val req = call.receive<GenericResponse>()
                call.respond(HttpStatusCode.OK, mapOf("status" to "success", "message" to "Use Auth/register instead"))
            } catch (e: Exception) {
                call.respond(HttpStatusCode.InternalServerError, mapOf("error" to e.message))
            }
        }
        delete("") {
            val email = call.request.queryParameters["email"]
            if (email == null) {
                call.respond(HttpStatusCode.BadRequest, GenericResponse(false, "Parameter email wajib diisi"))
                return@delete
            }
            registryService.removeUserMaster(email)
            call.respond(HttpStatusCode.OK, GenericResponse(true, "Daftar master user berhasil dihapus"))
        }
    }

    route("/api/Auth") {
        installAuthRoutes(registryService, otpService)
    }

    route("/{email}") {
        get("/profile") {
            val email = call.parameters["email"] ?: ""
            val profile = registryService.getProfile(email)
            if (profile == null) {
                call.respond(HttpStatusCode.NotFound, GenericResponse(false, "Profil tidak ditemukan", emptyList()))
            } else {
                call.respond(HttpStatusCode.OK, GenericResponse(true, "Profil ditemukan", profile))
            }
        }

        post("/register") {
            try {
                val request = call.receive<snr.keikopos.models.RegisterRequest>()
                val email = call.parameters["email"] ?: request.email
                
                if (email != request.email) {
                    call.respond(
                        HttpStatusCode.BadRequest, 
                        GenericResponse(false, "Email pada URL dan body harus sama")
                    )
                    return@post
                }

                val response = registryService.processRegistration(request)
                val statusCode = if (response.success) HttpStatusCode.OK else HttpStatusCode.BadRequest
                call.respond(statusCode, response)
            } catch (e: Exception) {
                call.respond(
                    HttpStatusCode.InternalServerError, 
                    GenericResponse(false, "Registrasi gagal: ${e.message}")
                )
            }
        }

        post("/deactivate") {
            try {
                val email = call.parameters["email"]
                if (email == null) {
                    call.respond(HttpStatusCode.BadRequest, GenericResponse(false, "Email wajib disertakan di URL path"))
                    return@post
                }

                val body = call.receive<Map<String, String>>()
                val nama = body["nama"]

                if (nama == null) {
                     call.respond(HttpStatusCode.BadRequest, GenericResponse(false, "Body must contain 'nama'"))
                     return@post
                }

                val response = registryService.deactivateTenant(email, nama)
                call.respond(HttpStatusCode.OK, response)
            } catch (e: Exception) {
                call.respond(HttpStatusCode.BadRequest, GenericResponse(false, e.message ?: "Deactivation failed"))
            }
        }
    }

    // OCR Proxy endpoints
    if (ocrProxyService != null) {
        post("/api/Ocr/extract") {
            try {
                val request = call.receive<OcrProxyService.OcrRequest>()
                val email = request.email ?: ""
                
                // Get all API key configs for this tenant
                val configs = registryService.getOcrConfigs(email)
                if (configs.isEmpty()) {
                    call.respond(HttpStatusCode.BadRequest, OcrProxyService.OcrResponse(
                        false, error = "OCR API key belum dikonfigurasi. Hubungi admin atau set API key di Settings."
                    ))
                    return@post
                }

                // Cascading: try each config
                var lastError: String? = null
                for (cfg in configs) {
                    val key = cfg.apiKey
                    if (key.isNullOrBlank()) continue
                    val providerList = cfg.providers.split(",").map { it.trim() }.filter { it.isNotBlank() }
                    val result = ocrProxyService.extractItems(request.image, key, cfg.model, providerList, cfg.baseUrl, request.mediaType)
                    if (result.success) {
                        call.respond(result)
                        return@post
                    }
                    lastError = result.error
                    println("[OcrRoute] Config ${cfg.id} (${cfg.providers}) gagal: ${result.error} \u2014 coba config berikutnya")
                }

                // Semua config gagal
                call.respond(OcrProxyService.OcrResponse(false, error = lastError ?: "Semua config OCR gagal"))
            } catch (e: Exception) {
                call.respond(HttpStatusCode.InternalServerError, OcrProxyService.OcrResponse(
                    false, error = "Server error: ${e.message}"
                ))
            }
        }

        // Manage OCR configs (multi-provider)
        post("/api/Ocr/config") {
            try {
                val request = call.receive<OcrProxyService.OcrConfigListRequest>()
                // Auth: check bearer token
                val email = call.request.queryParameters["email"] ?: run {
                    call.respond(HttpStatusCode.BadRequest, mapOf("error" to "Email diperlukan (query param)"))
                    return@post
                }
                val authHeader = call.request.headers["Authorization"] ?: run {
                    call.respond(HttpStatusCode.Unauthorized)
                    return@post
                }
                val token = authHeader.removePrefix("Bearer ").trim()
                if (!verifyAuthToken(token, email)) {
                    call.respond(HttpStatusCode.Unauthorized)
                    return@post
                }

                val configs = request.rows.map { r ->
                    RegistryService.OcrConfigRow(
                        id = r.id ?: "",
                        apiKey = r.apiKey,
                        model = r.model ?: "mimo-v2.5",
                        providers = r.providers ?: "Opencode Zen",
                        baseUrl = r.baseUrl ?: "https://opencode.ai/zen/v1/chat/completions",
                        isActive = r.isActive ?: true,
                    )
                }
                registryService.replaceOcrConfigs(email, configs)
                call.respond(HttpStatusCode.OK, mapOf("status" to "success", "message" to "OCR config disimpan (${configs.size} baris)"))
            } catch (e: Exception) {
                call.respond(HttpStatusCode.InternalServerError, mapOf("error" to e.message))
            }
        }
    }

    get("/api/activation/lookup") {
        val code = call.request.queryParameters["code"]
        if (code.isNullOrBlank()) {
            call.respond(HttpStatusCode.BadRequest, mapOf("error" to "code wajib diisi"))
            return@get
        }

        try {
            val existing = registryService.promotionDao().getByKodePromo(code)
            if (existing != null) {
                call.respond(HttpStatusCode.OK, mapOf("error" to "Kode promo sudah digunakan"))
                return@get
            }

            val client = HttpClient {
                install(ContentNegotiation) {
                    json(Json { ignoreUnknownKeys = true })
                }
            }
            try {
                val externalResponse = client.get("https://pos-gateway.example/api/activation/lookup") {
                    parameter("code", code)
                    accept(ContentType.Application.Json)
                }

                val body = externalResponse.bodyAsText()

                call.respondText(
                    text = body,
                    contentType = ContentType.Application.Json,
                    status = externalResponse.status
                )
            } finally {
                client.close()
            }
        } catch (e: Exception) {
            call.respond(HttpStatusCode.InternalServerError, mapOf("error" to e.message))
        }
    }

    // WhatsApp: Proxy POST /api/whatsapp/otp ke server eksternal
    // Client cukup hit server lokal ini, server yang forward ke external
    post("/api/whatsapp/otp") {
        try {
            val request = call.receive<Map<String, String>>()
            val phone = request["phone"] ?: run {
                call.respond(HttpStatusCode.BadRequest, mapOf("success" to "false", "error" to "phone wajib diisi"))
                return@post
            }
            val otp = request["otp"] ?: run {
                call.respond(HttpStatusCode.BadRequest, mapOf("success" to "false", "error" to "otp wajib diisi"))
                return@post
            }
            val appName = request["appName"] ?: "KeikoPOS"

            val client = HttpClient {
                install(ContentNegotiation) {
                    json(Json { ignoreUnknownKeys = true })
                }
            }
            try {
                val externalResponse = client.post("https://pos-gateway.example/api/whatsapp/otp") {
                    contentType(ContentType.Application.Json)
                    accept(ContentType.Application.Json)
                    setBody(mapOf("phone" to phone, "otp" to otp, "appName" to appName))
                }

                val body = externalResponse.bodyAsText()

                call.respondText(
                    text = body,
                    contentType = ContentType.Application.Json,
                    status = externalResponse.status
                )
            } finally {
                client.close()
            }
        } catch (e: Exception) {
            call.respond(HttpStatusCode.InternalServerError, mapOf("success" to "false", "error" to e.message))
        }
    }

    // WhatsApp: Proxy POST /api/whatsapp/message ke server eksternal
    post("/api/whatsapp/message") {
        try {
            val request = call.receive<Map<String, String>>()
            val phone = request["phone"] ?: run {
                call.respond(HttpStatusCode.BadRequest, mapOf("success" to "false", "error" to "phone wajib diisi"))
                return@post
            }
            val message = request["message"] ?: run {
                call.respond(HttpStatusCode.BadRequest, mapOf("success" to "false", "error" to "message wajib diisi"))
                return@post
            }
            val appName = request["appName"] ?: "KeikoPOS"

            val client = HttpClient {
                install(ContentNegotiation) {
                    json(Json { ignoreUnknownKeys = true })
                }
            }
            try {
                val externalResponse = client.post("https://pos-gateway.example/api/whatsapp/message") {
                    contentType(ContentType.Application.Json)
                    accept(ContentType.Application.Json)
                    setBody(mapOf("phone" to phone, "message" to message, "appName" to appName))
                }

                val body = externalResponse.bodyAsText()

                call.respondText(
                    text = body,
                    contentType = ContentType.Application.Json,
                    status = externalResponse.status
                )
            } finally {
                client.close()
            }
        } catch (e: Exception) {
            call.respond(HttpStatusCode.InternalServerError, mapOf("success" to "false", "error" to e.message))
        }
    }
}
