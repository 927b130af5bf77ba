package org.zalraDex.service.securityManager;

import java.io.Serializable;

import javax.jcr.security.Privilege;

/**
 * Serializable form of a {@link Privilege}. Two of them are equal when their names are.
 *
 */
public class SerializablePrivilege implements Serializable {

	private final String name;

	public SerializablePrivilege(Privilege privilege) {
		this.name = privilege.getName();
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SerializablePrivilege && name.equals(((SerializablePrivilege) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
