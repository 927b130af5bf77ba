package org.zalraDex.service.securityManager.exceptions;

import java.io.Serializable;

/**
 * This exception has to be thrown only when the group already exists.
 *
 */
public class GroupAlreadyExistsException extends Exception implements Serializable {

	public GroupAlreadyExistsException() {
	}

	/**
	 * @param msg
	 */
	public GroupAlreadyExistsException(String msg) {
		super(msg);
		this.msg = msg;
	}

	/**
	 * @param cause
	 */
	public GroupAlreadyExistsException(Throwable cause) {
		super(cause);
		// A null cause throws NullPointerException here, because its message is read at once.
		this.msg = cause.getMessage();
	}

	/**
	 * @param msg
	 * @param cause
	 */
	public GroupAlreadyExistsException(String msg, Throwable cause) {
		super(msg, cause);
		this.msg = msg;
	}

	/**
	 * Reports msg, which stays null after the no-argument constructor.
	 */
	@Override
	public String getMessage() {
		return msg;
	}
	private String msg;
}
