/*
 * Answers a sync request by checking authorization for the email path parameter, finding that
 * tenant's database and responding with the daily users past the client's last known version.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.toModel

/** Returns the tenant's daily users changed after the `lastVersion` query parameter (0 if missing or invalid). */
suspend fun RoutingContext.fetchDailyUsers(registryService: RegistryService) {
    val email = call.parameters["email"]!!
    if (!requireValidAuth(call, email)) {
        call.respond(HttpStatusCode.Unauthorized)
        return
    }
    val lastVersion = call.request.queryParameters["lastVersion"]?.toLongOrNull() ?: 0L
    // When no tenant database exists, the request ends with 404 before any query runs.
    val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)

    // Rows are converted to models before responding, so the body holds models rather than
    // database entities.
    val updates = db.dailyUserDao()
        .selectAfter(lastVersion)
        .map { it.toModel() }

    call.respond(updates)
}
