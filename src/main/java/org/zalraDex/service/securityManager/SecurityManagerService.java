package org.zalraDex.service.securityManager;

import java.security.Principal;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.sling.jcr.api.SlingRepository;
import org.zalraDex.core.wrapper.GenericValue;
import org.zalraDex.service.securityManager.exceptions.GroupAlreadyExistsException;
import org.zalraDex.service.securityManager.exceptions.GroupNotExistsException;
import org.zalraDex.service.securityManager.exceptions.InternalException;
import org.zalraDex.service.securityManager.exceptions.PrincipalIsNotGroupException;
import org.zalraDex.service.securityManager.exceptions.PrincipalIsNotUserException;
import org.zalraDex.service.securityManager.exceptions.PrincipalNotExistsException;
import org.zalraDex.service.securityManager.exceptions.UserAlreadyExistsException;
import org.zalraDex.service.securityManager.exceptions.UserNotExistsException;

/**
 * Most operations come in two forms: a Session with a path or name, or a Node that is already
 * resolved. Repository failures are reported as InternalException. Lookup outcomes have their own
 * checked exceptions, so callers can tell a missing or wrongly typed principal apart from a
 * storage error.
 */
public interface SecurityManagerService {

	/**
	 * Returns the JCR Repository
	 */
	public SlingRepository getRepository() throws RepositoryException;
	
	/**
	 * Returns the principal properties as a Map<String, GenericValue>
	 * 
	 * @throws InternalException 
	 * @throws PrincipalNotExistsException 
	 */
	public Map<String, GenericValue> getPrincipalPropertiesByName(Session session, String name) throws PrincipalNotExistsException, InternalException;

	/**
	 * Modifies the principal properties
	 * 
	 * @param session
	 * @param userName
	 * @param propertyMap
	 * @throws InternalException 
	 * @throws PrincipalIsNotUserException 
	 * @throws UserNotExistsException 
	 */
	public void modifyPrincipalPropertiesByName(Session session, String userName, Map<String, GenericValue> propertyMap) throws UserNotExistsException, InternalException, PrincipalIsNotUserException;
	
	
	/**
	 * Returns Access Control List
	 * 
	 * @param path
	 * @param principalName
	 * @return
	 * @throws InternalException 
	 */
	public AccessRights getAclByName(Session session, String path, String principalName) throws InternalException;

	/**
	 * Sets Access Control List
	 * 
	 * @param nodePath
	 * @param principalName
	 * @param ar
	 * @throws InternalException 
	 * @throws PrincipalNotExistsException
	 */
	public void setAclByName(Session session, String nodePath, String principalName, AccessRights ar) throws InternalException, PrincipalNotExistsException;


	/**
	 * Returns the user object
	 * 
	 * userName Username String
	 * 
	 * @return
	 * @throws InternalException 
	 * @throws PrincipalIsNotUserException 
	 * @throws UserNotExistsException 
	 */
	public User getUserByName(Session session, String userName) throws UserNotExistsException, InternalException, PrincipalIsNotUserException;

	/**
	 * This accepts either a user or a group, unlike getUserByName and getGroupByName. It therefore
	 * declares only PrincipalNotExistsException and no type-mismatch exception.
	 */
	public Authorizable getAuthorizableByName(Session session, String authorizableName) throws PrincipalNotExistsException, InternalException;
	/**
	 * Change user's password.
	 * 
	 * @param principalName
	 *            User name String
	 * @param password
	 *            String Modified password
	 * @throws PrincipalIsNotUserException 
	 * @throws InternalException 
	 * @throws UserNotExistsException 
	 */
	public void changePasswordByName(Session session, String principalName, String password) throws UserNotExistsException, PrincipalIsNotUserException, InternalException;

	/**
	 * Add new user to the repository,
	 * 
	 * @param strUid
	 *            uid String of new User
	 * 
	 * @param password
	 *            passwd String of new User
	 * 
	 * @throws UserAlreadyExistsException 
	 * @throws InternalException 
	 */
	public User addUser(Session session, String strUid, String password, Map<String, Object> parameters) throws UserAlreadyExistsException, InternalException;

	/**
	 * deletes the user from the repostory
	 * 
	 * @param deleteUid
	 *            the uid String'of the user to delete
	 * @throws UserNotExistsException 
	 * @throws InternalException 
	 * @throws PrincipalIsNotUserException 
	 */
	public void deleteUserByName(Session session, String deleteUid) throws UserNotExistsException, InternalException, PrincipalIsNotUserException;

	/**
	 * Returns a group object by name. Throws a {@link PrincipalIsNotGroupException} if the principal of this name
	 * is not a {@link Group}.
	 * 
	 * @param strGid
	 *            gid String of the group to return
	 * @return group object
	 * @throws GroupNotExistsException 
	 * @throws InternalException 
	 * @throws PrincipalIsNotGroupException 
	 */
	public Group getGroupByName(Session session, String strGid) throws GroupNotExistsException, InternalException, PrincipalIsNotGroupException;

	/**
	 * Adds a new group.
	 * 
	 * @param strGid
	 *            gid String of new Group
	 * @return Group object
	 * @throws GroupAlreadyExistsException 
	 * @throws InternalException 
	 */
	public Group addGroup(Session session, String strGid, Map<String, Object> parameters) throws GroupAlreadyExistsException, InternalException;

	/**
	 * Deletes the group from the repository
	 *
	 * @param strGid
	 *            gid String of the group to delete
	 * @throws InternalException 
	 * @throws PrincipalIsNotGroupException 
	 * @throws GroupNotExistsException 
	 */
	public void deleteGroupByName(Session session, String strGid) throws GroupNotExistsException, InternalException, PrincipalIsNotGroupException;

	/**
	 * Returns only the groups the named principal belongs to directly. strUid may name a user or a
	 * group, since groups can be members too. An unknown name gives PrincipalNotExistsException.
	 */
	public List<Group> getDeclaredMemberOfByName(Session session, String strUid) throws PrincipalNotExistsException, InternalException;

	/**
	 * Unlike the declared form, this also counts groups reached through membership of other
	 * groups.
	 */
	public List<Group> getEffectiveMemberOfByName(Session session, String strUid) throws PrincipalNotExistsException, InternalException;

	/**
	 * Returns the members of a group.
	 * 
	 * @param groupName
	 * @return members of the group identified by {@code groupName}.
	 * @throws GroupNotExistsException 
	 * @throws InternalException 
	 * @throws PrincipalIsNotGroupException 
	 */

	public List<Authorizable> getDeclaredMembersByName(Session session, String groupName) throws InternalException, PrincipalIsNotGroupException, GroupNotExistsException;

	/**
	 * Effective members also include members of nested groups, while the declared form returns
	 * direct members only. A name that exists but is a user gives PrincipalIsNotGroupException
	 * rather than GroupNotExistsException.
	 */
	public List<Authorizable> getEffectiveMembersByName(Session session, String groupName) throws InternalException, PrincipalIsNotGroupException, GroupNotExistsException ;

	/**
	 * Adds a principal as a member to a group.
	 * 
	 * @param principalName
	 *            name of the user or group to add as member
	 * @param strGid
	 *            name of the group
	 * @return true on success
	 * @throws InternalException 
	 * @throws PrincipalNotExistsException 
	 * @throws PrincipalIsNotGroupException 
	 */

	public boolean addPrincipalToGroup(Session session, String principalName, String strGid) throws InternalException, PrincipalNotExistsException, PrincipalIsNotGroupException;

	/**
	 * Removes a principal (child) as the member of a group (parent).
	 * 
	 * @param principalName
	 *            name of principal (child) to remove from the group
	 * @param gid
	 *            name of group (parent) to remove from
	 * @return true on success
	 * @throws InternalException 
	 * @throws PrincipalNotExistsException 
	 * @throws PrincipalIsNotGroupException 
	 */

	public boolean removePrincipalFromGroup(Session session, String principalName, String gid) throws InternalException, PrincipalNotExistsException, PrincipalIsNotGroupException;

	/**
	 * Returns supported privileges.
	 * 
	 * @return SerializablePrivilege[]
	 * @see javax.jcr.security.Privilege
	 * @throws InternalException 
	 */
	public SerializablePrivilege[] getSupportedPrivileges(Session session, String absPath) throws InternalException;
	/**
	 * Node form of the Session and path lookup, for callers that already hold the node.
	 */
	public SerializablePrivilege[] getSupportedPrivileges(Node node) throws InternalException;

	/**
	 * Returns all declared access rights (ACEs)
	 * 
	 * @param nodePath
	 *            Absolute path to the target node where access rights are
	 *            registered
	 * @return <code>Map&lt;Principal, AccessRights&gt;</code> Combination
	 *         of {@link AccessRights} and {@link Principal} objects to reach
	 *         bulk operations
	 * @throws InternalException 
	 */
	public Map<Principal, AccessRights> getDeclaredAccessRights(Session session,String nodePath) throws InternalException;
	/**
	 * Node form of getDeclaredAccessRights. The map is keyed by Principal, so one entry collects
	 * all rights declared for that principal on the node.
	 */
	public Map<Principal, AccessRights> getDeclaredAccessRights(Node node) throws InternalException;

	/**
	 * Returns access rights (ACEs) for all principals on this path
	 * 
	 * @param absPath
	 *            Absolute path to the target node where access rights are
	 *            registered
	 * @return <code>Map&lt;Principal, AccessRights&gt;</code> Combination
	 *         of {@link AccessRights} and {@link Principal} objects to reach
	 *         bulk operations
	 * @throws InternalException 
	 */
	public Map<Principal, AccessRights> getEffectiveAccessRights(Session session, String absPath) throws InternalException;
	/**
	 * Node form of getEffectiveAccessRights, with the same Principal-keyed map as the path form.
	 */
	public Map<Principal, AccessRights> getEffectiveAccessRights(Node node) throws InternalException;
	

	/**
	 * Returns the access rights for the concrete user
	 * 
	 * @param absPath
	 *            Absolute path to the target node where access rights are
	 *            registered
	 * @param strUid
	 *            UID of the user
	 * @return AccessRights Access rights for the given principal
	 * @throws InternalException 
	 */
	public AccessRights getDeclaredAccessRightsForPrincipal(Session session, String absPath, String strUid) throws InternalException;
	/**
	 * Node form. strUid is matched by name, like the ByName methods, and is not passed as a
	 * Principal object.
	 */
	public AccessRights getDeclaredAccessRightsForPrincipal(Node node, String strUid) throws InternalException;

	/**
	 * Returns the access rights for the concrete user
	 * 
	 * @param absPath
	 *            Absolute path to the target node where access rights are
	 *            registered
	 * @param strUid
	 *            UID of the user
	 * @return AccessRights Access rights for the given principal
	 * @throws InternalException 
	 */
	public AccessRights getEffectiveAccessRightsForPrincipal(Session session, String absPath, String strUid) throws InternalException;
	/**
	 * Node form of the effective lookup for one principal, mirroring the path form's result.
	 */
	public AccessRights getEffectiveAccessRightsForPrincipal(Node node, String strUid) throws InternalException;

	/**
	 * Returns <code>true</code> if the current <code>Session</code> is allowed to add a child
	 * item to this node.
	 */
	public boolean canAddChildren(Session session, String nodePath);
	/**
	 * Node forms of the permission checks. They return only a boolean and declare no checked
	 * exception. A caller therefore cannot tell a repository failure apart from a refusal.
	 */
	public boolean canAddChildren(Node node);
	public boolean canModifyProperties(Session session, String nodePath);
	public boolean canModifyProperties(Node node);
	public boolean canDelete(Session session, String nodePath);
	public boolean canDelete(Node node);
	public boolean canDeleteChildren(Session session, String nodePath);
	public boolean canDeleteChildren(Node node);
	public boolean canReadAccessControl(Session session, String nodePath);
	public boolean canReadAccessControl(Node node);
	public boolean canModifyAccessControl(Session session, String nodePath); 
	public boolean canModifyAccessControl(Node node); 

	/**
	 * These authorizable checks take a path string and have no Node overload, unlike the node
	 * permission checks above.
	 */
	public boolean canUpdateAuthorizable(Session session, String userPath);
	public boolean canDeleteAuthorizable(Session session, String userPath);

	/**
	 * Create a user home directory
	 * @param session Admin session from default workspace
	 * @throws InternalException 
	 * @throws PrincipalIsNotUserException 
	 * @throws PrincipalNotExistsException 
	 */
	public void createUserHome(Session session, String strUID) throws PrincipalIsNotUserException, InternalException, PrincipalNotExistsException;

	/**
	 * Create a user home directory
	 * @param session Admin session from default workspace
	 * @throws InternalException 
	 * @throws PrincipalIsNotUserException 
	 * @throws PrincipalNotExistsException 
	 */
	public void createUserHome(Session session, String strUID, String users_path) throws PrincipalIsNotUserException, InternalException, PrincipalNotExistsException;

}
