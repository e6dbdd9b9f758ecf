/*
 * Stand-in for the maker's DTV engine (com.soldalio.cipl), which can't be had here: the engine
 * manager, which makes sessions.
 */
package com.soldalio.cipl;

public class Cipl {
	public CiplSession createSession(String sessionName) {
		return new CiplSession(sessionName);
	}
}
