/*
 * Controls a smart bike over BLE. Each public operation builds a command object, sends it on the
 * inherited `channel` and suspends on that command's `getResponse()` until the reply arrives, so
 * calls made in sequence inside one method run strictly one after another.
 * `queryServicesAndSubscribe` enables notifications on the config API response characteristic and
 * indications on the FTMS control point, then opens the subscriptions that `readEvent` and
 * connection tracking read from. `readEvent` reassembles multi-packet long messages and returns
 * only event messages. `run` drives `runAll` inside a blocking coroutine and always ends in
 * `close`, which releases the channels before the superclass.
 */
package com.drabetec.smartbike.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.le.ScanFilter
import android.os.ParcelUuid
import android.util.Log
import com.drabetec.utils.TAG
import com.norlenex.able.experimental.messenger.OnCharacteristicChanged
import com.norlenex.able.experimental.messenger.OnConnectionStateChange
import com.drabetec.ble.BleDeviceControl
import com.drabetec.ble.BleDeviceListener
import com.drabetec.ble.Common
import com.drabetec.ble.services.ftms.FitnessMachineService
import com.drabetec.ble.services.ftms.FtmsSetIndoorBikeParametersCommand
import com.drabetec.ble.services.ftms.FtmsSetResistanceLevelCommand
import com.drabetec.ble.services.ftms.FtmsSetTargetPowerCommand
import com.drabetec.smartbike.ble.commands.AntScannerCommand
import com.drabetec.smartbike.ble.commands.GearingSubscriptionCommand
import com.drabetec.smartbike.ble.commands.GetGearingCommand
import com.drabetec.smartbike.ble.commands.GetLeftPowerMeterVersionCommand
import com.drabetec.smartbike.ble.commands.GetPowerMeterPairingStatusCommand
import com.drabetec.smartbike.ble.commands.GetRightPowerMeterVersionCommand
import com.drabetec.smartbike.ble.commands.GradientScalingFactorCommand
import com.drabetec.smartbike.ble.commands.PairPowerMetersCommand
import com.drabetec.smartbike.ble.commands.PowerDataCommand
import com.drabetec.smartbike.ble.commands.PutButtonsCommand
import com.drabetec.smartbike.ble.commands.PutGearingCommand
import com.drabetec.smartbike.ble.commands.ResistanceCommand
import com.drabetec.smartbike.ble.commands.SensorFirmwareVersionCommand
import com.drabetec.smartbike.ble.commands.SetCrankLengthCommand
import com.drabetec.smartbike.ble.commands.SetParametersCommand
import com.drabetec.smartbike.ble.commands.SetUicrCommand
import com.drabetec.smartbike.ble.commands.StoreSettingsCommand
import com.drabetec.smartbike.ble.commands.WeightCommand
import com.drabetec.smartbike.ble.commands.WirelessSensorCommand
import com.drabetec.smartbike.ble.commands.ZeroResetCommand
import com.drabetec.smartbike.ble.messages.AntSensor
import com.drabetec.smartbike.ble.messages.BleSensor
import com.drabetec.smartbike.ble.messages.EventMessage
import com.drabetec.smartbike.ble.messages.GearingSubscriptionMessage
import com.drabetec.smartbike.ble.messages.GradientScalingFactorMessage
import com.drabetec.smartbike.ble.messages.LongMessage
import com.drabetec.smartbike.ble.messages.LongMessageBuilder
import com.drabetec.smartbike.ble.messages.Message
import com.drabetec.smartbike.ble.messages.PowerDataMessage
import com.drabetec.smartbike.ble.messages.PowerMeterPairingMessage
import com.drabetec.smartbike.ble.messages.ResistanceMessage
import com.drabetec.smartbike.ble.messages.SensorFirmwareVersionMessage
import com.drabetec.smartbike.ble.messages.SensorFirmwareVersionVerboseMessage
import com.drabetec.smartbike.ble.messages.StartLongMessage
import com.drabetec.smartbike.ble.messages.WeightMessage
import com.drabetec.smartbike.ble.messages.WirelessSensorMessage
import com.drabetec.smartbike.settings.Buttons
import com.drabetec.smartbike.settings.ControlMode
import com.drabetec.smartbike.settings.ErgControlMode
import com.drabetec.smartbike.settings.LevelControlMode
import com.drabetec.smartbike.settings.SimulationControlMode
import com.drabetec.smartbike.settings.VirtualSetup
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.runBlocking
import java.io.IOException

/**
 * Connection handling, the command `channel` and `gatt` come from `BleDeviceControl`; this class
 * adds bike-specific commands, value clamping and event decoding.
 */
class SmartBikeBleControl(device: BluetoothDevice, listener: BleDeviceListener? = null) :
    BleDeviceControl(device, listener) {

    /**
     * Buffered channel: up to 100 messages can sit unread before a sender suspends. It is closed
     * in `close()`.
     */
    val eventChannel = Channel<Message>(100)
    /**
     * Null until `queryServicesAndSubscribe` opens it; `close()` uses a safe call so it works
     * whether or not subscription happened.
     */
    internal var onConnectionStateChangeChannel: ReceiveChannel<OnConnectionStateChange>? = null
    /**
     * Filled together with the connection-state subscription at the end of
     * `queryServicesAndSubscribe`; null before that.
     */
    internal var eventReceiveChannel: ReceiveChannel<OnCharacteristicChanged>? = null

    /**
     * Compared against 2857 in `setButtons`. While it holds the default 0, the brake-enable
     * parameter is never sent.
     */
    var versionCode = 0

    companion object {
        /**
         * Matches advertisements that carry the bike's fitness service UUID, so scans report only
         * devices exposing that service.
         */
        val SCAN_FILTER: ScanFilter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid(SmartBikeConfigService.FITNESS_SERVICE_UUID))
            .build()
    }

    /**
     * Closes the event channel first, then cancels both subscriptions, then lets the superclass
     * release the connection.
     */
    override fun close() {
        Log.d(TAG, "close")
        eventChannel.close()
        eventReceiveChannel?.cancel()
        onConnectionStateChangeChannel?.cancel()
        super.close()
    }

    /**
     * Always asks for 23. `mtu` changes only when the request succeeds; on failure the error is
     * logged and `mtu` keeps its previous value.
     */
    override suspend fun configureMtu() {
        // The default BLE mtu is 23.
        val result = gatt.requestMtu(23)
        when (result.status) {
            BluetoothGatt.GATT_SUCCESS -> {
                mtu = result.mtu
            }
            else -> {
                Log.e(TAG, "Failed to change mtu")
            }
        }
    }


    /**
     * Sends a GET_RESISTANCE query and returns the `resistance` field of the reply.
     */
    suspend fun getBrakeResistance(): Int {
        val cmd = ResistanceCommand(ResistanceMessage.Command.GET_RESISTANCE)
        channel.send(cmd)
        val response = cmd.getResponse()
        return response.resistance
    }

    suspend fun getGearing(): GearingSubscriptionMessage {
        val cmd = GetGearingCommand()
        channel.send(cmd)
        return cmd.getResponse()
    }

    /**
     * Returns 0 whenever no usable id can be read: an unexpected reply command, a sensor of the
     * wrong type, or a BLE name that does not parse.
     */
    suspend fun getLeftPowerMeterAntId(): Int {
        val cmd = WirelessSensorCommand(WirelessSensorMessage.Command.GET_LEFT_POWER_METER)
        channel.send(cmd)
        val response = cmd.getResponse()
        return when (response.cmd) {
            WirelessSensorMessage.Command.LEFT_POWER_METER_ANT -> {
                (response.sensor as? AntSensor)?.id ?: 0
            }
            WirelessSensorMessage.Command.LEFT_POWER_METER_BLE -> {
                val sensor = response.sensor as? BleSensor
                try {
                    // BLE sensors are named as "Stages <id>" by the pairing methods here, so the
                    // second space-separated token is the id, for example "Stages 12345" gives
                    // 12345. A name without a second token throws IndexOutOfBounds, and a
                    // non-numeric token throws NumberFormatException; both are caught below.
                    sensor?.id?.split(" ")?.get(1)?.toInt() ?: 0
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to parse sensor id ${sensor?.id}")
                    0
                }
            }
            else -> {
                0
            }
        }
    }

    suspend fun getLeftPowerMeterFirmwareVersion(): SensorFirmwareVersionVerboseMessage {
        val cmd = GetLeftPowerMeterVersionCommand()
        channel.send(cmd)
        return cmd.getResponse()
    }

    suspend fun getPowerMeterPairingStatus(): PowerMeterPairingMessage {
        val cmd = GetPowerMeterPairingStatusCommand()
        channel.send(cmd)
        return cmd.getResponse()
    }

    /**
     * Mirror of `getLeftPowerMeterAntId` for the right side, with the same 0 fallbacks and the
     * same "Stages <id>" parsing.
     */
    suspend fun getRightPowerMeterAntId(): Int {
        val cmd = WirelessSensorCommand(WirelessSensorMessage.Command.GET_RIGHT_POWER_METER)
        channel.send(cmd)
        val response = cmd.getResponse()
        return when (response.cmd) {
            WirelessSensorMessage.Command.RIGHT_POWER_METER_ANT -> {
                (response.sensor as? AntSensor)?.id ?: 0
            }
            WirelessSensorMessage.Command.RIGHT_POWER_METER_BLE -> {
                val sensor = response.sensor as? BleSensor
                try {
                    sensor?.id?.split(" ")?.get(1)?.toInt() ?: 0
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to parse sensor id ${sensor?.id}")
                    0
                }
            }
            else -> {
                0
            }
        }
    }

    suspend fun getRightPowerMeterFirmwareVersion(): SensorFirmwareVersionVerboseMessage {
        val cmd = GetRightPowerMeterVersionCommand()
        channel.send(cmd)
        return cmd.getResponse()
    }

    /**
     * Each step waits for its response before the next is sent. In BLE mode only the left sensor
     * is written, as "Stages <leftAntId>", and `rightAntId` is not used. In ANT mode left and then
     * right are written. Both modes then store settings and finally trigger pairing.
     */
    suspend fun pairPowerMeters(leftAntId: Int, rightAntId: Int, ble: Boolean) {
        if (ble) {
            val cmd = WirelessSensorCommand(
                WirelessSensorMessage.Command.SET_LEFT_POWER_METER_BLE,
                BleSensor("Stages $leftAntId")
            )
            channel.send(cmd)
            cmd.getResponse()
        } else {
            val cmd = WirelessSensorCommand(
                WirelessSensorMessage.Command.SET_LEFT_POWER_METER_ANT,
                AntSensor(leftAntId)
            )
            channel.send(cmd)
            cmd.getResponse()
            run {
                val rightCmd = WirelessSensorCommand(
                    WirelessSensorMessage.Command.SET_RIGHT_POWER_METER_ANT,
                    AntSensor(rightAntId)
                )
                channel.send(rightCmd)
                rightCmd.getResponse()
            }
        }
        // Settings are stored before `PairPowerMetersCommand` is sent.
        run {
            val cmd = StoreSettingsCommand()
            channel.send(cmd)
            cmd.getResponse()
        }
        run {
            val cmd = PairPowerMetersCommand()
            channel.send(cmd)
            cmd.getResponse()
        }
    }

    /**
     * Throws IOException if either service or characteristic is missing. Any such failure happens
     * before the subscriptions are opened, so they stay null.
     */
    override suspend fun queryServicesAndSubscribe() {
        val stagesService = gatt.getService(SmartBikeConfigService.SERVICE_UUID)
            ?: throw IOException("Service not found: ${SmartBikeConfigService.SERVICE_UUID}")
        val responseChar = stagesService.getCharacteristic(SmartBikeConfigService.API_RESPONSE_CHARACTERISTIC_UUID)
            ?: throw IOException("Characteristic not found: ${SmartBikeConfigService.API_RESPONSE_CHARACTERISTIC_UUID}")

        // Local notification routing is enabled first; writing the client configuration descriptor
        // below is what asks the bike to start sending.
        gatt.setCharacteristicNotification(responseChar, true)
        val descriptor =
            responseChar.getDescriptor(Common.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID)
        gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)

        val fitnessService = gatt.getService(FitnessMachineService.SERVICE_UUID)
            ?: throw IOException("Service not found: ${FitnessMachineService.SERVICE_UUID}")
        val controlChar =
            fitnessService.getCharacteristic(FitnessMachineService.FITNESS_MACHINE_CONTROL_POINT_UUID)
                ?: throw IOException("Characteristic not found: ${FitnessMachineService.FITNESS_MACHINE_CONTROL_POINT_UUID}")
        gatt.setCharacteristicNotification(controlChar, true)
        val descr =
            controlChar.getDescriptor(Common.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID)
        // The control point is set up for indications rather than notifications, unlike the
        // response characteristic above.
        gatt.writeDescriptor(descr, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)

        eventReceiveChannel = gatt.onCharacteristicChanged.openSubscription()
        onConnectionStateChangeChannel = gatt.onConnectionStateChange.openSubscription()
    }

    /**
     * Blocks until an event message arrives. Packets from other characteristics are skipped. A
     * single-packet message is returned only if it is an `EventMessage`, and other kinds are
     * dropped. A `StartLongMessage` begins reassembly that collects parts until the builder
     * reports done.
     */
    suspend fun readEvent(channel: ReceiveChannel<OnCharacteristicChanged>): Message {
        while (true) {
            var event = channel.receive()
            while (event.characteristic.uuid != SmartBikeConfigService.API_RESPONSE_CHARACTERISTIC_UUID) {
                event = channel.receive()
            }

            val msg = Message.fromPacket(event.value)
            if (msg !is StartLongMessage) {
                if (msg is EventMessage) {
                    return msg
                }
                continue
            }

            val builder = LongMessageBuilder()
            // `StartLongMessage` is handled here as a `LongMessage`, so it is the first part fed
            // to the builder.
            var part = msg as LongMessage
            builder.addMessage(part)
            while (!builder.done) {
                event = channel.receive()
                // Continuation parts are taken from the API response characteristic, like the
                // start part; any other notification between parts is skipped and does not abort
                // the message.
                while (event.characteristic.uuid != SmartBikeConfigService.API_RESPONSE_CHARACTERISTIC_UUID) {
                    event = channel.receive()
                }
                // Throws if a continuation packet is not a long-message part. The message in the
                // error text is the previous part, because `part` has not been replaced yet.
                part = Message.fromPacket(event.value) as? LongMessage
                    ?: throw IOException("Expected a long message, found $part")
                builder.addMessage(part)
            }
            val built = builder.build()
            // A reassembled message that is not an event is discarded, and the outer loop waits
            // for the next packet.
            if (built is EventMessage) {
                return built
            }
        }
    }

    /**
     * Interruption is only logged. Any other exception propagates, but `finally` still runs
     * `close()` first.
     */
    override fun run() {
        try {
            runBlocking { runAll() }
        } catch (e: InterruptedException) {
            Log.d(TAG, "Loop interrupted.")
        } finally {
            close()
        }
    }

    suspend fun setBrakeResistance(resistance: Int) {
        val cmd = ResistanceCommand(ResistanceMessage.Command.SET_RESISTANCE, resistance)
        channel.send(cmd)
        cmd.getResponse()
    }

    /**
     * The brake parameter is sent only when `versionCode` is at least 2857; below that a warning
     * is logged. The button layout is sent in every case.
     */
    suspend fun setButtons(buttons: Buttons) {
        run {
            // Enabling/disabling brakes will be ignored by older firmwares.
            if (versionCode >= 2857) {
                val cmd = SetParametersCommand(buttons.brakeEnabled)
                channel.send(cmd)
                cmd.getResponse()
            } else {
                Log.w(
                    TAG, "Stages bike firmware version is too low to enable/disable brakes: "
                            + "$versionCode < 2857"
                )
            }
        }
        val cmd = PutButtonsCommand(buttons)
        channel.send(cmd)
        cmd.getResponse()
    }

    /**
     * Sends only the command for the given mode: grade, level or target power.
     */
    suspend fun setControlMode(controlMode: ControlMode) {
        when (controlMode) {
            is SimulationControlMode -> setGrade(controlMode.grade)
            is LevelControlMode -> setLevel(controlMode.level)
            is ErgControlMode -> setTargetPower(controlMode.targetPower)
        }
    }

    suspend fun setCrankLength(crankLength: Int) {
        val cmd = SetCrankLengthCommand(crankLength)
        channel.send(cmd)
        cmd.getResponse()
    }

    /**
     * Clamps the grade to [-20, 20] before sending the FTMS command. For example, 25.5 becomes
     * 20.0 and -30 becomes -20.0.
     */
    suspend fun setGrade(grade: Float) {
        var adjusted = grade
        if (adjusted < -20.0f) {
            adjusted = -20.0f
        } else if (adjusted > 20.0f) {
            adjusted = 20.0f
        }
        val cmd = FtmsSetIndoorBikeParametersCommand(grade = adjusted)
        channel.send(cmd)
        cmd.getResponse()
    }

    suspend fun setGradeScalingFactor(scalingFactor: Int) {
        val cmd = GradientScalingFactorCommand(
            GradientScalingFactorMessage.Command.SET_GRADIENT_SCALING_FACTOR, scalingFactor
        )
        channel.send(cmd)
        cmd.getResponse()
    }

    /**
     * Clamps the level to 0..20 and scales it by 12.75, so 20 maps to 255. `toInt()` truncates:
     * level 7 gives 89.25, which becomes 89, and level -3 becomes 0.
     */
    suspend fun setLevel(level: Int) {
        val adjusted = level
        .coerceAtLeast(0)
        .coerceAtMost(20)
        val resistance = (adjusted * 12.75f).toInt()
        val cmd = FtmsSetResistanceLevelCommand(resistance)
        channel.send(cmd)
        cmd.getResponse()
    }

    /**
     * Like `pairPowerMeters` for the left sensor only: the settings are stored, but no
     * `PairPowerMetersCommand` is sent.
     */
    suspend fun setPairPowerMeterWithBluetooth(leftAntId: Int, pairWithBle: Boolean) {
        if (pairWithBle) {
            val cmd = WirelessSensorCommand(
                WirelessSensorMessage.Command.SET_LEFT_POWER_METER_BLE,
                BleSensor("Stages $leftAntId")
            )
            channel.send(cmd)
            cmd.getResponse()
        } else {
            val cmd = WirelessSensorCommand(
                WirelessSensorMessage.Command.SET_LEFT_POWER_METER_ANT,
                AntSensor(leftAntId)
            )
            channel.send(cmd)
            cmd.getResponse()
        }
        run {
            val cmd = StoreSettingsCommand()
            channel.send(cmd)
            cmd.getResponse()
        }
    }

    /**
     * Clamps the target power to 0..1000, so a request of 1200 is sent as 1000 and a negative
     * value as 0.
     */
    suspend fun setTargetPower(target: Int) {
        val adjusted = target
        .coerceAtLeast(0)
        .coerceAtMost(1000)
        val cmd = FtmsSetTargetPowerCommand(adjusted)
        channel.send(cmd)
        cmd.getResponse()
    }

    suspend fun setUicr(
        leftPowerMeterAntId: Int,
        rightPowerMeterAntId: Int,
        serialNumber: String
    ) {
        // Throws IllegalStateException before anything is sent unless the serial number is exactly
        // 11 characters.
        check(serialNumber.length == 11)
        val cmd = SetUicrCommand(leftPowerMeterAntId, rightPowerMeterAntId, serialNumber)
        channel.send(cmd)
        cmd.getResponse()
    }

    /**
     * Sends three commands in order: gearing, then gradient scaling factor, then buttons (which
     * may be two commands). `store` applies only to the gearing command.
     */
    suspend fun setVirtualSetup(virtualSetup: VirtualSetup, store: Boolean = false) {
        val cmd = PutGearingCommand(virtualSetup.drivetrain, virtualSetup.dreamDriveBigStep, store)
        channel.send(cmd)
        val status = cmd.getResponse()
        Log.i(TAG, "Set virtual setup status: ${virtualSetup.name} ${status.command}")
        setGradeScalingFactor(virtualSetup.gradeScalingFactor)
        setButtons(virtualSetup.buttons)
    }

    suspend fun setWeight(userWeightKg: Float, equipmentWeightKg: Float) {
        val cmd = WeightCommand(
            WeightMessage.Command.SET_WEIGHT,
            userWeightKg,
            equipmentWeightKg
        )
        channel.send(cmd)
        cmd.getResponse()
    }

    /**
     * `timeUnits` is passed to the scanner command unchanged. The call returns once the command is
     * acknowledged.
     */
    suspend fun startPowerMeterScan(timeUnits: Int) {
        val cmd = AntScannerCommand(timeUnits)
        channel.send(cmd)
        cmd.getResponse()
    }

    /**
     * The subscribe and unsubscribe methods below each send one command and suspend until it is
     * acknowledged.
     */
    suspend fun subscribeToGearing() {
        val cmd = GearingSubscriptionCommand(GearingSubscriptionMessage.Command.SUBSCRIBE)
        channel.send(cmd)
        cmd.getResponse()
    }

    suspend fun subscribeToPowerData() {
        val cmd = PowerDataCommand(PowerDataMessage.Command.SUBSCRIBE)
        channel.send(cmd)
        cmd.getResponse()
    }

    suspend fun unsubscribeToPowerData() {
        val cmd = PowerDataCommand(PowerDataMessage.Command.UNSUBSCRIBE)
        channel.send(cmd)
        cmd.getResponse()
    }

    suspend fun unsubscribeToGearing() {
        val cmd = GearingSubscriptionCommand(GearingSubscriptionMessage.Command.UNSUBSCRIBE)
        channel.send(cmd)
        cmd.getResponse()
    }

    suspend fun subscribeToSensorFirmwareVersions() {
        val cmd = SensorFirmwareVersionCommand(SensorFirmwareVersionMessage.Command.SUBSCRIBE)
        channel.send(cmd)
        cmd.getResponse()
    }

    suspend fun unsubscribeToSensorFirmwareVersions() {
        val cmd = SensorFirmwareVersionCommand(SensorFirmwareVersionMessage.Command.UNSUBSCRIBE)
        channel.send(cmd)
        cmd.getResponse()
    }

    /**
     * Sends a zero-reset command and waits for its response; the response value is not used.
     */
    suspend fun zeroReset() {
        val cmd = ZeroResetCommand()
        channel.send(cmd)
        cmd.getResponse()
    }
}
