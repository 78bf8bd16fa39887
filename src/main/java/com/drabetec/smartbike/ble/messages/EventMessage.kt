/*
 * Abstract base class that passes its operation straight to Message.
 */
package com.drabetec.smartbike.ble.messages

abstract class EventMessage(
    operation: Operation
) : Message(operation)
