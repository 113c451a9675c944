package snr.keikopos.db.dao

import java.sql.Connection
import snr.keikopos.db.entities.BoundedDeviceEntity
import snr.keikopos.db.entities.PromotionEntity
import snr.keikopos.db.entities.SupplierEntity
import snr.keikopos.db.entities.TransferStockEntity

/** Transfer heads; their detail rows are in transferStockDetailDao. */
class TransferStockDao(db: Connection) : Table<TransferStockEntity>(db, "transferstock", TransferStockEntity.serializer()) {
    /**
     * The key is id, the first property, not noTrx.
     */
    fun selectHeadById(id: String) = get(id)
    fun upsertHead(head: TransferStockEntity) = upsert(head)
}

class BoundedDeviceDao(db: Connection) : Table<BoundedDeviceEntity>(db, "boundeddevice", BoundedDeviceEntity.serializer()) {
    /**
     * Counts only rows whose isActive is exactly 1. It loads every such row to count them.
     */
    fun countActive() = select("isActive = 1").size
    fun selectByDeviceId(deviceId: String) = get(deviceId)
    /**
     * Counts devices that report the same hardware id under any deviceId.
     */
    fun countByHardwareId(hardwareId: String) = select("hardwareId = ?", hardwareId).size
}

/**
 * Keyed by kodePromo, so each code has at most one row.
 */
class PromotionDao(db: Connection) : Table<PromotionEntity>(db, "promotion", PromotionEntity.serializer()) {
    fun getByKodePromo(kodePromo: String) = get(kodePromo)
}

/** Writes a batch of suppliers in one transaction, each stamped as a single write is. */
fun syncSuppliersWithTriggers(rows: List<SupplierEntity>, dao: Table<SupplierEntity>) = dao.upsertAll(rows)
