/*
 * Converts between the daily-user and bound-device rows and their app models, field by field; the
 * device mapper writes lastSeen and isActive as null.
 */
package snr.keikopos.db.entities

import snr.keikopos.models.BoundedDeviceModel
import snr.keikopos.models.RSalesDailyUser

fun RSalesDailyUser.toEntity() = DailyUserEntity(id, tanggal, namaUser, version)
fun DailyUserEntity.toModel() = RSalesDailyUser(id, tanggal, namaUser, version)

fun BoundedDeviceModel.toEntity() = BoundedDeviceEntity(deviceId, hardwareId, nama, null, null, version)
fun BoundedDeviceEntity.toModel() = BoundedDeviceModel(deviceId, hardwareId, nama, version)
