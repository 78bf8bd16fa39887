/*
 * Adapts a Buttons settings object to SetButtonsCommand by passing its nineteen button fields one
 * to one, each to the parameter of the same number, so callers need not spell out every argument.
 */
package com.drabetec.smartbike.ble.commands

import com.drabetec.smartbike.settings.Buttons

class PutButtonsCommand(buttons: Buttons) : SetButtonsCommand(
  button1 = buttons.button1,
  button2 = buttons.button2,
  button3 = buttons.button3,
  button4 = buttons.button4,
  button5 = buttons.button5,
  button6 = buttons.button6,
  button7 = buttons.button7,
  button8 = buttons.button8,
  button9 = buttons.button9,
  button10 = buttons.button10,
  button11 = buttons.button11,
  button12 = buttons.button12,
  button13 = buttons.button13,
  button14 = buttons.button14,
  button15 = buttons.button15,
  button16 = buttons.button16,
  button17 = buttons.button17,
  button18 = buttons.button18,
  button19 = buttons.button19
)
