/*
 * Holds front and rear sprocket values plus a selected index on each side, and encodes the
 * sprocket values as bytes. toByteArray picks the encoding from isRatios. Ratio mode writes only
 * the rear values as scaled reciprocals. Otherwise front values come first, then rear values, one
 * byte each. The selected indexes can change and take part in equality but never appear in the
 * encoded bytes.
 */
package com.drabetec.smartbike.settings

import com.drabetec.utils.writeUInt16
import java.io.ByteArrayOutputStream

class Drivetrain(
	var selectedFront: Int = 0,
	var selectedRear: Int = 0,
	val frontSprockets: Array<Float>,
	val rearSprockets: Array<Float>,
	val isRatios: Boolean = false
) {
	private fun toCoefficientsByteArray(): ByteArray = ByteArrayOutputStream(rearSprockets.size).apply {
		rearSprockets.forEach {
			// Each rear value becomes its reciprocal times 1000, truncated: 2.5 gives 400, and 3
			// gives 333.
			writeUInt16((1F / it * COEFFICIENTS_SCALE_FACTOR).toInt())
		}
	}.toByteArray()
	
	private fun toUInt16ByteArray(): ByteArray =
		ByteArrayOutputStream(frontSprockets.size + rearSprockets.size).apply {
			frontSprockets.forEach {
				writeUInt16(it.toInt())
			}
			rearSprockets.forEach {
				writeUInt16(it.toInt())
			}
		}.toByteArray()
	
	private fun toUInt8ByteArray(): ByteArray =
		ByteArrayOutputStream(frontSprockets.size + rearSprockets.size).apply {
			frontSprockets.forEach {
				// write keeps only the low 8 bits after truncating the float, so 53 stays 53 but
				// 300 becomes 44.
				write(it.toInt())
			}
			rearSprockets.forEach {
				write(it.toInt())
			}
		}.toByteArray()
	
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (javaClass != other?.javaClass) return false
		
		other as Drivetrain
		
		if (selectedFront != other.selectedFront) return false
		if (selectedRear != other.selectedRear) return false
		// Arrays are compared by content because plain array equality only checks identity.
		if (!frontSprockets.contentEquals(other.frontSprockets)) return false
		if (!rearSprockets.contentEquals(other.rearSprockets)) return false
		
		return true
	}
	
	override fun hashCode(): Int {
		var result = selectedFront
		result = 31 * result + selectedRear
		result = 31 * result + frontSprockets.contentHashCode()
		result = 31 * result + rearSprockets.contentHashCode()
		result = 31 * result + isRatios.hashCode()
		return result
	}
	
	fun toByteArray(): ByteArray = if (isRatios) this.toCoefficientsByteArray() else this.toUInt8ByteArray()
	
	companion object {
		const val COEFFICIENTS_SCALE_FACTOR: Float = 1000F
	}
}
