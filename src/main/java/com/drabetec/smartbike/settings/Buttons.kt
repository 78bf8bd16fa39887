/*
 * Holds which function each of nineteen buttons is assigned, plus a brake flag, and converts that
 * set to and from a ButtonsMessage. toMessage sends the buttons in order as a SET command.
 * fromMessage reads them back by position, so button N in one always maps to button N in the
 * other. brakeEnabled is carried by neither conversion, so a value rebuilt by fromMessage always
 * has it at its default of true.
 */
package com.drabetec.smartbike.settings

import com.drabetec.smartbike.ble.messages.Button
import com.drabetec.smartbike.ble.messages.ButtonsCommand
import com.drabetec.smartbike.ble.messages.ButtonsMessage

/**
 * Buttons config class.
 */
data class Buttons(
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
	val button19: Button = Button.UNDEFINED,
	val brakeEnabled: Boolean = true
) {
	/**
	 * Arguments after the command are positional, so reordering them would shift assignments onto
	 * other button slots.
	 */
	fun toMessage(): ButtonsMessage = ButtonsMessage(
		ButtonsCommand.SET,
		button1,
		button2,
		button3,
		button4,
		button5,
		button6,
		button7,
		button8,
		button9,
		button10,
		button11,
		button12,
		button13,
		button14,
		button15,
		button16,
		button17,
		button18,
		button19,
	)
	
	companion object {
		fun fromMessage(message: ButtonsMessage): Buttons = Buttons(
			message.button1,
			message.button2,
			message.button3,
			message.button4,
			message.button5,
			message.button6,
			message.button7,
			message.button8,
			message.button9,
			message.button10,
			message.button11,
			message.button12,
			message.button13,
			message.button14,
			message.button15,
			message.button16,
			message.button17,
			message.button18,
			message.button19
		)
	}
}
