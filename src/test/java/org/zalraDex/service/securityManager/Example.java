/*
 * Runs one scenario from start to finish. It creates a user and a group, puts the user in the
 * group, creates the node at the given path, grants the group jcr:read there and makes the user's
 * home. It then prints the memberships and the declared rights on the path. Finally, from a
 * session logged in as the new user, it prints what that user can do on the path and on the home.
 */
package org.zalraDex.service.securityManager;

import java.util.Arrays;
import java.util.Locale;

import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.apache.sling.testing.mock.sling.junit.SlingContext;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.zalraDex.service.securityManager.impl.SecurityManagerServiceImpl;

/**
 * Plays the host: starts Sling's mock context with an in-memory Oak, has it create the component
 * and uses the service. Arguments: user, password, group and path.
 */
public class Example {

	public static void main(String[] args) throws Throwable {
		// apply wraps the statement in the context's setup and teardown, as a JUnit rule would;
		// evaluate runs it once.
		SlingContext context = new SlingContext(ResourceResolverType.JCR_OAK);
		context.apply(new Statement() {
			@Override
			public void evaluate() throws Throwable {
				context.registerInjectActivateService(SecurityManagerServiceImpl.class);
				SecurityManagerService service = context.getService(SecurityManagerService.class);
				// Exactly four arguments are read, and fewer makes the array access fail.
				String user = args[0], password = args[1], group = args[2], path = args[3];
				Session session = service.getRepository().loginAdministrative(null);
				service.addUser(session, user, password, null);
				service.addGroup(session, group, null);
				service.addPrincipalToGroup(session, user, group);
				// The node must exist and be saved before setAclByName reads the access control
				// list at that path.
				JcrUtils.getOrCreateByPath(path, "nt:unstructured", session);
				session.save();
				AccessRights read = new AccessRightsImpl();
				read.getGranted().add(new SerializablePrivilege(session.getAccessControlManager().privilegeFromName("jcr:read")));
				// Grants the group read access on the path; the user gains it only through
				// membership.
				service.setAclByName(session, path, group, read);
				service.createUserHome(session, user);

				System.out.println(user + " is a member of:");
				for (Authorizable member : service.getDeclaredMemberOfByName(session, user)) {
					System.out.println("  " + member.getID());
				}
				System.out.println(group + " has the members:");
				for (Authorizable member : service.getDeclaredMembersByName(session, group)) {
					System.out.println("  " + member.getID());
				}
				System.out.println("Declared rights on " + path + ":");
				service.getDeclaredAccessRights(session, path).forEach((principal, rights) -> System.out.println("  " + principal.getName()
						+ " granted " + Arrays.toString(rights.getGrantedAsString())
						+ " (" + rights.getPrivilegeSetDisplayName(Locale.ENGLISH) + ")"));

				// A session of the new user, in which nodeExists shows whether that user can read
				// the node.
				Session userSession = service.getRepository().login(new SimpleCredentials(user, password.toCharArray()));
				for (String where : new String[] { path, "/users/" + user }) {
					System.out.println(user + " on " + where + ": read " + userSession.nodeExists(where)
							+ ", add children " + service.canAddChildren(userSession, where)
							+ ", modify properties " + service.canModifyProperties(userSession, where)
							+ ", delete " + service.canDelete(userSession, where));
				}
			}
		}, Description.EMPTY).evaluate();
	}
}
