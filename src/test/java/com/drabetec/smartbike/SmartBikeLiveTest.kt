package com.drabetec.smartbike

import com.drabetec.AppHost
import com.drabetec.link.device.SmartBike
import com.drabetec.smartbike.ble.messages.GearingTransferMessage
import com.drabetec.smartbike.ble.messages.ModelType
import com.drabetec.utils.crc8
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import valderex.com.au.utils.GsonManager

@RunWith(RobolectricTestRunner::class)
class SmartBikeLiveTest {
    private val bench = SmartBikeBench()
    private val bike get() = bench.bike

    @Before fun start() { bench.start().pair() }
    @After fun close() = bench.close()

    @Test
    fun liveResistanceReachesTheBike() {
        assertEquals("null, null", bench.call("setGrade", bench.mac, "4.5"))
        assertEquals(4.5f, bike.grade)
        assertEquals("null, null", bench.call("setLevel", bench.mac, "10"))
        assertEquals(127, bike.resistanceLevel)
        assertEquals("null, null", bench.call("setTargetPower", bench.mac, "250"))
        assertEquals(250, bike.targetPower)
        assertEquals("null, null", bench.call("setGradeScalingFactor", bench.mac, "80"))
        assertEquals(80, bike.gradientScalingFactor)
        assertEquals("null, null", bench.call("setWeight", bench.mac, "72.5", "11.2"))
        assertEquals(72.5f, bike.userWeightKg, 0.01f)
        assertEquals(11.2f, bike.equipmentWeightKg, 0.01f)

        val update = SmartBike("Garage bike", bench.mac).apply { resistance = 100; grade = -2f; level = 5; targetPower = 180 }
        assertEquals("true, null", bench.call("updateSmartBike", bench.mac, GsonManager.SINGLETON.toJson(update)))
        assertEquals(listOf(100, -2f, 63, 180), listOf(bike.resistance, bike.grade, bike.resistanceLevel, bike.targetPower))
        assertEquals("Garage bike", bench.device.name)
    }

    @Test
    fun gradeLevelAndPowerAreClampedToTheBikesRanges() {
        for ((method, value, expected) in listOf(
                Triple("setGrade", "35", { bike.grade == 20f }), Triple("setGrade", "-40", { bike.grade == -20f }),
                Triple("setLevel", "25", { bike.resistanceLevel == 255 }), Triple("setLevel", "-3", { bike.resistanceLevel == 0 }),
                Triple("setTargetPower", "1500", { bike.targetPower == 1000 }), Triple("setTargetPower", "-5", { bike.targetPower == 0 }))) {
            assertEquals("null, null", bench.call(method, bench.mac, value))
            assertEquals("$method $value", true, expected())
        }
    }

    @Test
    fun telemetrySubscriptionsBringPowerGearingAndSensorVersions() {
        val map = byteArrayOf(50, 34, 11, 13, 15)
        bike.gearing = GearingTransferMessage(GearingTransferMessage.Command.APPLY, ModelType.FRONT_REAR_U8, 2, 3, crc8(map), false, 4, map.size)
        bike.gearingMap = map

        assertEquals("null, null", bench.call("subscribeToDeviceService", bench.mac, "0"))
        bike.pedal(power = 230, cadence = 90, distribution = 52)
        AppHost.waitFor { bench.device.takeIf { it.power == 230L } }
        assertEquals(listOf(90, 52), listOf(bench.device.cadence, bench.device.powerDistribution))
        AppHost.waitFor { bench.scripts("onDashUpdated").lastOrNull()?.takeIf { it.contains("230") } }

        assertEquals("null, null", bench.call("subscribeToDeviceService", bench.mac, "1"))
        val gearing = AppHost.waitFor { bench.scripts("onDeviceEvent").firstOrNull { it.contains("GEARING_EVENT") } }
        assertEquals(gearing, true, gearing.contains("\\\"frontTeeth\\\":50") && gearing.contains("\\\"rearTeeth\\\":11"))

        bench.leftMeter.firmwareVersion = "1.7.0"
        assertEquals("null, null", bench.call("subscribeToDeviceService", bench.mac, "2"))
        AppHost.waitFor { bench.device.takeIf { it.leftPowerMeterVersion == "1.7.0" } }
        assertEquals(1070000, bench.device.leftPowerMeterVersionCode)
        for (type in listOf("0", "1", "2")) assertEquals("null, null", bench.call("unsubscribeToDeviceService", bench.mac, type))
        assertFalse(bike.powerDataSubscribed || bike.gearingSubscribed || bike.sensorVersionsSubscribed)
    }

    @Test
    fun anEventSentInLongMessageFragmentsIsReassembled() {
        assertEquals("null, null", bench.call("subscribeToDeviceService", bench.mac, "0"))
        bike.maxPacketSize = 8
        bike.pedal(power = 415, cadence = 101, distribution = 48)
        AppHost.waitFor { bench.device.takeIf { it.power == 415L } }
        assertEquals(listOf(101, 48), listOf(bench.device.cadence, bench.device.powerDistribution))
    }
}
