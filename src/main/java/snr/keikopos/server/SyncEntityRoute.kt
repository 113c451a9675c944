/*
 * Serves a per-tenant delta sync: the request path names a tenant email and an entity type, and
 * the handler returns that entity's rows that changed after the client's last known version. The
 * syncEntityRoute handler checks access first, then finds the tenant database, and only then reads
 * the query parameters that control what gets returned. It passes the version and an age cutoff to
 * fetchEntityRows, which picks the DAO query and the model mapper from the lowercased entity name.
 * entitySyncHandler wraps the handler as a Ktor RoutingHandler so registryService is captured once
 * at route setup.
 */
package snr.keikopos.server

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.RoutingHandler
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.toModel
import snr.keikopos.models.toModel
import snr.keikopos.models.toUnitModel
import snr.keikopos.models.toVarianModel

/**
 * The steps run in a fixed order (auth, tenant lookup, query parameters, fetch), so an
 * unauthorized caller gets 401 before the tenant database is touched. Only the fetch and the
 * response are inside the try block.
 */
private suspend fun RoutingContext.syncEntityRoute(registryService: RegistryService) {
    // The !! throws if the path has no email segment, so the handler relies on the route pattern
    // always binding it.
    val email      = call.parameters["email"]!!
    // This value is passed to fetchEntityRows unchanged and lowercased there, so "Beli" and "beli"
    // select the same branch.
    val entityName = call.parameters["entity"]!!   // misal: "beli", "barang", "supplier", dst
    // Access is checked against the email from the path, so a caller can only sync the tenant it
    // is authorized for.
    if (!requireValidAuth(call, email)) {
        // Returning right after the 401 keeps the rest of the handler from running, including the
        // tenant lookup.
        call.respond(io.ktor.http.HttpStatusCode.Unauthorized)
        return
    }

    // Ambil lastVersion dari query param, default=0 agar delta dari awal
    val lastVersion = call.request.queryParameters["lastVersion"]?.toLongOrNull() ?: 0L

    // 1) Ambil DB tenant
    val tenantDb = registryService.getTenantDb(email)
    // A null result means no database is registered for this email. The handler answers 404
    // instead of going on with a null database.
    if (tenantDb == null) {
        // Uses 404 rather than 500 because a missing tenant is a lookup miss, not a server error.
        call.respond(io.ktor.http.HttpStatusCode.NotFound)
        return
    }
    // Covers both the DAO query and the serialization in call.respond, so a failure in either
    // becomes a 500 text reply.
    try {
        // A missing or non-numeric maxAgeDays falls back to 60 days. The value is a Long, so the
        // day-to-millisecond product below is computed in Long arithmetic.
        val maxAgeDays = call.request.queryParameters["maxAgeDays"]?.toLongOrNull() ?: 60L
        // For the default of 60 days, 60 * 86,400,000 gives 5,184,000,000 ms, and the cutoff is
        // now minus that. A negative maxAgeDays pushes the cutoff into the future. Only branches
        // that call selectAfterWithCutoff use this value.
        val cutoffMs = System.currentTimeMillis() - (maxAgeDays * 24 * 60 * 60 * 1000)
        // 2) Panggil fungsi bantuan untuk query data sesuai tipe entity
        // Kita perlu mapping entityName -> DAO
        val rowsBeingReturned = fetchEntityRows(
            db = tenantDb,
            entityName = entityName,
            lastVersion = lastVersion,
            cutoffTimestamp = cutoffMs
        )

        // The list is typed List<Any>, so how it is serialized depends on each model's runtime
        // type. An unknown entity name gets the else branch's empty list and returns success with
        // no rows, not an error status.
        call.respond(rowsBeingReturned)

    } catch (e: Exception) {
        // Prints the trace to standard error before the client gets a reply, so the failure stays
        // visible on the server side.
        e.printStackTrace()
        // The status is set before respond so the text body that follows goes out with 500 rather
        // than the default 200.
        call.response.status(io.ktor.http.HttpStatusCode.InternalServerError)
        // The reply body is plain text with the entity name and the exception message, not the
        // JSON list a successful call returns.
        call.respond("Error syncing $entityName: ${e.message}")
    }
}

/** GET /{email}/{entity}/Sync. */
internal fun entitySyncHandler(registryService: RegistryService): RoutingHandler = { syncEntityRoute(registryService) }

// 3) Dispatch entity -> DAO
//    Return sebagai 'List<Any>' (untuk menghindari generic complication)
private suspend fun fetchEntityRows(
    db: KeikoDatabase,
    entityName: String,
    lastVersion: Long,
    cutoffTimestamp: Long
): List<Any> {
    // Matching is case-insensitive. Transactional entities use selectAfterWithCutoff, which
    // filters by both version and the age cutoff. Master data uses selectAfter, which filters by
    // version only. Lookup tables such as akun* and connectedaccount use selectAllList, which
    // ignores lastVersion and returns the full table on every call.
    return when (entityName.lowercase()) {
        // DATA SEBAGIAN (DIBATASI DAN_ATAU SAAT AKTIF SAJA)
        "beli" -> db.beliDao()
            .selectAfterWithCutoff(lastVersion, cutoffTimestamp)
            .map { it.toModel() }

        "jual" -> db.jualDao()
            .selectAfterWithCutoff(lastVersion, cutoffTimestamp)
            .map { it.toModel() }

        "returbeli" -> db.returBeliDao().selectAfterWithCutoff(lastVersion, cutoffTimestamp).map { it.toModel() }
        "returjual" -> db.returJualDao().selectAfterWithCutoff(lastVersion, cutoffTimestamp).map { it.toModel() }
        "transferstock" -> db.transferStockDao().selectAfterWithCutoff(lastVersion, cutoffTimestamp).map { it.toModel() }
        "stockopname"   -> db.stockOpnameDao().selectAfterWithCutoff(lastVersion, cutoffTimestamp).map { it.toModel() }
        "stockuse"      -> db.stockUseDao().selectAfterWithCutoff(lastVersion, cutoffTimestamp).map { it.toModel() }
        "productionorder" -> db.productionOrderDao().selectAfterWithCutoff(lastVersion, cutoffTimestamp).map { it.toModel() }

        "jurnalhead" -> db.jurnalHeadDao()
            .selectAfterWithCutoff(lastVersion, cutoffTimestamp)
            .map { it.toModel() }

        "jurnaldetail" -> db.jurnalDetailDao()
            .selectAfterWithCutoff(lastVersion, cutoffTimestamp)
            .map { it.toModel() }

        "kaskeluar" -> db.kasKeluarDao()
            .selectAfterWithCutoff(lastVersion, cutoffTimestamp)
            .map { it.toModel() }

        "kasmasuk" -> db.kasMasukDao()
            .selectAfterWithCutoff(lastVersion, cutoffTimestamp)
            .map { it.toModel() }

        "piutang" -> db.piutangDao()
            .selectAfterWithCutoff(lastVersion, cutoffTimestamp)
            .map { it.toModel() }

        "hutang" -> db.hutangDao()
            .selectAfterWithCutoff(lastVersion, cutoffTimestamp)
            .map { it.toModel() }

        "expedisi" -> db.expedisiDao()
            .selectAfter(lastVersion)
            .map { it.toModel() }

        "r_sales_dailyuser" -> db.dailyUserDao()
            .selectAfter(lastVersion)
            .map { it.toModel() }

        "biayaoperasional" -> db.biayaOperasionalDao()
            .selectAfterWithCutoff(lastVersion, cutoffTimestamp)
            .map { it.toModel() }

        // DATA LAINNYA (DIBAWA SELURUHNYA KETIKA LASTUPDATE)
        "akuncategory" -> db.akunCategoryDao()
            .selectAllList()
            .map { it.toModel() }

        "akungroup" -> db.akunGroupDao()
            .selectAllList()                  // tanpa lastChanged
            .map { it.toModel() }

        "akun" -> db.akunDao()
            .selectAllList()                  // <<< penting: refresh semua akun
            .map { it.toModel() }

        "akunheader" -> db.akunHeaderDao()
            .selectAllList()
            .map { it.toModel() }

        "perusahaan" -> db.perusahaanDao()
            .selectAfter(lastVersion)
            .map { it.toModel() }

        "supplier" -> db.supplierDao()
            .selectAfter(lastVersion)
            .map { it.toModel() }

        "customer" -> db.customerDao()
            .selectAfter(lastVersion)
            .map { it.toModel() }

        "barang" -> db.barangDao()
            .selectAfter(lastVersion)
            .map { it.toModel() }

        "barangvarian" -> db.barangVarianDao()
            .selectAfter(lastVersion)
            .map { it.toVarianModel() }

        "barangunit" -> db.barangUnitDao()
            .selectAfter(lastVersion)
            .map { it.toUnitModel() }

        "lokasi" -> db.lokasiDao()
            .selectAfter(lastVersion)
            .map { it.toModel() }

        "stock" -> db.stockDao()
            .selectAfter(lastVersion)
            .map { it.toModel() }

        "hakakses" -> db.hakAksesDao()
            .selectAfter(lastVersion)
            .map { it.toModel() }

        "users" -> db.userDao()
            .selectAfter(lastVersion)
            .map { it.toModel() }

        "biaya" -> db.biayaDao()
            .selectAfter(lastVersion)
            .map { it.toModel() }

        "connectedaccount" -> db.connectedAccountDao()
            .selectAllList()        // sync semua
            .map { it.toModel() }


        "jenis" -> db.jenisDao()
            .selectAfter(lastVersion)
            .map { it.toModel() }

        "uangmukasupplier" -> db.uangMukaSupplierDao()
            .selectAfter(lastVersion)
            .map { it.toModel() }

        "hutangexpedisi" -> db.hutangExpedisiDao()
            .selectAfter(lastVersion)
            .map { it.toModel() }

        "edc" -> db.edcDao()
            .selectAfter(lastVersion)
            .map { it.toModel() }

        "bilyetgiro" -> db.bilyetGiroDao()
            .selectAfter(lastVersion)
            .map { it.toModel() }

        "billofmaterials" -> db.billOfMaterialsDao()
            .selectAfter(lastVersion)
            .map { it.toModel() }

        "productionmaterialuse" -> db.productionMaterialUseDao()
            .selectAfter(lastVersion)
            .map { it.toModel() }

        "productionresult" -> db.productionResultDao()
            .selectAfter(lastVersion)
            .map { it.toModel() }

        "barangmultiprice" -> db.barangMultiPriceDao()
            .selectAfter(lastVersion)
            .map { it.toModel() }

        "saldoakun" -> db.saldoAkunDao()
            .selectAfter(lastVersion)
            .map { it.toModel() }

        "boundeddevice" -> db.boundedDeviceDao()
            .selectAfter(lastVersion)
            .map { it.toModel() }

        else -> {
            // fallback jika entity tidak dikenal
            emptyList()
        }
    }
}
