/*
 * Opens a tenant's SQLite file over JDBC and exposes one table object per row class.
 * DatabaseBuilder.build gets the connection and passes it to KeikoDatabase, whose field
 * initializers each construct a Table, or a subclass of it, on that one shared connection. Each
 * Table's init block runs CREATE TABLE IF NOT EXISTS, so constructing the database creates any
 * missing tables, in the order the fields are declared. The accessor functions return those same
 * instances, so every caller shares the same Table objects and the connection they lock on. After
 * close, calls through any of them fail.
 */
package snr.keikopos.db

import java.sql.Connection
import java.sql.DriverManager
import kotlinx.serialization.KSerializer
import snr.keikopos.db.dao.BoundedDeviceDao
import snr.keikopos.db.dao.Table
import snr.keikopos.db.dao.TransferStockDao
import snr.keikopos.db.entities.*

class DatabaseBuilder(private val path: String) {
    /** Opens the file; when its tables can't be made (not SQLite), the connection is closed before the error goes on. */
    fun build() = DriverManager.getConnection("jdbc:sqlite:$path").let { connection ->
        try { KeikoDatabase(connection) } catch (e: Exception) { connection.close(); throw e }
    }
}

/**
 * Only wraps the path; no connection opens until build is called, and each build call opens a new
 * connection with its own set of Table objects.
 */
fun getDatabaseBuilder(path: String) = DatabaseBuilder(path)

/** A tenant's SQLite database; opening it creates the tables that are missing. Table names are the sync keys. */
class KeikoDatabase(private val db: Connection) {
    // Passes no keys, so each table made here is keyed on the first property of its row class:
    // noTrx for beli, kode for akun, email for tenant_info.
    private fun <T> table(name: String, serializer: KSerializer<T>) = Table(db, name, serializer)

    // Field initializers run top to bottom during construction, so tables are created in this
    // order. If any CREATE throws, the constructor fails and DatabaseBuilder.build closes the
    // connection before rethrowing.
    private val tenantInfo = table("tenant_info", TenantInfoEntity.serializer()); fun tenantInfoDao() = tenantInfo
    private val beli = table("beli", BeliEntity.serializer()); fun beliDao() = beli
    private val beliDetail = table("belidetail", BeliDetailEntity.serializer()); fun beliDetailDao() = beliDetail
    private val jual = table("jual", JualEntity.serializer()); fun jualDao() = jual
    private val jualDetail = table("jualdetail", JualDetailEntity.serializer()); fun jualDetailDao() = jualDetail
    private val returBeli = table("returbeli", ReturBeliEntity.serializer()); fun returBeliDao() = returBeli
    private val returJual = table("returjual", ReturJualEntity.serializer()); fun returJualDao() = returJual
    // Built through its own subclass rather than table(); that subclass fixes the name
    // transferstock and adds the head-named helpers.
    private val transferStock = TransferStockDao(db); fun transferStockDao() = transferStock
    private val transferStockDetail = table("transferstockdetail", TransferStockDetailEntity.serializer()); fun transferStockDetailDao() = transferStockDetail
    private val stockOpname = table("stockopname", StockOpnameEntity.serializer()); fun stockOpnameDao() = stockOpname
    private val stockUse = table("stockuse", StockUseEntity.serializer()); fun stockUseDao() = stockUse
    private val productionOrder = table("productionorder", ProductionOrderEntity.serializer()); fun productionOrderDao() = productionOrder
    private val jurnalHead = table("jurnalhead", JurnalHeadEntity.serializer()); fun jurnalHeadDao() = jurnalHead
    private val jurnalDetail = table("jurnaldetail", JurnalDetailEntity.serializer()); fun jurnalDetailDao() = jurnalDetail
    private val kasKeluar = table("kaskeluar", KasKeluarEntity.serializer()); fun kasKeluarDao() = kasKeluar
    private val kasMasuk = table("kasmasuk", KasMasukEntity.serializer()); fun kasMasukDao() = kasMasuk
    private val piutang = table("piutang", PiutangEntity.serializer()); fun piutangDao() = piutang
    private val hutang = table("hutang", HutangEntity.serializer()); fun hutangDao() = hutang
    private val biayaOperasional = table("biayaoperasional", BiayaOperasionalEntity.serializer()); fun biayaOperasionalDao() = biayaOperasional
    // The table name r_sales_dailyuser differs from the accessor's name. Since table names are the
    // sync keys, changing the string here starts a new empty table and leaves existing rows under
    // the old name in files already created.
    private val dailyUser = table("r_sales_dailyuser", DailyUserEntity.serializer()); fun dailyUserDao() = dailyUser
    private val akunCategory = table("akuncategory", AkunCategoryEntity.serializer()); fun akunCategoryDao() = akunCategory
    private val akunGroup = table("akungroup", AkunGroupEntity.serializer()); fun akunGroupDao() = akunGroup
    private val akunHeader = table("akunheader", AkunHeaderEntity.serializer()); fun akunHeaderDao() = akunHeader
    private val akun = table("akun", AkunEntity.serializer()); fun akunDao() = akun
    private val connectedAccount = table("connectedaccount", ConnectedAccountEntity.serializer()); fun connectedAccountDao() = connectedAccount
    private val saldoAkun = table("saldoakun", SaldoAkunEntity.serializer()); fun saldoAkunDao() = saldoAkun
    private val perusahaan = table("perusahaan", PerusahaanEntity.serializer()); fun perusahaanDao() = perusahaan
    private val supplier = table("supplier", SupplierEntity.serializer()); fun supplierDao() = supplier
    private val customer = table("customer", CustomerEntity.serializer()); fun customerDao() = customer
    private val barang = table("barang", BarangEntity.serializer()); fun barangDao() = barang
    private val barangVarian = table("barangvarian", BarangVarianEntity.serializer()); fun barangVarianDao() = barangVarian
    private val barangUnit = table("barangunit", BarangUnitEntity.serializer()); fun barangUnitDao() = barangUnit
    private val barangMultiPrice = table("barangmultiprice", BarangMultiPriceEntity.serializer()); fun barangMultiPriceDao() = barangMultiPrice
    private val lokasi = table("lokasi", LokasiEntity.serializer()); fun lokasiDao() = lokasi
    private val jenis = table("jenis", JenisEntity.serializer()); fun jenisDao() = jenis
    private val biaya = table("biaya", BiayaEntity.serializer()); fun biayaDao() = biaya
    private val expedisi = table("expedisi", ExpedisiEntity.serializer()); fun expedisiDao() = expedisi
    private val stock = table("stock", StockEntity.serializer()); fun stockDao() = stock
    private val hakAkses = table("hakakses", HakAksesEntity.serializer()); fun hakAksesDao() = hakAkses
    // Stored in a table named users, not user.
    private val user = table("users", UserEntity.serializer()); fun userDao() = user
    private val uangMukaSupplier = table("uangmukasupplier", UangMukaSupplierEntity.serializer()); fun uangMukaSupplierDao() = uangMukaSupplier
    private val hutangExpedisi = table("hutangexpedisi", HutangExpedisiEntity.serializer()); fun hutangExpedisiDao() = hutangExpedisi
    private val edc = table("edc", EdcEntity.serializer()); fun edcDao() = edc
    private val bilyetGiro = table("bilyetgiro", BilyetGiroEntity.serializer()); fun bilyetGiroDao() = bilyetGiro
    private val billOfMaterials = table("billofmaterials", BillOfMaterialsEntity.serializer()); fun billOfMaterialsDao() = billOfMaterials
    private val productionMaterialUse = table("productionmaterialuse", ProductionMaterialUseEntity.serializer()); fun productionMaterialUseDao() = productionMaterialUse
    private val productionResult = table("productionresult", ProductionResultEntity.serializer()); fun productionResultDao() = productionResult
    // Like transferStock, built by its own subclass, whose table is boundeddevice keyed on
    // deviceId.
    private val boundedDevice = BoundedDeviceDao(db); fun boundedDeviceDao() = boundedDevice

    // Closes the one shared connection. Table objects handed out earlier still hold it, so any
    // later call through them fails.
    fun close() = db.close()
}
