/*
 * Checked exception declared by user-only operations such as getUserByName and
 * changePasswordByName when the named principal is not a User.
 */
package org.zalraDex.service.securityManager.exceptions;

import java.io.Serializable;

public class PrincipalIsNotUserException extends Exception implements Serializable {
	
	public PrincipalIsNotUserException() {
	}

	/**
	 * @param msg
	 */
	public PrincipalIsNotUserException(String msg) {
		super(msg);
		this.msg = msg;
	}

	/**
	 * @param cause
	 */
	public PrincipalIsNotUserException(Throwable cause) {
		super(cause);
		this.msg = cause.getMessage();
	}

	/**
	 * @param msg
	 * @param cause
	 */
	public PrincipalIsNotUserException(String msg, Throwable cause) {
		super(msg, cause);
		this.msg = msg;
	}
	
	@Override
	public String getMessage() {
		// Returns the stored msg instead of the superclass message, so after the cause constructor
		// the result is the cause's own message.
		return msg;
	}
	private String msg;
}
