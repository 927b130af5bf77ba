/*
 * Checked exception declared by lookups such as getAuthorizableByName and addPrincipalToGroup when
 * no principal has the given name.
 */
package org.zalraDex.service.securityManager.exceptions;

import java.io.Serializable;

public class PrincipalNotExistsException extends Exception implements Serializable {
	
	/**
	 * No message is stored here, so getMessage returns null for an instance built this way.
	 */
	public PrincipalNotExistsException() {
	}

	/**
	 * @param msg
	 */
	public PrincipalNotExistsException(String msg) {
		super(msg);
		this.msg = msg;
	}

	/**
	 * @param cause
	 */
	public PrincipalNotExistsException(Throwable cause) {
		super(cause);
		this.msg = cause.getMessage();
	}

	/**
	 * @param msg
	 * @param cause
	 */
	public PrincipalNotExistsException(String msg, Throwable cause) {
		super(msg, cause);
		this.msg = msg;
	}
	
	@Override
	public String getMessage() {
		return msg;
	}
	private String msg;
}
