/*
 * Turns a raw event payload that arrives under a numeric topic into a typed protobuf message. A
 * caller maps the wire id to an R_event with fromId, then passes that topic and the payload bytes
 * to the constructor. The constructor picks the generated Event message class for the topic and
 * parses the bytes with it. The result pairs the topic with the parsed message, or with null when
 * the topic has no mapped class or decoding failed. Readers should check mTopic, and test mData
 * for null, before casting mData to a concrete type.
 */
package valderex.com.au.ble.commands.v2;

import android.util.Log;

import com.android.tools.r8.GeneratedOutlineSupport;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.drabetec.dash2.protobuf.Event;

/**
 * Holds an event topic and its decoded payload. Both fields are final and are set exactly once, at
 * the end of the constructor, whichever path the decoding takes.
 */
public class GehEvent {
    /**
     * Event topics with their numeric wire ids. The ids run from 0 to 106 in declaration order,
     * with no gaps and no repeats, so each id names at most one constant. A new constant needs a
     * fresh id, because fromId returns the first match it finds.
     */
    public enum R_event {
        R_event_active_ant_sensors(0),
        R_event_active_ble_sensors(1),
        R_event_add_ant_sensor(2),
        R_event_add_ble_sensor(3),
        R_event_analytics_data(4),
        R_event_available_ant_sensors(5),
        R_event_available_ble_sensors(6),
        R_event_boot(7),
        R_event_cue_sheet(8),
        R_event_dash_beep(9),
        R_event_device_info(10),
        R_event_device_setting(11),
        R_event_dismiss_notification(12),
        R_event_draw_home(13),
        R_event_draw_initial_setup(14),
        R_event_draw_menu_dynamic(15),
        R_event_draw_notification(16),
        R_event_draw_qr_code(17),
        R_event_draw_ride_custom(18),
        R_event_draw_ride_preset(19),
        R_event_draw_text_editor(20),
        R_event_draw_widget(21),
        R_event_file_id(22),
        R_event_keyboard(23),
        R_event_lap_next(24),
        R_event_lap_previous(25),
        R_event_map_setting(26),
        R_event_metric_data(27),
        R_event_open_file(28),
        R_event_page_settings_custom(29),
        R_event_prepare_to_shutdown(30),
        R_event_profile_setting(31),
        R_event_ride_event(32),
        R_event_ride_page_fields(33),
        R_event_sensor_ambient_light(34),
        R_event_sensor_barometer(35),
        R_event_sensor_battery(36),
        R_event_sensor_cadence(37),
        R_event_sensor_crank_torque(38),
        R_event_sensor_ctf(39),
        R_event_sensor_device(40),
        R_event_sensor_disconnect(41),
        R_event_sensor_gps_position(42),
        R_event_sensor_gps_quality(43),
        R_event_sensor_gps_time(44),
        R_event_sensor_heart_rate(45),
        R_event_sensor_paired(46),
        R_event_sensor_pedal_metrics(47),
        R_event_sensor_power(48),
        R_event_sensor_power_balance(49),
        R_event_sensor_power_calibration(50),
        R_event_sensor_search(51),
        R_event_sensor_setting(52),
        R_event_sensor_shifting(53),
        R_event_sensor_speed(54),
        R_event_sensor_temperature(55),
        R_event_sensor_wheel_torque(56),
        R_event_shutdown(57),
        R_event_stop_search(58),
        R_event_ui_button(59),
        R_event_ui_data(60),
        R_event_ui_data_ride(61),
        R_event_ui_select(62),
        R_event_units_setting(63),
        R_event_update_notification(64),
        R_event_update_page(65),
        R_event_user_setting(66),
        R_event_workout_data(67),
        R_event_workout_step_duration_remaining(68),
        R_event_workout_setting(69),
        R_event_workout_step_activity(70),
        R_event_zero_reset(71),
        R_event_zero_reset_data(72),
        R_event_bsp_sensor_control(73),
        R_event_ble_adv_report(74),
        R_event_ui_ride_pause(75),
        R_event_ui_ride_resume(76),
        R_event_ride_action(77),
        R_event_ui_draw_text_editor(78),
        R_event_edit_ride_custom(79),
        R_event_field_select(80),
        R_event_text_save(81),
        R_event_edit_ride_save(82),
        R_event_ant_adv_report(83),
        R_event_ble_draw_menu_dynamic(84),
        R_event_ble_ui_select(85),
        R_event_saved_sensors(86),
        R_event_setting_update(87),
        R_event_ant_sensor_update(88),
        R_event_ble_sensor_update(89),
        R_event_usb_mount_request(90),
        R_event_usb_mount_response(91),
        R_event_gps_qzss(92),
        R_event_mobile_notification(93),
        R_event_mobile_notification_ctrl(94),
        R_event_mobile_pair_manage_req(95),
        R_event_mobile_pair_manage_rsp(96),
        R_event_sensor_te_ps(97),
        R_event_user_threshold_power_setting(98),
        R_event_ui_status_icon_set(99),
        R_event_close_file(100),
        R_event_user_threshold_heart_rate_setting(101),
        R_event_factory_reset(102),
        R_event_display_image(103),
        R_event_initial_setup_setting(104),
        R_event_ui_idle(105),
        /**
         * This is the last topic, with id 106. An id above it has no constant, so fromId returns
         * null for it.
         */
        R_event_sync_request(106);

        /**
         * The topic's numeric id as carried on the wire. Here it equals the constant's ordinal,
         * but fromId compares this field, not ordinal(), so the two may diverge safely.
         */
        public final int mId;

        R_event(int id) {
            this.mId = id;
        }

        /**
         * Maps a wire id back to its topic with a linear scan of values(). Each call copies the
         * values array and compares up to 107 constants. For example, fromId(7) returns
         * R_event_boot, and fromId(107) or fromId(-1) returns null.
         */
        public static R_event fromId(int id) {
            // values() comes back in declaration order, which matches id order here, so id n is
            // found after n + 1 comparisons. For example, id 106 needs all 107.
            for (R_event event : values()) {
                if (event.mId == id)
                    return event;
            }
            // An unknown id yields null rather than an exception. If that null is passed to the
            // constructor, the switch throws NullPointerException. The try catches it and logs it,
            // and the event is built with a null topic and null data.
            return null;
        }
    }

    /**
     * The topic this event was decoded for. It tells the reader which Event message type to expect
     * in mData.
     */
    public final R_event mTopic;
    /**
     * The parsed payload, typed as the protobuf base class. It is null when the topic has no case
     * in the constructor's switch or when parsing threw. Several topics share one message class,
     * so the runtime class alone does not identify the topic.
     */
    public final GeneratedMessageV3 mData;

    /**
     * Decodes data with the parser that matches topic. Any exception raised while decoding is
     * caught and logged rather than propagated, so construction always completes, leaving mData
     * null on failure.
     */
    public GehEvent(R_event topic,
                    byte[] data) throws InvalidProtocolBufferException {
        // Stays null for topics that reach the default branch or whose parse throws. This value is
        // what ends up in mData.
        GeneratedMessageV3 message = null;
        // The try encloses the switch statement itself. A null topic is therefore handled here
        // too, rather than escaping the constructor.
        try {
            // Each case calls the static parseFrom of the generated class for that topic. Topics
            // without a case, such as R_event_boot or R_event_device_info, go to default and keep
            // a null message.
            switch (topic) {
                case R_event_active_ant_sensors:
                    message = Event.ActiveAntSensor.parseFrom(data);
                    break;
                case R_event_active_ble_sensors:
                    message = Event.ActiveBleSensor.parseFrom(data);
                    break;
                case R_event_add_ant_sensor:
                    message = Event.AddAntSensorEvent.parseFrom(data);
                    break;
                case R_event_add_ble_sensor:
                    message = Event.AddBleSensorEvent.parseFrom(data);
                    break;
                case R_event_analytics_data:
                    message = Event.AnalyticsDataEvent.parseFrom(data);
                    break;
                // The available-sensor topics decode into ActiveAntSensorsEvent and
                // ActiveBleSensorsEvent. The active-sensor topics above use ActiveAntSensor and
                // ActiveBleSensor instead.
                case R_event_available_ant_sensors:
                    message = Event.ActiveAntSensorsEvent.parseFrom(data);
                    break;
                case R_event_available_ble_sensors:
                    message = Event.ActiveBleSensorsEvent.parseFrom(data);
                    break;
                case R_event_cue_sheet:
                    message = Event.CourseCueSheetEvent.parseFrom(data);
                    break;
                // The beep topic's payload decodes as BspBuzzerTonePlayEvent.
                case R_event_dash_beep:
                    message = Event.BspBuzzerTonePlayEvent.parseFrom(data);
                    break;
                case R_event_dismiss_notification:
                    message = Event.UiDismissNotificationEvent.parseFrom(data);
                    break;
                case R_event_draw_home:
                    message = Event.UiDrawHomeEvent.parseFrom(data);
                    break;
                case R_event_draw_menu_dynamic:
                    message = Event.UiDrawMenuDynamicEvent.parseFrom(data);
                    break;
                case R_event_draw_notification:
                    message = Event.UiDrawNotificationEvent.parseFrom(data);
                    break;
                case R_event_draw_ride_custom:
                    message = Event.UiDrawRideCustomEvent.parseFrom(data);
                    break;
                case R_event_draw_text_editor:
                    message = Event.UiDrawTextEditorEvent.parseFrom(data);
                    break;
                case R_event_draw_widget:
                    message = Event.DrawWidgetEvent.parseFrom(data);
                    break;
                case R_event_keyboard:
                    message = Event.KeyboardEvent.parseFrom(data);
                    break;
                case R_event_lap_next:
                    message = Event.LapNextEvent.parseFrom(data);
                    break;
                case R_event_lap_previous:
                    message = Event.LapPreviousEvent.parseFrom(data);
                    break;
                case R_event_map_setting:
                    message = Event.MapSettingEvent.parseFrom(data);
                    break;
                case R_event_metric_data:
                    message = Event.MetricUpdate.parseFrom(data);
                    break;

                case R_event_open_file:
                    message = Event.OpenFileEvent.parseFrom(data);
                    break;

                // Shares PageSettingEvent with R_event_update_page, so both topics yield the same
                // message class.
                case R_event_page_settings_custom:
                    message = Event.PageSettingEvent.parseFrom(data);
                    break;

                case R_event_prepare_to_shutdown:
                    message = Event.PrepareToShutdownEvent.parseFrom(data);
                    break;

                case R_event_profile_setting:
                    message = Event.ProfileSettingEvent.parseFrom(data);
                    break;

                case R_event_sensor_barometer:
                    message = Event.SensorBarometerEvent.parseFrom(data);
                    break;
                case R_event_sensor_battery:
                    message = Event.SensorBatteryEvent.parseFrom(data);
                    break;
                case R_event_sensor_cadence:
                    message = Event.SensorCadenceEvent.parseFrom(data);
                    break;
                case R_event_sensor_crank_torque:
                    message = Event.SensorCrankTorqueEvent.parseFrom(data);
                    break;
                case R_event_sensor_ctf:
                    // parsed as a crank torque event
                    message = Event.SensorCrankTorqueEvent.parseFrom(data);
                    break;
                case R_event_sensor_device:
                    message = Event.SensorDeviceEvent.parseFrom(data);
                    break;
                case R_event_sensor_gps_position:
                    message = Event.SensorGpsPositionEvent.parseFrom(data);
                    break;
                case R_event_sensor_gps_quality:
                    message = Event.SensorGpsQualityEvent.parseFrom(data);
                    break;
                case R_event_sensor_gps_time:
                    message = Event.SensorGpsTimeEvent.parseFrom(data);
                    break;
                case R_event_sensor_heart_rate:
                    message = Event.SensorHeartRateEvent.parseFrom(data);
                    break;
                case R_event_sensor_power:
                    message = Event.SensorPowerEvent.parseFrom(data);
                    break;
                case R_event_sensor_power_balance:
                    message = Event.SensorPowerBalance.parseFrom(data);
                    break;
                case R_event_sensor_power_calibration:
                    message = Event.SensorPowerCalibration.parseFrom(data);
                    break;
                case R_event_sensor_search:
                    message = Event.SensorSearchEvent.parseFrom(data);
                    break;
                // SettingUpdateEvent is also used for the units, workout and setting_update
                // topics. Readers can tell these four apart only by mTopic.
                case R_event_sensor_setting:
                    message = Event.SettingUpdateEvent.parseFrom(data);
                    break;
                case R_event_sensor_shifting:
                    message = Event.SensorShiftingEvent.parseFrom(data);
                    break;
                case R_event_sensor_speed:
                    message = Event.SensorSpeedEvent.parseFrom(data);
                    break;
                case R_event_sensor_temperature:
                    message = Event.SensorTemperatureEvent.parseFrom(data);
                    break;
                case R_event_sensor_wheel_torque:
                    message = Event.SensorWheelTorqueEvent.parseFrom(data);
                    break;
                case R_event_shutdown:
                    message = Event.ShutdownEvent.parseFrom(data);
                    break;
                case R_event_stop_search:
                    message = Event.StopSearchEvent.parseFrom(data);
                    break;
                case R_event_ui_button:
                    message = Event.UiButtonEvent.parseFrom(data);
                    break;
                case R_event_ui_data:
                    message = Event.UiDataEvent.parseFrom(data);
                    break;
                case R_event_ui_select:
                    message = Event.UiSelectEvent.parseFrom(data);
                    break;

                case R_event_units_setting:
                    message = Event.SettingUpdateEvent.parseFrom(data);
                    break;
                case R_event_update_notification:
                    message = Event.UiUpdateNotificationEvent.parseFrom(data);
                    break;

                // Decodes with the same class as R_event_page_settings_custom.
                case R_event_update_page:
                    message = Event.PageSettingEvent.parseFrom(data);
                    break;
                case R_event_workout_data:
                    message = Event.WorkoutEvent.parseFrom(data);
                    break;
                case R_event_workout_step_duration_remaining:
                    message = Event.WorkoutStepDurationRemainingEvent.parseFrom(data);
                    break;
                case R_event_workout_setting:
                    message = Event.SettingUpdateEvent.parseFrom(data);
                    break;

                case R_event_workout_step_activity:
                    message = Event.WorkoutStepEvent.parseFrom(data);
                    break;
                case R_event_zero_reset:
                    message = Event.ZeroResetEvent.parseFrom(data);
                    break;
                case R_event_zero_reset_data:
                    message = Event.ZeroResetResponseEvent.parseFrom(data);
                    break;
                case R_event_ble_adv_report:
                    message = Event.BleSensorScanReportEvent.parseFrom(data);
                    break;
                case R_event_ui_ride_pause:
                    message = Event.UiRidePause.parseFrom(data);
                    break;
                case R_event_ui_ride_resume:
                    message = Event.UiRideResume.parseFrom(data);
                    break;
                case R_event_ride_action:
                    message = Event.RideActionEvent.parseFrom(data);
                    break;
                // Decodes with the same class as R_event_draw_text_editor, so mTopic is what tells
                // them apart.
                case R_event_ui_draw_text_editor:
                    message = Event.UiDrawTextEditorEvent.parseFrom(data);
                    break;
                case R_event_edit_ride_custom:
                    message = Event.UiEditRideCustomEvent.parseFrom(data);
                    break;
                case R_event_text_save:
                    message = Event.UiTextSaveEvent.parseFrom(data);
                    break;
                case R_event_ble_ui_select:
                    message = Event.UiBleSelectEvent.parseFrom(data);
                    break;
                case R_event_saved_sensors:
                    message = Event.SavedSensorsEvent.parseFrom(data);
                    break;

                case R_event_setting_update:
                    message = Event.SettingUpdateEvent.parseFrom(data);
                    break;
                case R_event_ant_sensor_update:
                    message = Event.AntSensorUpdateEvent.parseFrom(data);
                    break;
                case R_event_ble_sensor_update:
                    message = Event.BleSensorUpdateEvent.parseFrom(data);
                    break;
                case R_event_usb_mount_request:
                    message = Event.UsbMountRequest.parseFrom(data);
                    break;
                // The USB mount response decodes as UserFilesProcess, not as a class named after
                // the topic.
                case R_event_usb_mount_response:
                    message = Event.UserFilesProcess.parseFrom(data);
                    break;
                case R_event_mobile_notification:
                    message = Event.MobileNotifEvent.parseFrom(data);
                    break;
                case R_event_mobile_notification_ctrl:
                    message = Event.MobileNotifCtrlEvent.parseFrom(data);
                    break;
                case R_event_mobile_pair_manage_req:
                    message = Event.PairingControlReqEvent.parseFrom(data);
                    break;
                case R_event_mobile_pair_manage_rsp:
                    message = Event.PairingControlRespEvent.parseFrom(data);
                    break;
                case R_event_ui_status_icon_set:
                    message = Event.UiStatusIconSetEvent.parseFrom(data);
                    break;
                case R_event_close_file:
                    message = Event.CloseFileEvent.parseFrom(data);
                    break;
                case R_event_factory_reset:
                    message = Event.FactoryResetEvent.parseFrom(data);
                    break;
                case R_event_display_image:
                    message = Event.DisplayImage.parseFrom(data);
                    break;
                case R_event_ui_idle:
                    message = Event.UiIdle.parseFrom(data);
                    break;
                case R_event_sync_request:
                    message = Event.SyncRequestEvent.parseFrom(data);
                    break;
                // An unmapped topic leaves message null without any log line, unlike a parse
                // failure, which is logged below.
                default:
                    break;
            }
        } catch (Exception e) {
            // Catches every Exception raised while parsing, including
            // InvalidProtocolBufferException for malformed bytes. It logs the exception with the
            // topic and carries on, so the caller still gets an object.
            Log.w("GehEvent", "decode Error parsing event for topic: " + topic, e);
        }
        // Assigned after the try, so both final fields are set once on every path, including the
        // failure path.
        mTopic = topic;
        mData = message;
    }

    @Override
    public String toString() {
        return "GehEvent{" +
                "mTopic=" + mTopic +
                ", mData=" + mData +
                '}';
    }
}
