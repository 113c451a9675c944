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

private fun <T> all(r: RegistryService, dao: Dao<T>) = onTable(r, dao) { call.respond<Any>(it.selectAll()) }

private fun <T> paged(r: RegistryService, dao: Dao<T>) = onTable(r, dao) {
    call.respond<Any>(it.page(call.parameters["page"]?.toIntOrNull() ?: 0, call.parameters["size"]?.toIntOrNull() ?: 50))
}

private fun <T> filtered(r: RegistryService, dao: Dao<T>) = onTable(r, dao) { call.respond<Any>(it.search(call.parameters["q"] ?: "")) }
private fun <T> count(r: RegistryService, dao: Dao<T>) = onTable(r, dao) { call.respond(it.search(call.parameters["q"] ?: "").size) }
private fun <T> totalCount(r: RegistryService, dao: Dao<T>) = onTable(r, dao) { call.respond(it.selectAll().size) }

/** Rows whose columns equal the named path or query parameters; a parameter left out filters nothing. */
private fun <T> where(r: RegistryService, dao: Dao<T>, vararg filters: Pair<String, String>) = onTable(r, dao) { t ->
    call.respond<Any>(t.where(filters.mapNotNull { (column, param) -> call.parameters[param]?.let { column to it } }))
}

/** The row whose [column] equals the [param] parameter, or 404. */
private fun <T> one(r: RegistryService, dao: Dao<T>, column: String, param: String) = onTable(r, dao) { t ->
    val row = t.where(listOf(column to call.parameters[param])).firstOrNull()
    if (row == null) call.respond(HttpStatusCode.NotFound) else call.respond<Any>(row)
}

private fun <T> upsert(r: RegistryService, dao: Dao<T>) = onTable(r, dao) { t ->
    t.upsert(rowJson.decodeFromString(t.serializer, call.receiveText()))
    call.respond(HttpStatusCode.OK)
}

private fun <T> batch(r: RegistryService, dao: Dao<T>) = onTable(r, dao) { t ->
    t.upsertAll(rowJson.decodeFromString(ListSerializer(t.serializer), call.receiveText()))
    call.respond(HttpStatusCode.OK)
}

private fun <T> delete(r: RegistryService, dao: Dao<T>) = onTable(r, dao) { t ->
    t.deleteByKey(call.parameters["id"])
    call.respond(HttpStatusCode.OK)
}

/** Sets the status of the head keyed by [param]: 1 deleted, 0 restored. */
private fun <T> status(r: RegistryService, dao: Dao<T>, param: String, value: Int) = onTable(r, dao) { t ->
    t.set("status", value, call.parameters[param])
    call.respond(HttpStatusCode.OK)
}

// /Barang
internal fun installRoutes8_2_8_1(r: RegistryService) = all(r) { barangDao() }
internal fun installRoutes8_2_8_2(r: RegistryService) = all(r) { barangVarianDao() }
internal fun installRoutes8_2_8_3(r: RegistryService) = one(r, { barangVarianDao() }, "kode", "kode")
internal fun installRoutes8_2_8_4(r: RegistryService) = paged(r) { barangDao() }
internal fun installRoutes8_2_8_5(r: RegistryService) = filtered(r) { barangDao() }
internal fun installRoutes8_2_8_6(r: RegistryService) = count(r) { barangDao() }
internal fun installRoutes8_2_8_7(r: RegistryService) = totalCount(r) { barangDao() }
internal fun installRoutes8_2_8_8(r: RegistryService) = one(r, { barangDao() }, "kode", "kode")
internal fun installRoutes8_2_8_9(r: RegistryService) = upsert(r) { barangDao() }
internal fun installRoutes8_2_8_10(r: RegistryService) = batch(r) { barangDao() }
internal fun installRoutes8_2_8_11(r: RegistryService) = delete(r) { barangDao() }
// /BarangVarian, /BarangMultiPrice, /BarangUnit
internal fun installRoutes8_2_9_1(r: RegistryService) = where(r, { barangVarianDao() }, "kodeBarang" to "kode")
internal fun installRoutes8_2_9_2(r: RegistryService) = upsert(r) { barangVarianDao() }
internal fun installRoutes8_2_10_1(r: RegistryService) = where(r, { barangMultiPriceDao() }, "kodeBarang" to "kode")
internal fun installRoutes8_2_10_2(r: RegistryService) = batch(r) { barangMultiPriceDao() }
internal fun installRoutes8_2_11_1(r: RegistryService) = where(r, { barangUnitDao() }, "kodeBarang" to "kode")
internal fun installRoutes8_2_11_2(r: RegistryService) = one(r, { barangUnitDao() }, "barcode", "barcode")
internal fun installRoutes8_2_11_3(r: RegistryService) = batch(r) { barangUnitDao() }
// /Supplier
internal fun installRoutes8_2_12_1(r: RegistryService) = all(r) { supplierDao() }
internal fun installRoutes8_2_12_2(r: RegistryService) = paged(r) { supplierDao() }
internal fun installRoutes8_2_12_3(r: RegistryService) = filtered(r) { supplierDao() }
internal fun installRoutes8_2_12_4(r: RegistryService) = count(r) { supplierDao() }
internal fun installRoutes8_2_12_5(r: RegistryService) = one(r, { supplierDao() }, "kode", "kode")
internal fun installRoutes8_2_12_6(r: RegistryService): RoutingHandler = { upsertSupplier(r) }
internal fun installRoutes8_2_12_7(r: RegistryService): RoutingHandler = { upsertSuppliers(r) }
internal fun installRoutes8_2_12_8(r: RegistryService) = delete(r) { supplierDao() }
// /Customer
internal fun installRoutes8_2_13_1(r: RegistryService) = all(r) { customerDao() }
internal fun installRoutes8_2_13_2(r: RegistryService) = paged(r) { customerDao() }
internal fun installRoutes8_2_13_3(r: RegistryService) = filtered(r) { customerDao() }
internal fun installRoutes8_2_13_4(r: RegistryService) = count(r) { customerDao() }
internal fun installRoutes8_2_13_5(r: RegistryService) = one(r, { customerDao() }, "kode", "kode")
internal fun installRoutes8_2_13_6(r: RegistryService) = upsert(r) { customerDao() }
internal fun installRoutes8_2_13_7(r: RegistryService) = batch(r) { customerDao() }
internal fun installRoutes8_2_13_8(r: RegistryService) = delete(r) { customerDao() }
// /Lokasi, /BoundedDevice, /Jenis
internal fun installRoutes8_2_14_1(r: RegistryService) = all(r) { lokasiDao() }
internal fun installRoutes8_2_14_2(r: RegistryService) = upsert(r) { lokasiDao() }
internal fun installRoutes8_2_14_3(r: RegistryService) = batch(r) { lokasiDao() }
internal fun installRoutes8_2_14_4(r: RegistryService) = delete(r) { lokasiDao() }
internal fun installRoutes8_2_15_1(r: RegistryService): RoutingHandler = { registerDevice(r) }
internal fun installRoutes8_2_19_1(r: RegistryService) = all(r) { jenisDao() }
internal fun installRoutes8_2_19_2(r: RegistryService) = upsert(r) { jenisDao() }
internal fun installRoutes8_2_19_3(r: RegistryService) = batch(r) { jenisDao() }
internal fun installRoutes8_2_19_4(r: RegistryService) = delete(r) { jenisDao() }
// /Users, /Stock, /Perusahaan, /HakAkses, /Akun
internal fun installRoutes8_2_23_1(r: RegistryService) = all(r) { userDao() }
internal fun installRoutes8_2_23_2(r: RegistryService) = onTable(r, { userDao() }) { call.respond<Any>(it.select("isActive = 1")) }
internal fun installRoutes8_2_23_3(r: RegistryService) = upsert(r) { userDao() }
internal fun installRoutes8_2_23_4(r: RegistryService) = batch(r) { userDao() }
internal fun installRoutes8_2_24_1(r: RegistryService) = all(r) { stockDao() }
internal fun installRoutes8_2_24_2(r: RegistryService) = where(r, { stockDao() }, "kodeBarang" to "kodeBarang", "kodeLokasi" to "kodeLokasi")
internal fun installRoutes8_2_24_3(r: RegistryService) = upsert(r) { stockDao() }
internal fun installRoutes8_2_24_4(r: RegistryService) = batch(r) { stockDao() }
internal fun installRoutes8_2_25_1(r: RegistryService) = all(r) { perusahaanDao() }
internal fun installRoutes8_2_26_1(r: RegistryService) = all(r) { hakAksesDao() }
internal fun installRoutes8_2_26_2(r: RegistryService) = upsert(r) { hakAksesDao() }
internal fun installRoutes8_2_26_3(r: RegistryService) = delete(r) { hakAksesDao() }
internal fun installRoutes8_2_27_1(r: RegistryService) = all(r) { akunDao() }
// /KasMasuk, /ProductionResult, /KasKeluar
internal fun installRoutes8_2_28_1(r: RegistryService) = paged(r) { kasMasukDao() }
internal fun installRoutes8_2_28_2(r: RegistryService) = upsert(r) { kasMasukDao() }
internal fun installRoutes8_2_28_3(r: RegistryService) = batch(r) { kasMasukDao() }
internal fun installRoutes8_2_29_1(r: RegistryService): RoutingHandler = { saveProductionResult(r) }
internal fun installRoutes8_2_29_2(r: RegistryService) = batch(r) { productionResultDao() }
internal fun installRoutes8_2_30_1(r: RegistryService) = paged(r) { kasKeluarDao() }
internal fun installRoutes8_2_30_2(r: RegistryService) = upsert(r) { kasKeluarDao() }
internal fun installRoutes8_2_30_3(r: RegistryService) = batch(r) { kasKeluarDao() }
internal fun installRoutes8_2_30_4(r: RegistryService) = status(r, { kasKeluarDao() }, "id", 1)
internal fun installRoutes8_2_30_5(r: RegistryService) = status(r, { kasKeluarDao() }, "id", 0)
// /Beli, /Jual
internal fun installRoutes8_2_31_1(r: RegistryService) = paged(r) { beliDao() }
internal fun installRoutes8_2_31_2(r: RegistryService) = where(r, { beliDetailDao() }, "noTrx" to "noTrx")
internal fun installRoutes8_2_31_3(r: RegistryService) = batch(r) { beliDetailDao() }
internal fun installRoutes8_2_31_4(r: RegistryService) = upsert(r) { beliDao() }
internal fun installRoutes8_2_31_5(r: RegistryService) = batch(r) { beliDao() }
internal fun installRoutes8_2_31_6(r: RegistryService) = status(r, { beliDao() }, "noTrx", 1)
internal fun installRoutes8_2_31_7(r: RegistryService) = status(r, { beliDao() }, "noTrx", 0)
internal fun installRoutes8_2_32_1(r: RegistryService) = paged(r) { jualDao() }
internal fun installRoutes8_2_32_2(r: RegistryService) = where(r, { jualDetailDao() }, "noTrx" to "noTrx")
internal fun installRoutes8_2_32_3(r: RegistryService) = batch(r) { jualDetailDao() }
internal fun installRoutes8_2_32_4(r: RegistryService) = upsert(r) { jualDao() }
internal fun installRoutes8_2_32_5(r: RegistryService) = batch(r) { jualDao() }
internal fun installRoutes8_2_32_6(r: RegistryService) = status(r, { jualDao() }, "noTrx", 1)
internal fun installRoutes8_2_32_7(r: RegistryService) = status(r, { jualDao() }, "noTrx", 0)
// /Piutang, /Hutang, /TransferStock
internal fun installRoutes8_2_33_1(r: RegistryService) = paged(r) { piutangDao() }
internal fun installRoutes8_2_33_2(r: RegistryService) = upsert(r) { piutangDao() }
internal fun installRoutes8_2_33_3(r: RegistryService) = batch(r) { piutangDao() }
internal fun installRoutes8_2_34_1(r: RegistryService) = paged(r) { hutangDao() }
internal fun installRoutes8_2_34_2(r: RegistryService) = upsert(r) { hutangDao() }
internal fun installRoutes8_2_34_3(r: RegistryService) = batch(r) { hutangDao() }
internal fun installRoutes8_2_35_1(r: RegistryService) = all(r) { transferStockDao() }
internal fun installRoutes8_2_35_2(r: RegistryService) = paged(r) { transferStockDao() }
internal fun installRoutes8_2_35_3(r: RegistryService) = where(r, { transferStockDetailDao() }, "noTrx" to "noTrx")
internal fun installRoutes8_2_35_4(r: RegistryService) = upsert(r) { transferStockDao() }
internal fun installRoutes8_2_35_5(r: RegistryService) = batch(r) { transferStockDao() }
internal fun installRoutes8_2_35_6(r: RegistryService): RoutingHandler = { TransferStockDeleteHandler(r)(this) }
internal fun installRoutes8_2_35_7(r: RegistryService): RoutingHandler = { TransferStockPostHandler(r)(this) }
