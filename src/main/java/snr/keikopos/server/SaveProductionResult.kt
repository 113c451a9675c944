/*
 * Stores one production result in the tenant database chosen by the "email" path parameter. The
 * JSON body becomes an entity, is stamped with the current time as updatedAt, and is upserted.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.typeOf
import snr.keikopos.models.ProductionResultModel
import snr.keikopos.models.toEntity

suspend fun RoutingContext.saveProductionResult(registryService: RegistryService) {
    // The !! throws outside the try block if the parameter is missing, so that failure is not
    // caught here.
    val email = call.parameters["email"]!!
    val appDatabase = registryService.getTenantDb(email)

    if (appDatabase == null) {
        call.respond(HttpStatusCode.NotFound)
        return
    }

    try {
        // A null body is turned into a conversion error so that it gets the same 500 reply as
        // malformed input.
        val productionResult = call.receiveNullable<ProductionResultModel>()
            ?: throw CannotTransformContentToTypeException(typeOf<ProductionResultModel>())

        val productionResultDao = appDatabase.productionResultDao()

        val resultToUpsert = productionResult.toEntity().copy(updatedAt = System.currentTimeMillis())

        productionResultDao.upsert(resultToUpsert)

        call.response.status(HttpStatusCode.OK)
        call.respond(mapOf("status" to "success"))
    } catch (e: Exception) {
        call.response.status(HttpStatusCode.InternalServerError)
        call.respond("Error saving ProductionResult: ${e.message}")
    }
}
