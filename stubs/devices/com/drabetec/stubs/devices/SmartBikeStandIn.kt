/*
 * Stand-in for the smart bike (a device). It offers the bike's GATT services over
 * Robolectric's Bluetooth: the config service whose API request/response characteristics carry the
 * bike's API messages, the fitness machine control point, device information, battery and the Secure
 * DFU service. It decodes each request and encodes each answer with the app's own message classes
 * (they define the wire format), keeps what it is set and reports it back; the ANT power meters it
 * pairs with are PowerMeterStandIns within its reach.
 */
package com.drabetec.stubs.devices

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import com.drabetec.ble.Common
import com.drabetec.ble.services.bas.BatteryService
import com.drabetec.ble.services.dis.DeviceInformationService
import com.drabetec.ble.services.ftms.FitnessMachineService
import com.drabetec.ble.services.ftms.FtmsSetIndoorBikeParametersMessage
import com.drabetec.ble.services.ftms.FtmsSetResistanceLevelMessage
import com.drabetec.ble.services.ftms.FtmsSetTargetPowerMessage
import com.drabetec.smartbike.ble.SmartBikeConfigService
import com.drabetec.smartbike.ble.messages.AntScannerResponseMessage
import com.drabetec.smartbike.ble.messages.AntSensor
import com.drabetec.smartbike.ble.messages.BleSensor
import com.drabetec.smartbike.ble.messages.ButtonsMessage
import com.drabetec.smartbike.ble.messages.Command
import com.drabetec.smartbike.ble.messages.ErrorMessage
import com.drabetec.smartbike.ble.messages.FactoryControlResponseMessage
import com.drabetec.smartbike.ble.messages.GearingMapMessage
import com.drabetec.smartbike.ble.messages.GearingNotificationMessage
import com.drabetec.smartbike.ble.messages.GearingSubscriptionMessage
import com.drabetec.smartbike.ble.messages.GearingTransferMessage
import com.drabetec.smartbike.ble.messages.GradientScalingFactorMessage
import com.drabetec.smartbike.ble.messages.LongMessage
import com.drabetec.smartbike.ble.messages.LongMessageBuilder
import com.drabetec.smartbike.ble.messages.Message
import com.drabetec.smartbike.ble.messages.ModelType
import com.drabetec.smartbike.ble.messages.NoSensor
import com.drabetec.smartbike.ble.messages.Operation
import com.drabetec.smartbike.ble.messages.ParametersMessage
import com.drabetec.smartbike.ble.messages.PowerDataMessage
import com.drabetec.smartbike.ble.messages.PowerMeterPairingMessage
import com.drabetec.smartbike.ble.messages.ResistanceMessage
import com.drabetec.smartbike.ble.messages.Sensor
import com.drabetec.smartbike.ble.messages.SensorFirmwareVersionBinaryMessage
import com.drabetec.smartbike.ble.messages.SensorFirmwareVersionMessage
import com.drabetec.smartbike.ble.messages.SensorFirmwareVersionVerboseMessage
import com.drabetec.smartbike.ble.messages.StartLongMessage
import com.drabetec.smartbike.ble.messages.StoreSettingsMessage
import com.drabetec.smartbike.ble.messages.WeightMessage
import com.drabetec.smartbike.ble.messages.WirelessSensorMessage
import com.drabetec.smartbike.ble.messages.ZeroResetMessage
import com.drabetec.utils.crc8
import com.drabetec.utils.getVersion
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.zip.CRC32
import com.drabetec.ble.services.ftms.Message as FtmsMessage

class SmartBikeStandIn(address: String, name: String = "Stages Bike 1") : BleDeviceStandIn(address, name) {
    val deviceInformation = deviceInformationService(
            manufacturer = "Drabetec", model = "SB20", serial = "SB200012345",
            hardware = "SB20-C", firmware = "2.9.10", software = "2.9.10")
    val battery = batteryService(100)
    private val apiRequest = characteristic(SmartBikeConfigService.API_REQUEST_CHARACTERISTIC_UUID, PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE)
    private val apiResponse = characteristic(SmartBikeConfigService.API_RESPONSE_CHARACTERISTIC_UUID, PROPERTY_NOTIFY)
    private val controlPoint = characteristic(FitnessMachineService.FITNESS_MACHINE_CONTROL_POINT_UUID, PROPERTY_WRITE or PROPERTY_INDICATE)
    val dfu = SecureDfuTarget(this)

    override val services = listOf(
            gattService(SmartBikeConfigService.SERVICE_UUID, apiRequest, apiResponse),
            gattService(FitnessMachineService.SERVICE_UUID, controlPoint),
            deviceInformation, battery, dfu.service)

    override val advertisedServices = listOf(FitnessMachineService.SERVICE_UUID)

    /** ATT payload per notification: the app asks for the default MTU of 23. */
    var maxPacketSize = 20

    /** ANT+ power meters within the bike's reach (what its ANT scanner finds and pairs with). */
    val powerMeters = mutableListOf<PowerMeterStandIn>()

    // what the app sets, over the API
    @Volatile var leftPowerMeter: Sensor = NoSensor
    @Volatile var rightPowerMeter: Sensor = NoSensor
    @Volatile var powerMetersPaired = false
    @Volatile var crankLength = 172500
    @Volatile var userWeightKg = 0f
    @Volatile var equipmentWeightKg = 0f
    @Volatile var resistance = 0
    @Volatile var gradientScalingFactor = 100
    @Volatile var gradientScalingDelay = false
    @Volatile var brakeEnabled = true
    @Volatile var buttons: ButtonsMessage? = null
    @Volatile var powerDataSubscribed = false
    @Volatile var gearingSubscribed = false
    @Volatile var sensorVersionsSubscribed = false
    @Volatile var gearing: GearingTransferMessage? = null
    @Volatile var gearingMap = ByteArray(0)
    @Volatile var settingsStored = 0
    @Volatile var uicr: Triple<Int, Int, String>? = null
    // and over the fitness machine control point
    @Volatile var grade = 0f
    @Volatile var windSpeed = 0
    @Volatile var resistanceLevel = 0
    @Volatile var targetPower = 0

    private var pendingGearing: GearingTransferMessage? = null
    private val pendingGearingMap = ByteArrayOutputStream()
    private var longRequest: LongMessageBuilder? = null
    private var accumulatedPower = 0L

    override fun onWrite(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        when (characteristic.uuid) {
            SmartBikeConfigService.API_REQUEST_CHARACTERISTIC_UUID -> onApiPacket(value)
            FitnessMachineService.FITNESS_MACHINE_CONTROL_POINT_UUID -> onControlPoint(value)
            else -> dfu.onWrite(characteristic, value)
        }
    }

    /** The rider pedals: a power data event goes out while the app is subscribed. */
    fun pedal(power: Int, cadence: Int, distribution: Int) {
        accumulatedPower += power
        if (powerDataSubscribed) {
            // valid fields: bit 0 power, bit 2 cadence, bit 3 distribution
            send(PowerDataMessage(PowerDataMessage.Command.EVENT, 0b1101, power.toLong(), accumulatedPower, cadence, distribution))
        }
    }

    /** Sends a message on the API response characteristic, in long-message fragments when it does not fit. */
    fun send(message: Message) {
        message.maxPacketSize = maxPacketSize
        for (part in message) notify(apiResponse, part.toPacket())
    }

    private fun onApiPacket(packet: ByteArray) {
        val operation = packet[0].toInt() and 0xFF
        try {
            if (operation == Operation.LONG_MESSAGE_FRAGMENT.code) {
                val part = Message.fromPacket(packet) as LongMessage
                if (part is StartLongMessage) longRequest = LongMessageBuilder()
                val builder = longRequest!!
                builder.addMessage(part)
                if (builder.done) {
                    longRequest = null
                    onApiRequest(builder.payload)
                }
            } else {
                onApiRequest(packet)
            }
        } catch (e: Exception) {
            send(ErrorMessage(operation, ErrorMessage.Companion.Error.ERROR_INVALID_ARGS))
        }
    }

    private fun onApiRequest(packet: ByteArray) {
        when (Operation.valueOf(packet[0].toInt() and 0xFF)) {
            // AntScannerMessage (operation, time units): the app's parser reads this operation as the reply
            Operation.ANT_SCANNER -> scanAnt()
            Operation.FACTORY_CONTROL -> factoryControl(packet)
            else -> answer(Message.fromPacket(packet))
        }
    }

    private fun answer(request: Message) {
        when (request) {
            is WirelessSensorMessage -> wirelessSensor(request)
            is WeightMessage -> {
                if (request.command == WeightMessage.Command.SET_WEIGHT) {
                    userWeightKg = request.userWeightKg
                    equipmentWeightKg = request.equipmentWeightKg
                }
                send(WeightMessage(request.command, userWeightKg, equipmentWeightKg))
            }
            is ResistanceMessage -> {
                if (request.command == ResistanceMessage.Command.SET_RESISTANCE) resistance = request.resistance
                send(ResistanceMessage(request.command, resistance))
            }
            is GradientScalingFactorMessage -> {
                if (request.command == GradientScalingFactorMessage.Command.SET_GRADIENT_SCALING_FACTOR) {
                    gradientScalingFactor = request.gradientScalingFactor
                    gradientScalingDelay = request.delayEnabled
                }
                send(GradientScalingFactorMessage(request.command, gradientScalingFactor, gradientScalingDelay))
            }
            is ZeroResetMessage -> zeroReset()
            is PowerDataMessage -> {
                powerDataSubscribed = request.command == PowerDataMessage.Command.SUBSCRIBE
                send(PowerDataMessage(request.command))
            }
            is PowerMeterPairingMessage -> powerMeterPairing(request)
            is ButtonsMessage -> {
                buttons = request
                send(request)
            }
            is GearingSubscriptionMessage -> {
                if (request.command != GearingSubscriptionMessage.Command.GET) {
                    gearingSubscribed = request.command == GearingSubscriptionMessage.Command.SUBSCRIBE
                }
                send(request)
                if (request.command == GearingSubscriptionMessage.Command.GET) sendGear()
            }
            is GearingTransferMessage -> gearingTransfer(request)
            // a fragment of the gear map: the app waits for no answer
            is GearingMapMessage -> pendingGearingMap.write(request.data)
            is SensorFirmwareVersionVerboseMessage -> {
                val left = request.command == SensorFirmwareVersionMessage.Command.GET_LEFT_FIRMWARE_VERSION
                val meter = powerMeter(if (left) leftPowerMeter else rightPowerMeter)
                send(SensorFirmwareVersionVerboseMessage(request.command, meter?.antId ?: 0, meter?.firmwareVersion ?: ""))
            }
            is SensorFirmwareVersionBinaryMessage -> {
                sensorVersionsSubscribed = request.command == SensorFirmwareVersionMessage.Command.SUBSCRIBE
                send(SensorFirmwareVersionBinaryMessage(request.command))
                if (sensorVersionsSubscribed) {
                    for (meter in listOf(leftPowerMeter, rightPowerMeter).mapNotNull { powerMeter(it) }.distinct()) {
                        val version = getVersion(meter.firmwareVersion)
                        send(SensorFirmwareVersionBinaryMessage(SensorFirmwareVersionMessage.Command.FIRMWARE_VERSION,
                                version.major, version.minor, version.patch, meter.manufacturerId, meter.antId))
                    }
                }
            }
            is ParametersMessage -> {
                if (request.command == ParametersMessage.Command.SET_PARAMETERS) brakeEnabled = request.brakeEnabled
                send(ParametersMessage(request.command, brakeEnabled))
            }
            is StoreSettingsMessage -> {
                settingsStored++
                send(StoreSettingsMessage(StoreSettingsMessage.Command.STORED))
            }
            else -> send(ErrorMessage(request.operation.code, ErrorMessage.Companion.Error.ERROR_INVALID_ARGS))
        }
    }

    private fun powerMeter(sensor: Sensor): PowerMeterStandIn? = powerMeters.firstOrNull {
        (sensor is AntSensor && it.antId == sensor.id) || (sensor is BleSensor && it.name == sensor.id)
    }

    private fun wirelessSensor(request: WirelessSensorMessage) {
        val command = request.cmd!!
        when (command) {
            WirelessSensorMessage.Command.SET_LEFT_POWER_METER_BLE, WirelessSensorMessage.Command.SET_LEFT_POWER_METER_ANT -> leftPowerMeter = request.sensor
            WirelessSensorMessage.Command.SET_RIGHT_POWER_METER_BLE, WirelessSensorMessage.Command.SET_RIGHT_POWER_METER_ANT -> rightPowerMeter = request.sensor
            WirelessSensorMessage.Command.REMOVE_POWER_METER -> { leftPowerMeter = NoSensor; rightPowerMeter = NoSensor }
            WirelessSensorMessage.Command.GET_LEFT_POWER_METER, WirelessSensorMessage.Command.GET_RIGHT_POWER_METER -> {
                val sensor = if (command == WirelessSensorMessage.Command.GET_LEFT_POWER_METER) leftPowerMeter else rightPowerMeter
                // the replies follow their GET: the next code for an ANT sensor, the one after for BLE
                val reply = when (sensor) {
                    is AntSensor -> WirelessSensorMessage.Command.fromCode(command.code + 1)
                    is BleSensor -> WirelessSensorMessage.Command.fromCode(command.code + 2)
                    else -> command
                }
                send(WirelessSensorMessage(reply, sensor))
                return
            }
            else -> {}
        }
        send(request)
    }

    private fun scanAnt() {
        send(AntScannerResponseMessage(AntScannerResponseMessage.Status.SCANNING))
        for (meter in powerMeters) {
            send(AntScannerResponseMessage(AntScannerResponseMessage.Status.SCANNING_SENSOR_FOUND,
                    AntScannerResponseMessage.DeviceType.BIKE_POWER, meter.rssi, meter.antId))
        }
    }

    private fun zeroReset() {
        val left = powerMeter(leftPowerMeter)
        if (!powerMetersPaired || left == null) {
            send(ZeroResetMessage(ZeroResetMessage.Command.RESPONSE_ZERO_RESET, ZeroResetMessage.SensorStatus.ERROR_NO_CONNECTION))
            return
        }
        send(ZeroResetMessage(ZeroResetMessage.Command.RESPONSE_ZERO_RESET, ZeroResetMessage.SensorStatus.SUCCESS,
                leftOffset = left.zeroOffset, rightOffset = powerMeter(rightPowerMeter)?.zeroOffset ?: 0))
    }

    private fun pairingStatus(command: PowerMeterPairingMessage.Command): PowerMeterPairingMessage {
        val left = powerMeter(leftPowerMeter)
        val right = powerMeter(rightPowerMeter)
        return PowerMeterPairingMessage(command, crankLength, left?.antId ?: 0, left?.serial ?: 0, right?.antId ?: 0, right?.serial ?: 0)
    }

    private fun powerMeterPairing(request: PowerMeterPairingMessage) {
        if (request.command == PowerMeterPairingMessage.Command.GET_STATUS) {
            send(pairingStatus(if (powerMetersPaired) PowerMeterPairingMessage.Command.DEVICES_ARE_PAIRED
                               else PowerMeterPairingMessage.Command.DEVICE_IS_NOT_PAIRED))
            return
        }
        // RESTART_PAIRING (with a new crank length when one is given) pairs with the sensors set
        if (leftPowerMeter == NoSensor) {
            send(ErrorMessage(request.operation.code, ErrorMessage.Companion.Error.ERROR_INVALID_STATE))
            return
        }
        if (request.crankLength != 0) crankLength = request.crankLength
        send(pairingStatus(PowerMeterPairingMessage.Command.IN_PROGRESS))
        powerMetersPaired = listOf(leftPowerMeter, rightPowerMeter).all { it == NoSensor || powerMeter(it) != null }
        send(pairingStatus(if (powerMetersPaired) PowerMeterPairingMessage.Command.DEVICES_ARE_PAIRED else PowerMeterPairingMessage.Command.FAILED))
    }

    private fun gearingTransfer(request: GearingTransferMessage) {
        val reply = when (request.command) {
            GearingTransferMessage.Command.REQUEST_TRANSFER -> {
                pendingGearing = request
                pendingGearingMap.reset()
                GearingTransferMessage.Command.REQUEST_TRANSFER_SUCCESS
            }
            GearingTransferMessage.Command.APPLY, GearingTransferMessage.Command.STORE -> {
                val pending = pendingGearing
                val map = pendingGearingMap.toByteArray()
                if (pending == null || map.size != pending.mapSize || crc8(map) != pending.mapCrc8) {
                    GearingTransferMessage.Command.STORE_INVALID_CRC_ERROR
                } else {
                    gearing = pending
                    gearingMap = map
                    if (gearingSubscribed) sendGear()
                    if (request.command == GearingTransferMessage.Command.STORE) GearingTransferMessage.Command.STORE_SUCCESS
                    else GearingTransferMessage.Command.APPLY_SUCCESS
                }
            }
            else -> GearingTransferMessage.Command.REQUEST_TRANSFER_ERROR
        }
        val current = gearing ?: GearingTransferMessage()
        send(GearingTransferMessage(reply, current.modelType, current.frontSprocketsCount, current.rearSprocketsCount,
                current.mapCrc8, current.isDreamDrive, current.dreamDriveBigStep, current.mapSize))
    }

    /** The current gear: the first front and rear sprockets of the map in use (indices count from 1). */
    private fun sendGear() {
        val current = gearing ?: return
        val teeth = current.modelType == ModelType.FRONT_REAR_U8 && gearingMap.size > current.frontSprocketsCount
        send(GearingNotificationMessage(current.modelType, 1, 1,
                if (teeth) gearingMap[0].toInt() and 0xFF else 0,
                if (teeth) gearingMap[current.frontSprocketsCount].toInt() and 0xFF else 0,
                current.isDreamDrive, current.dreamDriveBigStep))
    }

    /** FactoryControlMessage SET_UICR: operation, command, left and right ANT ids, 11 serial bytes, CRC-8 of those. */
    private fun factoryControl(packet: ByteArray) {
        if (Command.map[packet[1].toInt() and 0xFF] != Command.SET_UICR) {
            send(ErrorMessage(Operation.FACTORY_CONTROL.code, ErrorMessage.Companion.Error.ERROR_INVALID_ARGS))
            return
        }
        val data = packet.copyOfRange(2, 17)
        if (crc8(data) != (packet[17].toInt() and 0xFF)) {
            send(FactoryControlResponseMessage(Command.ERROR_INVALID_CRC))
            return
        }
        val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        uicr = Triple(buffer.short.toInt() and 0xFFFF, buffer.short.toInt() and 0xFFFF, String(data, 4, 11))
        send(FactoryControlResponseMessage(Command.SET_UICR))
    }

    private fun onControlPoint(packet: ByteArray) {
        val result = try {
            // This stub applies set indoor bike parameters, resistance level and target power
            // without any prior request control, and any other op code, request control included,
            // gets op code not supported or invalid parameter. Under the FTMS specification,
            // request control is mandatory and a server answers control-dependent commands with
            // control not permitted until control has been granted.
            when (val request = FtmsMessage.fromPacket(packet)) {
                is FtmsSetIndoorBikeParametersMessage -> { grade = request.grade; windSpeed = request.windSpeed; SUCCESS }
                is FtmsSetResistanceLevelMessage -> { resistanceLevel = request.resistance; SUCCESS }
                is FtmsSetTargetPowerMessage -> { targetPower = request.target; SUCCESS }
                else -> OP_CODE_NOT_SUPPORTED
            }
        } catch (e: IllegalArgumentException) {
            OP_CODE_NOT_SUPPORTED
        } catch (e: Exception) {
            INVALID_PARAMETER
        }
        // the FTMS control point's response indication: response code, request op code, result
        notify(controlPoint, byteArrayOf(0x80.toByte(), packet[0], result.toByte()))
    }

    companion object {
        const val SUCCESS = 0x01
        const val OP_CODE_NOT_SUPPORTED = 0x02
        const val INVALID_PARAMETER = 0x03
    }
}

/**
 * The device end of Nordic's Secure DFU (service 0xFE59): a control point and a packet
 * characteristic. It keeps the init packet (command object) and the image (data objects) it is sent,
 * answers select, create, packet receipt notification, checksum (offset and CRC-32) and execute, and
 * takes the image as complete at the first executed data object shorter than its largest object: it
 * then installs it and restarts (drops the link a moment later).
 */
class SecureDfuTarget(private val device: BleDeviceStandIn) {
    private val controlPoint = characteristic(CONTROL_POINT_UUID, PROPERTY_WRITE or PROPERTY_NOTIFY)
    private val packet = characteristic(PACKET_UUID, PROPERTY_WRITE_NO_RESPONSE)
    val service = gattService(SERVICE_UUID, controlPoint, packet)

    /** What the last update installed. */
    @Volatile var initPacket = ByteArray(0)
    @Volatile var image = ByteArray(0)

    private val received = listOf(ByteArrayOutputStream(), ByteArrayOutputStream())
    private val maxSize = intArrayOf(256, 4096)
    private var type = COMMAND
    private var objectSize = 0
    private var receiptInterval = 0
    private var packets = 0

    fun onWrite(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        if (characteristic.uuid == PACKET_UUID) {
            received[type].write(value)
            if (receiptInterval > 0 && ++packets % receiptInterval == 0) respond(CALCULATE_CHECKSUM, checksum(type))
            return
        }
        val buffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN)
        when (val opCode = buffer.get().toInt()) {
            SELECT -> {
                val selected = buffer.get() - 1
                respond(opCode, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(maxSize[selected]).array() + checksum(selected))
            }
            CREATE -> {
                type = buffer.get() - 1
                // The size the client asks for is stored but never checked against maxSize.
                // Nordic's bootloader rejects a create whose object size exceeds the maximum it
                // reported on select, answering with insufficient resources.
                objectSize = buffer.int
                if (type == COMMAND) received[COMMAND].reset()
                respond(opCode)
            }
            SET_RECEIPT_NOTIFICATION -> {
                receiptInterval = buffer.short.toInt() and 0xFFFF
                packets = 0
                respond(opCode)
            }
            CALCULATE_CHECKSUM -> respond(opCode, checksum(type))
            EXECUTE -> {
                // Executing the command object always answers success here, because the init
                // packet is only stored and never parsed, verified or checked against the device.
                // Nordic's bootloader validates the init packet on this execute and returns an
                // error result when it is invalid.
                respond(opCode)
                // Completion is guessed from the size of the last object: with a 4096-byte
                // maximum, a 10000-byte image arrives as 4096, 4096 and 1808 bytes, and only the
                // 1808-byte object triggers the install. An image whose size is an exact multiple
                // of 4096 never ends the update. Nordic's bootloader instead takes the image as
                // complete once it has received the firmware size stated in the validated init
                // packet.
                if (type == DATA && objectSize < maxSize[DATA]) {
                    initPacket = received[COMMAND].toByteArray()
                    image = received[DATA].toByteArray()
                    received.forEach { it.reset() }
                    // the bootloader activates the image and restarts, which drops the link
                    Thread.sleep(RESTART_MILLIS)
                    device.disconnect()
                }
            }
            else -> respond(opCode, result = OP_CODE_NOT_SUPPORTED)
        }
    }

    /** Offset and CRC-32 of what has been received of one object type. */
    private fun checksum(objectType: Int): ByteArray {
        val bytes = received[objectType].toByteArray()
        val crc = CRC32().apply { update(bytes) }
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(bytes.size).putInt(crc.value.toInt()).array()
    }

    private fun respond(opCode: Int, payload: ByteArray = ByteArray(0), result: Int = SUCCESS) =
            device.notify(controlPoint, byteArrayOf(RESPONSE.toByte(), opCode.toByte(), result.toByte()) + payload)

    companion object {
        val SERVICE_UUID: UUID = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb")
        val CONTROL_POINT_UUID: UUID = UUID.fromString("8ec90001-f315-4f60-9fb8-838830daea50")
        val PACKET_UUID: UUID = UUID.fromString("8ec90002-f315-4f60-9fb8-838830daea50")
        const val CREATE = 0x01
        const val SET_RECEIPT_NOTIFICATION = 0x02
        const val CALCULATE_CHECKSUM = 0x03
        const val EXECUTE = 0x04
        const val SELECT = 0x06
        const val RESPONSE = 0x60
        const val SUCCESS = 0x01
        const val OP_CODE_NOT_SUPPORTED = 0x02
        const val RESTART_MILLIS = 300L
        // object types on the wire are 1 (command) and 2 (data)
        const val COMMAND = 0
        const val DATA = 1
    }
}

internal fun gattService(uuid: UUID, vararg characteristics: BluetoothGattCharacteristic) =
        BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { characteristics.forEach { addCharacteristic(it) } }

/** A characteristic; one that notifies or indicates has its client configuration descriptor. */
internal fun characteristic(uuid: UUID, properties: Int, value: ByteArray? = null) =
        BluetoothGattCharacteristic(uuid, properties, PERMISSION_READ or PERMISSION_WRITE).apply {
            if (properties and (PROPERTY_NOTIFY or PROPERTY_INDICATE) != 0) {
                addDescriptor(BluetoothGattDescriptor(Common.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID,
                        BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
            }
            @Suppress("DEPRECATION")
            if (value != null) this.value = value
        }

internal fun deviceInformationService(manufacturer: String, model: String, serial: String, hardware: String, firmware: String, software: String) =
        gattService(DeviceInformationService.SERVICE_UUID,
                characteristic(DeviceInformationService.MANUFACTURER_NAME_STRING_CHARACTERISTIC_UUID, PROPERTY_READ, manufacturer.toByteArray()),
                characteristic(DeviceInformationService.MODEL_NUMBER_STRING_CHARACTERISTIC_UUID, PROPERTY_READ, model.toByteArray()),
                characteristic(DeviceInformationService.SERIAL_NUMBER_STRING_CHARACTERISTIC_UUID, PROPERTY_READ, serial.toByteArray()),
                characteristic(DeviceInformationService.HARDWARE_REVISION_STRING_CHARACTERISTIC_UUID, PROPERTY_READ, hardware.toByteArray()),
                characteristic(DeviceInformationService.FIRMWARE_REVISION_STRING_CHARACTERISTIC_UUID, PROPERTY_READ, firmware.toByteArray()),
                characteristic(DeviceInformationService.SOFTWARE_REVISION_STRING_CHARACTERISTIC_UUID, PROPERTY_READ, software.toByteArray()))

internal fun batteryService(level: Int) =
        gattService(BatteryService.SERVICE_UUID, characteristic(BatteryService.BATTERY_LEVEL_CHARACTERISTIC_UUID, PROPERTY_READ, byteArrayOf(level.toByte())))
