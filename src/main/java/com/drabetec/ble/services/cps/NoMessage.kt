/*
 * A message with no fields, created with the NONE operation.
 */
package com.drabetec.ble.services.cps

class NoMessage : Message(Operation.NONE)
