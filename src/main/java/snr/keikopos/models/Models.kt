/*
 * Holds the plain shapes exchanged by the server and app: the response wrapper, registry account
 * and tenant records, registration requests, and model classes for rows outside TenantEntity, with
 * their entity mappers. Models drop storage-only fields such as updatedAt and isDirty, so a round
 * trip from entity to model and back leaves those fields null.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.ProductionResultEntity
import snr.keikopos.db.entities.SupplierEntity

/** The usual answer: whether it worked, a message for the user, and any data. */
data class GenericResponse(val success: Boolean, val message: String, val data: List<Any>? = null)

/** An account of the registry; its phone is perusahaanTlp. */
@Serializable
data class UsersMasterModel(
    val uuidUsers: String,
    val email: String,
    val namaUsers: String?,
    val password: String,
    val createdDate: String?,
    val dueDate: String?,
    val jenis: String?,
    val userType: String?,
    val perusahaanNama: String?,
    val perusahaanSlogan: String?,
    val perusahaanAlamat: String?,
    val perusahaanTlp: String?,
    val pkp: Boolean?,
    val timestamp: Long,
)

/** One tenant an account registered; type is its device tier. */
@Serializable
data class TenantRegistration(val email: String, val nama: String, val type: String?, val isActive: Int, val createdDate: String?)

/**
 * type defaults to null, unlike RegisterWithOtpRequest, whose type defaults to Small.
 */
data class RegisterRequest(val email: String, val nama: String, val type: String? = null)

data class RegisterWithOtpRequest(
    val email: String,
    val otp: String?,
    val nama: String?,
    val password: String,
    val type: String = "Small",
    val promoCode: String?,
    val promoTipe: String?,
    val perusahaanNama: String?,
    val perusahaanSlogan: String?,
    val perusahaanAlamat: String?,
    val perusahaanTlp: String?,
    val isPkp: Boolean?,
    val permissionList: List<String> = emptyList(),
)

/**
 * version travels through both mappers, but Table replaces it with the clock on every write. A
 * model's version therefore only reflects the stored row at the time it was read.
 */
data class SupplierModel(val id: String, val kode: String?, val nama: String?, val alamat: String?, val tlp: String?, val version: Long = 0)
data class ProductionResultModel(val id: String, val noTrx: String?, val kodeBarang: String?, val qty: Double?, val version: Long = 0)
data class BarangVarianModel(val id: String, val kode: String?, val kodeBarang: String?, val nama: String?, val harga: Double?, val version: Long = 0)
data class BarangUnitModel(val id: String, val kodeBarang: String?, val satuan: String?, val barcode: String?, val isi: Double?, val harga: Double?, val version: Long = 0)
data class RSalesDailyUser(val id: String, val tanggal: Long?, val namaUser: String?, val version: Long = 0)
data class BoundedDeviceModel(val deviceId: String, val hardwareId: String?, val nama: String?, val version: Long = 0)

/**
 * The nulls for updatedAt and isDirty overwrite any stored values on upsert, because ON CONFLICT
 * updates every non-key column.
 */
fun SupplierModel.toEntity() = SupplierEntity(id, kode, nama, alamat, tlp, null, null, version)
fun SupplierEntity.toModel() = SupplierModel(id, kode, nama, alamat, tlp, version)
fun ProductionResultModel.toEntity() = ProductionResultEntity(id, noTrx, kodeBarang, qty, null, version)
fun ProductionResultEntity.toModel() = ProductionResultModel(id, noTrx, kodeBarang, qty, version)
fun BarangVarianEntity.toVarianModel() = BarangVarianModel(id, kode, kodeBarang, nama, harga, version)
fun BarangUnitEntity.toUnitModel() = BarangUnitModel(id, kodeBarang, satuan, barcode, isi, harga, version)
