/*
 * Read-side contract for authorization data: sessions, users, groups and circles, and the links
 * between them (membership, administration, model domains). It also covers rights that are
 * assigned on elements and soft locks on elements. IAuthChange extends it with writes, so every
 * writer can also query. Most single lookups come as a pair: the get form is declared non-null,
 * and the find form may return null. Many list queries state the sort order they promise in their
 * own comments.
 */
package de.vw.exam.server.bo.authorization;

import de.vw.exam.server.bo.authorization.api.IAuthCurrent;
import de.vw.exam.server.data.design.po.ParentHierarchy;
import de.vw.exam.server.data.design.po.authorization.XmAuthCirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthGroupPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelAdmin2GroupPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelDomain2CirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelUser2ElementPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelUser2GroupPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserGroupOrCirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserPO;
import de.vw.exam.server.data.design.po.authorization.XmSessionPO;
import de.vw.exam.server.data.design.po.softlock.XmSoftLockPO;
import de.vw.exam.server.data.design.po.types.IdObjBranch;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.shared.ws1.basetypes.AuthRight;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public interface IAuthAccess extends IAuthCurrent {

    /**
     * Declared nullable, so callers must handle the case where no hierarchy was supplied.
     */
    public @Nullable ParentHierarchy getParentHierarchy();

    public @NonNull List<XmSessionPO> findAllSessionsOfUser(int userId);

    /**
     * The session is judged against the passed expiredRefreshTime rather than a stored limit, so
     * callers choose the cutoff.
     */
    public boolean isSessionActive(@NonNull XmSessionPO session, long expiredRefreshTime);

    public boolean existActiveSessions();

    public @NonNull XmAuthUserPO getUser(int userId);

    /**
     * Non-null counterpart of findAuthorized, for callers that treat a missing id as an error
     * rather than a normal case.
     */
    public @NonNull XmAuthUserGroupOrCirclePO getAuthorized(Integer authorizedId);

    public @Nullable XmAuthUserGroupOrCirclePO findAuthorized(Integer authorizedId);

    /** @param authorizedIds all ids must be valid
     */
    public @NonNull Map<Integer, XmAuthUserGroupOrCirclePO> getAuthorized(
            @NonNull Collection<Integer> authorizedIds);

    public @Nullable XmAuthUserPO findUserByName(@NonNull String name, @Nullable String domain);

    public @NonNull XmAuthUserPO getUserByName(@NonNull String name, @Nullable String domain);

    public @NonNull XmAuthGroupPO getGroupByName(@NonNull String name);

    /**
     * Unlike the single-name form, this bulk lookup is declared nullable, and its map is keyed by
     * name.
     */
    public @Nullable Map<String, XmAuthGroupPO> getGroupByName(@NonNull Collection<String> names);

    public @NonNull XmAuthCirclePO getCircleByName(@NonNull String name);

    public @Nullable Map<String, XmAuthCirclePO> getCircleByName(@NonNull Collection<String> names);

    /**
     * Goes in the opposite direction from findMembers: it takes a member and returns the ids it
     * belongs to.
     */
    public @NonNull Set<Integer> findMembership(Integer memberId);

    public @NonNull Set<Integer> findMembers(Integer groupId);

    /**
     * Returns one merged id set for all the given groups; as a set, it holds a member shared by
     * several groups only once.
     */
    public @NonNull Set<Integer> findMembers(Collection<Integer> groupIds);

    /** Sort by name of group */
    public @NonNull List<@NonNull XmAuthGroupPO> findMemberGroups(Integer circleId);

    /** Sort by name of group */
    public @NonNull List<@NonNull XmAuthUserPO> findMemberUsers(Integer groupId);

    /** Sort by name of group and then by name of user */
    public @NonNull List<@NonNull XmAuthUserPO> findMemberUsers(Collection<Integer> groupIds);

    /** Sort by name of user */
    public @NonNull List<@NonNull Integer> findMemberManagers(Integer groupId);

    /** Sort by name of group */
    public @NonNull List<@NonNull XmAuthGroupPO> findGroups(Collection<Integer> groupIds);

    /** Sort by name of user */
    public @NonNull List<@NonNull XmAuthUserPO> findUsers(Collection<Integer> userIds);

    /** Sort by name of user */
    public @NonNull List<@NonNull XmAuthUserPO> findAllUsers();

    /** Sort by name of group */
    public @NonNull List<@NonNull XmAuthGroupPO> findAllGroups();

    public @NonNull List<@NonNull XmAuthCirclePO> findAllCircles();

    /**
     * Covers users, groups and circles together under their common supertype.
     */
    public @NonNull List<@NonNull XmAuthUserGroupOrCirclePO> findAllAuthorized();

    public boolean isSystemUserOrGroupOrCircle(XmAuthUserGroupOrCirclePO authorized);

    public @NonNull List<@NonNull XmSoftLockPO> findSoftLocksOfUser(Integer userId);

    /**
     * The map is keyed by Long although the input is IdObjBranch ids, so callers look results up
     * by the numeric element id.
     */
    public @NonNull Map<Long, XmSoftLockPO> findSoftLock(Collection<IdObjBranch> elementIds);

    public @Nullable XmSoftLockPO findSoftLock(IdObjBranch elementId);

    /**
     * Returns nothing, so any result is visible only through the passed softLocks map or
     * fullNameFetchers. The client UUID and user id pair is the same owner pair the lock methods
     * use.
     */
    public void filterSoftLocks(Map<Long, XmSoftLockPO> softLocks,
            @NonNull String clientUuid, int userId, Map<Long, IFullNameFetcher> fullNameFetchers);

    /**
     * Maps an element to the id of its model domain, which the domain and circle link queries
     * below use as their key.
     */
    public Long getModelDomain(final Long elementId);

    public List<XmAuthRelDomain2CirclePO> findCirclesOfModelDomain(final Long modelDomainId);

    public List<XmAuthRelDomain2CirclePO> findModelDomainsOfCircle(final Integer circleId);

    /**
     * Returns a set, unlike the circle and domain queries above, which return lists.
     */
    public Set<XmAuthRelDomain2CirclePO> findModelDomainsOfUserOrGroup(final Integer authorizedId);

    public XmAuthRelAdmin2GroupPO findAdministrationRelation(@NonNull Integer adminId,
            @NonNull Integer groupId);

    public Set<XmAuthRelAdmin2GroupPO> findAdministrationRelationsTo(Integer userOrGroupId);

    public Set<XmAuthRelAdmin2GroupPO> findAdministrationRelationsFrom(Integer groupOrCircleId);

    public @Nullable XmAuthRelUser2GroupPO findAuthorizedRelation(@NonNull Integer userId,
            @NonNull Integer groupId);

    public @NonNull Set<XmAuthRelUser2GroupPO> findAuthorizedRelationsTo(Integer userOrGroupId);

    public @NonNull Set<XmAuthRelUser2GroupPO> findAuthorizedRelationsFrom(Integer groupOrCircleId);

    /** may return any user */
    public @NonNull List<XmAuthRelUser2ElementPO> findAssignedRightsOfUser(Integer userId);

    /** may return any element */
    public @NonNull List<XmAuthRelUser2ElementPO> findAssignedRightsOfElement(Long elementId);

    /** may return any authorized and element */
    public @Nullable XmAuthRelUser2ElementPO findAssignedRight(@NonNull AuthRight right,
            int authorizedId, long elementId);

    /**
     * Takes ids of a user together with its groups and circles, so rights reached through
     * membership count as well.
     */
    public boolean hasRight(@NonNull AuthRight right, Long elementId,
            Set<Integer> userGroupAndCircleIds);

    /** may return any elementId and any authorizedId */
    public @Nullable Boolean existAssignedRightsAtElement(AuthRight right, Long elementId,
             Set<Integer> authorizedIds);

    /** may return any element */
    public Set<Integer> getUsersGroupsOrCirclesWithAssignedRightsAtElement(Long elementId);

    /** may return any authorized and element */
    public @NonNull Set<AuthRight> getAssignedRightsAtElement(Long elementId,
            Set<Integer> authorizedIds);

    /**
     * Its presence implies that implementations may cache lookup results; call it after changes
     * that those caches might not reflect.
     */
    public void clearCaches();

    /**
     * Lists the groups and circles that the given authorized entry can manage, as non-null ids.
     */
    public @NonNull Set<@NonNull Integer> getGroupAndCirclesManageable(
            Integer authorizedId);

    public boolean isGroupOrCircleAdmin(Integer adminId, Integer groupId);

    /** at least one group or circle has admin of groupId
     */
    public boolean hasGroupOrCircleAdmin(Integer groupId);

    public Set<Long> filterTreeElementsForAssignedRight(Collection<Long> elementIds,
            AuthRight right);

    /**
     * Like the other check methods it returns nothing, so a failed check shows only through side
     * effects such as the passed RejectedOperation or a thrown exception.
     */
    public void checkDomainRights(Map<Long, IFullNameFetcher> fullNameFetchers, RejectedOperation rejectedOperation, String info);

    public void checkGroupOrCircleAdmin(Set<Integer> groupOrCircleIds);

    /**
     * Checks a user before a change that may concern the last administrator.
     */
    public void checkLastAdministrator(XmAuthUserPO user);

    public void checkHiddenRootRights(Long elementId);

}
