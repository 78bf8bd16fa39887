/*
 * Holds two version numbers and a version string, and toString joins them into one line.
 */
package com.drabetec.dash1.ble.commands.v1;

public class StmVersions {
	public int api = 0;
	public int stm = 0;
	public String version = null;
	
	@Override
	public String toString() {
		return version+" ("+stm+") ble api="+api;
	}

}
