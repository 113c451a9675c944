/*
 * Starts a Netty server and wires it together. module reads settings from the environment, falling
 * back to the file-level defaults, and writes the chosen gateway and secret back into the shared
 * variables that authToken reads. It then builds the services and installs the routes.
 */
package snr.keikopos.server

import io.ktor.serialization.jackson.jackson
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import java.io.File
import java.util.UUID

/** Base of the gateway's activation and WhatsApp calls (POS_GATEWAY_URL). */
internal var gatewayUrl = "https://pos-gateway.example"

/** Signs login tokens (AUTH_SECRET). */
internal var authSecret = UUID.randomUUID().toString()

fun main() {
    // If PORT is set it must be numeric, or toInt throws.
    embeddedServer(Netty, port = System.getenv("PORT")?.toInt() ?: 8080) { module() }.start(wait = true)
}

/** The whole server: settings, services and routes. */
fun Application.module(
    dataDir: File = File(System.getenv("DATA_DIR") ?: "data"),
    gateway: String = System.getenv("POS_GATEWAY_URL") ?: gatewayUrl,
    secret: String = System.getenv("AUTH_SECRET") ?: authSecret,
) {
    dataDir.mkdirs()
    gatewayUrl = gateway
    // Without AUTH_SECRET the fallback is a new random UUID at each start, so tokens issued before
    // a restart stop matching.
    authSecret = secret
    install(ContentNegotiation) { jackson() }
    val registryService = RegistryService(dataDir)
    routing {
        installRoutes(registryService, OtpService(gateway), dataDir, RenewalService(registryService, gateway), OcrProxyService())
    }
}
