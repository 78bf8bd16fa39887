/*
 * Its message is built on demand by joining the collected error strings with newlines, so it is
 * empty when none were added.
 */
package com.drabetec.dash2.database;

import java.util.ArrayList;

public class DatabaseException extends Exception {
	public ArrayList<String> errors = new ArrayList<String>();

	public DatabaseException() {
	    super("");
	}
	
	@Override
	public String getMessage() {
		return String.join("\n",errors);
	}
}
