/*
 * Keeps one principal's privileges in two sets, granted and denied, which callers fill through the
 * live sets the getters return. The string arrays and the display name are worked out from those
 * sets on every call, so they always reflect the current contents.
 */
package org.zalraDex.service.securityManager;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Mutable {@link AccessRights}: callers fill the granted and denied sets.
 *
 */
public class AccessRightsImpl implements AccessRights {

	private final Set<SerializablePrivilege> granted = new HashSet<>();
	private final Set<SerializablePrivilege> denied = new HashSet<>();

	@Override
	public Set<SerializablePrivilege> getGranted() {
		return granted;
	}

	@Override
	public String[] getGrantedAsString() {
		return names(granted);
	}

	@Override
	public Set<SerializablePrivilege> getDenied() {
		return denied;
	}

	@Override
	public String[] getDeniedAsString() {
		return names(denied);
	}

	/**
	 * "None", "Full Control", "Read Only", "Read/Write" or "Custom", in every locale.
	 */
	@Override
	public String getPrivilegeSetDisplayName(Locale locale) {
		// Names are distinct because SerializablePrivilege compares by name, so Set.of never meets
		// a duplicate. Example: with nothing granted and jcr:write denied, the first test fails
		// because denied is not empty, the set matches no other case, and the result is Custom,
		// not None.
		Set<String> names = Set.of(getGrantedAsString());
		if (names.isEmpty() && denied.isEmpty()) {
			return "None";
		}
		if (names.contains("jcr:all")) {
			return "Full Control";
		}
		if (names.equals(Set.of("jcr:read"))) {
			return "Read Only";
		}
		if (names.equals(Set.of("jcr:read", "jcr:write"))) {
			return "Read/Write";
		}
		return "Custom";
	}

	private static String[] names(Set<SerializablePrivilege> privileges) {
		return privileges.stream().map(SerializablePrivilege::getName).toArray(String[]::new);
	}
}
