/*
 * Stores one supplier sent in the request body into the tenant database picked by the email path
 * parameter, stamping it with the server's current time and marking it dirty, then answers 200.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.toEntity
import kotlin.reflect.typeOf

internal suspend fun RoutingContext.upsertSupplier(registryService: RegistryService) {
    // The !! throws if the route supplies no email parameter.
    val tenantEmail = call.parameters["email"]!!
    val db = registryService.getTenantDb(tenantEmail)

    // An unknown tenant gets 404 before the body is read.
    if (db == null) {
        call.respond(HttpStatusCode.NotFound)
        return
    }

    // A null body becomes a conversion exception rather than a silent no-op.
    val model = call.receiveNullable<SupplierModel>()
        ?: throw CannotTransformContentToTypeException(typeOf<SupplierModel>())
    val dao = db.supplierDao()
    // The copy overwrites any client-sent updatedAt and isDirty values, so the server clock and a
    // dirty flag of 1 always win.
    dao.upsert(model.toEntity().copy(
        updatedAt = System.currentTimeMillis(),
        isDirty = 1
    ))
    call.respond(HttpStatusCode.OK)
}
