/*
 * Checks the service against an in-memory Oak repository that the SlingContext rule sets up for
 * each test. setUp registers the component, logs in as administrator and builds a fixed fixture:
 * user alice with an email property and password secret, group staff holding alice, group all
 * holding staff, and the node /content/page. The tests drive the service through the admin session
 * or a session of alice. They compare results as sets of IDs or principal names, so repository
 * order does not matter.
 */
package org.zalraDex.service.securityManager;

import static org.junit.Assert.*;

import java.security.Principal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jcr.LoginException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.jcr.api.SlingRepository;
import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.apache.sling.testing.mock.sling.junit.SlingContext;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.zalraDex.core.wrapper.GenericValue;
import org.zalraDex.service.securityManager.exceptions.*;
import org.zalraDex.service.securityManager.impl.SecurityManagerServiceImpl;

public class SecurityManagerServiceTest {

	@Rule
	public SlingContext context = new SlingContext(ResourceResolverType.JCR_OAK);

	private SecurityManagerService service;
	private Session admin;

	@Before
	public void setUp() throws Exception {
		context.registerInjectActivateService(SecurityManagerServiceImpl.class);
		service = context.getService(SecurityManagerService.class);
		admin = service.getRepository().loginAdministrative(null);
		service.addUser(admin, "alice", "secret", Map.of("email", "alice@example.org"));
		service.addGroup(admin, "staff", null);
		service.addGroup(admin, "all", null);
		service.addPrincipalToGroup(admin, "alice", "staff");
		// alice reaches all only through staff, which the effective-membership checks rely on.
		service.addPrincipalToGroup(admin, "staff", "all");
		JcrUtils.getOrCreateByPath("/content/page", "nt:unstructured", admin);
		admin.save();
	}

	/**
	 * Logs in as alice; a wrong password throws LoginException.
	 */
	private Session alice(String password) throws Exception {
		return service.getRepository().login(new SimpleCredentials("alice", password.toCharArray()));
	}

	/** Rights of the named privileges, granted, or denied where the name starts with '-'. */
	private AccessRights rights(String... names) throws Exception {
		// Every '-' is stripped before the lookup, so -jcr:write looks up jcr:write.
		AccessRights rights = new AccessRightsImpl();
		for (String name : names) {
			(name.startsWith("-") ? rights.getDenied() : rights.getGranted())
					.add(new SerializablePrivilege(admin.getAccessControlManager().privilegeFromName(name.replace("-", ""))));
		}
		return rights;
	}

	private static Set<String> ids(List<? extends Authorizable> authorizables) throws Exception {
		Set<String> ids = new HashSet<>();
		for (Authorizable authorizable : authorizables) {
			ids.add(authorizable.getID());
		}
		return ids;
	}

	private static Set<String> names(Map<Principal, AccessRights> rights) {
		return rights.keySet().stream().map(Principal::getName).collect(Collectors.toSet());
	}

	@Test
	public void repositoryIsTheInjectedOne() throws Exception {
		assertSame(context.getService(SlingRepository.class), service.getRepository());
	}

	@Test
	public void usersAreCreatedFoundChangedAndDeleted() throws Exception {
		service.changePasswordByName(admin, "alice", "changed");
		// Logging in with the new password, then logging out, shows the change took effect.
		alice("changed").logout();
		assertThrows(LoginException.class, () -> alice("secret"));
		service.deleteUserByName(admin, "alice");
		// After deletion, the lookup by ID finds nothing.
		assertThrows(UserNotExistsException.class, () -> service.getUserByName(admin, "alice"));
	}

	@Test
	public void groupsAreCreatedFoundAndDeleted() throws Exception {
		assertTrue(service.getGroupByName(admin, "staff").isGroup());
		assertTrue(service.getAuthorizableByName(admin, "staff").isGroup());
		service.deleteGroupByName(admin, "staff");
		assertThrows(GroupNotExistsException.class, () -> service.getGroupByName(admin, "staff"));
	}

	@Test
	public void propertiesAreReadAndModified() throws Exception {
		service.modifyPrincipalPropertiesByName(admin, "alice", Map.of("one", new GenericValue("1"), "two", new GenericValue("a", "b")));
		Map<String, GenericValue> properties = service.getPrincipalPropertiesByName(admin, "alice");
		assertEquals(List.of("alice@example.org"), List.of(properties.get("email").getValues()));
		assertEquals(List.of("a", "b"), List.of(properties.get("two").getValues()));
		String path = service.getUserByName(admin, "alice").getPath();
		// The one value was written single-valued and the two values as multi-valued.
		assertFalse(admin.getNode(path).getProperty("one").isMultiple());
		assertTrue(admin.getNode(path).getProperty("two").isMultiple());
	}

	@Test
	public void membershipIsDeclaredOrEffective() throws Exception {
		// setUp already added alice, so this second add reports false.
		assertFalse(service.addPrincipalToGroup(admin, "alice", "staff"));
		assertEquals(Set.of("staff"), ids(service.getDeclaredMemberOfByName(admin, "alice")));
		assertEquals(Set.of("staff", "all"), ids(service.getEffectiveMemberOfByName(admin, "alice")));
		assertEquals(Set.of("staff"), ids(service.getDeclaredMembersByName(admin, "all")));
		// The effective members of all include alice through staff.
		assertEquals(Set.of("staff", "alice"), ids(service.getEffectiveMembersByName(admin, "all")));
		assertTrue(service.removePrincipalFromGroup(admin, "alice", "staff"));
		// With her only declared membership gone, alice is in no group, not even all.
		assertEquals(Set.of(), ids(service.getEffectiveMemberOfByName(admin, "alice")));
	}

	@Test
	public void supportedPrivilegesAreListed() throws Exception {
		SerializablePrivilege[] privileges = service.getSupportedPrivileges(admin.getNode("/content"));
		assertTrue(Arrays.stream(privileges).anyMatch(privilege -> privilege.getName().equals("jcr:read")));
	}

	@Test
	public void aclIsReplacedPerPrincipal() throws Exception {
		service.setAclByName(admin, "/content", "staff", rights("jcr:all"));
		// everyone gets its own deny entry, which later calls for staff must leave alone.
		service.setAclByName(admin, "/content", "everyone", rights("-jcr:write"));
		// Replaces staff's jcr:all entry rather than adding to it.
		service.setAclByName(admin, "/content", "staff", rights("jcr:read", "-jcr:write"));
		AccessRights staff = service.getAclByName(admin, "/content", "staff");
		assertEquals(Set.of("jcr:read"), Set.of(staff.getGrantedAsString()));
		assertEquals(Set.of("jcr:write"), Set.of(staff.getDeniedAsString()));
		assertEquals(Set.of("staff", "everyone"), names(service.getDeclaredAccessRights(admin.getNode("/content"))));
		// Empty rights drop staff's entries, and a principal with no entries reads as None.
		service.setAclByName(admin, "/content", "staff", new AccessRightsImpl());
		assertEquals("None", service.getDeclaredAccessRightsForPrincipal(admin.getNode("/content"), "staff").getPrivilegeSetDisplayName(null));
	}

	@Test
	public void effectiveRightsIncludeAncestors() throws Exception {
		service.setAclByName(admin, "/content", "staff", rights("jcr:read"));
		// Nothing is declared on the page itself.
		assertEquals(Set.of(), names(service.getDeclaredAccessRights(admin, "/content/page")));
		assertEquals("Read Only", service.getEffectiveAccessRightsForPrincipal(admin.getNode("/content/page"), "staff").getPrivilegeSetDisplayName(null));
	}

	@Test
	public void displayNamesFollowTheGrantedSet() throws Exception {
		assertEquals("Full Control", rights("jcr:all").getPrivilegeSetDisplayName(null));
		assertEquals("Read/Write", rights("jcr:read", "jcr:write").getPrivilegeSetDisplayName(null));
		// An extra privilege beyond read and write falls to Custom.
		assertEquals("Custom", rights("jcr:read", "jcr:write", "jcr:lockManagement").getPrivilegeSetDisplayName(null));
	}

	@Test
	public void permissionsFollowTheSessionsPrivileges() throws Exception {
		// alice gets read and removal rights on /content through staff.
		service.setAclByName(admin, "/content", "staff", rights("jcr:read", "jcr:removeNode", "jcr:removeChildNodes"));
		// alice's own entry on the page adds jcr:removeNode and jcr:readAccessControl.
		service.setAclByName(admin, "/content/page", "alice", rights("jcr:removeNode", "jcr:readAccessControl"));
		Session alice = alice("secret");
		// Deleting the page needs jcr:removeNode on it and jcr:removeChildNodes on /content, and
		// both are granted.
		assertTrue(service.canDelete(alice, "/content/page"));
		// Nothing grants alice jcr:removeChildNodes above /content.
		assertFalse(service.canDelete(alice.getNode("/content")));
		assertTrue(service.canDeleteChildren(alice.getNode("/content")));
		// No entry grants jcr:addChildNodes.
		assertFalse(service.canAddChildren(alice, "/content"));
		assertFalse(service.canModifyProperties(alice.getNode("/content/page")));
		assertTrue(service.canReadAccessControl(alice.getNode("/content/page")));
		assertFalse(service.canModifyAccessControl(alice, "/content/page"));
		// A path that does not exist counts as no permission rather than an error.
		assertFalse(service.canAddChildren(alice, "/hidden"));
		String alicePath = service.getUserByName(admin, "alice").getPath();
		assertTrue(service.canUpdateAuthorizable(admin, alicePath));
		// alice holds no user-management privilege on her own node.
		assertFalse(service.canDeleteAuthorizable(alice, alicePath));
	}

	@Test
	public void userHomeIsCreatedOnceWithFullControl() throws Exception {
		service.createUserHome(admin, "alice");
		admin.getNode("/users/alice").setProperty("kept", true);
		admin.save();
		// The second call finds the home and leaves it, so the kept property survives.
		service.createUserHome(admin, "alice");
		assertTrue(admin.getNode("/users/alice").hasProperty("kept"));
		assertEquals("Full Control", service.getDeclaredAccessRightsForPrincipal(admin, "/users/alice", "alice").getPrivilegeSetDisplayName(null));
	}

	@Test
	public void lookupsReportMissingOrWronglyTypedPrincipals() {
		// Users and groups share one ID space, so a user cannot take the group's ID.
		assertThrows(UserAlreadyExistsException.class, () -> service.addUser(admin, "staff", "x", null));
		assertThrows(GroupAlreadyExistsException.class, () -> service.addGroup(admin, "alice", null));
		assertThrows(PrincipalIsNotGroupException.class, () -> service.getEffectiveMembersByName(admin, "alice"));
		assertThrows(PrincipalNotExistsException.class, () -> service.setAclByName(admin, "/content", "bob", new AccessRightsImpl()));
		assertThrows(PrincipalNotExistsException.class, () -> service.createUserHome(admin, "bob"));
		assertThrows(PrincipalIsNotUserException.class, () -> service.createUserHome(admin, "staff"));
		// A missing path is a repository failure and is reported as InternalException.
		assertThrows(InternalException.class, () -> service.getDeclaredAccessRights(admin, "/missing"));
	}
}
