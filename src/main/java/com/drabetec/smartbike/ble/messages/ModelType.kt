/*
 * Wire codes for the gear model type; valueOf(Int) throws IllegalArgumentException for an unknown
 * code rather than returning null.
 */
package com.drabetec.smartbike.ble.messages

@Suppress("MemberVisibilityCanBePrivate")
enum class ModelType(val code: Int) {
  FRONT_REAR_U8(0x00),
  FRONT_REAR_U16(0x01),
  COEFFICIENTS(0x02);

  companion object {
    val map: Map<Int, ModelType> = values().associateBy(ModelType::code)

    fun valueOf(code: Int): ModelType {
      return map[code] ?: throw IllegalArgumentException("Bad code: $code")
    }

  }
}
