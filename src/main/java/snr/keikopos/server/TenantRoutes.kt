/*
 * Builds Ktor RoutingHandler values for the tenant tables of the path email's database. A Dao is a
 * KeikoDatabase extension that picks one Table, and each generic builder wraps its work in
 * onTable, which looks the database up through RegistryService.getTenantDb and answers 404 when it
 * is null. The builders turn a Table into a response: listing, paging, searching, counting,
 * filtering by parameters, fetching one row, writing bodies decoded with rowJson, deleting or
 * setting status. The per-entity functions pair a builder with a Dao, and the few that need more
 * delegate to functions such as upsertSupplier, registerDevice or saveProductionResult.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.RoutingHandler
import kotlinx.serialization.builtins.ListSerializer
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.Table
import snr.keikopos.db.dao.rowJson

// The tenant data handlers: one builder a verb, the same in every group, and one line a handler.

private typealias Dao<T> = KeikoDatabase.() -> Table<T>

/** Runs [block] on the table of the path email's tenant; an email with no tenant database gets 404. */
private fun <T> onTable(r: RegistryService, dao: Dao<T>, block: suspend RoutingContext.(Table<T>) -> Unit): RoutingHandler = {
    val db = r.getTenantDb(call.parameters["email"]!!)
    if (db == null) call.respond(HttpStatusCode.NotFound) else block(db.dao())
}

/**
 * respond<Any> is spelled out because T is not reified in these generic builders, so the list is
 * passed as a plain value.
 */
private fun <T> all(r: RegistryService, dao: Dao<T>) = onTable(r, dao) { call.respond<Any>(it.selectAll()) }

private fun <T> paged(r: RegistryService, dao: Dao<T>) = onTable(r, dao) {
    // page defaults to 0 and size to 50, and non-numeric values fall back the same way; the tests
    // show pages counted from 0, e.g. page=1&size=1 over rows 1, 2, 3 returns row 2.
    call.respond<Any>(it.page(call.parameters["page"]?.toIntOrNull() ?: 0, call.parameters["size"]?.toIntOrNull() ?: 50))
}

/**
 * A missing q is passed to search as an empty string.
 */
private fun <T> filtered(r: RegistryService, dao: Dao<T>) = onTable(r, dao) { call.respond<Any>(it.search(call.parameters["q"] ?: "")) }
/**
 * The count is the size of the same search result Filtered returns, so both always agree for the
 * same q.
 */
private fun <T> count(r: RegistryService, dao: Dao<T>) = onTable(r, dao) { call.respond(it.search(call.parameters["q"] ?: "").size) }
/**
 * The total is taken from the size of selectAll, so every row is loaded to count it.
 */
private fun <T> totalCount(r: RegistryService, dao: Dao<T>) = onTable(r, dao) { call.respond(it.selectAll().size) }

/** Rows whose columns equal the named path or query parameters; a parameter left out filters nothing. */
private fun <T> where(r: RegistryService, dao: Dao<T>, vararg filters: Pair<String, String>) = onTable(r, dao) { t ->
    call.respond<Any>(t.where(filters.mapNotNull { (column, param) -> call.parameters[param]?.let { column to it } }))
}

/** The row whose [column] equals the [param] parameter, or 404. */
private fun <T> one(r: RegistryService, dao: Dao<T>, column: String, param: String) = onTable(r, dao) { t ->
    val row = t.where(listOf(column to call.parameters[param])).firstOrNull()
    // The builder has already looked the row up, so only a null result turns into 404.
    if (row == null) call.respond(HttpStatusCode.NotFound) else call.respond<Any>(row)
}

/**
 * The body is read as text and decoded against the table's own serializer, so this one builder
 * serves every row type.
 */
private fun <T> upsert(r: RegistryService, dao: Dao<T>) = onTable(r, dao) { t ->
    t.upsert(rowJson.decodeFromString(t.serializer, call.receiveText()))
    // The write answers a bare 200 with no body.
    call.respond(HttpStatusCode.OK)
}

/**
 * The body must be a JSON array of rows of the table's type; all of them go through upsertAll.
 */
private fun <T> batch(r: RegistryService, dao: Dao<T>) = onTable(r, dao) { t ->
    t.upsertAll(rowJson.decodeFromString(ListSerializer(t.serializer), call.receiveText()))
    call.respond(HttpStatusCode.OK)
}

/**
 * The row whose key equals the id path parameter is removed, unlike status below, which keeps it.
 */
private fun <T> delete(r: RegistryService, dao: Dao<T>) = onTable(r, dao) { t ->
    t.deleteByKey(call.parameters["id"])
    call.respond(HttpStatusCode.OK)
}

/** Sets the status of the head keyed by [param]: 1 deleted, 0 restored. */
private fun <T> status(r: RegistryService, dao: Dao<T>, param: String, value: Int) = onTable(r, dao) { t ->
    t.set("status", value, call.parameters[param])
    // The row stays, so paged and list routes still return it, with status 1 after delete and 0
    // after undelete.
    call.respond(HttpStatusCode.OK)
}

// /Barang
internal fun barangListHandler(r: RegistryService) = all(r) { barangDao() }
/**
 * The variant list and the lookup by kode use the variant table, not the barang table.
 */
internal fun barangVarianListHandler(r: RegistryService) = all(r) { barangVarianDao() }
internal fun barangVarianByKodeHandler(r: RegistryService) = one(r, { barangVarianDao() }, "kode", "kode")
internal fun barangPagedHandler(r: RegistryService) = paged(r) { barangDao() }
internal fun barangFilteredHandler(r: RegistryService) = filtered(r) { barangDao() }
internal fun barangCountHandler(r: RegistryService) = count(r) { barangDao() }
internal fun barangTotalCountHandler(r: RegistryService) = totalCount(r) { barangDao() }
/**
 * Column and parameter are both kode, so the parameter value is matched against the kode column.
 */
internal fun barangByKodeHandler(r: RegistryService) = one(r, { barangDao() }, "kode", "kode")
internal fun barangUpsertHandler(r: RegistryService) = upsert(r) { barangDao() }
internal fun barangBatchHandler(r: RegistryService) = batch(r) { barangDao() }
internal fun barangDeleteHandler(r: RegistryService) = delete(r) { barangDao() }
// /BarangVarian, /BarangMultiPrice, /BarangUnit
internal fun barangVarianByBarangHandler(r: RegistryService) = where(r, { barangVarianDao() }, "kodeBarang" to "kode")
internal fun barangVarianUpsertHandler(r: RegistryService) = upsert(r) { barangVarianDao() }
/**
 * The path parameter kode is matched against the kodeBarang column, so this lists the prices of
 * one item.
 */
internal fun barangMultiPriceByBarangHandler(r: RegistryService) = where(r, { barangMultiPriceDao() }, "kodeBarang" to "kode")
internal fun barangMultiPriceBatchHandler(r: RegistryService) = batch(r) { barangMultiPriceDao() }
/**
 * Here kode filters kodeBarang too, and since where reads call.parameters, the tests pass it as a
 * query parameter.
 */
internal fun barangUnitByKodeHandler(r: RegistryService) = where(r, { barangUnitDao() }, "kodeBarang" to "kode")
/**
 * A barcode answers a single unit row, or 404 when none matches.
 */
internal fun barangUnitByBarcodeHandler(r: RegistryService) = one(r, { barangUnitDao() }, "barcode", "barcode")
internal fun barangUnitBatchHandler(r: RegistryService) = batch(r) { barangUnitDao() }
// /Supplier
internal fun supplierListHandler(r: RegistryService) = all(r) { supplierDao() }
internal fun supplierPagedHandler(r: RegistryService) = paged(r) { supplierDao() }
internal fun supplierFilteredHandler(r: RegistryService) = filtered(r) { supplierDao() }
internal fun supplierCountHandler(r: RegistryService) = count(r) { supplierDao() }
internal fun supplierByKodeHandler(r: RegistryService) = one(r, { supplierDao() }, "kode", "kode")
/**
 * Supplier writes skip the upsert and batch builders, so any tenant lookup and response come from
 * upsertSupplier and upsertSuppliers.
 */
internal fun supplierUpsertHandler(r: RegistryService): RoutingHandler = { upsertSupplier(r) }
internal fun supplierBatchHandler(r: RegistryService): RoutingHandler = { upsertSuppliers(r) }
internal fun supplierDeleteHandler(r: RegistryService) = delete(r) { supplierDao() }
// /Customer
internal fun customerListHandler(r: RegistryService) = all(r) { customerDao() }
internal fun customerPagedHandler(r: RegistryService) = paged(r) { customerDao() }
internal fun customerFilteredHandler(r: RegistryService) = filtered(r) { customerDao() }
internal fun customerCountHandler(r: RegistryService) = count(r) { customerDao() }
internal fun customerByKodeHandler(r: RegistryService) = one(r, { customerDao() }, "kode", "kode")
internal fun customerUpsertHandler(r: RegistryService) = upsert(r) { customerDao() }
internal fun customerBatchHandler(r: RegistryService) = batch(r) { customerDao() }
internal fun customerDeleteHandler(r: RegistryService) = delete(r) { customerDao() }
// /Lokasi, /BoundedDevice, /Jenis
internal fun lokasiListHandler(r: RegistryService) = all(r) { lokasiDao() }
internal fun lokasiUpsertHandler(r: RegistryService) = upsert(r) { lokasiDao() }
internal fun lokasiBatchHandler(r: RegistryService) = batch(r) { lokasiDao() }
internal fun lokasiDeleteHandler(r: RegistryService) = delete(r) { lokasiDao() }
/**
 * Device registration is delegated whole to registerDevice, which decides its own answers.
 */
internal fun boundedDeviceRegisterHandler(r: RegistryService): RoutingHandler = { registerDevice(r) }
internal fun jenisListHandler(r: RegistryService) = all(r) { jenisDao() }
internal fun jenisUpsertHandler(r: RegistryService) = upsert(r) { jenisDao() }
internal fun jenisBatchHandler(r: RegistryService) = batch(r) { jenisDao() }
internal fun jenisDeleteHandler(r: RegistryService) = delete(r) { jenisDao() }
// /Users, /Stock, /Perusahaan, /HakAkses, /Akun
internal fun usersListHandler(r: RegistryService) = all(r) { userDao() }
/**
 * The isActive = 1 condition is fixed; no request parameter changes it.
 */
internal fun usersActiveHandler(r: RegistryService) = onTable(r, { userDao() }) { call.respond<Any>(it.select("isActive = 1")) }
internal fun usersUpsertHandler(r: RegistryService) = upsert(r) { userDao() }
internal fun usersBatchHandler(r: RegistryService) = batch(r) { userDao() }
internal fun stockListHandler(r: RegistryService) = all(r) { stockDao() }
/**
 * Each filter is optional, e.g. ?kodeBarang=BR1 alone filters only on kodeBarang, and no
 * parameters return every stock row.
 */
internal fun stockFilteredHandler(r: RegistryService) = where(r, { stockDao() }, "kodeBarang" to "kodeBarang", "kodeLokasi" to "kodeLokasi")
internal fun stockUpsertHandler(r: RegistryService) = upsert(r) { stockDao() }
internal fun stockBatchHandler(r: RegistryService) = batch(r) { stockDao() }
internal fun perusahaanListHandler(r: RegistryService) = all(r) { perusahaanDao() }
internal fun hakAksesListHandler(r: RegistryService) = all(r) { hakAksesDao() }
internal fun hakAksesUpsertHandler(r: RegistryService) = upsert(r) { hakAksesDao() }
internal fun hakAksesDeleteHandler(r: RegistryService) = delete(r) { hakAksesDao() }
internal fun akunListHandler(r: RegistryService) = all(r) { akunDao() }
// /KasMasuk, /ProductionResult, /KasKeluar
internal fun kasMasukPagedHandler(r: RegistryService) = paged(r) { kasMasukDao() }
internal fun kasMasukUpsertHandler(r: RegistryService) = upsert(r) { kasMasukDao() }
internal fun kasMasukBatchHandler(r: RegistryService) = batch(r) { kasMasukDao() }
internal fun productionResultSaveHandler(r: RegistryService): RoutingHandler = { saveProductionResult(r) }
internal fun productionResultBatchHandler(r: RegistryService) = batch(r) { productionResultDao() }
internal fun kasKeluarPagedHandler(r: RegistryService) = paged(r) { kasKeluarDao() }
internal fun kasKeluarUpsertHandler(r: RegistryService) = upsert(r) { kasKeluarDao() }
internal fun kasKeluarBatchHandler(r: RegistryService) = batch(r) { kasKeluarDao() }
/**
 * KasKeluar is never removed here: delete sets status 1 and undelete sets 0, keyed by the id
 * parameter.
 */
internal fun kasKeluarDeleteHandler(r: RegistryService) = status(r, { kasKeluarDao() }, "id", 1)
internal fun kasKeluarUndeleteHandler(r: RegistryService) = status(r, { kasKeluarDao() }, "id", 0)
// /Beli, /Jual
internal fun beliPagedHandler(r: RegistryService) = paged(r) { beliDao() }
/**
 * Details are the rows whose noTrx equals the noTrx parameter.
 */
internal fun beliDetailsHandler(r: RegistryService) = where(r, { beliDetailDao() }, "noTrx" to "noTrx")
internal fun beliDetailsBatchHandler(r: RegistryService) = batch(r) { beliDetailDao() }
internal fun beliUpsertHandler(r: RegistryService) = upsert(r) { beliDao() }
internal fun beliBatchHandler(r: RegistryService) = batch(r) { beliDao() }
/**
 * Beli and Jual heads are marked by noTrx rather than by id.
 */
internal fun beliDeleteHandler(r: RegistryService) = status(r, { beliDao() }, "noTrx", 1)
internal fun beliUndeleteHandler(r: RegistryService) = status(r, { beliDao() }, "noTrx", 0)
internal fun jualPagedHandler(r: RegistryService) = paged(r) { jualDao() }
internal fun jualDetailsHandler(r: RegistryService) = where(r, { jualDetailDao() }, "noTrx" to "noTrx")
internal fun jualDetailsBatchHandler(r: RegistryService) = batch(r) { jualDetailDao() }
internal fun jualUpsertHandler(r: RegistryService) = upsert(r) { jualDao() }
internal fun jualBatchHandler(r: RegistryService) = batch(r) { jualDao() }
internal fun jualDeleteHandler(r: RegistryService) = status(r, { jualDao() }, "noTrx", 1)
internal fun jualUndeleteHandler(r: RegistryService) = status(r, { jualDao() }, "noTrx", 0)
// /Piutang, /Hutang, /TransferStock
internal fun piutangPagedHandler(r: RegistryService) = paged(r) { piutangDao() }
internal fun piutangUpsertHandler(r: RegistryService) = upsert(r) { piutangDao() }
internal fun piutangBatchHandler(r: RegistryService) = batch(r) { piutangDao() }
internal fun hutangPagedHandler(r: RegistryService) = paged(r) { hutangDao() }
internal fun hutangUpsertHandler(r: RegistryService) = upsert(r) { hutangDao() }
internal fun hutangBatchHandler(r: RegistryService) = batch(r) { hutangDao() }
internal fun transferStockListHandler(r: RegistryService) = all(r) { transferStockDao() }
internal fun transferStockPagedHandler(r: RegistryService) = paged(r) { transferStockDao() }
internal fun transferStockDetailsHandler(r: RegistryService) = where(r, { transferStockDetailDao() }, "noTrx" to "noTrx")
internal fun transferStockUpsertHandler(r: RegistryService) = upsert(r) { transferStockDao() }
internal fun transferStockBatchHandler(r: RegistryService) = batch(r) { transferStockDao() }
/**
 * A new handler object is built on every request and invoked with this RoutingContext.
 */
internal fun transferStockDeleteHandler(r: RegistryService): RoutingHandler = { TransferStockDeleteHandler(r)(this) }
internal fun transferStockUndeleteHandler(r: RegistryService): RoutingHandler = { TransferStockUndeleteHandler(r)(this) }
