package org.zalraDex.service.securityManager;

import java.io.Serializable;
import java.util.Locale;
import java.util.Set;

/**
 * Serializable interface for ACE Privileges
 *
 */
public interface AccessRights extends Serializable {
	
	/**
	 * Privileges are reported in two separate groups, granted and denied. Each group comes as a
	 * set of SerializablePrivilege or as a String array.
	 */
	public Set<SerializablePrivilege> getGranted();
	public String[] getGrantedAsString();
	public Set<SerializablePrivilege> getDenied();
	public String[] getDeniedAsString();
	
    /**
     * Returns the name to display in the case a {@link javax.jcr.security.Privilege}
     * included in this privilege set is rendered.
     *
     * @param locale
     * @return a name to display in the case a {@link javax.jcr.security.Privilege}
     * included in this privilege set is rendered. This might be customized depending
     * on the given <code>Locale</code>.
     */
    public String getPrivilegeSetDisplayName(Locale locale);
}
