package org.zalraDex.service.securityManager.exceptions;

import java.io.Serializable;

/**
 * This exception wraps a repository failure met by the service.
 *
 */
public class InternalException extends Exception implements Serializable {

	public InternalException() {
	}

	/**
	 * @param msg
	 */
	public InternalException(String msg) {
		super(msg);
		this.msg = msg;
	}

	/**
	 * @param cause
	 */
	public InternalException(Throwable cause) {
		super(cause);
		this.msg = cause.getMessage();
	}

	/**
	 * @param msg
	 * @param cause
	 */
	public InternalException(String msg, Throwable cause) {
		super(msg, cause);
		this.msg = msg;
	}

	@Override
	public String getMessage() {
		return msg;
	}
	private String msg;
}
