/*
 * Registers a device for the tenant named by the email path parameter, after an auth check and a
 * tenant database lookup. A device ID not yet stored is refused if its hardware ID was seen before
 * or the tier's cap is met. Known device IDs skip both checks and are refreshed.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.toEntity
import snr.keikopos.models.BoundedDeviceModel

suspend fun RoutingContext.registerDevice(registryService: RegistryService) {
    val email = call.parameters["email"]!!
    if (!requireValidAuth(call, email)) { call.respond(HttpStatusCode.Unauthorized); return }
    val db = registryService.getTenantDb(email)
    if (db == null) { call.respond(HttpStatusCode.NotFound); return }

    val model = call.receive<BoundedDeviceModel>()
    val tenant = registryService.getByEmail(email)
    // A missing tenant or type falls back to the "Small" tier.
    val tier = tenant?.type ?: "Small"
    val maxDevices = getMaxDevices(tier)
    // The count is read before the upsert, so with a cap of 5 and 5 active devices a sixth new
    // device is refused, since 5 >= 5.
    val activeCount = db.boundedDeviceDao().countActive()
    val existing = db.boundedDeviceDao().selectByDeviceId(model.deviceId)

    // A new device may not reuse a hardware ID that was registered before
    if (existing == null && !model.hardwareId.isNullOrBlank()) {
        val hwidUsed = db.boundedDeviceDao().countByHardwareId(model.hardwareId) > 0
        if (hwidUsed) {
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(mapOf("error" to "Device with this hardware ID was previously registered and cannot be re-registered"))
            return
        }
    }

    // Enforce device cap (0 = unlimited)
    if (existing == null && maxDevices > 0 && activeCount >= maxDevices) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(mapOf(
            "error" to "Device limit reached",
            "maxDevices" to maxDevices,
            "activeCount" to activeCount
        ))
        return
    }

    // Forces the device active and stamps lastSeen, whatever the request body held.
    val entity = model.toEntity().copy(lastSeen = System.currentTimeMillis(), isActive = 1)
    db.boundedDeviceDao().upsert(entity)
    call.respond(HttpStatusCode.OK)
}
