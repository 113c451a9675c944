/*
 * Declares the @Serializable row classes that Table turns into SQLite tables. Each class's
 * property order is the column order, its first property is the key unless the Table is given
 * others, and its property kinds choose the column types. Most rows implement the empty
 * TenantEntity interface, which only gives them the identity toModel below; the others have their
 * own mappers or none. Every row class except TenantInfoEntity and PromotionEntity has a version
 * property defaulting to 0, which Table overwrites with the clock on each write.
 */
package snr.keikopos.db.entities

import kotlinx.serialization.Serializable

// Rows of the tenant database, a table each: the key first, then the fields, then the version
// that every write stamps. Flags are Int, dates epoch ms, money and quantities Double.

/** A row that travels to the app as it is stored. */
interface TenantEntity

/**
 * Returns the same instance, since a TenantEntity row is its own model. Row classes outside the
 * interface, such as DailyUserEntity and SupplierEntity, instead get a toModel that builds a
 * separate model class.
 */
fun <T : TenantEntity> T.toModel(): T = this

/**
 * Has no version property, so tenant_info gets no version column and its writes are not stamped;
 * selectAfter can't be used on it. Keyed on email.
 */
@Serializable data class TenantInfoEntity(val email: String, val nama: String?)

/**
 * Keyed on noTrx. Every field after the key is nullable, so a missing value decodes as null.
 */
@Serializable data class BeliEntity(val noTrx: String, val tanggal: Long?, val kodeSupplier: String?, val total: Double?, val status: Int?, val version: Long = 0) : TenantEntity
@Serializable data class JualEntity(val noTrx: String, val tanggal: Long?, val kodeCustomer: String?, val total: Double?, val status: Int?, val version: Long = 0) : TenantEntity
/**
 * Detail rows have their own id key and point to a head row through noTrx. The CREATE statement
 * declares no foreign key, so that link is not checked.
 */
@Serializable data class BeliDetailEntity(val id: String, val noTrx: String?, val kodeBarang: String?, val qty: Double?, val harga: Double?, val version: Long = 0) : TenantEntity
@Serializable data class JualDetailEntity(val id: String, val noTrx: String?, val kodeBarang: String?, val qty: Double?, val harga: Double?, val version: Long = 0) : TenantEntity
@Serializable data class ReturBeliEntity(val noTrx: String, val tanggal: Long?, val kodeSupplier: String?, val total: Double?, val version: Long = 0) : TenantEntity
@Serializable data class ReturJualEntity(val noTrx: String, val tanggal: Long?, val kodeCustomer: String?, val total: Double?, val version: Long = 0) : TenantEntity
/**
 * Keyed on id, not noTrx; TransferStockDao.selectHeadById looks heads up by this id.
 */
@Serializable data class TransferStockEntity(val id: String, val noTrx: String?, val tanggal: Long?, val lokasiAsal: String?, val lokasiTujuan: String?, val status: Int?, val version: Long = 0) : TenantEntity
@Serializable data class TransferStockDetailEntity(val id: String, val noTrx: String?, val kodeBarang: String?, val qty: Double?, val version: Long = 0) : TenantEntity
@Serializable data class StockOpnameEntity(val id: String, val tanggal: Long?, val kodeBarang: String?, val kodeLokasi: String?, val qty: Double?, val version: Long = 0) : TenantEntity
@Serializable data class StockUseEntity(val id: String, val tanggal: Long?, val kodeBarang: String?, val kodeLokasi: String?, val qty: Double?, val version: Long = 0) : TenantEntity
@Serializable data class ProductionOrderEntity(val noTrx: String, val tanggal: Long?, val kodeBarang: String?, val qty: Double?, val version: Long = 0) : TenantEntity
@Serializable data class JurnalHeadEntity(val noTrx: String, val tanggal: Long?, val keterangan: String?, val version: Long = 0) : TenantEntity
/**
 * debet and kredit are separate Double columns on each line, and each line joins its head through
 * noTrx.
 */
@Serializable data class JurnalDetailEntity(val id: String, val noTrx: String?, val tanggal: Long?, val kodeAkun: String?, val debet: Double?, val kredit: Double?, val version: Long = 0) : TenantEntity
@Serializable data class KasKeluarEntity(val id: String, val noTrx: String?, val tanggal: Long?, val jumlah: Double?, val keterangan: String?, val status: Int?, val version: Long = 0) : TenantEntity
@Serializable data class KasMasukEntity(val id: String, val noTrx: String?, val tanggal: Long?, val jumlah: Double?, val keterangan: String?, val status: Int?, val version: Long = 0) : TenantEntity
@Serializable data class PiutangEntity(val id: String, val noTrx: String?, val tanggal: Long?, val kodeCustomer: String?, val jumlah: Double?, val version: Long = 0) : TenantEntity
@Serializable data class HutangEntity(val id: String, val noTrx: String?, val tanggal: Long?, val kodeSupplier: String?, val jumlah: Double?, val version: Long = 0) : TenantEntity
@Serializable data class BiayaOperasionalEntity(val id: String, val tanggal: Long?, val kodeBiaya: String?, val jumlah: Double?, val version: Long = 0) : TenantEntity
/**
 * Not a TenantEntity, so it reaches the app through the RSalesDailyUser mapper. Its table is
 * r_sales_dailyuser.
 */
@Serializable data class DailyUserEntity(val id: String, val tanggal: Long?, val namaUser: String?, val version: Long = 0)
@Serializable data class AkunCategoryEntity(val id: String, val nama: String?, val version: Long = 0) : TenantEntity
@Serializable data class AkunGroupEntity(val id: String, val nama: String?, val version: Long = 0) : TenantEntity
@Serializable data class AkunHeaderEntity(val id: String, val nama: String?, val version: Long = 0) : TenantEntity
/**
 * Keyed on kode rather than an id, so two upserts with the same kode leave one row, holding the
 * later one's fields.
 */
@Serializable data class AkunEntity(val kode: String, val nama: String?, val kodeGroup: String?, val version: Long = 0) : TenantEntity
@Serializable data class ConnectedAccountEntity(val id: String, val nama: String?, val kodeAkun: String?, val version: Long = 0) : TenantEntity
@Serializable data class SaldoAkunEntity(val id: String, val kodeAkun: String?, val saldo: Double?, val version: Long = 0) : TenantEntity
@Serializable data class PerusahaanEntity(val id: String, val nama: String?, val alamat: String?, val tlp: String?, val version: Long = 0) : TenantEntity
/**
 * updatedAt and isDirty have no counterpart in SupplierModel. Converting a model to this entity
 * sets both to null, and an upsert then writes those nulls.
 */
@Serializable data class SupplierEntity(val id: String, val kode: String?, val nama: String?, val alamat: String?, val tlp: String?, val updatedAt: Long?, val isDirty: Int?, val version: Long = 0)
@Serializable data class CustomerEntity(val id: String, val kode: String?, val nama: String?, val alamat: String?, val tlp: String?, val version: Long = 0) : TenantEntity
/**
 * Has both kode and nama columns, which Table.search matches against with LIKE.
 */
@Serializable data class BarangEntity(val id: String, val kode: String?, val nama: String?, val harga: Double?, val version: Long = 0) : TenantEntity
@Serializable data class BarangVarianEntity(val id: String, val kode: String?, val kodeBarang: String?, val nama: String?, val harga: Double?, val version: Long = 0)
/**
 * barcode is a plain nullable column with no uniqueness constraint.
 */
@Serializable data class BarangUnitEntity(val id: String, val kodeBarang: String?, val satuan: String?, val barcode: String?, val isi: Double?, val harga: Double?, val version: Long = 0)
@Serializable data class BarangMultiPriceEntity(val id: String, val kodeBarang: String?, val minQty: Double?, val harga: Double?, val version: Long = 0) : TenantEntity
@Serializable data class LokasiEntity(val id: String, val kode: String?, val nama: String?, val version: Long = 0) : TenantEntity
@Serializable data class JenisEntity(val id: String, val kode: String?, val nama: String?, val version: Long = 0) : TenantEntity
@Serializable data class BiayaEntity(val id: String, val kode: String?, val nama: String?, val version: Long = 0) : TenantEntity
@Serializable data class ExpedisiEntity(val id: String, val kode: String?, val nama: String?, val version: Long = 0) : TenantEntity
@Serializable data class StockEntity(val id: String, val kodeBarang: String?, val kodeLokasi: String?, val qty: Double?, val version: Long = 0) : TenantEntity
@Serializable data class HakAksesEntity(val id: String, val nama: String?, val akses: String?, val version: Long = 0) : TenantEntity
/**
 * isActive is an Int flag, not a Boolean, so it is stored and read back as a plain INTEGER number.
 */
@Serializable data class UserEntity(val id: String, val nama: String?, val hakAkses: String?, val isActive: Int?, val version: Long = 0) : TenantEntity
@Serializable data class UangMukaSupplierEntity(val id: String, val kodeSupplier: String?, val jumlah: Double?, val version: Long = 0) : TenantEntity
@Serializable data class HutangExpedisiEntity(val id: String, val kodeExpedisi: String?, val jumlah: Double?, val version: Long = 0) : TenantEntity
@Serializable data class EdcEntity(val id: String, val nama: String?, val bank: String?, val version: Long = 0) : TenantEntity
/**
 * jatuhTempo is epoch ms, like the other Long dates.
 */
@Serializable data class BilyetGiroEntity(val id: String, val nomor: String?, val jumlah: Double?, val jatuhTempo: Long?, val version: Long = 0) : TenantEntity
@Serializable data class BillOfMaterialsEntity(val id: String, val kodeBarang: String?, val kodeBahan: String?, val qty: Double?, val version: Long = 0) : TenantEntity
@Serializable data class ProductionMaterialUseEntity(val id: String, val noTrx: String?, val kodeBarang: String?, val qty: Double?, val version: Long = 0) : TenantEntity
/**
 * ProductionResultModel has no updatedAt, so the model-to-entity mapper passes null for it.
 */
@Serializable data class ProductionResultEntity(val id: String, val noTrx: String?, val kodeBarang: String?, val qty: Double?, val updatedAt: Long?, val version: Long = 0)
/**
 * Keyed on deviceId. BoundedDeviceDao counts rows with isActive = 1 and rows per hardwareId; the
 * model mapper writes isActive and lastSeen as null.
 */
@Serializable data class BoundedDeviceEntity(val deviceId: String, val hardwareId: String?, val nama: String?, val lastSeen: Long?, val isActive: Int?, val version: Long = 0)

/** The registry's record of a claimed promo code. */
@Serializable data class PromotionEntity(val kodePromo: String, val tipeAplikasi: String?, val startDate: String?, val endDate: String?)
