/*
 * Works like the delete handler but writes status 0 onto the transfer-stock head found by id,
 * after finding the tenant database from the email parameter; a missing tenant gets 404.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.TransferStockDao

class TransferStockUndeleteHandler(private val registryService: RegistryService) {
    suspend operator fun invoke(context: RoutingContext) {
        val email = context.call.parameters["email"]!!
        val id = context.call.parameters["id"]!!
        val db = registryService.getTenantDb(email)
        if (db == null) {
            context.call.respond(HttpStatusCode.NotFound)
            return
        }
        val dao: TransferStockDao = db.transferStockDao()
        // Copying the stored head keeps its other fields, and an unknown id still gets 200 OK.
        dao.selectHeadById(id)?.let { dao.upsertHead(it.copy(status = 0)) }
        context.call.respond(HttpStatusCode.OK)
    }
}
