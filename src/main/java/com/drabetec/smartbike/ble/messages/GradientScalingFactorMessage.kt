/*
 * Builds the 5-byte packet that gets or sets the gradient scaling factor: the operation code, the
 * command code, the factor doubled as a 16-bit value, and a delay flag byte. Unlike the gearing
 * message, this packet has no sub-operation byte. equals and hashCode cover all three fields.
 */
package com.drabetec.smartbike.ble.messages

import com.drabetec.utils.writeUInt16
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

class GradientScalingFactorMessage(
    val command: Command,
    val gradientScalingFactor: Int = 0,
    val delayEnabled: Boolean = false
) : Message(OPERATION) {

  /**
   * Five is the toPacket length: two code bytes, two factor bytes and one flag byte.
   */
  override val isLong: Boolean get() = 5 > maxPacketSize

  override fun toPacket(): ByteArray {
    val ostream = ByteArrayOutputStream(5)

    ostream.run {
      write(operation.code)
      write(command.code)

      // The Int factor is multiplied by 2.0f and rounded, so 10 goes out as 20; because the input
      // is an Int, the sent value is always even.
      this.writeUInt16(this@GradientScalingFactorMessage.gradientScalingFactor.times(2.0f).roundToInt())

      this.write(if (this@GradientScalingFactorMessage.delayEnabled) 1 else 0)
    }

    return ostream.toByteArray()
  }

  override fun equals(other: Any?): Boolean =
      when {
        this === other -> true
        other is GradientScalingFactorMessage ->
          command == other.command &&
              gradientScalingFactor == other.gradientScalingFactor &&
              delayEnabled == other.delayEnabled
        else -> false
      }

  override fun hashCode(): Int {
    var result = command.hashCode()
    result = 31 * result + gradientScalingFactor
    result = 31 * result + if (delayEnabled) 1 else 0
    return result
  }

  override fun toString(): String =
      "GradientScalingFactorMessage(command=$command, " +
          "gradientScalingFactor=$gradientScalingFactor, " +
          "delayEnabled=$delayEnabled)"

  companion object {
    val OPERATION = Operation.GRADIENT_SCALING_FACTOR
  }

  @Suppress("MemberVisibilityCanBePrivate")
  enum class Command(val code: Int) {
    GET_GRADIENT_SCALING_FACTOR(0x00),
    SET_GRADIENT_SCALING_FACTOR(0x01);

    companion object {
      val map: Map<Int, Command> = values().associateBy(Command::code)
      fun fromCode(code: Int) = map[code]

    }
  }

}
