/*
 * Checked exception that carries only a caller-supplied message.
 */
package com.drabetec.dash2.database;

public class DoesNotExistException extends Exception {
	public DoesNotExistException(String message) {
		super(message);
	}
}
