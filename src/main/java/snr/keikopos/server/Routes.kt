/*
 * Registers the server's HTTP routes on a Ktor Route: health checks, admin, renewal and auth
 * groups, a per-tenant database upload, user-master lookup, per-tenant entity routes under a
 * "/{email}" path prefix, optional OCR endpoints, and pass-through calls to an external gateway.
 * Most handlers read query, path or JSON body values and answer 400 when one is missing.
 * Tenant-scoped writes call requireValidAuth first. The work is delegated to RegistryService or
 * OtpService, and the outcome is mapped to a status code. Entity routes are bound through small
 * private install helpers, so installRoutes only chooses each path prefix and each helper
 * registers paths relative to it.
 */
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
import io.ktor.http.content.streamProvider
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

/**
 * Named with a fixed string because these are top-level functions with no enclosing class, so all
 * log lines from this file share one logger category.
 */
private val logger = LoggerFactory.getLogger("snr.keikopos.server.Routes")

/**
 * baseDir is the root under which each tenant gets its own folder holding its uploaded database.
 * ocrProxyService defaults to null, and the OCR endpoints further down are only registered when it
 * is passed.
 */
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
        // call.respond with a Map relies on a JSON content converter being installed on the
        // application, unlike the plain respondText above.
        call.respond(HttpStatusCode.OK, mapOf("status" to "ok"))
    }

    // Admin management endpoints
    route("/api/admin") {
        // The helper registers paths relative to the enclosing route block, so its handlers end up
        // under /api/admin.
        installAdminRoutes(registryService)
    }

    // Renewal endpoints
    route("/api/renewal") {
        installRenewalRoutes(registryService, renewalService)
    }

    // The upload flow runs in this order. Take the email query parameter and check auth. Stream
    // the multipart file into a uniquely named staging file in the tenant folder. Reject it if
    // empty or if it cannot be opened and queried as a database. Close the cached tenant
    // connection. Move the current keikopos.db aside as a backup. Finally move the staging file
    // into the live name.
    post("/api/upload-database") {
        val email = call.request.queryParameters["email"]
        if (email == null) {
            call.respond(HttpStatusCode.BadRequest, GenericResponse(false, "Email is required"))
            return@post
        }
        // Auth is checked before anything touches the disk, so a rejected request creates no
        // folder or staging file.
        if (!requireValidAuth(call, email)) {
            call.respond(HttpStatusCode.Unauthorized)
            return@post
        }

        val sanitized = email.replace("@", "_").replace(".", "_")
        val tenantFolder = File(baseDir, sanitized)
        if (!tenantFolder.exists()) {
            // mkdirs also creates baseDir when it is missing. It returns false instead of
            // throwing, so a failure here only shows up when the staging file is opened inside the
            // try below, which then answers 500.
            tenantFolder.mkdirs()
        }

        // The random UUID in the name keeps two concurrent uploads for the same tenant from
        // writing into one staging file.
        val stagingFile = File(tenantFolder, "keikopos_staging_${java.util.UUID.randomUUID()}.db")
        if (stagingFile.exists()) stagingFile.delete()

        try {
            val multipart = call.receiveMultipart()
            var fileReceived = false
            // Every part is visited. Each FileItem is copied into the same staging file, and
            // outputStream() truncates, so with two file parts the second one's bytes are what
            // remain.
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
                // Every part is disposed, including ignored form fields, so its resources are
                // released before the next part is read.
                part.dispose()
            }

            // Reached when the multipart body held only non-file parts. In that case no staging
            // file was ever created, so there is nothing to delete.
            if (!fileReceived) {
                call.respond(HttpStatusCode.BadRequest, GenericResponse(false, "No file found in multipart request"))
                return@post
            }

            // 1. Check if file is 0 bytes
            val fileSize = stagingFile.length()
            // An empty file gets its own 400 message here, before any attempt is made to open it
            // as a database.
            if (fileSize == 0L) {
                stagingFile.delete()
                call.respond(HttpStatusCode.BadRequest, GenericResponse(false, "Uploaded file is empty (0 bytes)"))
                return@post
            }

            // 2. Integrity Check: Try to open and query the file
            try {
                // The inner finally closes the staging database even when the query throws. The
                // file is therefore not held open when it is deleted in the catch or renamed
                // during the swap. Any exception from building, querying or closing counts as a
                // failed integrity check.
                val db = getDatabaseBuilder(stagingFile.absolutePath).build()
                // Use selectAll to force a query execution
                try { db.tenantInfoDao().selectAll() } finally { db.close() }
            } catch (integrityEx: Exception) {
                // The exception text, or this fallback when the message is null, is returned to
                // the client inside the 400 body as well as logged.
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
            // The tenant's cached connection was closed just above, before the live file is moved.
            // The existing keikopos.db is kept as a backup whose name carries
            // System.currentTimeMillis(), so each upload adds a new backup file. Nothing in this
            // handler removes older backups.
            if (liveFile.exists()) {
                val oldFile = File(tenantFolder, "keikopos_backup_${System.currentTimeMillis()}.db")
                // renameTo reports failure by returning false rather than throwing. The fallback
                // copies with overwrite and then deletes, so the name keikopos.db is free before
                // the staging file is moved into it.
                if (!liveFile.renameTo(oldFile)) {
                    liveFile.copyTo(oldFile, overwrite = true)
                    liveFile.delete()
                }
            }

            // The same rename-or-copy pattern installs the staging file under the live name.
            // copyTo with overwrite also covers the case where the live file could not be removed
            // above.
            if (!stagingFile.renameTo(liveFile)) {
                stagingFile.copyTo(liveFile, overwrite = true)
                stagingFile.delete()
            }

            // The size is reported in whole KB by integer division. A 1536-byte file shows as 1 KB
            // and a 900-byte file as 0 KB.
            logger.info("[{}] DB Swapped ({} KB)", email, fileSize / 1024)
            call.respond(
                HttpStatusCode.OK,
                GenericResponse(true, "Database uploaded and swapped successfully (${fileSize / 1024} KB)")
            )
        } catch (e: Exception) {
            // Everything inside the outer try ends here as a 500 with the exception message:
            // multipart reading, file I/O, closing the tenant database, and the swap. The first
            // log line gives a short summary and the second records the stack trace.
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
            // Email takes precedence. When both parameters are given, phone is ignored, and the
            // chosen value is passed unchanged to getUserMasterByEmailOrPhone.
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
                // Instances are always looked up by the master's stored email, even when the
                // request identified the user by phone. Each value in the returned map is a JSON
                // string.
                val instances = registryService.getUserInstances(master.email)
                // Entries that fail to decode as TenantRegistration are dropped without error by
                // mapNotNull. The tenants list can therefore be shorter than the instance map, or
                // empty.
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
                // The parsed body is discarded. It only matters that it parses as GenericResponse;
                // a body that does not parse falls to the catch and gets a 500.
                call.receive<GenericResponse>()
                call.respond(HttpStatusCode.OK, mapOf("status" to "success", "message" to "Use Auth/register instead"))
            } catch (e: Exception) {
                call.respond(HttpStatusCode.InternalServerError, mapOf("error" to e.message))
            }
        }
        // Deleting needs both the email query parameter and valid auth. Once those pass, the
        // response is always 200 with success true, because the result of removeUserMaster is not
        // inspected.
        delete("") {
            val email = call.request.queryParameters["email"]
            if (email == null) {
                call.respond(HttpStatusCode.BadRequest, GenericResponse(false, "Parameter email wajib diisi"))
                return@delete
            }
            if (!requireValidAuth(call, email)) {
                call.respond(HttpStatusCode.Unauthorized)
                return@delete
            }
            registryService.removeUserMaster(email)
            call.respond(HttpStatusCode.OK, GenericResponse(true, "Daftar master user berhasil dihapus"))
        }
    }

    route("/api/Auth") {
        installAuthRoutes(registryService, otpService)
    }

    // The first path segment is captured as the email parameter for every route in this block. For
    // example, GET /{email}/profile and POST /{email}/Barang both read the tenant from it.
    route("/{email}") {
        get("/profile") {
            // Inside /{email} the parameter is always present when the route matches, so the empty
            // fallback only satisfies the nullable type.
            val email = call.parameters["email"] ?: ""
            val profile = registryService.getProfile(email)
            if (profile == null) {
                // A missing profile still answers with a GenericResponse, carrying an empty list
                // as its data so the response shape matches the success case.
                call.respond(HttpStatusCode.NotFound, GenericResponse(false, "Profil tidak ditemukan", emptyList()))
            } else {
                call.respond(HttpStatusCode.OK, GenericResponse(true, "Profil ditemukan", profile))
            }
        }

        // The body is received before the email check. Malformed JSON therefore throws into the
        // catch and gives a 500, not a 400.
        post("/register") {
            try {
                val request = call.receive<snr.keikopos.models.RegisterRequest>()
                // Because of the fallback to request.email, the equality check below can only fail
                // when the path email and the body email differ.
                val email = call.parameters["email"] ?: request.email
                
                if (email != request.email) {
                    call.respond(
                        HttpStatusCode.BadRequest, 
                        GenericResponse(false, "Email pada URL dan body harus sama")
                    )
                    return@post
                }

                val response = registryService.processRegistration(request)
                // The status follows response.success: 200 when the registration succeeded, 400
                // otherwise. The response object itself is sent back either way.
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
                // Auth is checked before the body is read, so an unauthenticated request is
                // rejected without parsing its JSON.
                if (!requireValidAuth(call, email)) {
                    call.respond(HttpStatusCode.Unauthorized)
                    return@post
                }

                // The body must be readable as a Map<String, String>. Any body that is not makes
                // receive throw, and this route's catch answers 400 rather than the 500 used by
                // the other routes.
                val body = call.receive<Map<String, String>>()
                val nama = body["nama"]

                if (nama == null) {
                     call.respond(HttpStatusCode.BadRequest, GenericResponse(false, "Body must contain 'nama'"))
                     return@post
                }

                val response = registryService.deactivateTenant(email, nama)
                // Whatever deactivateTenant returns is sent with 200. Only exceptions lead to the
                // 400 in the catch.
                call.respond(HttpStatusCode.OK, response)
            } catch (e: Exception) {
                call.respond(HttpStatusCode.BadRequest, GenericResponse(false, e.message ?: "Deactivation failed"))
            }
        }
        // The segment after the email is captured as entity. That way one GET .../Sync route
        // serves any entity name, separate from the named groups below.
        route("/{entity}") { installEntitySyncRoutes(registryService, this) }
        // Each named segment gets its own install helper, which registers handlers relative to
        // that segment. For example, "/Paged" in installBarangRoutes serves GET
        // /{email}/Barang/Paged.
        route("/Barang") { installBarangRoutes(registryService, this) }
        route("/BarangVarian") { installBarangVarianRoutes(registryService, this) }
        route("/BarangMultiPrice") { installBarangMultiPriceRoutes(registryService, this) }
        route("/BarangUnit") { installBarangUnitRoutes(registryService, this) }
        route("/Supplier") { installSupplierRoutes(registryService, this) }
        route("/Customer") { installCustomerRoutes(registryService, this) }
        route("/Lokasi") { installLokasiRoutes(registryService, this) }
        route("/BoundedDevice") { installBoundedDeviceRoutes(registryService, this) }
        route("/Jenis") { installJenisRoutes(registryService, this) }
        route("/Users") { installUsersRoutes(registryService, this) }
        route("/Stock") { installStockRoutes(registryService, this) }
        route("/Perusahaan") { installPerusahaanRoutes(registryService, this) }
        route("/HakAkses") { installHakAksesRoutes(registryService, this) }
        route("/Akun") { installAkunRoutes(registryService, this) }
        route("/KasMasuk") { installKasMasukRoutes(registryService, this) }
        route("/ProductionResult") { installProductionResultRoutes(registryService, this) }
        route("/KasKeluar") { installKasKeluarRoutes(registryService, this) }
        route("/Beli") { installBeliRoutes(registryService, this) }
        route("/Jual") { installJualRoutes(registryService, this) }
        route("/Piutang") { installPiutangRoutes(registryService, this) }
        route("/Hutang") { installHutangRoutes(registryService, this) }
        route("/TransferStock") { installTransferStockRoutes(registryService, this) }
        // Both handlers attach to /{email}/DailyUser itself with no child path. They run as
        // extension calls on the routing context, so they read the request from it.
        route("/DailyUser") {
            get { fetchDailyUsers(registryService) }
            post { upsertDailyUser(registryService) }
        }
    }

    // OCR Proxy endpoints
    if (ocrProxyService != null) {
        post("/api/Ocr/extract") {
            try {
                val request = call.receive<OcrProxyService.OcrRequest>()
                // A missing email in the body becomes an empty string, which is passed to
                // requireValidAuth like any other value.
                val email = request.email ?: ""
                if (!requireValidAuth(call, email)) {
                    call.respond(HttpStatusCode.Unauthorized)
                    return@post
                }
                
                // Get all API key configs for this tenant
                val configs = registryService.getOcrConfigs(email)
                // With no stored configs the route answers 400 and no provider is called.
                if (configs.isEmpty()) {
                    call.respond(HttpStatusCode.BadRequest, OcrProxyService.OcrResponse(
                        false, error = "OCR API key belum dikonfigurasi. Hubungi admin atau set API key di Settings."
                    ))
                    return@post
                }

                // Cascading: try each config
                var lastError: String? = null
                // Configs are tried in the order getOcrConfigs returns them, and the first success
                // is sent immediately. Configs with a null or blank key are skipped without
                // touching lastError. For example, with A (blank key), B (fails) and C (succeeds),
                // A is skipped, B is logged, and C's result is returned. If none succeeds, the
                // final response is a 200 whose body has success false and the last error.
                for (cfg in configs) {
                    val key = cfg.apiKey
                    if (key.isNullOrBlank()) continue
                    // The providers field is a comma-separated string. Each entry is trimmed and
                    // blanks are dropped, so " a, ,b " becomes [a, b].
                    val providerList = cfg.providers.split(",").map { it.trim() }.filter { it.isNotBlank() }
                    val result = ocrProxyService.extractItems(request.image, key, cfg.model, providerList, cfg.baseUrl, request.mediaType)
                    if (result.success) {
                        call.respond(result)
                        return@post
                    }
                    lastError = result.error
                    // This goes to standard output through println, not through the file's logger.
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
                // The body is parsed before the email and token checks. A malformed body therefore
                // gets a 500 even from a caller that would fail auth.
                val request = call.receive<OcrProxyService.OcrConfigListRequest>()
                // Auth: check bearer token
                val email = call.request.queryParameters["email"] ?: run {
                    call.respond(HttpStatusCode.BadRequest, mapOf("error" to "Email diperlukan (query param)"))
                    return@post
                }
                // This route checks the Authorization header itself rather than calling
                // requireValidAuth. A missing header is a 401.
                val authHeader = call.request.headers["Authorization"] ?: run {
                    call.respond(HttpStatusCode.Unauthorized)
                    return@post
                }
                // removePrefix leaves the value unchanged when it does not start with "Bearer ".
                // The token is trimmed either way and then checked against the query email by
                // verifyAuthToken.
                val token = authHeader.removePrefix("Bearer ").trim()
                if (!verifyAuthToken(token, email)) {
                    call.respond(HttpStatusCode.Unauthorized)
                    return@post
                }

                // Each row missing a field gets a default: id becomes an empty string, isActive
                // becomes true, and model, providers and baseUrl receive the fixed strings below.
                // apiKey is copied as given, including null.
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
                // The whole submitted list is handed to replaceOcrConfigs, including an empty list
                // when rows is empty. The message reports the number of rows received.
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
            // The local promotion table is checked first. A code already stored there gets a 200
            // whose body carries an error field, and the external gateway is not called.
            val existing = registryService.promotionDao().getByKodePromo(code)
            if (existing != null) {
                call.respond(HttpStatusCode.OK, mapOf("error" to "Kode promo sudah digunakan"))
                return@get
            }

            // A fresh client is built for each request. The finally below closes it even when the
            // call or the body read throws.
            val client = HttpClient {
                install(ContentNegotiation) {
                    json(Json { ignoreUnknownKeys = true })
                }
            }
            try {
                // The code goes out as a query parameter, and the gateway's status and body text
                // are relayed unchanged.
                val externalResponse = client.get("$gatewayUrl/api/activation/lookup") {
                    parameter("code", code)
                    accept(ContentType.Application.Json)
                }

                val body = externalResponse.bodyAsText()

                // The content type is always set to JSON, whatever type the gateway actually
                // returned.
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
            // phone and otp are required, while appName falls back to "KeikoPOS". Unlike the
            // message route below, this route performs no auth check.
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
                val externalResponse = client.post("$gatewayUrl/api/whatsapp/otp") {
                    contentType(ContentType.Application.Json)
                    accept(ContentType.Application.Json)
                    // The Map<String, String> body is serialized as JSON by the client's
                    // ContentNegotiation plugin, since the content type is set to JSON just above.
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
            // In these error maps success is the string "false", not a boolean, because every map
            // value here is a String.
            call.respond(HttpStatusCode.InternalServerError, mapOf("success" to "false", "error" to e.message))
        }
    }

    // WhatsApp: Proxy POST /api/whatsapp/message ke server eksternal
    post("/api/whatsapp/message") {
        try {
            // The email used for auth comes from the JSON body rather than the query string. A
            // missing email is passed as an empty string.
            val request = call.receive<Map<String, String>>()
            // The sender is the tenant account named by "email", with its login token
            if (!requireValidAuth(call, request["email"] ?: "")) {
                call.respond(HttpStatusCode.Unauthorized)
                return@post
            }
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
                val externalResponse = client.post("$gatewayUrl/api/whatsapp/message") {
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

/** The /api/Auth routes: sign-up with OTP, login, password reset and the subscription. */
fun Route.installAuthRoutes(registryService: RegistryService, otpService: OtpService) {
    // Both helpers register on the same /api/Auth route, so their relative paths must not collide
    // with each other.
    installSignUpRoutes(otpService, registryService, this)
    installAccountRoutes(registryService, otpService, this)
}

// Route-registration helpers that attach endpoint handlers for OTP, registry and related
// resources to a Route.

private fun installSignUpRoutes(otpService: OtpService, registryService: RegistryService, route: Route) {
    route.post("/send-otp", sendOtpHandler(otpService))
    // This "/Sync" is registered on a different Route than the "/Sync" in
    // installEntitySyncRoutes. Both can exist as long as the two parent routes resolve to
    // different paths. On one shared parent they would conflict.
    route.get("/Sync", userMasterSyncHandler(registryService))
    // This {email} parameter belongs to the /api/Auth/Email path. It is separate from the tenant
    // prefix captured by the top-level "/{email}" block.
    route.get("/Email/{email}", userMasterByEmailHandler(registryService))
    route.post("/verify-otp", verifyOtpHandler(otpService))
    route.post("/register-with-otp", registerWithOtpHandler(otpService, registryService))
}

private fun installAccountRoutes(registryService: RegistryService, otpService: OtpService, route: Route) {
    route.post("/login-master", loginMasterHandler(registryService))
    route.post("/reset-password-request", resetPasswordRequestHandler(registryService, otpService))
    route.post("/reset-password", resetPasswordHandler(otpService, registryService))
    route.post("/update-subscription", updateSubscriptionHandler(registryService))
    route.post("/refresh-license", refreshLicenseHandler(registryService))
}

/**
 * Registered on the /{email}/{entity} route, so this handler serves GET /{email}/{entity}/Sync.
 */
private fun installEntitySyncRoutes(registryService: RegistryService, route: Route) {
    route.get("/Sync", entitySyncHandler(registryService))
}

/**
 * get and post with no path attach to the parent route itself. So a GET or POST to the parent path
 * reaches barangListHandler or barangUpsertHandler, not a child segment.
 */
private fun installBarangRoutes(registryService: RegistryService, route: Route) {
    route.get(barangListHandler(registryService))
    route.get("/VList", barangVarianListHandler(registryService))
    route.get("/VByKode/{kode}", barangVarianByKodeHandler(registryService))
    route.get("/Paged", barangPagedHandler(registryService))
    route.get("/Filtered", barangFilteredHandler(registryService))
    route.get("/Count", barangCountHandler(registryService))
    route.get("/TotalCount", barangTotalCountHandler(registryService))
    route.get("/Kode/{kode}", barangByKodeHandler(registryService))
    route.post(barangUpsertHandler(registryService))
    route.post("/Batch", barangBatchHandler(registryService))
    // Only DELETE uses a bare /{id}. The GET children are constant paths or sit under /Kode and
    // /VByKode, so every GET path listed here maps to one handler.
    route.delete("/{id}", barangDeleteHandler(registryService))
}

private fun installBarangVarianRoutes(registryService: RegistryService, route: Route) {
    // Relative to its parent, this serves /{email}/BarangVarian/Barang/{kode}. It is not the
    // /{email}/Barang group.
    route.get("/Barang/{kode}", barangVarianByBarangHandler(registryService))
    route.post(barangVarianUpsertHandler(registryService))
}

private fun installBarangMultiPriceRoutes(registryService: RegistryService, route: Route) {
    route.get("/Barang/{kode}", barangMultiPriceByBarangHandler(registryService))
    route.post("/Batch", barangMultiPriceBatchHandler(registryService))
}

private fun installBarangUnitRoutes(registryService: RegistryService, route: Route) {
    // ByKode and ByBarcode carry no path parameter, so their handlers read their lookup values
    // from somewhere other than the path.
    route.get("/ByKode", barangUnitByKodeHandler(registryService))
    route.get("/ByBarcode", barangUnitByBarcodeHandler(registryService))
    route.post("/Batch", barangUnitBatchHandler(registryService))
}

private fun installSupplierRoutes(registryService: RegistryService, route: Route) {
    route.get(supplierListHandler(registryService))
    route.get("/Paged", supplierPagedHandler(registryService))
    route.get("/Filtered", supplierFilteredHandler(registryService))
    route.get("/Count", supplierCountHandler(registryService))
    route.get("/Kode/{kode}", supplierByKodeHandler(registryService))
    route.post(supplierUpsertHandler(registryService))
    route.post("/Batch", supplierBatchHandler(registryService))
    route.delete("/{id}", supplierDeleteHandler(registryService))
}

private fun installCustomerRoutes(registryService: RegistryService, route: Route) {
    route.get(customerListHandler(registryService))
    route.get("/Paged", customerPagedHandler(registryService))
    route.get("/Filtered", customerFilteredHandler(registryService))
    route.get("/Count", customerCountHandler(registryService))
    route.get("/Kode/{kode}", customerByKodeHandler(registryService))
    route.post(customerUpsertHandler(registryService))
    route.post("/Batch", customerBatchHandler(registryService))
    route.delete("/{id}", customerDeleteHandler(registryService))
}

private fun installLokasiRoutes(registryService: RegistryService, route: Route) {
    route.get(lokasiListHandler(registryService))
    route.post(lokasiUpsertHandler(registryService))
    route.post("/Batch", lokasiBatchHandler(registryService))
    route.delete("/{id}", lokasiDeleteHandler(registryService))
}

private fun installBoundedDeviceRoutes(registryService: RegistryService, route: Route) {
    // The only route is a POST to /{email}/BoundedDevice itself.
    route.post(boundedDeviceRegisterHandler(registryService))
}

private fun installJenisRoutes(registryService: RegistryService, route: Route) {
    route.get(jenisListHandler(registryService))
    route.post(jenisUpsertHandler(registryService))
    route.post("/Batch", jenisBatchHandler(registryService))
    route.delete("/{id}", jenisDeleteHandler(registryService))
}

private fun installUsersRoutes(registryService: RegistryService, route: Route) {
    route.get(usersListHandler(registryService))
    route.get("/Active", usersActiveHandler(registryService))
    route.post(usersUpsertHandler(registryService))
    route.post("/Batch", usersBatchHandler(registryService))
}

private fun installStockRoutes(registryService: RegistryService, route: Route) {
    route.get(stockListHandler(registryService))
    route.get("/Filtered", stockFilteredHandler(registryService))
    route.post(stockUpsertHandler(registryService))
    route.post("/Batch", stockBatchHandler(registryService))
}

private fun installPerusahaanRoutes(registryService: RegistryService, route: Route) {
    route.get(perusahaanListHandler(registryService))
}

private fun installHakAksesRoutes(registryService: RegistryService, route: Route) {
    route.get(hakAksesListHandler(registryService))
    route.post(hakAksesUpsertHandler(registryService))
    route.delete("/{id}", hakAksesDeleteHandler(registryService))
}

private fun installAkunRoutes(registryService: RegistryService, route: Route) {
    route.get(akunListHandler(registryService))
}

private fun installKasMasukRoutes(registryService: RegistryService, route: Route) {
    route.get("/Paged", kasMasukPagedHandler(registryService))
    route.post(kasMasukUpsertHandler(registryService))
    route.post("/Batch", kasMasukBatchHandler(registryService))
}

private fun installProductionResultRoutes(registryService: RegistryService, route: Route) {
    route.post(productionResultSaveHandler(registryService))
    route.post("/Batch", productionResultBatchHandler(registryService))
}

private fun installKasKeluarRoutes(registryService: RegistryService, route: Route) {
    route.get("/Paged", kasKeluarPagedHandler(registryService))
    route.post(kasKeluarUpsertHandler(registryService))
    route.post("/Batch", kasKeluarBatchHandler(registryService))
    route.delete("/{id}", kasKeluarDeleteHandler(registryService))
    // Undelete is a POST on /Undelete/{id}, paired with DELETE /{id}, so a removed entry can be
    // restored through the same key.
    route.post("/Undelete/{id}", kasKeluarUndeleteHandler(registryService))
}

private fun installBeliRoutes(registryService: RegistryService, route: Route) {
    route.get("/Paged", beliPagedHandler(registryService))
    route.get("/Details/{noTrx}", beliDetailsHandler(registryService))
    // POST /Details/Batch and GET /Details/{noTrx} differ by method. A GET to /Details/Batch
    // therefore reaches beliDetailsHandler with noTrx equal to "Batch".
    route.post("/Details/Batch", beliDetailsBatchHandler(registryService))
    route.post(beliUpsertHandler(registryService))
    route.post("/Batch", beliBatchHandler(registryService))
    // Beli is keyed by noTrx for delete and undelete, whereas most other groups use id.
    route.delete("/{noTrx}", beliDeleteHandler(registryService))
    route.post("/Undelete/{noTrx}", beliUndeleteHandler(registryService))
}

private fun installJualRoutes(registryService: RegistryService, route: Route) {
    route.get("/Paged", jualPagedHandler(registryService))
    route.get("/Details/{noTrx}", jualDetailsHandler(registryService))
    // Jual follows the same layout as Beli: GET /Details/{noTrx} and POST /Details/Batch differ
    // only by method.
    route.post("/Details/Batch", jualDetailsBatchHandler(registryService))
    route.post(jualUpsertHandler(registryService))
    route.post("/Batch", jualBatchHandler(registryService))
    route.delete("/{noTrx}", jualDeleteHandler(registryService))
    route.post("/Undelete/{noTrx}", jualUndeleteHandler(registryService))
}

private fun installPiutangRoutes(registryService: RegistryService, route: Route) {
    route.get("/Paged", piutangPagedHandler(registryService))
    route.post(piutangUpsertHandler(registryService))
    route.post("/Batch", piutangBatchHandler(registryService))
}

private fun installHutangRoutes(registryService: RegistryService, route: Route) {
    route.get("/Paged", hutangPagedHandler(registryService))
    route.post(hutangUpsertHandler(registryService))
    route.post("/Batch", hutangBatchHandler(registryService))
}

/**
 * TransferStock deletes and undeletes by id but fetches details by noTrx, so a caller needs both
 * keys.
 */
private fun installTransferStockRoutes(registryService: RegistryService, route: Route) {
    route.get(transferStockListHandler(registryService))
    route.get("/Paged", transferStockPagedHandler(registryService))
    route.get("/Details/{noTrx}", transferStockDetailsHandler(registryService))
    route.post(transferStockUpsertHandler(registryService))
    route.post("/Batch", transferStockBatchHandler(registryService))
    route.delete("/{id}", transferStockDeleteHandler(registryService))
    route.post("/Undelete/{id}", transferStockUndeleteHandler(registryService))
}
