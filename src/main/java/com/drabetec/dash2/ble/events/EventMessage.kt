/*
 * Converts between protobuf events and the byte packets of the event system, in both directions.
 * Decoding goes through fromPacket, which checks the fragment byte, turns the topic byte into a
 * Topic through the id lookup table, and picks the generated parser for that topic; the parsed
 * message is then wrapped in a new EventMessage. Encoding goes the other way: the constructor
 * derives the topic from the runtime class of the wrapped event, and toPacket writes fragment id,
 * topic id and serialized bytes. Decoding always ends by running that constructor, so both
 * directions depend on the same class-to-topic pairing.
 */
package com.drabetec.dash2.ble.events

import com.drabetec.utils.uint8
import com.google.protobuf.GeneratedMessageV3
import com.drabetec.dash2.protobuf.Event
import com.drabetec.dash2.protobuf.Model
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The most generic type of message in the event system.
 *
 * This defines the packet-level details of extracting a topic and generated protocol buffer class
 * from an event packet as well as turning a generated protobuf class into a packet (including
 * determining the correct topic).
 *
 * A valid event packet has a two byte header followed by the serialized message:
 *
 *     uint8 fragment id;
 *     uint8 topic id;
 *     data; // AKA GeneratedMessageV3 to parse
 *
 * The topic from the packet header selects the generated protobuf type used for parsing.
 */
class EventMessage(val event: GeneratedMessageV3) : BaseEventMessage(254), Iterable<BaseEventMessage> {
    /**
     * Each entry carries the id sent as the second header byte; ids run from 0 to 106 without gaps
     * or repeats, so each fits the single byte toPacket writes for it.
     */
    enum class Topic(val id: Int) {
        ACTIVE_ANT_SENSORS(0),
        ACTIVE_BLE_SENSORS(1),
        ADD_ANT_SENSOR(2),
        ADD_BLE_SENSOR(3),
        ANALYTICS_DATA(4),
        AVAILABLE_ANT_SENSORS(5),
        AVAILABLE_BLE_SENSORS(6),
        BOOT(7),
        CUE_SHEET(8),
        DASH_BEEP(9),
        DEVICE_INFO(10),
        DEVICE_SETTING(11),
        DISMISS_NOTIFICATION(12),
        DRAW_HOME(13),
        DRAW_INITIAL_SETUP(14),
        DRAW_MENU_DYNAMIC(15),
        DRAW_NOTIFICATION(16),
        DRAW_QR_CODE(17),
        DRAW_RIDE_CUSTOM(18),
        DRAW_RIDE_PRESET(19),
        DRAW_TEXT_EDITOR(20),
        DRAW_WIDGET(21),
        FILE_ID(22),
        KEYBOARD(23),
        LAP_NEXT(24),
        LAP_PREVIOUS(25),
        MAP_SETTING(26),
        METRIC_DATA(27),
        OPEN_FILE(28),
        PAGE_SETTINGS_CUSTOM(29),
        PREPARE_TO_SHUTDOWN(30),
        PROFILE_SETTING(31),
        RIDE_EVENT(32),
        RIDE_PAGE_FIELDS(33),
        SENSOR_AMBIENT_LIGHT(34),
        SENSOR_BAROMETER(35),
        SENSOR_BATTERY(36),
        SENSOR_CADENCE(37),
        SENSOR_CRANK_TORQUE(38),
        SENSOR_CTF(39),
        SENSOR_DEVICE(40),
        SENSOR_DISCONNECT(41),
        SENSOR_GPS_POSITION(42),
        SENSOR_GPS_QUALITY(43),
        SENSOR_GPS_TIME(44),
        SENSOR_HEART_RATE(45),
        SENSOR_PAIRED(46),
        SENSOR_PEDAL_METRICS(47),
        SENSOR_POWER(48),
        SENSOR_POWER_BALANCE(49),
        SENSOR_POWER_CALIBRATION(50),
        SENSOR_SEARCH(51),
        SENSOR_SETTING(52),
        SENSOR_SHIFTING(53),
        SENSOR_SPEED(54),
        SENSOR_TEMPERATURE(55),
        SENSOR_WHEEL_TORQUE(56),
        SHUTDOWN(57),
        STOP_SEARCH(58),
        UI_BUTTON(59),
        UI_DATA(60),
        UI_DATA_RIDE(61),
        UI_SELECT(62),
        UNITS_SETTING(63),
        UPDATE_NOTIFICATION(64),
        UPDATE_PAGE(65),
        USER_SETTING(66),
        WORKOUT_DATA(67),
        WORKOUT_STEP_DURATION_REMAINING(68),
        WORKOUT_SETTING(69),
        WORKOUT_STEP_ACTIVITY(70),
        ZERO_RESET(71),
        ZERO_RESET_DATA(72),
        BSP_SENSOR_CONTROL(73), // unsupported
        BLE_ADV_REPORT(74), // unsupported
        UI_RIDE_PAUSE(75),
        UI_RIDE_RESUME(76),
        RIDE_ACTION(77),
        UI_DRAW_TEXT_EDITOR(78), // unsupported
        EDIT_RIDE_CUSTOM(79), // unsupported
        FIELD_SELECT(80), // unsupported
        TEXT_SAVE(81), // unsupported
        EDIT_RIDE_SAVE(82), // unsupported
        ANT_ADV_REPORT(83), // unsupported
        BLE_DRAW_MENU_DYNAMIC(84), // unsupported
        BLE_UI_SELECT(85), // unsupported
        SAVED_SENSORS(86), // unsupported
        SETTING_UPDATE(87),
        ANT_SENSOR_UPDATE(88), // unsupported
        BLE_SENSOR_UPDATE(89), // unsupported
        USB_MOUNT_REQUEST(90),
        USB_MOUNT_RESPONSE(91),
        GPS_QZSS(92), // unsupported
        MOBILE_NOTIFICATION(93),
        MOBILE_NOTIFICATION_CTRL(94), // unsupported
        MOBILE_PAIR_MANAGE_REQ(95), // unsupported
        MOBILE_PAIR_MANAGE_RSP(96), // unsupported
        SENSOR_TE_PS(97), // unsupported
        USER_THRESHOLD_POWER_SETTING(98), // unsupported
        UI_STATUS_ICON_SET(99), // unsupported
        CLOSE_FILE(100),
        USER_THRESHOLD_HEART_RATE_SETTING(101), // unsupported
        FACTORY_RESET(102),
        DISPLAY_IMAGE(103),
        INITIAL_SETUP_SETTING(104),
        UI_IDLE(105),
        SYNC_REQUEST(106);

        companion object {
            @JvmField
            val map = values().associateBy(Topic::id)
            /**
             * Unlike the name-based valueOf Kotlin generates for every enum, this overload looks
             * up by wire id; an id with no entry, such as 107 or 255, throws
             * IllegalArgumentException, so fromPacket rejects an unknown topic before it reads any
             * payload.
             */
            fun valueOf(id: Int): Topic = map[id] ?: throw IllegalArgumentException("Bad id: $id")
        }
    }

    /**
     * Chosen by the runtime class of event; any class not listed throws IllegalArgumentException
     * while the object is being constructed, so an EventMessage can only be built around these
     * eighteen classes. SettingUpdateEvent always maps to SETTING_UPDATE, so a packet decoded
     * under SENSOR_SETTING, UNITS_SETTING or USER_SETTING is written back out with topic id 87.
     */
    val topic = when (event) {
        is Event.UiDrawNotificationEvent -> Topic.DRAW_NOTIFICATION
        is Event.RideActionEvent -> Topic.RIDE_ACTION
        is Event.ActiveAntSensorsEvent -> Topic.ACTIVE_ANT_SENSORS
        is Event.ActiveBleSensorsEvent -> Topic.ACTIVE_BLE_SENSORS
        is Event.AddAntSensorEvent -> Topic.ADD_ANT_SENSOR
        is Event.AddBleSensorEvent -> Topic.ADD_BLE_SENSOR
        is Event.AnalyticsDataEvent -> Topic.ANALYTICS_DATA
        is Event.BootEvent -> Topic.BOOT
        is Event.CourseCueSheetEvent -> Topic.CUE_SHEET
        is Event.BspBuzzerTonePlayEvent -> Topic.DASH_BEEP
        is Event.UiDismissNotificationEvent -> Topic.DISMISS_NOTIFICATION
        is Event.UiDrawHomeEvent -> Topic.DRAW_HOME
        is Event.UserFilesProcess -> Topic.USB_MOUNT_RESPONSE
        is Event.FactoryResetEvent -> Topic.FACTORY_RESET
        is Event.SettingUpdateEvent -> Topic.SETTING_UPDATE
        is Model.InitialSetupSetting -> Topic.INITIAL_SETUP_SETTING
        is Event.SyncRequestEvent -> Topic.SYNC_REQUEST
        is Event.MobileNotifEvent -> Topic.MOBILE_NOTIFICATION
        else -> throw IllegalArgumentException("Unregistered event topic: $event")
    }

    companion object {
        /**
         * Reads the two header bytes, then treats every remaining byte as one serialized message;
         * a packet that ends right after the header hands the parser a zero-length array.
         */
        fun fromPacket(packet: ByteArray): EventMessage {
            val buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)

            val fragmentId = buffer.uint8
            // require throws IllegalArgumentException naming the found value when the first byte
            // is not 254, the same fragment id this class passes to BaseEventMessage.
            require(fragmentId == 254) {
                "Invalid fragment id, expected: 254, found: $fragmentId"
            }

            val topicId = Topic.valueOf(buffer.uint8)
            // remaining() counts only the bytes after the two header reads, so a 7-byte packet
            // yields a 5-byte payload; get copies them and leaves the buffer at its end.
            val data = ByteArray(buffer.remaining())
            buffer.get(data)

            // Used as an expression, this when must cover every Topic entry, so adding an entry to
            // Topic also requires a branch here. Several topics share a parser, for example
            // SENSOR_SETTING, UNITS_SETTING, USER_SETTING and SETTING_UPDATE all parse
            // SettingUpdateEvent. Bytes that are not a valid message make parseFrom throw the
            // protobuf library's InvalidProtocolBufferException.
            val event = when (topicId) {
                Topic.ACTIVE_ANT_SENSORS -> Event.ActiveAntSensorsEvent.parseFrom(data)
                Topic.ACTIVE_BLE_SENSORS -> Event.ActiveBleSensorsEvent.parseFrom(data)
                Topic.ADD_ANT_SENSOR -> Event.AddAntSensorEvent.parseFrom(data)
                Topic.ADD_BLE_SENSOR -> Event.AddBleSensorEvent.parseFrom(data)
                Topic.ANALYTICS_DATA -> Event.AnalyticsDataEvent.parseFrom(data)
                Topic.BOOT -> Event.BootEvent.parseFrom(data)
                Topic.CUE_SHEET -> Event.CourseCueSheetEvent.parseFrom(data)
                Topic.DASH_BEEP -> Event.BspBuzzerTonePlayEvent.parseFrom(data)
                Topic.DEVICE_SETTING -> Model.DeviceSetting.parseFrom(data)
                Topic.DISMISS_NOTIFICATION -> Event.UiDismissNotificationEvent.parseFrom(data)
                Topic.DRAW_HOME -> Event.UiDrawHomeEvent.parseFrom(data)
                Topic.DRAW_MENU_DYNAMIC -> Event.UiDrawMenuDynamicEvent.parseFrom(data)
                Topic.DRAW_NOTIFICATION -> Event.UiDrawNotificationEvent.parseFrom(data)
                Topic.DRAW_TEXT_EDITOR -> Event.UiDrawTextEditorEvent.parseFrom(data)
                Topic.DRAW_WIDGET -> Event.DrawWidgetEvent.parseFrom(data)
                Topic.KEYBOARD -> Event.KeyboardEvent.parseFrom(data)
                Topic.LAP_NEXT -> Event.LapNextEvent.parseFrom(data)
                Topic.LAP_PREVIOUS -> Event.LapPreviousEvent.parseFrom(data)
                Topic.MAP_SETTING -> Event.MapSettingEvent.parseFrom(data)
                Topic.OPEN_FILE -> Event.OpenFileEvent.parseFrom(data)
                Topic.PREPARE_TO_SHUTDOWN -> Event.PrepareToShutdownEvent.parseFrom(data)
                Topic.PROFILE_SETTING -> Event.ProfileSettingEvent.parseFrom(data)
                Topic.SENSOR_BAROMETER -> Event.SensorBarometerEvent.parseFrom(data)
                Topic.SENSOR_BATTERY -> Event.SensorBatteryEvent.parseFrom(data)
                Topic.SENSOR_CADENCE -> Event.SensorCadenceEvent.parseFrom(data)
                Topic.SENSOR_CRANK_TORQUE -> Event.SensorCrankTorqueEvent.parseFrom(data)
                Topic.SENSOR_CTF -> Event.SensorCrankTorqueEvent.parseFrom(data)
                Topic.SENSOR_DEVICE -> Event.SensorDeviceEvent.parseFrom(data)
                Topic.SENSOR_GPS_TIME -> Event.SensorGpsTimeEvent.parseFrom(data)
                Topic.SENSOR_HEART_RATE -> Event.SensorHeartRateEvent.parseFrom(data)
                Topic.SENSOR_POWER -> Event.SensorPowerEvent.parseFrom(data)
                Topic.SENSOR_POWER_BALANCE -> Event.SensorPowerBalance.parseFrom(data)
                Topic.SENSOR_POWER_CALIBRATION -> Event.SensorPowerCalibration.parseFrom(data)
                Topic.SENSOR_SEARCH -> Event.SensorSearchEvent.parseFrom(data)
                Topic.SENSOR_SETTING -> Event.SettingUpdateEvent.parseFrom(data)
                Topic.SENSOR_SHIFTING -> Event.SensorShiftingEvent.parseFrom(data)
                Topic.SENSOR_SPEED -> Event.SensorSpeedEvent.parseFrom(data)
                Topic.SENSOR_TEMPERATURE-> Event.SensorTemperatureEvent.parseFrom(data)
                Topic.SENSOR_WHEEL_TORQUE -> Event.SensorWheelTorqueEvent.parseFrom(data)
                Topic.SENSOR_TE_PS -> TODO() // unsupported
                Topic.STOP_SEARCH -> Event.StopSearchEvent.parseFrom(data)
                Topic.SHUTDOWN -> Event.ShutdownEvent.parseFrom(data)
                Topic.UI_BUTTON -> Event.UiButtonEvent.parseFrom(data)
                Topic.UI_DATA -> Event.UiDataEvent.parseFrom(data)
                Topic.UI_SELECT -> Event.UiSelectEvent.parseFrom(data)
                Topic.UNITS_SETTING -> Event.SettingUpdateEvent.parseFrom(data)
                Topic.UPDATE_NOTIFICATION -> Event.UiUpdateNotificationEvent.parseFrom(data)
                Topic.UPDATE_PAGE -> Event.PageSettingEvent.parseFrom(data)
                Topic.USER_SETTING -> Event.SettingUpdateEvent.parseFrom(data)
                Topic.WORKOUT_DATA -> Event.WorkoutEvent.parseFrom(data)
                Topic.WORKOUT_STEP_ACTIVITY -> Event.WorkoutStepEvent.parseFrom(data)
                Topic.WORKOUT_STEP_DURATION_REMAINING -> Event.WorkoutStepDurationRemainingEvent.parseFrom(data)
                Topic.USB_MOUNT_REQUEST -> Event.UsbMountRequest.parseFrom(data)
                Topic.USB_MOUNT_RESPONSE -> Event.UserFilesProcess.parseFrom(data)
                Topic.ZERO_RESET -> Event.ZeroResetEvent.parseFrom(data)
                Topic.ZERO_RESET_DATA -> Event.ZeroResetResponseEvent.parseFrom(data)
                Topic.FACTORY_RESET -> Event.FactoryResetEvent.parseFrom(data)
                Topic.INITIAL_SETUP_SETTING -> Model.InitialSetupSetting.parseFrom(data)
                Topic.UI_RIDE_PAUSE -> Event.UiRidePause.parseFrom(data)
                Topic.UI_RIDE_RESUME -> Event.UiRideResume.parseFrom(data)
                Topic.RIDE_ACTION -> Event.RideActionEvent.parseFrom(data)
                Topic.SYNC_REQUEST -> Event.SyncRequestEvent.parseFrom(data)
                Topic.DISPLAY_IMAGE -> Event.DisplayImage.parseFrom(data)
                Topic.SETTING_UPDATE -> Event.SettingUpdateEvent.parseFrom(data)
                Topic.CLOSE_FILE -> Event.CloseFileEvent.parseFrom(data)
                Topic.DRAW_RIDE_CUSTOM -> Event.UiDrawRideCustomEvent.parseFrom(data)

                // Unimplemented topics
                Topic.DEVICE_INFO -> TODO()
                Topic.DRAW_QR_CODE -> TODO()
                Topic.RIDE_PAGE_FIELDS -> TODO()
                Topic.DRAW_INITIAL_SETUP -> TODO()
                Topic.FILE_ID -> TODO()
                Topic.DRAW_RIDE_PRESET -> TODO()
                Topic.RIDE_EVENT -> TODO()
                Topic.METRIC_DATA -> TODO()
                Topic.PAGE_SETTINGS_CUSTOM -> TODO()
                Topic.WORKOUT_SETTING -> TODO()
                Topic.UI_DATA_RIDE -> TODO()
                Topic.AVAILABLE_ANT_SENSORS -> TODO()
                Topic.AVAILABLE_BLE_SENSORS -> TODO()
                Topic.SENSOR_GPS_QUALITY -> TODO()
                Topic.SENSOR_GPS_POSITION -> TODO()
                Topic.SENSOR_DISCONNECT -> TODO()
                Topic.SENSOR_AMBIENT_LIGHT -> TODO()
                Topic.SENSOR_PAIRED -> TODO()
                Topic.SENSOR_PEDAL_METRICS -> TODO()
                Topic.BSP_SENSOR_CONTROL -> TODO() // unsupported
                Topic.BLE_ADV_REPORT -> TODO() // unsupported
                Topic.UI_DRAW_TEXT_EDITOR -> TODO() // unsupported
                Topic.EDIT_RIDE_CUSTOM -> TODO() // unsupported
                Topic.FIELD_SELECT -> TODO() // unsupported
                Topic.TEXT_SAVE -> TODO() // unsupported
                Topic.EDIT_RIDE_SAVE -> TODO() // unsupported
                Topic.ANT_ADV_REPORT -> TODO() // unsupported
                Topic.BLE_DRAW_MENU_DYNAMIC -> TODO() // unsupported
                Topic.BLE_UI_SELECT -> TODO() // unsupported
                Topic.SAVED_SENSORS -> TODO() // unsupported
                Topic.ANT_SENSOR_UPDATE -> TODO() // unsupported
                Topic.BLE_SENSOR_UPDATE -> TODO() // unsupported
                Topic.GPS_QZSS -> TODO() // unsupported
                Topic.MOBILE_NOTIFICATION -> Event.MobileNotifEvent.parseFrom(data)
                Topic.MOBILE_NOTIFICATION_CTRL -> TODO() // unsupported
                Topic.MOBILE_PAIR_MANAGE_REQ -> TODO() // unsupported
                Topic.MOBILE_PAIR_MANAGE_RSP -> TODO() // unsupported
                Topic.USER_THRESHOLD_POWER_SETTING -> TODO() // unsupported
                Topic.UI_STATUS_ICON_SET -> TODO() // unsupported
                Topic.USER_THRESHOLD_HEART_RATE_SETTING -> TODO() // unsupported
                Topic.UI_IDLE -> Event.UiIdle.parseFrom(data)
            }

            // Wrapping runs the topic mapping above, so the stored topic comes from the parsed
            // class, not from the header byte, and the parsed class has to appear in that mapping.
            return EventMessage(event)
        }
    }

    /**
     * Iteration is delegated to EventMessageIterator, which is handed this message.
     */
    override fun iterator(): Iterator<BaseEventMessage> =
        EventMessageIterator(this)

    /**
     * Example: a SyncRequestEvent that serializes to 5 bytes becomes 254, 106, then those 5 bytes,
     * 7 in all; the stream is presized to exactly that length from serializedSize.
     */
    override fun toPacket(): ByteArray {
        // Two header bytes: fragment id and topic id
        val result = ByteArrayOutputStream(2 + event.serializedSize)
            .apply {
                // write(Int) keeps only the low 8 bits; 254 and every topic id up to 106 fit in
                // them, so nothing is cut off.
                write(fragmentId)
                write(topic.id)
                // The message is serialized here, after the two header bytes, so the payload
                // always starts at offset 2 as fromPacket expects.
                write(event.toByteArray())
            }

        return result.toByteArray()
    }

    /**
     * Shows the topic name and the protobuf's own text form of the event, not the packet bytes.
     */
    override fun toString() = "EventMessage(topic=$topic, event=$event)"

    /**
     * Requires the exact same class, then compares the wrapped messages by value, as generated
     * protobuf messages compare field by field; since topic is derived from the event's class,
     * equal events also give equal topics.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as EventMessage

        if (event != other.event) return false
        if (topic != other.topic) return false

        return true
    }

    /**
     * Folds in the same two fields equals compares, so equal messages always hash alike; 31 is the
     * usual multiplier for combining a second field.
     */
    override fun hashCode(): Int {
        var result = event.hashCode()
        result = 31 * result + topic.hashCode()
        return result
    }
}
