/*
 * Checked exception declared by getGroupByName and the group membership methods when the named
 * principal is not a Group.
 */
package org.zalraDex.service.securityManager.exceptions;

import java.io.Serializable;

public class PrincipalIsNotGroupException extends Exception implements Serializable {
	
	public PrincipalIsNotGroupException() {
	}

	/**
	 * @param msg
	 */
	public PrincipalIsNotGroupException(String msg) {
		super(msg);
		this.msg = msg;
	}

	/**
	 * @param cause
	 */
	public PrincipalIsNotGroupException(Throwable cause) {
		super(cause);
		// Reads the cause's message, so the cause must not be null; getMessage then returns that
		// message, not cause.toString().
		this.msg = cause.getMessage();
	}

	/**
	 * @param msg
	 * @param cause
	 */
	public PrincipalIsNotGroupException(String msg, Throwable cause) {
		super(msg, cause);
		this.msg = msg;
	}
	
	@Override
	public String getMessage() {
		return msg;
	}
	private String msg;
}
