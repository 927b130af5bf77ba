package org.zalraDex.core.wrapper;

import java.io.Serializable;

/**
 * Serializable holder of the values of one principal property, each as a String.
 *
 */
public class GenericValue implements Serializable {

	private final String[] values;

	public GenericValue(String... values) {
		this.values = values;
	}

	public String[] getValues() {
		return values;
	}
}
