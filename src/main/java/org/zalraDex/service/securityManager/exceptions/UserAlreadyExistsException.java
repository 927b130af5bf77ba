package org.zalraDex.service.securityManager.exceptions;

import java.io.Serializable;

/**
 * This exception has to be thrown only when the user already exists.
 *
 */
public class UserAlreadyExistsException extends Exception implements Serializable {

	public UserAlreadyExistsException() {
	}

	/**
	 * @param msg
	 */
	public UserAlreadyExistsException(String msg) {
		super(msg);
		this.msg = msg;
	}

	/**
	 * @param cause
	 */
	public UserAlreadyExistsException(Throwable cause) {
		super(cause);
		this.msg = cause.getMessage();
	}

	/**
	 * @param msg
	 * @param cause
	 */
	public UserAlreadyExistsException(String msg, Throwable cause) {
		super(msg, cause);
		this.msg = msg;
	}

	@Override
	public String getMessage() {
		return msg;
	}
	private String msg;
}
