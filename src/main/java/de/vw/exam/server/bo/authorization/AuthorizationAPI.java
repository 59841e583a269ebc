/*
 * Stateless local EJB that lets callers create users, save a user, group or circle, and take,
 * steal, refresh or release soft locks on elements, each call in a transaction of its own. Every
 * method builds a new AuthChange from the session id and delegates to it, so no per-call state
 * lives in the bean. The lock methods also pass the caller's parent hierarchy and the injected
 * version config API. Before delegating, they read the client process UUID and user id from the
 * current session, so the lock owner is whoever holds that session.
 */
package de.vw.exam.server.bo.authorization;

import de.vw.exam.server.bo.authorization.api.AdditionalUserProps;
import de.vw.exam.server.bo.authorization.api.local.AuthorizationAPILocal;
import de.vw.exam.server.bo.authorization.impl.AuthChange;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.data.design.po.ParentHierarchy;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserGroupOrCirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserPO;
import de.vw.exam.server.data.design.po.authorization.XmSessionPO;
import de.vw.exam.server.data.design.po.types.IdObjBranch;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.em.CreateCurrentEntityManagerInterceptor;
import de.vw.exam.shared.ws1.basetypes.AuthRole;

import java.util.Collection;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.eclipse.jdt.annotation.Checks;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

@Stateless
@Local(AuthorizationAPILocal.class)
@LocalBean
@EJB(name = "java:global/exam/AuthorizationAPILocal",
     beanInterface = AuthorizationAPILocal.class, beanName = "AuthorizationAPI")
@ExamInterceptors({CreateCurrentEntityManagerInterceptor.class})
public class AuthorizationAPI implements AuthorizationAPILocal {

    // Resolved by global JNDI lookup at injection time; only the four lock methods hand it on to
    // AuthChange.
    @EJB(lookup = "java:global/exam/VersionConfigAPILocal")
    private IVersionConfigAPI versionConfigAPI;

    // Checks.requireNonNull throws at once if injection left the field null, instead of giving
    // AuthChange a null collaborator that would fail later and less clearly.
    private IVersionConfigAPI getVersionConfigAPI() {
        return Checks.requireNonNull(this.versionConfigAPI);
    }

    // REQUIRES_NEW suspends any caller transaction, so the new user commits or rolls back on its
    // own, whatever happens to the caller afterwards.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public @NonNull XmAuthUserPO createUser(final String sessionId, final @NonNull String name, final String domain,
            AdditionalUserProps userProps, String description, @Nullable Set<AuthRole> roles) {
        // Uses only the session id: user creation needs neither a parent hierarchy nor version
        // config access.
        AuthChange authChange = new AuthChange(sessionId);
        // A null role set becomes IAuthChange.DEFAULT_ROLES, which holds only AuthRole.USE; an
        // empty set is not null, so it is passed on unchanged.
        return authChange.createUser(name, domain, userProps, description,
                roles == null ? IAuthChange.DEFAULT_ROLES : roles);
    }

    // Same flow as aquireLock, but calls AuthChange.aquireStealLock. The owner values come from
    // the session here as well, never from the caller.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void aquireStealLock(String sessionId, @NonNull Collection<IdObjBranch> elementIds,
            ParentHierarchy parentHierarchy) {
        AuthChange authChange = new AuthChange(sessionId, parentHierarchy, getVersionConfigAPI());
        // The session is looked up through the same AuthChange that later takes the lock, so both
        // steps see the same session id.
        XmSessionPO sessionPO = authChange.getCurrentSession();
        String clientUuid = sessionPO.getClientProcessUuid();
        int userId = sessionPO.getUserId();
        // elementIds pairs element ids with branches; the owner is the pair of client UUID and
        // user id, so two client processes of one user count as different owners.
        authChange.aquireStealLock(elementIds, clientUuid, userId);
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void aquireLock(String sessionId, @NonNull Collection<IdObjBranch> elementIds,
            ParentHierarchy parentHierarchy) {
        AuthChange authChange = new AuthChange(sessionId, parentHierarchy, getVersionConfigAPI());
        XmSessionPO sessionPO = authChange.getCurrentSession();
        String clientUuid = sessionPO.getClientProcessUuid();
        int userId = sessionPO.getUserId();
        authChange.aquireLock(elementIds, clientUuid, userId);
    }

    // Uses the same owner pair as aquireLock, so refreshing only works on locks taken through the
    // same session's client process and user.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void refreshLock(String sessionId, @NonNull Collection<IdObjBranch> elementIds,
            ParentHierarchy parentHierarchy) {
        AuthChange authChange = new AuthChange(sessionId, parentHierarchy, getVersionConfigAPI());
        XmSessionPO sessionPO = authChange.getCurrentSession();
        String clientUuid = sessionPO.getClientProcessUuid();
        int userId = sessionPO.getUserId();
        authChange.refreshLock(elementIds, clientUuid, userId);
    }

    // Releases with the owner pair read from the current session, as the other lock methods do.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void releaseLock(String sessionId, @NonNull Collection<IdObjBranch> elementIds,
            ParentHierarchy parentHierarchy) {
        AuthChange authChange = new AuthChange(sessionId, parentHierarchy, getVersionConfigAPI());
        XmSessionPO sessionPO = authChange.getCurrentSession();
        String clientUuid = sessionPO.getClientProcessUuid();
        int userId = sessionPO.getUserId();
        authChange.releaseLock(elementIds, clientUuid, userId);
    }

    // REQUIRES_NEW again: the saved entry commits on its own. The returned object comes from
    // AuthChange and may differ from the argument.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public @NonNull XmAuthUserGroupOrCirclePO saveAuthorized(final String sessionId,
            final @NonNull XmAuthUserGroupOrCirclePO authorizedPO) {
        AuthChange authChange = new AuthChange(sessionId);
        return authChange.saveAuthorized(authorizedPO);
    }

}
