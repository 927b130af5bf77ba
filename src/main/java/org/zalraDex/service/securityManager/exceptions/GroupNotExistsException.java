package org.zalraDex.service.securityManager.exceptions;

import java.io.Serializable;

/**
 * This exception has to be thrown only when the group not exists.
 *
 */
public class GroupNotExistsException extends Exception implements Serializable {

	public GroupNotExistsException() {
	}

	/**
	 * @param msg
	 */
	public GroupNotExistsException(String msg) {
		super(msg);
		this.msg = msg;
	}

	/**
	 * @param cause
	 */
	public GroupNotExistsException(Throwable cause) {
		super(cause);
		// Keeps the cause's getMessage, not the cause's toString that Throwable would use, so the
		// cause's class name is left out.
		this.msg = cause.getMessage();
	}

	/**
	 * @param msg
	 * @param cause
	 */
	public GroupNotExistsException(String msg, Throwable cause) {
		super(msg, cause);
		this.msg = msg;
	}

	@Override
	public String getMessage() {
		return msg;
	}
	private String msg;
}
