/*
 * Carries out user, group, membership and access-control operations on a session the caller
 * supplies, which must be a JackrabbitSession so the user and principal managers can be reached.
 * Lookups resolve the authorizable first and throw the matching domain exception (not found, wrong
 * kind) before anything is changed. Repository failures inside each operation pass through wrap
 * and come out as InternalException. Changing methods save the session before returning, except
 * createUserHome when the home already exists. Node overloads read the node's session and path and
 * delegate to the path forms, and the permission checks report any failure as false.
 */
package org.zalraDex.service.securityManager.impl;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.security.AccessControlEntry;
import javax.jcr.security.AccessControlList;
import javax.jcr.security.AccessControlPolicy;
import javax.jcr.security.Privilege;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.JackrabbitAccessControlEntry;
import org.apache.jackrabbit.api.security.JackrabbitAccessControlList;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.AuthorizableExistsException;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.jackrabbit.commons.jackrabbit.authorization.AccessControlUtils;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.zalraDex.core.wrapper.GenericValue;
import org.zalraDex.service.securityManager.AccessRights;
import org.zalraDex.service.securityManager.AccessRightsImpl;
import org.zalraDex.service.securityManager.SecurityManagerService;
import org.zalraDex.service.securityManager.SerializablePrivilege;
import org.zalraDex.service.securityManager.exceptions.GroupAlreadyExistsException;
import org.zalraDex.service.securityManager.exceptions.GroupNotExistsException;
import org.zalraDex.service.securityManager.exceptions.InternalException;
import org.zalraDex.service.securityManager.exceptions.PrincipalIsNotGroupException;
import org.zalraDex.service.securityManager.exceptions.PrincipalIsNotUserException;
import org.zalraDex.service.securityManager.exceptions.PrincipalNotExistsException;
import org.zalraDex.service.securityManager.exceptions.UserAlreadyExistsException;
import org.zalraDex.service.securityManager.exceptions.UserNotExistsException;

/**
 * The SecurityManagerService on the repository that the host injects. Users and groups are found by
 * ID through the UserManager, principals for access control by name through the PrincipalManager.
 */
@Component(service = SecurityManagerService.class)
public class SecurityManagerServiceImpl implements SecurityManagerService {

	/** Oak asks for this privilege for any change or removal of a user or group. */
	private static final String USER_MANAGEMENT = "rep:userManagement";

	/**
	 * Set by the declarative services runtime when the component is activated. Only getRepository
	 * uses it; every operation works on the caller's session.
	 */
	@Reference
	private SlingRepository repository;

	/** A path form, which a node form calls. */
	private interface PathCall<T> {
		/**
		 * Lets onNode forward a node overload to its Session-and-path counterpart, which may throw
		 * InternalException.
		 */
		T apply(Session session, String path) throws InternalException;
	}

	/** A repository step, for wrap. */
	private interface Step<T> {
		/**
		 * A repository call written as a lambda that may throw RepositoryException, so wrap can
		 * convert the failure in one place.
		 */
		T run() throws RepositoryException;
	}

	@Override
	public SlingRepository getRepository() {
		return repository;
	}

	@Override
	public Map<String, GenericValue> getPrincipalPropertiesByName(Session session, String name) throws PrincipalNotExistsException, InternalException {
		// Resolved outside wrap, so an unknown ID surfaces as PrincipalNotExistsException rather
		// than InternalException.
		Authorizable authorizable = getAuthorizableByName(session, name);
		return wrap(() -> {
			Map<String, GenericValue> properties = new HashMap<>();
			// Turns each property the authorizable reports into the string forms of its values. A
			// single-valued property therefore comes back as a one-element array, the same shape
			// as a multi-valued property that holds one value.
			for (Iterator<String> names = authorizable.getPropertyNames(); names.hasNext();) {
				String property = names.next();
				Value[] values = authorizable.getProperty(property);
				String[] strings = new String[values.length];
				for (int i = 0; i < values.length; i++) {
					strings[i] = values[i].getString();
				}
				properties.put(property, new GenericValue(strings));
			}
			return properties;
		});
	}

	@Override
	public void modifyPrincipalPropertiesByName(Session session, String userName, Map<String, GenericValue> propertyMap) throws UserNotExistsException, InternalException, PrincipalIsNotUserException {
		// Only users are accepted: a group ID fails with PrincipalIsNotUserException before any
		// property is written.
		User user = getUserByName(session, userName);
		wrap(() -> {
			ValueFactory factory = session.getValueFactory();
			for (Map.Entry<String, GenericValue> entry : propertyMap.entrySet()) {
				// Each string becomes a STRING value created by the session's value factory.
				Value[] values = Arrays.stream(entry.getValue().getValues()).map(factory::createValue).toArray(Value[]::new);
				// Exactly one value is written as a single-valued property, and any other count
				// goes through the array form. So {one: [1]} becomes a plain property and {two:
				// [a, b]} a multi-valued one. Properties whose keys are absent from the map are
				// left as they were.
				if (values.length == 1) {
					user.setProperty(entry.getKey(), values[0]);
				} else {
					user.setProperty(entry.getKey(), values);
				}
			}
			// One save covers every entry of the map.
			return saved(session, null);
		});
	}

	@Override
	public AccessRights getAclByName(Session session, String path, String principalName) throws InternalException {
		return getDeclaredAccessRightsForPrincipal(session, path, principalName);
	}

	@Override
	public void setAclByName(Session session, String nodePath, String principalName, AccessRights ar) throws InternalException, PrincipalNotExistsException {
		// Looked up by principal name through the PrincipalManager, not by authorizable ID as the
		// other lookups are.
		Principal principal = wrap(() -> ((JackrabbitSession) session).getPrincipalManager().getPrincipal(principalName));
		if (principal == null) {
			throw new PrincipalNotExistsException("Principal " + principalName + " does not exist");
		}
		wrap(() -> {
			// Returns the list already bound at the path or a new applicable one. Edits to it stay
			// local until setPolicy is called.
			JackrabbitAccessControlList acl = AccessControlUtils.getAccessControlList(session, nodePath);
			// Drops every entry whose principal has this name, allow and deny alike, so the call
			// replaces the principal's rights on this node instead of adding to them. The loop
			// walks the array fetched before any removal.
			for (AccessControlEntry entry : acl.getAccessControlEntries()) {
				if (entry.getPrincipal().getName().equals(principal.getName())) {
					acl.removeAccessControlEntry(entry);
				}
			}
			// An empty set adds no entry. With both sets empty, the principal is left with no
			// entry on this node and reads back as None.
			if (!ar.getGranted().isEmpty()) {
				acl.addEntry(principal, AccessControlUtils.privilegesFromNames(session, ar.getGrantedAsString()), true);
			}
			if (!ar.getDenied().isEmpty()) {
				acl.addEntry(principal, AccessControlUtils.privilegesFromNames(session, ar.getDeniedAsString()), false);
			}
			// setPolicy applies the edited list to the node, and save then persists it.
			session.getAccessControlManager().setPolicy(nodePath, acl);
			return saved(session, null);
		});
	}

	@Override
	public User getUserByName(Session session, String userName) throws UserNotExistsException, InternalException, PrincipalIsNotUserException {
		// Looked up by ID: a missing ID throws UserNotExistsException here, and a group ID throws
		// PrincipalIsNotUserException in asUser.
		Authorizable authorizable = find(session, userName);
		if (authorizable == null) {
			throw new UserNotExistsException("User " + userName + " does not exist");
		}
		return asUser(authorizable, userName);
	}

	@Override
	public Authorizable getAuthorizableByName(Session session, String authorizableName) throws PrincipalNotExistsException, InternalException {
		Authorizable authorizable = find(session, authorizableName);
		if (authorizable == null) {
			throw new PrincipalNotExistsException("Principal " + authorizableName + " does not exist");
		}
		return authorizable;
	}

	@Override
	public void changePasswordByName(Session session, String principalName, String password) throws UserNotExistsException, PrincipalIsNotUserException, InternalException {
		User user = getUserByName(session, principalName);
		wrap(() -> {
			user.changePassword(password);
			return saved(session, null);
		});
	}

	@Override
	public User addUser(Session session, String strUid, String password, Map<String, Object> parameters) throws UserAlreadyExistsException, InternalException {
		try {
			// createUser fails when any authorizable, user or group, already has this ID. create
			// then sets the properties and saves.
			return create(session, ((JackrabbitSession) session).getUserManager().createUser(strUid, password), parameters);
		} catch (AuthorizableExistsException e) {
			throw new UserAlreadyExistsException(e);
		} catch (RepositoryException e) {
			throw new InternalException(e);
		}
	}

	@Override
	public void deleteUserByName(Session session, String deleteUid) throws UserNotExistsException, InternalException, PrincipalIsNotUserException {
		// getUserByName runs first, so a group ID is refused rather than removed.
		remove(session, getUserByName(session, deleteUid));
	}

	@Override
	public Group getGroupByName(Session session, String strGid) throws GroupNotExistsException, InternalException, PrincipalIsNotGroupException {
		Authorizable authorizable = find(session, strGid);
		if (authorizable == null) {
			throw new GroupNotExistsException("Group " + strGid + " does not exist");
		}
		return asGroup(authorizable, strGid);
	}

	@Override
	public Group addGroup(Session session, String strGid, Map<String, Object> parameters) throws GroupAlreadyExistsException, InternalException {
		try {
			// Follows the same flow as addUser; an ID already taken by a user also fails here.
			return create(session, ((JackrabbitSession) session).getUserManager().createGroup(strGid), parameters);
		} catch (AuthorizableExistsException e) {
			throw new GroupAlreadyExistsException(e);
		} catch (RepositoryException e) {
			throw new InternalException(e);
		}
	}

	@Override
	public void deleteGroupByName(Session session, String strGid) throws GroupNotExistsException, InternalException, PrincipalIsNotGroupException {
		// Resolving the ID as a group first keeps this from deleting a user.
		remove(session, getGroupByName(session, strGid));
	}

	@Override
	public List<Group> getDeclaredMemberOfByName(Session session, String strUid) throws PrincipalNotExistsException, InternalException {
		Authorizable authorizable = getAuthorizableByName(session, strUid);
		// declaredMemberOf gives only the groups the authorizable was added to directly, while
		// memberOf below also follows nested groups. With alice in staff and staff in all, this
		// yields {staff} and the effective form yields {staff, all}.
		return wrap(() -> list(authorizable.declaredMemberOf()));
	}

	@Override
	public List<Group> getEffectiveMemberOfByName(Session session, String strUid) throws PrincipalNotExistsException, InternalException {
		Authorizable authorizable = getAuthorizableByName(session, strUid);
		return wrap(() -> list(authorizable.memberOf()));
	}

	@Override
	public List<Authorizable> getDeclaredMembersByName(Session session, String groupName) throws InternalException, PrincipalIsNotGroupException, GroupNotExistsException {
		Group group = getGroupByName(session, groupName);
		// Returns direct members only, users and groups alike; getMembers below adds the members
		// reached through nested groups.
		return wrap(() -> list(group.getDeclaredMembers()));
	}

	@Override
	public List<Authorizable> getEffectiveMembersByName(Session session, String groupName) throws InternalException, PrincipalIsNotGroupException, GroupNotExistsException {
		Group group = getGroupByName(session, groupName);
		return wrap(() -> list(group.getMembers()));
	}

	@Override
	public boolean addPrincipalToGroup(Session session, String principalName, String strGid) throws InternalException, PrincipalNotExistsException, PrincipalIsNotGroupException {
		// The member may be a user or a group. The target goes through getAuthorizableByName, so a
		// missing group throws PrincipalNotExistsException rather than GroupNotExistsException.
		Authorizable member = getAuthorizableByName(session, principalName);
		Group group = asGroup(getAuthorizableByName(session, strGid), strGid);
		// addMember returns false when the member is already declared, and the session is saved in
		// either case.
		return wrap(() -> saved(session, group.addMember(member)));
	}

	@Override
	public boolean removePrincipalFromGroup(Session session, String principalName, String gid) throws InternalException, PrincipalNotExistsException, PrincipalIsNotGroupException {
		Authorizable member = getAuthorizableByName(session, principalName);
		Group group = asGroup(getAuthorizableByName(session, gid), gid);
		// removeMember returns false when there was no declared membership to remove.
		return wrap(() -> saved(session, group.removeMember(member)));
	}

	@Override
	public SerializablePrivilege[] getSupportedPrivileges(Session session, String absPath) throws InternalException {
		// Keeps each supported privilege by name only.
		return wrap(() -> Arrays.stream(session.getAccessControlManager().getSupportedPrivileges(absPath))
				.map(SerializablePrivilege::new).toArray(SerializablePrivilege[]::new));
	}

	@Override
	public SerializablePrivilege[] getSupportedPrivileges(Node node) throws InternalException {
		return onNode(node, this::getSupportedPrivileges);
	}

	@Override
	public Map<Principal, AccessRights> getDeclaredAccessRights(Session session, String nodePath) throws InternalException {
		// getPolicies returns only the policies bound to the node itself. A path that does not
		// exist fails and arrives as InternalException.
		return wrap(() -> rights(session.getAccessControlManager().getPolicies(nodePath)));
	}

	@Override
	public Map<Principal, AccessRights> getDeclaredAccessRights(Node node) throws InternalException {
		return onNode(node, this::getDeclaredAccessRights);
	}

	@Override
	public Map<Principal, AccessRights> getEffectiveAccessRights(Session session, String absPath) throws InternalException {
		// getEffectivePolicies also returns policies on ancestors that take effect at the path, so
		// an entry set on /content appears for /content/page.
		return wrap(() -> rights(session.getAccessControlManager().getEffectivePolicies(absPath)));
	}

	@Override
	public Map<Principal, AccessRights> getEffectiveAccessRights(Node node) throws InternalException {
		return onNode(node, this::getEffectiveAccessRights);
	}

	@Override
	public AccessRights getDeclaredAccessRightsForPrincipal(Session session, String absPath, String strUid) throws InternalException {
		// A principal with no entries yields an empty AccessRightsImpl, not null.
		return forPrincipal(getDeclaredAccessRights(session, absPath), strUid);
	}

	@Override
	public AccessRights getDeclaredAccessRightsForPrincipal(Node node, String strUid) throws InternalException {
		return forPrincipal(getDeclaredAccessRights(node), strUid);
	}

	@Override
	public AccessRights getEffectiveAccessRightsForPrincipal(Session session, String absPath, String strUid) throws InternalException {
		return forPrincipal(getEffectiveAccessRights(session, absPath), strUid);
	}

	@Override
	public AccessRights getEffectiveAccessRightsForPrincipal(Node node, String strUid) throws InternalException {
		return forPrincipal(getEffectiveAccessRights(node), strUid);
	}

	@Override
	public boolean canAddChildren(Session session, String nodePath) {
		// Each check asks about the session's own subject, not about another principal.
		return has(session, nodePath, Privilege.JCR_ADD_CHILD_NODES);
	}

	@Override
	public boolean canAddChildren(Node node) {
		return check(node, this::canAddChildren);
	}

	@Override
	public boolean canModifyProperties(Session session, String nodePath) {
		return has(session, nodePath, Privilege.JCR_MODIFY_PROPERTIES);
	}

	@Override
	public boolean canModifyProperties(Node node) {
		return check(node, this::canModifyProperties);
	}

	@Override
	public boolean canDelete(Session session, String nodePath) {
		// Deleting needs jcr:removeNode on the node and jcr:removeChildNodes on its parent, so for
		// /content/page the second check runs on /content. Both must hold, and a failure in either
		// counts as false.
		return has(session, nodePath, Privilege.JCR_REMOVE_NODE)
				&& has(session, Text.getRelativeParent(nodePath, 1), Privilege.JCR_REMOVE_CHILD_NODES);
	}

	@Override
	public boolean canDelete(Node node) {
		return check(node, this::canDelete);
	}

	@Override
	public boolean canDeleteChildren(Session session, String nodePath) {
		return has(session, nodePath, Privilege.JCR_REMOVE_CHILD_NODES);
	}

	@Override
	public boolean canDeleteChildren(Node node) {
		return check(node, this::canDeleteChildren);
	}

	@Override
	public boolean canReadAccessControl(Session session, String nodePath) {
		return has(session, nodePath, Privilege.JCR_READ_ACCESS_CONTROL);
	}

	@Override
	public boolean canReadAccessControl(Node node) {
		return check(node, this::canReadAccessControl);
	}

	@Override
	public boolean canModifyAccessControl(Session session, String nodePath) {
		return has(session, nodePath, Privilege.JCR_MODIFY_ACCESS_CONTROL);
	}

	@Override
	public boolean canModifyAccessControl(Node node) {
		return check(node, this::canModifyAccessControl);
	}

	@Override
	public boolean canUpdateAuthorizable(Session session, String userPath) {
		// userPath is the repository path of the authorizable's node, not its ID.
		return has(session, userPath, USER_MANAGEMENT);
	}

	@Override
	public boolean canDeleteAuthorizable(Session session, String userPath) {
		// Checks the same privilege as canUpdateAuthorizable, so the two always agree.
		return has(session, userPath, USER_MANAGEMENT);
	}

	@Override
	public void createUserHome(Session session, String strUID) throws PrincipalIsNotUserException, InternalException, PrincipalNotExistsException {
		createUserHome(session, strUID, "/users");
	}

	@Override
	public void createUserHome(Session session, String strUID, String users_path) throws PrincipalIsNotUserException, InternalException, PrincipalNotExistsException {
		// A missing ID throws PrincipalNotExistsException, and a group ID throws
		// PrincipalIsNotUserException.
		User user = asUser(getAuthorizableByName(session, strUID), strUID);
		// The home path is the parent path plus the ID, so alice under /users gets /users/alice.
		String home = users_path + "/" + strUID;
		wrap(() -> {
			// An existing home is left as it is, with its properties and entries, and nothing is
			// saved. Only a newly created home gets an entry.
			if (!session.nodeExists(home)) {
				JcrUtils.getOrCreateByPath(home, "nt:unstructured", session);
				// Grants jcr:all on the new home to the user's own principal.
				AccessControlUtils.addAccessControlEntry(session, home, user.getPrincipal(), new String[] { Privilege.JCR_ALL }, true);
				session.save();
			}
			return null;
		});
	}

	/** Runs a repository step, throwing its failure on as InternalException. */
	private static <T> T wrap(Step<T> step) throws InternalException {
		try {
			// Only RepositoryException is converted; unchecked exceptions pass through unchanged.
			return step.run();
		} catch (RepositoryException e) {
			throw new InternalException(e);
		}
	}

	private static <T> T onNode(Node node, PathCall<T> call) throws InternalException {
		// The session and path reads are wrapped separately, so a failed node read ends as
		// InternalException before the path form runs.
		return call.apply(wrap(node::getSession), wrap(node::getPath));
	}

	/** Runs a permission check on the node's session and path; false when they cannot be read. */
	private static boolean check(Node node, BiPredicate<Session, String> permission) {
		try {
			// BiPredicate cannot throw checked exceptions, which is why the path forms catch their
			// own failures in has and only the node reads are caught here.
			return permission.test(node.getSession(), node.getPath());
		} catch (RepositoryException e) {
			return false;
		}
	}

	/** Whether the session's own subject holds the privilege on the path; false on a failure. */
	private static boolean has(Session session, String path, String privilege) {
		try {
			// Resolves the privilege name against the session. Any failure becomes false, whether
			// from an unknown privilege name or a path the session cannot reach.
			return session.getAccessControlManager().hasPrivileges(path, AccessControlUtils.privilegesFromNames(session, privilege));
		} catch (RepositoryException e) {
			return false;
		}
	}

	private static Authorizable find(Session session, String id) throws InternalException {
		// Looks up by authorizable ID and yields null when none exists, which each caller turns
		// into its own not-found exception.
		return wrap(() -> ((JackrabbitSession) session).getUserManager().getAuthorizable(id));
	}

	private static User asUser(Authorizable authorizable, String name) throws PrincipalIsNotUserException {
		// Anything that is not a group is cast to User.
		if (authorizable.isGroup()) {
			throw new PrincipalIsNotUserException(name + " is not a user");
		}
		return (User) authorizable;
	}

	private static Group asGroup(Authorizable authorizable, String name) throws PrincipalIsNotGroupException {
		if (!authorizable.isGroup()) {
			throw new PrincipalIsNotGroupException(name + " is not a group");
		}
		return (Group) authorizable;
	}

	/** Stores each parameter as a String property of the new authorizable and saves. */
	private static <A extends Authorizable> A create(Session session, A authorizable, Map<String, Object> parameters) throws RepositoryException {
		// A null map stores no properties.
		if (parameters != null) {
			for (Map.Entry<String, Object> entry : parameters.entrySet()) {
				// Each value is stored as its String.valueOf form, so 42 becomes the string 42 and
				// a null value the string null.
				authorizable.setProperty(entry.getKey(), session.getValueFactory().createValue(String.valueOf(entry.getValue())));
			}
		}
		// Saves so the new user or group is persisted before it is returned.
		return saved(session, authorizable);
	}

	private static void remove(Session session, Authorizable authorizable) throws InternalException {
		wrap(() -> {
			// The removal stays transient until the save below.
			authorizable.remove();
			return saved(session, null);
		});
	}

	private static <T> T saved(Session session, T result) throws RepositoryException {
		// The result is returned only after the save succeeds; a failed save throws instead.
		session.save();
		return result;
	}

	private static <T> List<T> list(Iterator<T> iterator) {
		List<T> list = new ArrayList<>();
		// Drains the iterator into a new list, so callers can walk the result more than once.
		iterator.forEachRemaining(list::add);
		return list;
	}

	/**
	 * One AccessRights per principal over the access control lists among the policies: allow
	 * entries' privileges granted, deny entries' denied.
	 */
	private static Map<Principal, AccessRights> rights(AccessControlPolicy[] policies) throws RepositoryException {
		Map<Principal, AccessRights> rights = new HashMap<>();
		for (AccessControlPolicy policy : policies) {
			// Skips policies that are not access control lists, since only lists carry entries.
			if (!(policy instanceof AccessControlList)) {
				continue;
			}
			for (AccessControlEntry entry : ((AccessControlList) policy).getAccessControlEntries()) {
				// Entries are grouped with their Principal as the map key, so several entries for
				// one principal merge into one AccessRights.
				AccessRights ar = rights.computeIfAbsent(entry.getPrincipal(), principal -> new AccessRightsImpl());
				// Privileges are added as the entry lists them, so an entry holding jcr:all stays
				// the single name jcr:all, which is what the display name reads as Full Control.
				// The cast to JackrabbitAccessControlEntry supplies isAllow.
				for (Privilege privilege : entry.getPrivileges()) {
					(((JackrabbitAccessControlEntry) entry).isAllow() ? ar.getGranted() : ar.getDenied()).add(new SerializablePrivilege(privilege));
				}
			}
		}
		return rights;
	}

	private static AccessRights forPrincipal(Map<Principal, AccessRights> rights, String name) {
		// Matches on principal name. With no match it returns an empty AccessRightsImpl, which
		// displays as None.
		return rights.entrySet().stream().filter(entry -> entry.getKey().getName().equals(name)).map(Map.Entry::getValue)
				.findFirst().orElseGet(AccessRightsImpl::new);
	}
}
