/*
 * Handles a batch of suppliers the way the single-supplier route handles one: it resolves the
 * tenant database from the email path parameter and answers 404 if there is none. Each supplier is
 * stamped with the current time and isDirty 1, then all of them go to syncSuppliersWithTriggers
 * together with the DAO.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.syncSuppliersWithTriggers
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.toEntity
import kotlin.reflect.typeOf

internal suspend fun RoutingContext.upsertSuppliers(registryService: RegistryService) {
    val tenantEmail = call.parameters["email"]!!
    val db = registryService.getTenantDb(tenantEmail)

    if (db == null) {
        call.respond(HttpStatusCode.NotFound)
        return
    }

    // A null body throws, but an empty list is not null and still passes through.
    val models = call.receiveNullable<List<SupplierModel>>()
        ?: throw CannotTransformContentToTypeException(typeOf<List<SupplierModel>>())
    val dao = db.supplierDao()
    // System.currentTimeMillis runs once per element, so stamps within one batch can differ by a
    // few milliseconds.
    syncSuppliersWithTriggers(models.map {  it.toEntity().copy(
        updatedAt = System.currentTimeMillis(),
        isDirty = 1
    )}, dao)

    // 200 is sent only after the sync returns; an exception there skips it.
    call.respond(HttpStatusCode.OK)
}
