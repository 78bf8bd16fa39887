/*
 * Defines the base type for messages sent over the bike's BLE link and turns incoming packets into
 * concrete message objects. Subclasses produce their bytes through toPacket, and callers send
 * through toValidPacket, which enforces the per-message size limit. Decoding goes through the
 * companion's fromPacket. It picks a branch from the first byte and re-reads the packet with a
 * little-endian ByteBuffer. Each branch checks that leading code, resolves a command or status
 * byte through the matching fromCode lookup, and scales raw fields into the values the message
 * constructors take. Long payloads arrive as start, middle and end fragment messages, which this
 * code decodes one packet at a time.
 */
package com.drabetec.smartbike.ble.messages

import android.bluetooth.BluetoothGattCharacteristic
import com.drabetec.utils.int16
import com.drabetec.utils.toBoolean
import com.drabetec.utils.uint16
import com.drabetec.utils.uint32
import com.drabetec.utils.uint8
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset
import kotlin.math.roundToInt

/**
 * Base of every outgoing and incoming message. The operation identifies the message kind.
 * maxPacketSize is mutable, so a caller can change the limit that toValidPacket enforces after
 * construction.
 */
abstract class Message(
    val operation: Operation,
    var maxPacketSize: Int = 20
) : Iterable<Message> {

    /**
     * Iteration is delegated to MessageIterator, which is given this message.
     */
    override fun iterator(): Iterator<Message> = MessageIterator(this)

    /**
     * Builds the packet through the subclass's toPacket and refuses to return one longer than
     * maxPacketSize. For example, a 21-byte packet under the default limit of 20 throws
     * IOException, while exactly 20 bytes passes.
     */
    fun toValidPacket(): ByteArray {
        val packet = toPacket()
        // The comparison is strict, so a packet whose size equals the limit is accepted.
        if (packet.size > maxPacketSize) {
            throw IOException(
                "Invalid packet size: ${packet.size} max: $maxPacketSize"
            )
        }
        return packet
    }

    /**
     * Each subclass declares whether it counts as a long message. It is abstract, so there is no
     * default.
     */
    abstract val isLong: Boolean

    /**
     * Raw encoding with no size check. Callers that need the maxPacketSize guarantee go through
     * toValidPacket instead.
     */
    abstract fun toPacket(): ByteArray

    /**
     * Defaults to the Android GATT write-without-response type. Subclasses may override it.
     */
    open val writeType: Int = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE

    /**
     * Defaults to true. It is open, so individual message types can declare that they expect no
     * reply.
     */
    open val hasResponse: Boolean = true

    companion object {
        /**
         * Used below to decode the BLE sensor name taken from the tail of a wireless sensor
         * packet.
         */
        val STRING_ENCODING: Charset = Charsets.UTF_8

        /**
         * Decodes one received packet into a message. Every branch wraps the same array in a new
         * buffer, so reading always starts at index 0. Malformed input fails in several ways: a
         * wrong leading code or an unknown command code throws, a packet shorter than its fixed
         * fields ends in the buffer's BufferUnderflowException, and an empty array fails on the
         * packet[0] read.
         */
        fun fromPacket(packet: ByteArray): Message {
            // Masking with 0xFF turns the signed Kotlin Byte into 0-255. For example, byte 0xF0
            // becomes 240 rather than -16.
            val operationCode = (packet[0].toInt() and 0xFF)
            return when (Operation.valueOf(operationCode)) {
                Operation.SCTS_ID -> {
                    // Little-endian order is set before any multi-byte field is read from this
                    // buffer.
                    val buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
                    // The new buffer starts at position 0, so this first read is the same leading
                    // byte used for dispatch. The check below compares it against the message
                    // class's own OPERATION code.
                    val operation = buffer.uint8
                    if (operation != SctsIdMessage.OPERATION.code) {
                        throw IOException(
                            "Wrong operation code, expected: ${SctsIdMessage.OPERATION}, found: $operation"
                        )
                    }
                    // The byte after the operation code is passed straight to SctsIdMessage with
                    // no scaling.
                    val rawId = buffer.uint8
                    SctsIdMessage(rawId)
                }
                Operation.WIRELESS_SENSOR -> {
                    val buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
                    val operation = buffer.uint8
                    if (operation != WirelessSensorMessage.OPERATION.code) {
                        throw IOException(
                            "Wrong operation code, expected: ${WirelessSensorMessage.OPERATION}, found: $operation"
                        )
                    }
                    // Byte 1 is the command. It decides how the rest of the packet is laid out.
                    val commandCode = buffer.uint8
                    val command = WirelessSensorMessage.Command.fromCode(commandCode)
                        ?: throw IllegalArgumentException("Bad code: $commandCode")
                    // This is a when expression over an enum with no else branch. Adding a Command
                    // constant without listing it here therefore stops compilation instead of
                    // silently choosing a layout.
                    val wirelessSensor = when (command) {
                        WirelessSensorMessage.Command.SET_LEFT_POWER_METER_BLE,
                        WirelessSensorMessage.Command.SET_HEART_RATE_BLE,
                        WirelessSensorMessage.Command.SET_RIGHT_POWER_METER_BLE,
                        WirelessSensorMessage.Command.LEFT_POWER_METER_BLE,
                        WirelessSensorMessage.Command.RIGHT_POWER_METER_BLE -> {
                            // For BLE sensors, every byte after the command is the UTF-8 name. A
                            // packet of exactly two bytes yields an empty name rather than
                            // throwing.
                            val name = if (buffer.remaining() <= 0) {
                                ""
                            } else {
                                val bytes = ByteArray(buffer.remaining())
                                buffer.get(bytes, 0, bytes.size)
                                String(bytes, STRING_ENCODING)
                            }
                            BleSensor(name)
                        }
                        WirelessSensorMessage.Command.SET_LEFT_POWER_METER_ANT,
                        WirelessSensorMessage.Command.SET_HEART_RATE_ANT,
                        WirelessSensorMessage.Command.SET_RIGHT_POWER_METER_ANT,
                        WirelessSensorMessage.Command.LEFT_POWER_METER_ANT,
                        WirelessSensorMessage.Command.RIGHT_POWER_METER_ANT -> {
                            // ANT sensors carry a 16-bit device number right after the command
                            // byte. Any further bytes are ignored.
                            val deviceNumber = buffer.uint16
                            AntSensor(deviceNumber)
                        }
                        // Remove and get commands carry no sensor data. No bytes after the command
                        // are read, and NoSensor is used.
                        WirelessSensorMessage.Command.REMOVE_HEART_RATE,
                        WirelessSensorMessage.Command.REMOVE_POWER_METER,
                        WirelessSensorMessage.Command.GET_LEFT_POWER_METER,
                        WirelessSensorMessage.Command.GET_RIGHT_POWER_METER -> NoSensor
                    }
                    WirelessSensorMessage(command, wirelessSensor)
                }
                Operation.POWER -> {
                    val buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
                    val operation = buffer.uint8
                    if (operation != PowerMessage.OPERATION.code) {
                        throw IOException(
                            "Wrong operation code, expected: ${PowerMessage.OPERATION}, found: $operation"
                        )
                    }
                    val commandCode = buffer.uint8
                    val command = PowerMessage.Command.fromCode(commandCode)
                        ?: throw IllegalArgumentException("Bad code: $commandCode")
                    // Power is a signed 32-bit value in half units.
                    val encodedPower = buffer.int
                    // The float is halved, and toInt in the constructor call below truncates
                    // toward zero. For example, encoded 501 gives 250.5, which becomes 250, and
                    // encoded -3 gives -1.5, which becomes -1.
                    val power = encodedPower.toFloat() * 0.5f
                    PowerMessage(
                        command,
                        power.toInt()
                    )
                }
                Operation.USER_WEIGHT -> {
                    val buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
                    val operation = buffer.uint8
                    if (operation != WeightMessage.OPERATION.code) {
                        throw IOException(
                            "Wrong operation code, expected: ${WeightMessage.OPERATION}, found: $operation"
                        )
                    }
                    val commandCode = buffer.uint8
                    val command = WeightMessage.Command.fromCode(commandCode)
                        ?: throw IllegalArgumentException("Bad code: $commandCode")
                    // Both fields are unsigned 16-bit values in hundredths. For example, 7250
                    // becomes a weight of 72.5 and 2315 becomes a body fat ratio of 23.15,
                    // allowing for float rounding.
                    val weight = buffer.uint16.toFloat() * 0.01f
                    val bodyFatRatio = buffer.uint16.toFloat() * 0.01f
                    WeightMessage(command, weight, bodyFatRatio)
                }
                Operation.RESISTANCE -> {
                    val buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
                    val operation = buffer.uint8
                    if (operation != ResistanceMessage.OPERATION.code) {
                        throw IOException(
                            "Wrong operation code, expected: ${ResistanceMessage.OPERATION}, found: $operation"
                        )
                    }
                    val commandCode = buffer.uint8
                    val command = ResistanceMessage.Command.fromCode(commandCode)
                        ?: throw IllegalArgumentException("Bad code: $commandCode")
                    // A single byte carries the resistance torque.
                    val encodedResistanceTorque = buffer.uint8
                    // Scales the raw byte (0-255) to the range 0-200
                    val scale = 0.78431374f
                    // roundToInt rounds to the nearest whole number. For example, 255 gives 200.0,
                    // which becomes 200, and 128 gives about 100.39, which becomes 100.
                    val resistanceTorque = (encodedResistanceTorque.toFloat() * scale).roundToInt()
                    ResistanceMessage(
                        command,
                        resistanceTorque
                    )
                }
                Operation.GRADIENT_SCALING_FACTOR -> {
                    val buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
                    val operation = buffer.uint8
                    if (operation != GradientScalingFactorMessage.OPERATION.code) {
                        // Unlike most branches, an operation-code mismatch here throws
                        // IllegalArgumentException instead of IOException. Callers that catch only
                        // IOException will not catch it.
                        throw IllegalArgumentException(
                            "Wrong operation code, expected: ${GradientScalingFactorMessage.OPERATION}, found: $operation"
                        )
                    }
                    val commandCode = buffer.uint8
                    val command = GradientScalingFactorMessage.Command.fromCode(commandCode)
                        ?: throw IllegalArgumentException("Bad code: $commandCode")
                    val encodedGsf = buffer.uint16
                    // The factor is stored in half units and rounded with roundToInt, where a .5
                    // result rounds up. For example, encoded 301 gives 150.5, which becomes 151.
                    val gsf = (encodedGsf.toFloat() * 0.5f).roundToInt()
                    // The byte after the factor is converted to a Boolean by toBoolean. The result
                    // is passed on as the device-default flag.
                    val deviceDefaultGsf = buffer.uint8.toBoolean()
                    GradientScalingFactorMessage(
                        command,
                        gsf,
                        deviceDefaultGsf,
                    )
                }
                Operation.ZERO_RESET -> {
                    val buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
                    val operation = buffer.uint8
                    if (operation != ZeroResetMessage.OPERATION.code) {
                        throw IOException(
                            "Wrong operation code, expected: ${ZeroResetMessage.OPERATION}, found: $operation"
                        )
                    }
                    val commandCode = buffer.uint8
                    val command = ZeroResetMessage.Command.fromCode(commandCode)
                        ?: throw IllegalArgumentException("Bad code: $commandCode")
                    // The sensor status byte follows the command. An unknown status code throws,
                    // just as an unknown command code does.
                    val statusCode = buffer.uint8
                    val status = ZeroResetMessage.SensorStatus.fromCode(statusCode)
                        ?: throw IllegalArgumentException("Bad code: $statusCode")
                    // These defaults of zero are reported whenever the packet ends right after the
                    // status byte.
                    var temperature = 0
                    var battery = 0
                    var torqueCalibrationDataValue = 0
                    var frequencyRatioCalibrationDataValue = 0L
                    var slopeCalibrationDataValue = 0
                    var sensorZeroOffset = 0
                    // The calibration block is read only if at least one byte remains after the
                    // status. Once it starts, all six fields are read in this fixed order. A tail
                    // that is present but short therefore runs out of bytes and throws, instead of
                    // falling back to zeros.
                    if (buffer.hasRemaining()) {
                        temperature = buffer.uint8
                        battery = buffer.int16
                        torqueCalibrationDataValue = buffer.int16
                        frequencyRatioCalibrationDataValue = buffer.uint32
                        slopeCalibrationDataValue = buffer.uint16
                        sensorZeroOffset = buffer.int16
                    }
                    ZeroResetMessage(
                        command,
                        status,
                        temperature,
                        battery,
                        torqueCalibrationDataValue,
                        frequencyRatioCalibrationDataValue,
                        slopeCalibrationDataValue,
                        sensorZeroOffset
                    )
                }
                Operation.BATTERY_PERCENT -> {
                    val buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
                    val operation = buffer.uint8
                    if (operation != BatteryPercentMessage.OPERATION.code) {
                        throw IOException(
                            "Wrong operation code, expected: ${BatteryPercentMessage.OPERATION}, found: $operation"
                        )
                    }
                    val commandCode = buffer.uint8
                    val command = BatteryPercentMessage.Command.fromCode(commandCode)
                        ?: throw IllegalArgumentException("Bad code: $commandCode")
                    // get() returns a signed Byte, which is passed on unchanged, so raw values
                    // above 127 arrive as negative numbers.
                    val batteryPercent = buffer.get()
                    BatteryPercentMessage(
                        command,
                        batteryPercent
                    )
                }
                Operation.POWER_DATA -> {
                    val buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
                    val operation = buffer.uint8
                    if (operation != PowerDataMessage.OPERATION.code) {
                        throw IOException(
                            "Wrong operation code, expected: ${PowerDataMessage.OPERATION}, found: $operation"
                        )
                    }
                    val commandCode = buffer.uint8
                    val command = PowerDataMessage.Command.fromCode(commandCode)
                        ?: throw IllegalArgumentException("Bad code: $commandCode")
                    // Only EVENT packets carry measurement fields. Any other command produces a
                    // message with every field zeroed and reads nothing after the command byte.
                    if (command != PowerDataMessage.Command.EVENT) {
                        PowerDataMessage(command, 0, 0, 0, 0, 0, 0)
                    } else {
                        val eventId = buffer.uint8.toInt()
                        val frequency = buffer.uint32
                        val ratio = buffer.uint32
                        val power = buffer.int16
                        // The status byte is clamped to 0-100, so a received 150 is stored as 100.
                        val status = buffer.uint8.toInt().coerceIn(0, 100)
                        val touchStatus = buffer.uint8.toInt()
                        PowerDataMessage(
                            command,
                            eventId,
                            frequency,
                            ratio,
                            power,
                            status,
                            touchStatus
                        )
                    }
                }
                // In this operation the byte after the operation code is a scanner status, not a
                // command. The status decides whether device fields follow.
                Operation.ANT_SCANNER -> {
                    val buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
                    val operation = buffer.uint8
                    if (operation != AntScannerResponseMessage.OPERATION.code) {
                        throw IOException(
                            "Wrong operation code, expected: ${AntScannerResponseMessage.OPERATION}, found: $operation"
                        )
                    }
                    val statusCode = buffer.uint8
                    val status = AntScannerResponseMessage.Status.fromCode(statusCode)
                        ?: throw IllegalArgumentException("Bad code: $statusCode")
                    when (status) {
                        // Error and scanning statuses carry no device data, so the remaining bytes
                        // are not read.
                        AntScannerResponseMessage.Status.ERROR, AntScannerResponseMessage.Status.SCANNING ->
                            AntScannerResponseMessage(status)
                        // Discovered and sensor-found statuses carry three fields in this order: a
                        // device type code, a transmission type byte and a 16-bit device id.
                        AntScannerResponseMessage.Status.DISCOVERED, AntScannerResponseMessage.Status.SCANNING_SENSOR_FOUND -> {
                            val deviceTypeCode = buffer.uint8
                            val deviceType = AntScannerResponseMessage.DeviceType.fromCode(deviceTypeCode)
                                ?: throw IllegalArgumentException("Bad code: $deviceTypeCode")
                            val transmissionType = buffer.uint8
                            val deviceId = buffer.uint16
                            AntScannerResponseMessage(
                                status,
                                deviceType,
                                transmissionType,
                                deviceId
                            )
                        }
                    }
                }
                Operation.POWER_METER_PAIRING -> {
                    val buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
                    val operation = buffer.uint8
                    if (operation != PowerMeterPairingMessage.OPERATION.code) {
                        throw IOException(
                            "Wrong operation code, expected: ${PowerMeterPairingMessage.OPERATION}, found: $operation"
                        )
                    }
                    val commandCode = buffer.uint8
                    val command = PowerMeterPairingMessage.Command.fromCode(commandCode)
                        ?: throw IllegalArgumentException("Bad code: $commandCode")
                    // The 16-bit value is halved and then multiplied by 1000 before truncation.
                    // For example, raw 3 gives 1.5 × 1000, which is 1500. A packet that ends after
                    // the command gives 0.
                    val deviceNumber = if (buffer.hasRemaining()) {
                        ((buffer.uint16.toFloat() / 2.0f) * 1000.0).toInt()
                    } else {
                        0
                    }
                    var successfulSyncs = 0
                    var syncAttempts = 0
                    var unsafeSerialNumber = 0L
                    var calibrationByte = 0L
                    // A second remaining-bytes check guards the sync block. The reads follow wire
                    // order (syncs, serial, attempts, calibration), which matches the
                    // constructor's argument order. A partial block throws on underflow.
                    if (buffer.hasRemaining()) {
                        successfulSyncs = buffer.uint16
                        unsafeSerialNumber = buffer.uint32
                        syncAttempts = buffer.uint16
                        calibrationByte = buffer.uint32
                    }
                    PowerMeterPairingMessage(
                        command,
                        deviceNumber,
                        successfulSyncs,
                        unsafeSerialNumber,
                        syncAttempts,
                        calibrationByte
                    )
                }
                Operation.BUTTONS -> {
                    val buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
                    val operation = buffer.uint8
                    if (operation != ButtonsMessage.OPERATION.code) {
                        throw IOException(
                            "Wrong operation code, expected: ${ButtonsMessage.OPERATION}, found: $operation"
                        )
                    }
                    // Buttons commands resolve through the shared ButtonsCommand type rather than
                    // a nested Command enum.
                    val commandCode = buffer.uint8
                    val command = ButtonsCommand.fromCode(commandCode)
                        ?: throw IllegalArgumentException("Bad code: $commandCode")
                    // Fifteen consecutive bytes follow, each converted through Button.valueOf in
                    // the fixed order up, down, sri-up, sri-down and right-up, with left, middle
                    // and right within each group.
                    val upLeft = Button.valueOf(buffer.uint8)
                    val upMiddle = Button.valueOf(buffer.uint8)
                    val upRight = Button.valueOf(buffer.uint8)
                    val downLeft = Button.valueOf(buffer.uint8)
                    val downMiddle = Button.valueOf(buffer.uint8)
                    val downRight = Button.valueOf(buffer.uint8)
                    val sriUpLeft = Button.valueOf(buffer.uint8)
                    val sriUpMiddle = Button.valueOf(buffer.uint8)
                    val sriUpRight = Button.valueOf(buffer.uint8)
                    val sriDownLeft = Button.valueOf(buffer.uint8)
                    val sriDownMiddle = Button.valueOf(buffer.uint8)
                    val sriDownRight = Button.valueOf(buffer.uint8)
                    val rightUpLeft = Button.valueOf(buffer.uint8)
                    val rightUpMiddle = Button.valueOf(buffer.uint8)
                    val rightUpRight = Button.valueOf(buffer.uint8)
                    // The constructor takes twenty positions. Some decoded values are passed to
                    // more than one of them, in the order shown.
                    ButtonsMessage(
                        command,
                        upLeft,
                        upMiddle,
                        upRight,
                        upLeft,
                        upMiddle,
                        downLeft,
                        downMiddle,
                        downRight,
                        downLeft,
                        downMiddle,
                        sriUpLeft,
                        sriUpMiddle,
                        sriUpRight,
                        sriDownLeft,
                        sriDownMiddle,
                        sriDownRight,
                        rightUpLeft,
                        rightUpMiddle,
                        rightUpRight
                    )
                }
                Operation.GEARING -> {
                    val buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
                    val operation = buffer.uint8
                    if (operation != GearingMessage.OPERATION.code) {
                        throw IOException(
                            "Wrong operation code, expected: ${GearingMessage.OPERATION}, found: $operation"
                        )
                    }
                    // In gearing packets, byte 1 selects a sub-operation. Each sub-operation then
                    // re-wraps the packet and re-validates both leading bytes against its own
                    // message class.
                    val operationCode = buffer.uint8
                    val gearingOperation = GearingSubOperation.fromCode(operationCode)
                        ?: throw IllegalArgumentException("Bad code: $operationCode")
                    when (gearingOperation) {
                        GearingSubOperation.SUBSCRIPTION -> {
                            // This inner buffer shadows the outer one and restarts at index 0.
                            // That is why byte 0 and byte 1 are read and checked again before the
                            // command.
                            val buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
                            val operation = buffer.uint8
                            if (operation != GearingSubscriptionMessage.OPERATION.code) {
                                throw IOException(
                                    "Wrong operation code, expected: ${GearingSubscriptionMessage.OPERATION}, found: $operation"
                                )
                            }
                            val op = buffer.uint8
                            if (op != GearingSubscriptionMessage.SUB_OPERATION.code) {
                                throw IOException(
                                    "Wrong sub operation code, expected: ${GearingSubscriptionMessage.SUB_OPERATION.code}, found: $op"
                                )
                            }
                            val commandCode = buffer.uint8
                            val command = GearingSubscriptionMessage.Command.fromCode(commandCode)
                                ?: throw IllegalArgumentException("Bad code: $commandCode")
                            GearingSubscriptionMessage(command)
                        }
                        GearingSubOperation.NOTIFICATION -> {
                            val buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
                            val operation = buffer.uint8
                            if (operation != GearingNotificationMessage.OPERATION.code) {
                                throw IOException(
                                    "Wrong operation code, expected: ${GearingNotificationMessage.OPERATION}, found: $operation"
                                )
                            }
                            val op = buffer.uint8
                            if (op != GearingNotificationMessage.SUB_OPERATION.code) {
                                throw IOException(
                                    "Wrong sub operation code, expected: ${GearingNotificationMessage.SUB_OPERATION.code}, found: $op"
                                )
                            }
                            // The notification has no command byte. Model and the gear and wheel
                            // fields start immediately after the sub-operation code.
                            val model = ModelType.valueOf(buffer.uint8)
                            val numTeethFront = buffer.uint8
                            val numTeethBack = buffer.uint8
                            val wheelDiameter = buffer.uint16
                            val wheelCircumference = buffer.uint16
                            val shiftingCapable = buffer.uint8.toBoolean()
                            val beta = buffer.uint8
                            GearingNotificationMessage(
                                model,
                                numTeethFront,
                                numTeethBack,
                                wheelDiameter,
                                wheelCircumference,
                                shiftingCapable,
                                beta
                            )
                        }
                        GearingSubOperation.TRANSFER -> {
                            val buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
                            val operation = buffer.uint8
                            if (operation != GearingTransferMessage.OPERATION.code) {
                                throw IOException(
                                    "Wrong operation code, expected: ${GearingTransferMessage.OPERATION}, found: $operation"
                                )
                            }
                            val op = buffer.uint8
                            if (op != GearingTransferMessage.SUB_OPERATION.code) {
                                throw IOException(
                                    "Wrong sub operation code, expected: ${GearingTransferMessage.SUB_OPERATION.code}, found: $op"
                                )
                            }
                            val commandCode = buffer.uint8
                            val command = GearingTransferMessage.Command.fromCode(commandCode)
                                ?: throw IllegalArgumentException("Bad code: $commandCode")
                            val model = ModelType.valueOf(buffer.uint8)
                            val requestGear = buffer.uint8
                            val personalMax = buffer.uint8
                            // Here the wheel circumference is read as a single byte. In the
                            // notification branch above it is read with uint16.
                            val wheelCircumference = buffer.uint8
                            val shiftingCapable = buffer.uint8.toBoolean()
                            val beta = buffer.uint8
                            val zeroOffset = buffer.uint16
                            GearingTransferMessage(
                                command,
                                model,
                                requestGear,
                                personalMax,
                                wheelCircumference,
                                shiftingCapable,
                                beta,
                                zeroOffset
                            )
                        }
                        GearingSubOperation.FRAGMENT -> {
                            val buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
                            val operation = buffer.uint8
                            if (operation != GearingMapMessage.OPERATION.code) {
                                throw IOException(
                                    "Wrong operation code, expected: ${GearingMapMessage.OPERATION}, found: $operation"
                                )
                            }
                            val op = buffer.uint8
                            if (op != GearingMapMessage.SUB_OPERATION.code) {
                                throw IOException(
                                    "Wrong sub operation code, expected: ${GearingMapMessage.SUB_OPERATION.code}, found: $op"
                                )
                            }
                            // Everything after the two leading bytes is copied unchanged as the
                            // map fragment, and an empty remainder yields an empty array.
                            val bytes = ByteArray(buffer.remaining())
                            buffer.get(bytes)
                            GearingMapMessage(bytes)
                        }
                    }
                }
                // These operations have their own decoders, which receive the whole packet,
                // including the leading operation byte.
                Operation.SENSOR_FIRMWARE_VERSION -> SensorFirmwareVersionResponseMessage.fromPacket(packet)
                Operation.PARAMETERS -> ParametersMessage.fromPacket(packet)
                // An incoming FACTORY_CONTROL packet is the bike's reply to a factory control
                // request.
                Operation.FACTORY_CONTROL -> FactoryControlResponseMessage.fromPacket(packet)
                // NONE produces a NoMessage without reading any bytes beyond the first.
                Operation.NONE -> NoMessage()
                Operation.STORE_SETTINGS -> {
                    val buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
                    val operation = buffer.uint8
                    if (operation != StoreSettingsMessage.OPERATION.code) {
                        throw IOException(
                            "Wrong operation code, expected: ${StoreSettingsMessage.OPERATION}, found: $operation"
                        )
                    }
                    val commandCode = buffer.uint8
                    val command = StoreSettingsMessage.Command.fromCode(commandCode)
                        ?: throw IllegalArgumentException("Bad code: $commandCode")
                    StoreSettingsMessage(command)
                }
                Operation.ERROR -> {
                    val buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
                    val operation = buffer.uint8
                    if (operation != ErrorMessage.OPERATION.code) {
                        throw IOException(
                            "Wrong operation code, expected: ${ErrorMessage.OPERATION}, found: $operation"
                        )
                    }
                    // The error packet carries two bytes after the operation code. The first is
                    // passed through as a number, and the second must match a known error kind or
                    // decoding throws.
                    val errorCode = buffer.uint8
                    val errorKindCode = buffer.uint8
                    val errorKind = ErrorMessage.Companion.Error.fromKind(errorKindCode)
                        ?: throw IllegalArgumentException("Bad code: $errorKindCode")
                    ErrorMessage(errorCode, errorKind)
                }
                // Byte 1 of a long-message fragment is the fragment number: 0 marks the start, 255
                // marks the end, and anything else is a middle fragment. Each case re-wraps the
                // packet and re-checks its leading bytes.
                Operation.LONG_MESSAGE_FRAGMENT -> {
                    val buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
                    // The leading byte is converted with Operation.valueOf and compared against
                    // LongMessage.OPERATION, rather than against a raw code.
                    val operation = Operation.valueOf(buffer.uint8)
                    if (operation != LongMessage.OPERATION) {
                        throw IOException("Invalid operation. Expected long message found $operation")
                    }
                    val fragmentNumber = buffer.uint8
                    when (fragmentNumber) {
                        0 -> {
                            val buffer =
                                ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
                            val subOperation = buffer.uint8
                            if (subOperation != Operation.LONG_MESSAGE_FRAGMENT.code) {
                                throw IOException("Invalid operation. Expected long message found $subOperation")
                            }
                            // Same masking as at the top of fromPacket, so the fragment byte is
                            // compared as 0-255.
                            val startFragment = buffer.get().toInt() and 0xFF
                            if (startFragment != 0) {
                                throw IOException("Invalid fragment number. Expected 0, found $startFragment")
                            }
                            // The start fragment's layout is: operation code, 0, a 16-bit
                            // sub-operation code, an operation byte for the carried message, and
                            // then the payload to the end of the packet.
                            val subOperationCode = buffer.uint16
                            // This decodes the operation of the message being carried, which is
                            // distinct from the LONG_MESSAGE_FRAGMENT code in byte 0.
                            val operationCode = Operation.valueOf(buffer.uint8)
                            val payload = ByteArray(buffer.remaining())
                            buffer.get(payload)
                            // The full packet size is passed alongside the payload, so the
                            // fragment knows its overall length as well as its data bytes.
                            StartLongMessage(
                                operationCode,
                                subOperationCode,
                                payload,
                                packet.size
                            )
                        }
                        255 -> {
                            val buffer =
                                ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
                            val subOperation = buffer.uint8
                            // The end-fragment branch reports a wrong leading byte or fragment
                            // number with IllegalArgumentException, while the start and middle
                            // branches use IOException.
                            if (subOperation != Operation.LONG_MESSAGE_FRAGMENT.code) {
                                throw IllegalArgumentException(
                                    "Invalid operation. Expected long message found $subOperation"
                                )
                            }
                            val ff = buffer.uint8
                            if (ff != 255) {
                                throw IllegalArgumentException(
                                    "Invalid fragment number. Expected 255, found $ff"
                                )
                            }
                            // After the 255 marker, the end fragment carries its own fragment
                            // number in a third byte. The payload starts after that byte.
                            val fragNo = buffer.uint8
                            val payload = ByteArray(buffer.remaining())
                            buffer.get(payload)
                            EndLongMessage(
                                fragNo,
                                payload,
                                packet.size
                            )
                        }
                        else -> {
                            val buffer =
                                ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
                            val subOperation = buffer.uint8
                            if (subOperation != Operation.LONG_MESSAGE_FRAGMENT.code) {
                                throw IOException("Invalid operation. Expected long message found $subOperation")
                            }
                            val partNo = buffer.uint8
                            // This re-checks byte 1 after re-wrapping. It can only fail if the
                            // packet reads differently here than it did in the dispatch above.
                            if (partNo == 0 || partNo == 255) {
                                throw IOException(
                                    "Invalid fragment number. Expected a non start/end fragment number, found $partNo"
                                )
                            }
                            // A middle fragment has no extra header. Everything from byte 2 onward
                            // is payload.
                            val payload = ByteArray(buffer.remaining())
                            buffer.get(payload)
                            MiddleLongMessage(
                                partNo,
                                payload,
                                packet.size
                            )
                        }
                    }
                }
            }
        }
    }
}
