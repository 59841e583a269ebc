/*
 * A local contract, scoped by a session id, for creating users, handling locks on elements and
 * saving a user, group or circle. Every lock call takes the same inputs: a non-null collection of
 * branch ids and a parent hierarchy.
 */
package de.vw.exam.server.bo.authorization.api.local;

import de.vw.exam.server.bo.authorization.api.AdditionalUserProps;
import de.vw.exam.server.data.design.po.ParentHierarchy;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserGroupOrCirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserPO;
import de.vw.exam.server.data.design.po.types.IdObjBranch;
import de.vw.exam.shared.ws1.basetypes.AuthRole;

import java.util.Collection;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public interface AuthorizationAPILocal {

	/**
	 * The name must not be null and the roles may be null. The created user is declared non-null.
	 */
	@NonNull XmAuthUserPO createUser(String sessionId, @NonNull String name, String domain,
			AdditionalUserProps userProps, String description, @Nullable Set<AuthRole> roles);

	/**
	 * aquireStealLock, aquireLock, refreshLock and releaseLock share one signature, so a caller
	 * passes the same ids and hierarchy through the whole life of a lock.
	 */
	void aquireStealLock(String sessionId, @NonNull Collection<IdObjBranch> elementIds, ParentHierarchy parentHierarchy);

	void aquireLock(String sessionId, @NonNull Collection<IdObjBranch> elementIds, ParentHierarchy parentHierarchy);

	void refreshLock(String sessionId, @NonNull Collection<IdObjBranch> elementIds, ParentHierarchy parentHierarchy);

	void releaseLock(String sessionId, @NonNull Collection<IdObjBranch> elementIds, ParentHierarchy parentHierarchy);

	/**
	 * Both the argument and the result are declared non-null.
	 */
	@NonNull XmAuthUserGroupOrCirclePO saveAuthorized(String sessionId, @NonNull XmAuthUserGroupOrCirclePO authorizedPO);

}
