/*
 * Builds a SET buttons message from up to nineteen button assignments and sends it, expecting a
 * ButtonsMessage reply. Every parameter defaults to Button.UNDEFINED, so callers can pass only the
 * positions they need by name and the rest go out as UNDEFINED.
 */
package com.drabetec.smartbike.ble.commands

import com.drabetec.smartbike.ble.messages.Button
import com.drabetec.smartbike.ble.messages.ButtonsCommand
import com.drabetec.smartbike.ble.messages.ButtonsMessage

/**
 * Declared open so that it can be subclassed. The arguments are passed to ButtonsMessage in order,
 * button1 through button19, right after ButtonsCommand.SET, so reordering the parameters would
 * move assignments between positions.
 */
open class SetButtonsCommand(
        button1: Button = Button.UNDEFINED,
        button2: Button = Button.UNDEFINED,
        button3: Button = Button.UNDEFINED,
        button4: Button = Button.UNDEFINED,
        button5: Button = Button.UNDEFINED,
        button6: Button = Button.UNDEFINED,
        button7: Button = Button.UNDEFINED,
        button8: Button = Button.UNDEFINED,
        button9: Button = Button.UNDEFINED,
        button10: Button = Button.UNDEFINED,
        button11: Button = Button.UNDEFINED,
        button12: Button = Button.UNDEFINED,
        button13: Button = Button.UNDEFINED,
        button14: Button = Button.UNDEFINED,
        button15: Button = Button.UNDEFINED,
        button16: Button = Button.UNDEFINED,
        button17: Button = Button.UNDEFINED,
        button18: Button = Button.UNDEFINED,
        button19: Button = Button.UNDEFINED
) : ApiWithResponseCommand<ButtonsMessage>(ButtonsMessage(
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
        button19))
