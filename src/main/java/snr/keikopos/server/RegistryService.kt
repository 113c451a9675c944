/*
 * Keeps the account registry in one SQLite connection under baseDir and hands out one database per
 * tenant email, built with getDatabaseBuilder. Registry rows go through Table instances looked up
 * by email, by email with nama for registrations, and by email with id for OCR configs.
 * registerTenant and processRegistration write registry rows and then open the tenant database,
 * which creates its folder and file. Open tenant databases stay cached in tenantDbs until
 * closeTenantDb removes and closes one, and getTenantDb answers null while the tenant file does
 * not exist.
 */
package snr.keikopos.server

import java.io.File
import java.sql.DriverManager
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.PromotionDao
import snr.keikopos.db.dao.Table
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.entities.TenantInfoEntity
import snr.keikopos.db.getDatabaseBuilder
import snr.keikopos.models.GenericResponse
import snr.keikopos.models.RegisterRequest
import snr.keikopos.models.TenantRegistration
import snr.keikopos.models.UsersMasterModel

/** Accounts, their tenant registrations, OCR configs and promotions, in baseDir/registry.db; and the open tenant databases. */
class RegistryService(private val baseDir: File) {
    /**
     * This single connection is shared by the three tables and the promotion DAO below.
     */
    private val db = DriverManager.getConnection("jdbc:sqlite:${File(baseDir, "registry.db")}")
    private val users = Table(db, "users_master", UsersMasterModel.serializer(), "email")
    /**
     * Registrations are read back by email and nama together, as deactivateTenant does, so one
     * account can hold several named tenants.
     */
    private val registrations = Table(db, "tenant_registration", TenantRegistration.serializer(), "email", "nama")
    private val ocrConfigs = Table(db, "ocr_config", OcrConfigRow.serializer(), "email", "id")
    private val promotions = PromotionDao(db)
    private val tenantDbs = ConcurrentHashMap<String, KeikoDatabase>()

    /**
     * email defaults to empty because replaceOcrConfigs writes the owner's email onto every row
     * before storing it.
     */
    @Serializable
    data class OcrConfigRow(
        val id: String,
        val apiKey: String?,
        val model: String,
        val providers: String,
        val baseUrl: String,
        val isActive: Boolean,
        val email: String = "",
    )

    fun promotionDao() = promotions

    fun getAllUsers() = users.selectAll()
    fun getUsersAfter(timestamp: Long) = users.select("timestamp > ?", timestamp)
    /**
     * The one identifier is matched against both email and perusahaanTlp, so a caller may pass
     * either; when several rows match, the first returned is used.
     */
    fun getUserMasterByEmailOrPhone(identifier: String) = users.select("email = ? OR perusahaanTlp = ?", identifier, identifier).firstOrNull()
    fun isEmailExists(email: String) = users.get(email) != null
    fun saveUserMaster(user: UsersMasterModel) = users.upsert(user)
    fun removeUserMaster(email: String) = users.deleteByKey(email)

    fun getRegistrations(email: String) = registrations.select("email = ?", email)
    fun getUserInstances(email: String) = getRegistrations(email).associate { it.nama to Json.encodeToString(it) }
    fun getByEmail(email: String) = registrations.select("email = ? AND isActive = 1", email).firstOrNull()
    /**
     * null means there is no such account; an account without registrations gives an empty list,
     * so callers can tell the two cases apart.
     */
    fun getProfile(email: String) = if (isEmailExists(email)) getRegistrations(email) else null

    /** Stores the account and creates its tenant database with the tenant info and an Owner role. */
    fun registerTenant(user: UsersMasterModel, permissionList: List<String>) {
        users.upsert(user)
        val tenantDb = openTenantDb(user.email)
        // The tenant name falls back to namaUsers when perusahaanNama is null.
        tenantDb.tenantInfoDao().upsert(TenantInfoEntity(user.email, user.perusahaanNama ?: user.namaUsers))
        // The Owner role gets id "1" and the permissions joined by commas, e.g. ["jual", "beli"]
        // is stored as "jual,beli".
        tenantDb.hakAksesDao().upsert(HakAksesEntity("1", "Owner", permissionList.joinToString(",")))
    }

    fun processRegistration(request: RegisterRequest): GenericResponse {
        // An unknown account yields a failed GenericResponse rather than an exception.
        val user = users.get(request.email) ?: return GenericResponse(false, "Akun ${request.email} belum terdaftar")
        // type falls back to the account's jenis, the tenant starts active (1), and the date is
        // today's ISO yyyy-MM-dd text.
        val registration = TenantRegistration(request.email, request.nama, request.type ?: user.jenis, 1, java.time.LocalDate.now().toString())
        registrations.upsert(registration)
        // Opening here creates the tenant file, so getTenantDb stops answering null for this
        // email.
        openTenantDb(request.email)
        return GenericResponse(true, "Registrasi berhasil", listOf(registration))
    }

    fun deactivateTenant(email: String, nama: String): GenericResponse {
        // Unlike processRegistration, an unknown tenant throws IllegalArgumentException instead of
        // returning a failed response.
        val registration = registrations.get(email, nama) ?: throw IllegalArgumentException("Tenant $nama tidak ditemukan")
        // The row is kept with isActive 0, so getByEmail skips it while getRegistrations and
        // getProfile still list it.
        registrations.upsert(registration.copy(isActive = 0))
        return GenericResponse(true, "Tenant $nama dinonaktifkan")
    }

    /**
     * Only active configs are returned, in the order they were stored.
     */
    fun getOcrConfigs(email: String) = ocrConfigs.select("email = ? AND isActive = 1 ORDER BY rowid", email)

    fun replaceOcrConfigs(email: String, configs: List<OcrConfigRow>) {
        // Every existing config of the account is deleted first, so any config left out of the new
        // list is gone.
        ocrConfigs.delete("email = ?", email)
        // A blank id becomes the list index, e.g. the second config with id "" is stored as "1".
        ocrConfigs.upsertAll(configs.mapIndexed { i, c -> c.copy(email = email, id = c.id.ifBlank { "$i" }) })
    }

    private fun tenantFile(email: String) = File(File(baseDir, email.replace("@", "_").replace(".", "_")), "keikopos.db")

    /**
     * computeIfAbsent keeps one open database per email; the folder is created and the builder
     * runs only when no database is cached yet.
     */
    private fun openTenantDb(email: String) = tenantDbs.computeIfAbsent(email) {
        tenantFile(email).parentFile.mkdirs()
        getDatabaseBuilder(tenantFile(email).absolutePath).build()
    }

    /** The tenant's open database, or null when it has none. */
    fun getTenantDb(email: String) = if (tenantFile(email).exists()) openTenantDb(email) else null

    /**
     * Removing before closing makes a later getTenantDb open a new database instead of returning
     * the closed one.
     */
    fun closeTenantDb(email: String) {
        tenantDbs.remove(email)?.close()
    }
}
