/*
 * Encodes a button configuration request as a byte packet: the operation code, then the command
 * code, then, for SET only, the values of fifteen of the nineteen buttons in a fixed order. Any
 * button not given defaults to Button.UNDEFINED, so a SET packet always has the same length.
 */
package com.drabetec.smartbike.ble.messages

import java.io.ByteArrayOutputStream

data class ButtonsMessage(
    val command: ButtonsCommand,
    val button1: Button = Button.UNDEFINED,
    val button2: Button = Button.UNDEFINED,
    val button3: Button = Button.UNDEFINED,
    val button4: Button = Button.UNDEFINED,
    val button5: Button = Button.UNDEFINED,
    val button6: Button = Button.UNDEFINED,
    val button7: Button = Button.UNDEFINED,
    val button8: Button = Button.UNDEFINED,
    val button9: Button = Button.UNDEFINED,
    val button10: Button = Button.UNDEFINED,
    val button11: Button = Button.UNDEFINED,
    val button12: Button = Button.UNDEFINED,
    val button13: Button = Button.UNDEFINED,
    val button14: Button = Button.UNDEFINED,
    val button15: Button = Button.UNDEFINED,
    val button16: Button = Button.UNDEFINED,
    val button17: Button = Button.UNDEFINED,
    val button18: Button = Button.UNDEFINED,
    val button19: Button = Button.UNDEFINED
) : Message(OPERATION) {

    /**
     * Always false, whatever maxPacketSize is, unlike ErrorMessage, which compares its length with
     * maxPacketSize.
     */
    override val isLong: Boolean
        get() = false

    override fun toPacket(): ByteArray {
        // This is only the starting capacity of the stream, which grows as needed. The returned
        // array holds exactly the bytes written: 2 for GET and 17 for SET (2 header bytes plus 15
        // buttons).
        val size = when (command) {
            ButtonsCommand.SET -> 20
            ButtonsCommand.GET -> 2
        }
        return ByteArrayOutputStream(size).let {
            // write(Int) keeps only the low 8 bits of each value, so every field takes exactly one
            // byte.
            it.write(operation.code)
            it.write(command.code)
            if (command == ButtonsCommand.SET) {
                // Buttons 4, 5, 9 and 10 are not part of the packet.
                it.write(button1.value)
                it.write(button2.value)
                it.write(button3.value)
                it.write(button6.value)
                it.write(button7.value)
                it.write(button8.value)
                it.write(button11.value)
                it.write(button12.value)
                it.write(button13.value)
                it.write(button14.value)
                it.write(button15.value)
                it.write(button16.value)
                it.write(button17.value)
                it.write(button18.value)
                it.write(button19.value)
            }
            it.toByteArray()
        }
    }

    companion object {
        @JvmField
        val OPERATION = Operation.BUTTONS
    }
}
