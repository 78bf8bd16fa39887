/*
 * A message without fields, created with the RESPONSE operation.
 */
package com.drabetec.ble.services.cps

class ResponseMessage : Message(Operation.RESPONSE)
