/*
 * Checked exception declared by getUserByName, changePasswordByName and deleteUserByName when no
 * user of that name exists.
 */
package org.zalraDex.service.securityManager.exceptions;

import java.io.Serializable;

public class UserNotExistsException extends Exception implements Serializable {
	
	public UserNotExistsException() {
	}

	/**
	 * @param msg
	 */
	public UserNotExistsException(String msg) {
		super(msg);
		this.msg = msg;
	}

	/**
	 * @param cause
	 */
	public UserNotExistsException(Throwable cause) {
		super(cause);
		this.msg = cause.getMessage();
	}

	/**
	 * @param msg
	 * @param cause
	 */
	public UserNotExistsException(String msg, Throwable cause) {
		super(msg, cause);
		this.msg = msg;
	}
	
	@Override
	public String getMessage() {
		return msg;
	}
	/**
	 * Stays null after the no-argument constructor, and also when the given cause has no message.
	 */
	private String msg;
}
