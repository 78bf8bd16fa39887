/*
 * Builds the fixed 11-byte packet for the gearing transfer sub-operation, which carries a command,
 * the gear model type, sprocket counts, a map checksum, the dream-drive settings and a map size.
 * toPacket writes these fields in a fixed order after the operation and sub-operation codes.
 * isLong compares that 11-byte length with the packet limit, so a sender can fragment the message
 * when it does not fit. equals, hashCode and toString cover all eight constructor fields.
 */
package com.drabetec.smartbike.ble.messages

import com.drabetec.utils.writeUInt16
import java.io.ByteArrayOutputStream

class GearingTransferMessage(
    val command: Command = Command.STORE,
    val modelType: ModelType = ModelType.FRONT_REAR_U8,
    val frontSprocketsCount: Int = 0,
    val rearSprocketsCount: Int = 0,
    val mapCrc8: Int = 0,
    val isDreamDrive: Boolean = false,
    val dreamDriveBigStep: Int = 0,
    val mapSize: Int = 0
) : Message(OPERATION) {

  /**
   * Eleven is the exact toPacket length: four single-byte codes, five single-byte fields and one
   * 16-bit map size.
   */
  override val isLong: Boolean get() = 11 > maxPacketSize

  override fun toPacket(): ByteArray {
    val ostream = ByteArrayOutputStream(11)

    ostream.run {
      write(operation.code)
      write(SUB_OPERATION.code)
      write(command.code)
      write(modelType.code)

      // ByteArrayOutputStream.write(Int) keeps only the low 8 bits, so a count, checksum or step
      // above 255 wraps; for example, 300 is sent as 44.
      write(frontSprocketsCount)
      write(rearSprocketsCount)
      write(mapCrc8)

      write(if (isDreamDrive) 1 else 0)
      write(dreamDriveBigStep)
      // This is the only two-byte field and it is written last; its byte order is set by
      // writeUInt16.
      writeUInt16(mapSize)
    }

    return ostream.toByteArray()
  }

  override fun equals(other: Any?): Boolean =
      when {
        this === other -> true
        other is GearingTransferMessage ->
          command == other.command &&
              modelType == other.modelType &&
              frontSprocketsCount == other.frontSprocketsCount &&
              rearSprocketsCount == other.rearSprocketsCount &&
              mapCrc8 == other.mapCrc8 &&
              isDreamDrive == other.isDreamDrive &&
              dreamDriveBigStep == other.dreamDriveBigStep &&
              mapSize == other.mapSize
        else -> false
      }

  override fun hashCode(): Int {
    var result = command.hashCode()
    result = 31 * result + modelType.hashCode()
    result = 31 * result + frontSprocketsCount
    result = 31 * result + rearSprocketsCount
    result = 31 * result + mapCrc8
    result = 31 * result + if (isDreamDrive) 1 else 0
    result = 31 * result + dreamDriveBigStep
    result = 31 * result + mapSize
    return result
  }

  override fun toString(): String =
      "GearingTransferMessage(command=$command, modelType=$modelType, " +
          "frontSprocketsCount=$frontSprocketsCount, rearSprocketsCount=$rearSprocketsCount, " +
          "mapCrc8=$mapCrc8, isDreamDrive=$isDreamDrive, dreamDriveBigStep=$dreamDriveBigStep, " +
          "mapSize=$mapSize)"

  companion object {
    val OPERATION = Operation.GEARING
    val SUB_OPERATION = GearingSubOperation.TRANSFER
  }

  @Suppress("MemberVisibilityCanBePrivate")
  enum class Command(val code: Int) {
    REQUEST_TRANSFER(0x00),
    REQUEST_TRANSFER_SUCCESS(0x01),
    REQUEST_TRANSFER_ERROR(0x02),
    STORE(0x03),
    STORE_SUCCESS(0x04),
    STORE_INVALID_CRC_ERROR(0x05),
    STORE_INTERNAL_ERROR(0x06),
    GET_CURRENT_MODEL(0x07),
    GET_CURRENT_MODEL_HEADER(0x08),
    GET_CURRENT_MODEL_SUCCESS(0x09),
    STORE_IN_PROGRESS(0x0A),
    APPLY(0x0B),
    APPLY_SUCCESS(0x0C);

    companion object {
      /**
       * The map gives a reverse lookup from wire code, and fromCode returns null for a code that
       * has no entry.
       */
      val map: Map<Int, Command> = values().associateBy(Command::code)
      fun fromCode(code: Int) = map[code]

    }
  }

}
