/*
 * Accepts a posted daily user for one tenant: authorization is checked first, then the database
 * lookup, and the body is read only after both succeed. The stored row's version is set from the
 * server clock, whatever the client sent.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.typeOf
import snr.keikopos.db.entities.toEntity
import snr.keikopos.models.RSalesDailyUser

/** Stores the posted daily user in the tenant database of the given email, stamped with the current time. */
suspend fun RoutingContext.upsertDailyUser(registryService: RegistryService) {
    val email = call.parameters["email"]!!
    if (!requireValidAuth(call, email)) {
        call.respond(HttpStatusCode.Unauthorized)
        return
    }
    val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
    // A null body raises a content-transformation exception instead of going on with no user.
    val remote = call.receiveNullable<RSalesDailyUser>() ?: throw CannotTransformContentToTypeException(typeOf<RSalesDailyUser>())

    // For example, a client version of 5 becomes the current epoch milliseconds, while copy keeps
    // every other converted field.
    val entity = remote.toEntity().copy(
        version = System.currentTimeMillis(),
    )

    db.dailyUserDao().upsert(entity)
    call.respond(HttpStatusCode.OK)
}
