package com.drabetec.smartbike

import com.drabetec.ble.services.ftms.FtmsSetIndoorBikeParametersMessage
import com.drabetec.smartbike.ble.messages.EndLongMessage
import com.drabetec.smartbike.ble.messages.ErrorMessage
import com.drabetec.smartbike.ble.messages.LongMessageBuilder
import com.drabetec.smartbike.ble.messages.Message
import com.drabetec.smartbike.ble.messages.MiddleLongMessage
import com.drabetec.smartbike.ble.messages.PowerMeterPairingMessage
import com.drabetec.smartbike.ble.messages.PowerMeterPairingRequestMessage
import com.drabetec.smartbike.ble.messages.ResistanceMessage
import com.drabetec.smartbike.ble.messages.StartLongMessage
import com.drabetec.smartbike.ble.messages.WeightMessage
import com.drabetec.smartbike.ble.messages.ZeroResetMessage
import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The wire rules the bike's messages rest on (both ends of the jobs use these classes, so a round trip alone hides them). */
@RunWith(RobolectricTestRunner::class)
class SmartBikeMessagesTest {
    private fun bytes(vararg values: Int) = values.map { it.toByte() }.toByteArray()

    @Test
    fun valuesAreScaledAsTheBikeExpects() {
        // resistance 0..200 on 0..255, weights in 10 g, grade in signed hundredths, crank length in half millimetres
        assertArrayEquals(bytes(4, 1, 255), ResistanceMessage(ResistanceMessage.Command.SET_RESISTANCE, 200).toPacket())
        assertEquals(100, (Message.fromPacket(bytes(4, 1, 128)) as ResistanceMessage).resistance)
        assertArrayEquals(bytes(3, 1, 0x40, 0x1F, 0xE8, 0x03), WeightMessage(WeightMessage.Command.SET_WEIGHT, 80f, 10f).toPacket())
        assertArrayEquals(bytes(17, 0, 0, 0xDA, 0xFD, 0, 0), FtmsSetIndoorBikeParametersMessage(grade = -5.5f).toPacket())
        assertArrayEquals(bytes(10, 3, 0x59, 0x01), PowerMeterPairingRequestMessage(PowerMeterPairingMessage.Command.RESTART_PAIRING, 172500).toPacket())
        assertEquals(ErrorMessage(10, ErrorMessage.Companion.Error.ERROR_INVALID_STATE), Message.fromPacket(bytes(254, 10, 1)))
    }

    @Test
    fun longMessagesAreSplitAndRebuiltInOrderOnly() {
        val message = ZeroResetMessage(ZeroResetMessage.Command.RESPONSE_ZERO_RESET, ZeroResetMessage.SensorStatus.SUCCESS,
                leftOffset = 12, rightOffset = -7).apply { maxPacketSize = 8 }
        val parts = message.toList()
        assertTrue(parts.first() is StartLongMessage && parts[1] is MiddleLongMessage && parts.last() is EndLongMessage)
        val builder = LongMessageBuilder()
        parts.forEach { builder.addMessage(Message.fromPacket(it.toPacket())) }
        assertEquals(message.copy(), builder.build())

        val outOfOrder = LongMessageBuilder().apply { addMessage(parts[0]) }
        assertThrows(IOException::class.java) { outOfOrder.addMessage(parts[2]) }
    }
}
