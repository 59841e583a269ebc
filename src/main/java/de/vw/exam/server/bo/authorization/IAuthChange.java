/*
 * Write-side contract for authorization data, extending the read queries of IAuthAccess. It covers
 * the session lifecycle, creating users, groups, circles and element rights, and changing
 * membership and administration links. It also covers the soft lock cycle and per-entry deletes.
 * AuthorizationAPI uses it by building an AuthChange per request and calling one of these methods.
 */
package de.vw.exam.server.bo.authorization;

import de.vw.exam.server.bo.authorization.api.AdditionalUserProps;
import de.vw.exam.server.data.design.po.authorization.XmAuthCirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthGroupPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelAdmin2GroupPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelDomain2CirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelUser2ElementPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelUser2GroupPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserGroupOrCirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserPO;
import de.vw.exam.server.data.design.po.authorization.XmSessionPO;
import de.vw.exam.server.data.design.po.types.IdObjBranch;
import de.vw.exam.server.shared.common.log.SyslogCode;
import de.vw.exam.shared.ws1.basetypes.AuthRight;
import de.vw.exam.shared.ws1.basetypes.AuthRole;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;

public interface IAuthChange extends IAuthAccess {

    /**
     * Substituted by AuthorizationAPI.createUser when the caller passes null roles; it grants only
     * AuthRole.USE.
     */
    static final EnumSet<AuthRole> DEFAULT_ROLES = EnumSet.of(AuthRole.USE);

    /**
     * The client UUID and user id given here are what the lock methods later read back from the
     * session as the lock owner.
     */
    public @NonNull XmSessionPO createSession(final @NonNull String locale,
            final @NonNull String clientUuid, final int userId);

    public @NonNull XmSessionPO refreshCurrentSession();

    public void logoutCurrentSession();

    public @NonNull XmAuthUserPO createUser(final @NonNull String name, final String domain,
            AdditionalUserProps userProps, String description, @NonNull Set<AuthRole> roles);

    /**
     * A group is always created with a circle id, so every group starts out inside a circle.
     */
    public @NonNull XmAuthGroupPO createGroup(final @NonNull String name, final String description, int circleId);

    public @NonNull XmAuthCirclePO createCircle(final @NonNull String name, final String description);

    public @NonNull XmAuthRelUser2ElementPO createElementRights(
            final @NonNull AuthRight right, final Integer authorizedId, final Long elementId);

    public void deleteElementRights(
            final @NonNull AuthRight right, final Integer authorizedId, final Long elementId);

    /**
     * The bulk form takes only element ids and returns an int, unlike the single form, which also
     * needs a right and an authorized id.
     */
    public int deleteElementRights(@NonNull Collection<Long> elementIds);

    public @NonNull XmAuthUserGroupOrCirclePO saveAuthorized(
            final @NonNull XmAuthUserGroupOrCirclePO authorizedPO);

    /**
     * Relation changes take a SyslogCode chosen by the caller, so one operation can be recorded
     * under different codes depending on context.
     */
    public void addManager(@NonNull XmAuthRelAdmin2GroupPO relation, @NonNull SyslogCode code);

    public void removeManager(@NonNull XmAuthRelAdmin2GroupPO relation, @NonNull SyslogCode code);

    public void addMember(@NonNull XmAuthRelUser2GroupPO relation, @NonNull SyslogCode code);

    /**
     * Has no SyslogCode parameter, unlike adding or removing a member.
     */
    public void modifyMember(@NonNull XmAuthRelUser2GroupPO relation);

    public void removeMember(@NonNull XmAuthRelUser2GroupPO relation, @NonNull SyslogCode code);

    /**
     * All four lock methods take the owner as a client UUID and user id pair; AuthorizationAPI
     * fills it from the current session.
     */
    public void aquireStealLock(@NonNull Collection<IdObjBranch> elementIds,
            @NonNull String clientUuid, int userId);

    public void aquireLock(@NonNull Collection<IdObjBranch> elementIds,
            @NonNull String clientUuid, int userId);

    public void refreshLock(@NonNull Collection<IdObjBranch> elementIds,
            @NonNull String clientUuid, int userId);

    public void releaseLock(@NonNull Collection<IdObjBranch> elementIds,
            @NonNull String clientUuid, int userId);

    /**
     * Takes no owner pair, unlike releaseLock, so it acts on the given elements whoever holds the
     * lock.
     */
    public void deleteSoftLock(@NonNull Collection<IdObjBranch> elementIds);

    public XmAuthRelDomain2CirclePO createCircleDomainRel(final Long modelDomainId, final Integer circleId);

    public void deleteCircleDomainRel(final Long modelDomainId, final Integer circleId);

    public void deleteCircleDomainRel(final Integer circleId);

    /**
     * The deleteAll methods below each remove one kind of data tied to an authorized id:
     * relations, administration links, soft locks, sessions or element rights.
     */
    public void deleteAuthorized(Integer authorizedId);

    public void deleteAllAuthorizedRelations(Integer authorizedId);

    public void deleteAllAdministrationRelations(Integer authorizedId);

    public void deleteAllSoftLocks(Integer authorizedId);

    public void deleteAllSessions(Integer authorizedId);

    public void deleteAllElementRights(Integer authorizedId);

    public void deleteElementRightsOfUserInDomain(Integer authorizedId, Long modelDomainId);

    public void deleteElementRightsInDomain(@NonNull Collection<Long> modelDomainIds);

}
