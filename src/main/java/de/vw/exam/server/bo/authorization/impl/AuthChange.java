/*
 * Applies every write to the authorization model. It opens and ends sessions, creates users,
 * groups and circles, grants and revokes element rights, and keeps member and manager relations.
 * It also takes, refreshes and releases soft locks on elements. It extends AuthAccess and works
 * through its entity manager em, its session id and the relation and right caches it holds.
 * Single-row changes are copied into whichever cache entry is already loaded, while bulk deletes
 * flush and empty the caches instead. A user's roles decide which system circles and groups the
 * user belongs to; this is applied on creation and again whenever a saved user's roles have
 * changed.
 */
package de.vw.exam.server.bo.authorization.impl;

import de.vw.exam.server.bo.authorization.IAuthChange;
import de.vw.exam.server.bo.authorization.api.AdditionalUserProps;
import de.vw.exam.server.bo.authorization.create.AuthorizationPOFactory;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.data.core.base.QueryUtil;
import de.vw.exam.server.data.core.idgenerator.RandomIDGenerator;
import de.vw.exam.server.data.design.fullname.FullNameParentHierarchyFetcher;
import de.vw.exam.server.data.design.po.IdGeneratorPoolConfig;
import de.vw.exam.server.data.design.po.IdUtilAuthPO;
import de.vw.exam.server.data.design.po.IdUtilPO;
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
import de.vw.exam.server.data.design.po.authorization.devel.UserUtil;
import de.vw.exam.server.data.design.po.dao.authorization.XmAuthRelDomain2CirclePODao;
import de.vw.exam.server.data.design.po.dao.authorization.XmAuthRelUser2ElementPODao;
import de.vw.exam.server.data.design.po.dao.authorization.XmAuthUserGroupOrCirclePODao;
import de.vw.exam.server.data.design.po.softlock.XmSoftLockPO;
import de.vw.exam.server.data.design.po.softlock.devel.SoftLockUtil;
import de.vw.exam.server.data.design.po.types.IdDomainCircleRelation;
import de.vw.exam.server.data.design.po.types.IdObjBranch;
import de.vw.exam.server.data.design.po.types.IdUserElementRelation;
import de.vw.exam.server.data.design.util.IdGeneratorSharedUtil;
import de.vw.exam.server.shared.common.ExamServerSharedConstants;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.em.IExamEntityManagerProvider;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.server.shared.common.exception.SoftLockException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.ILogCode;
import de.vw.exam.server.shared.common.log.SyslogCode;
import de.vw.exam.shared.ws1.basetypes.AuthRight;
import de.vw.exam.shared.ws1.basetypes.AuthRole;
import de.vw.exam.shared.ws1.basetypes.devel.AuthRoleUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtilAuth;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.Query;

public class AuthChange extends AuthAccess implements IAuthChange {

	/**
	 * Returns a fresh random session id from the shared generator; the constructors below take
	 * such an id.
	 */
	public static String createSessionId() {
		return RandomIDGenerator.get().randomSessionID();
	}
	
	public AuthChange(String sessionId) {
		super(sessionId);
	}

	/**
	 * Besides the session id, hands a parent hierarchy and version config API to AuthAccess; the
	 * lock methods read getParentHierarchy() to turn element ids into full names for their error
	 * messages.
	 */
	public AuthChange(String sessionId, ParentHierarchy parentHierarchy, IVersionConfigAPI vcAPI) {
		super(sessionId, parentHierarchy, vcAPI);
	}

	/**
	 * Persists a new session row for this object's sessionId, stamped with the current time; it is
	 * not flushed here, so the insert reaches the database whenever the entity manager next
	 * flushes.
	 */
	@Override
	public XmSessionPO createSession(String locale, String clientUuid, int userId) {
		XmSessionPO p = AuthorizationPOFactory.createSessionPO(sessionId, locale, clientUuid, userId, new Date());
		em.persist(p);
		return p;
	}

	@Override
	public XmSessionPO refreshCurrentSession() {
		XmSessionPO session = getCurrentSession();
		session.setRefreshedTime(new Date());
		return session;
	}

	@Override
	public void logoutCurrentSession() {
		XmSessionPO session = findCurrentSession();
		if (session == null) {
			return;
		}
		long expiredTime = sessionExpireTime();
		session.setRefreshedTime(new Date(expiredTime));
		List<XmSessionPO> sessions = findAllSessionsOfUser(session.getUserId());
		XmSessionPO kept = null;
		for (XmSessionPO s : sessions) {
			if (isSessionActive(s, expiredTime)) {
				// One live session is enough to drop the "keep latest" rule, so nothing inactive
				// is kept and the loop can stop early.
				kept = null;
				break;
			}
			// Among inactive sessions seen so far, remember the one whose login is latest.
			if (kept  == null || kept.getLoginTime().before(s.getLoginTime())) {
				kept = s;
			}
		}
		for (XmSessionPO s : sessions) {
			if (s != kept  &&  ! isSessionActive(s, expiredTime)) {
				em.remove(s);
			}
		}
	}

	/**
	 * Users, groups and circles all draw ids from one pool, so one Integer id can name any of
	 * them, as getAuthorized(id) relies on elsewhere.
	 */
	private Long generateNextId() {
		return IdGeneratorSharedUtil.generateNextId(sessionId, IdGeneratorPoolConfig.ID_USER_GROUP_CIRCLE, em);
	}
	
	@Override
	public XmAuthUserPO createUser(String name, String domain, AdditionalUserProps props, String description, Set<AuthRole> roles) {
		Long id = generateNextId();
		XmAuthUserPO p = AuthorizationPOFactory.createUser(id.intValue(), name, domain, props, roles);
		p.setDescription(description);
		em.persist(p);
		updateRelationsToSystemCirclesAndGroups(p.getId(), p.getRoles());
		return p;
	}

	@Override
	public XmAuthGroupPO createGroup(String name, String description, int circleId) {
		Long id = generateNextId();
		XmAuthGroupPO p = AuthorizationPOFactory.createUserGroup(id.intValue(), name, description, circleId);
		if (isSystemUserOrGroupOrCircle(p)) {
			throw new IllegalParameterException(RejectedOperation.CREATE, "The name of the Group must not be used.");
		}
		em.persist(p);
		XmAuthRelUser2GroupPO rel = AuthorizationPOFactory.createXmAuthRelUser2GroupPO(p.getId(), circleId);
		addMember(rel, SyslogCode.MODIFY_GROUP);
		ExamLogger.syslogInfo(SyslogCode.MODIFY_GROUP, "CREATED %s by %s", UserUtil.getSyslog(p), UserUtil.getSyslog(getCurrentUser()));
		return p;
	}

	@Override
	public XmAuthCirclePO createCircle(String name, String description) {
		Long id = generateNextId();
		XmAuthCirclePO p = AuthorizationPOFactory.createUserCircle(id.intValue(), name, description);
		if (isSystemUserOrGroupOrCircle(p)) {
			throw new IllegalParameterException(RejectedOperation.CREATE, "The name of the Circle must not be used.");
		}
		em.persist(p);
		ExamLogger.syslogInfo(SyslogCode.MODIFY_CIRCLE, "CREATED %s by %s", UserUtil.getSyslog(p), UserUtil.getSyslog(getCurrentUser()));
		return p;
	}

	
	@Override
	public XmAuthRelUser2ElementPO createElementRights(AuthRight right, Integer userGroupOrCircleId, Long elementId) {
		XmAuthRelUser2ElementPO rel = AuthorizationPOFactory.createXmAuthRelUser2ElementPO(right, userGroupOrCircleId, elementId);
		em.persist(rel);
		// The cached value is an array of id sets indexed by right ordinal, as the revoke method
		// below reads it.
		Set<Integer>[] cache = cachedAssignedRightsAtElement.get(elementId);
		if (cache == null) {
			return rel;
		}
		addCachedAssignedRight(cache, right, userGroupOrCircleId);
		ExamLogger.syslogInfo(SyslogCode.MODIFY_RIGHTS, "GRANTED right %s on %d to %d by %s", right.getName(), elementId, userGroupOrCircleId, UserUtil.getSyslog(getCurrentUser()));
		return rel;
	}

	
	@Override
	public void deleteElementRights(AuthRight right, Integer userGroupOrCircleId, Long elementId) { 
		IdUserElementRelation ir = AuthorizationPOFactory.createIdUserElementRelation(right, userGroupOrCircleId, elementId);
		XmAuthRelUser2ElementPO rel = XmAuthRelUser2ElementPODao.INSTANCE.find(em, ir);
		if (rel == null) {
			return;
		}
		em.remove(rel);
		Set<Integer>[] cache = cachedAssignedRightsAtElement.get(elementId);
		if (cache == null) {
			return;
		}
		Set<Integer> userIds = cache[right.ordinal()];
		if (userIds == null) {
			return;
		}
		userIds.remove(userGroupOrCircleId);
		ExamLogger.syslogInfo(SyslogCode.MODIFY_RIGHTS, "REVOKED right %s on %d from %d by %s", right.getName(), elementId, userGroupOrCircleId, UserUtil.getSyslog(getCurrentUser()));
	}


	@Override
	public int deleteElementRights(Collection<Long> elementIds) {
		if (elementIds == null || elementIds.isEmpty()) {
			return 0;
		}
		// Bulk statements skip the persistence context, so pending work is flushed and cached
		// state discarded first.
		flushAndCleanCaches(XmAuthRelUser2ElementPO.class);
		int count = 0;
		// One named query is reused; each chunk only rebinds the elementId list parameter.
		Query query = em.createNamedQuery("XmAuthRelUser2ElementPO.deleteByElement");
		
		for (List<Long> part : QueryUtil.partition(elementIds, 1000)) {
			query.setParameter("elementId", part);
			count += query.executeUpdate();
		}
		return count;
	}

	
	@Override
	public void deleteAllElementRights(Integer userId) {
		flushAndCleanCaches(XmAuthRelUser2ElementPO.class);
		Query query = em.createNamedQuery("XmAuthRelUser2ElementPO.deleteByUser");
		query.setParameter("userId", userId);
		query.executeUpdate();
	}

	
	@Override
	public void deleteElementRightsOfUserInDomain(Integer userGroupOrCircleId, Long domainId) {
		flushAndCleanCaches(XmAuthRelUser2ElementPO.class);
		Query query = em.createNamedQuery("XmAuthRelUser2ElementPO.deleteByUserAndDomain");
		query.setParameter("userId", userGroupOrCircleId);
		query.setParameter("domainId", domainId);
		query.executeUpdate();
		ExamLogger.syslogInfo(SyslogCode.MODIFY_RIGHTS, "REVOKE all rights on %d from %d by %s", domainId, userGroupOrCircleId, UserUtil.getSyslog(getCurrentUser()));
	}

	@Override
	public void deleteElementRightsInDomain(Collection<Long> domainIds) {
		flushAndCleanCaches(XmAuthRelUser2ElementPO.class);
		Query query = em.createNamedQuery("XmAuthRelUser2ElementPO.deleteByDomain");
		query.setParameter("domainId", domainIds);
		query.executeUpdate();
	}
	

	/**
	 * Order matters: the own caches are emptied, pending changes are flushed so the bulk statement
	 * sees them, the context is cleared so no managed entity keeps stale state, and the
	 * second-level cache for the class is evicted. After em.clear() every entity loaded earlier is
	 * detached, whatever its class, so callers must re-read anything they still hold.
	 */
	private void flushAndCleanCaches(Class<?> cls) {
		clearCaches();
		em.flush();
		em.clear();
		em.getEntityManagerFactory().getCache().evict(cls);
	}

	
	@Override
	public void deleteAllSessions(Integer userId) {
		List<XmSessionPO> sessions = findAllSessionsOfUser(userId);
		long expiredRefreshTime = sessionExpireTime();
		for (XmSessionPO session : sessions) {
			if ( ! isSessionActive(session, expiredRefreshTime)) {
				em.remove(session);
			} else {
				XmAuthUserGroupOrCirclePO userPO = getAuthorized(userId);
				throw new OperationNotPossibleException(RejectedOperation.DELETE, UserUtil.getFullName(userPO), "The user is still logged in!"); 
			}
		}
	}


	@Override
	public XmAuthUserGroupOrCirclePO saveAuthorized(XmAuthUserGroupOrCirclePO augcPO) {
		assert augcPO.isRecording() :"Die Änderungen des Subjekts wurden nicht aufgezeichnet!";
		detach(Collections.singletonList(augcPO));
		EnumSet<AuthRole> currentRoles = null;
		// Roles are read before the merge and only when the roles feature was changed, so system
		// memberships are recomputed only on a real role change.
		if (augcPO.isUser() && augcPO.isChangedFeature(XmAuthUserPO.FEATURE_ROLES)) {
			currentRoles = ((XmAuthUserPO)augcPO).getRoles();
		}
		XmAuthUserGroupOrCirclePO mergedPO = em.merge(augcPO);
		if (currentRoles != null) {
			updateRelationsToSystemCirclesAndGroups(augcPO.getId(), currentRoles);
		}
		ILogCode code = getSyslogCode(mergedPO);
		ExamLogger.syslogInfo(code, "MODIFIED %s by %s", UserUtil.getSyslog(mergedPO), UserUtil.getSyslog(getCurrentUser()));
		return mergedPO;
	}


	@Override
	public void addManager(XmAuthRelAdmin2GroupPO addManager, SyslogCode code) {
		em.persist(addManager);
		em.flush();
		updateAdminRelCache(addManager, true);
		ExamLogger.syslogInfo(code, "ADD MANAGER %d to %d by %s", addManager.getId().getFromId(), addManager.getId().getToId(), UserUtil.getSyslog(getCurrentUser()));
	}


	@Override
	public void removeManager(XmAuthRelAdmin2GroupPO deleteManager, SyslogCode code) {
		em.remove(deleteManager);
		updateAdminRelCache(deleteManager, false);
		ExamLogger.syslogInfo(code, "REMOVE MANAGER %d from %d by %s", deleteManager.getId().getFromId(), deleteManager.getId().getToId(), UserUtil.getSyslog(getCurrentUser()));
	}


	@Override
	public void addMember(XmAuthRelUser2GroupPO addMember, SyslogCode code) {
		em.persist(addMember);
		em.flush();
		updateAuthRelCache(addMember, true);
		ExamLogger.syslogInfo(code, "ADD MEMBER %d to %d by %s", addMember.getId().getFromId(), addMember.getId().getToId(), UserUtil.getSyslog(getCurrentUser()));
	}


	@Override
	public void modifyMember(XmAuthRelUser2GroupPO po) {
		updateAuthRelCache(po, true);
	}


	@Override
	public void removeMember(XmAuthRelUser2GroupPO memberOfCirclePO, SyslogCode code) {
		em.remove(memberOfCirclePO);
		updateAuthRelCache(memberOfCirclePO, false);
		ExamLogger.syslogInfo(code, "REMOVE MEMBER %d from %d by %s", memberOfCirclePO.getId().getFromId(), memberOfCirclePO.getId().getToId(), UserUtil.getSyslog(getCurrentUser()));
	}


	/**
	 * Keeps both membership indexes in step: the set under the relation's from-id and the set
	 * under its to-id. A key with no set is not loaded yet and is skipped rather than created, so
	 * a partly built set is never cached.
	 */
	private void updateAuthRelCache(XmAuthRelUser2GroupPO po, boolean add) {
		Integer fromId = IdUtilAuthPO.fromAsPO(po);
		Set<XmAuthRelUser2GroupPO> set = cachedAuthRelsByFrom.get(fromId);
		if (set != null) {
			if (add) {
				set.add(po);
			} else {
				set.remove(po);
			}
		}
		Integer toId = IdUtilAuthPO.toAsPO(po);
		set = cachedAuthRelsByTo.get(toId);
		if (set != null) {
			if (add) {
				set.add(po);
			} else {
				set.remove(po);
			}
		}
	}


	/**
	 * Same two-index upkeep as updateAuthRelCache, for the manager relation caches.
	 */
	private void updateAdminRelCache(XmAuthRelAdmin2GroupPO po, boolean add) {
		Integer fromId = IdUtilAuthPO.fromAsPO(po);
		Set<XmAuthRelAdmin2GroupPO> set = cachedAdminRelsByFrom.get(fromId);
		if (set != null) {
			if (add) {
				set.add(po);
			} else {
				set.remove(po);
			}
		}
		Integer toId = IdUtilAuthPO.toAsPO(po);
		set = cachedAdminRelsByTo.get(toId);
		if (set != null) {
			if (add) {
				set.add(po);
			} else {
				set.remove(po);
			}
		}
	}


	private void detach(List<?> pos) {
		// When the calling EntityManager is different from the current EntityManager  
		// the PO is taken from the cache of the EntityManager of the caller
		// detach() it to avoid exceptions when updating.
		IExamEntityManagerProvider provider = ExamEntityManagerProvider.getInstance(sessionId);
		EntityManager emOfCaller = provider.getEntityManagerBeforeCurrent();
		// No caller entity manager means the object cannot be cached elsewhere, so there is
		// nothing to detach.
		if (emOfCaller == null) {
			return;
		}
		for (Object obj : pos) {
			emOfCaller.detach(obj);
		}
	}


	/**
	 * Splits the roles that affect system circles or groups into kept roles (current ∩ affected)
	 * and dropped roles (affected minus kept). Example: affected {A,B,C} and current {A,X} give
	 * kept {A} and dropped {B,C}. The system circle and group relations for B and C are removed,
	 * and A's are created if absent. Only relations that point at system circles or groups are
	 * examined.
	 */
	private void updateRelationsToSystemCirclesAndGroups(int userId, EnumSet<AuthRole> currentRoles) {
		// copyOf is needed because retainAll and removeAll mutate their receiver; working on
		// copies leaves the shared constant and the caller's set untouched.
		EnumSet<AuthRole> oldRoles = EnumSet.copyOf(AuthRoleUtil.WITH_AFFECTED_SYSTEM_CIRCLE_OR_GROUP);
		EnumSet<AuthRole> newRoles = EnumSet.copyOf(currentRoles);
		newRoles.retainAll(oldRoles);
		oldRoles.removeAll(newRoles);
		Map<String, XmAuthCirclePO> circlesByName = getCircleByName(ExamServerSharedConstants.SYSTEM_CIRCLE_NAMES);
		Map<String, XmAuthGroupPO> groupsByName = getGroupByName(ExamServerSharedConstants.SYSTEM_GROUP_NAMES);
		Set<XmAuthRelUser2GroupPO> authRelations = findAuthorizedRelationsTo(userId);
		Map<Integer, XmAuthRelUser2GroupPO> relByToId = convertToMap(authRelations, circlesByName, groupsByName);
		for (AuthRole role : oldRoles) {
			String circleName = ExamServerSharedConstants.getSystemCircleName(role);
			Integer id = IdUtilAuthPO.asPO(circlesByName.get(circleName));
			deleteRelationByGroupId(relByToId, id);
			String groupName = ExamServerSharedConstants.getSystemGroupName(role);
			id = IdUtilAuthPO.asPO(groupsByName.get(groupName));
			deleteRelationByGroupId(relByToId, id);
		}
		for (AuthRole role : newRoles) {
			createMissingRelationsForRole(userId, role, circlesByName, groupsByName, relByToId);
		}
	}


	/**
	 * For one role, ensures the user has a relation to that role's system circle and to its system
	 * group, reusing the map so repeated targets are not created twice.
	 */
	public void createMissingRelationsForRole(int userId, AuthRole role, Map<String, XmAuthCirclePO> circlesByName,
			Map<String, XmAuthGroupPO> groupsByName, Map<Integer, XmAuthRelUser2GroupPO> relevantRelationsByToId) {
		String circleName = ExamServerSharedConstants.getSystemCircleName(role);
		Integer id = IdUtilAuthPO.asPO(circlesByName.get(circleName));
		createMissingRelation(relevantRelationsByToId, userId, id);
		String groupName = ExamServerSharedConstants.getSystemGroupName(role);
		id = IdUtilAuthPO.asPO(groupsByName.get(groupName));
		createMissingRelation(relevantRelationsByToId, userId, id);
	}


	/**
	 * Indexes the user's existing relations by to-id, keeping only those whose to-id is a system
	 * circle or group id; when two relations share a to-id, the later one wins.
	 */
	private static Map<Integer, XmAuthRelUser2GroupPO> convertToMap(Set<XmAuthRelUser2GroupPO> existingRelationsList, 
			Map<String, XmAuthCirclePO> circlesByName, Map<String, XmAuthGroupPO> groupsByName) {
		int size = circlesByName.size() + groupsByName.size();
		Set<Integer> relevantIds = new HashSet<Integer>(size);
		relevantIds.addAll(IdUtilAuthPO.idAsPOSet1(circlesByName.values()));
		relevantIds.addAll(IdUtilAuthPO.idAsPOSet1(groupsByName.values()));
		
		Map<Integer, XmAuthRelUser2GroupPO> relevantRelationsByToId = new HashMap<Integer, XmAuthRelUser2GroupPO>(size);
		for (XmAuthRelUser2GroupPO rel : existingRelationsList) {
			Integer id = IdUtilAuthPO.toAsPO(rel);
			if (relevantIds.contains(id)) {
				relevantRelationsByToId.put(id, rel);
			}
		}
		return relevantRelationsByToId;
	}
	
	private void deleteRelationByGroupId(Map<Integer, XmAuthRelUser2GroupPO> relevantRelationsByToId, Integer id) {
		// The entry is taken out of the map as well, so a second call for the same id finds
		// nothing and removes nothing.
		XmAuthRelUser2GroupPO rel = relevantRelationsByToId.remove(id);
		if (rel != null) {
			em.remove(rel);
		}
	}

	private void createMissingRelation(Map<Integer, XmAuthRelUser2GroupPO> relevantRelationsByToId, int userId, Integer id) {
		XmAuthRelUser2GroupPO rel = relevantRelationsByToId.get(id);
		// No relation is created when one already exists or when IdUtilAuth.isNull reports the id
		// as null. New relations go into the map so later calls in the same pass see them.
		if (rel == null  && ! IdUtilAuth.isNull(id)) {
			rel = AuthorizationPOFactory.createXmAuthRelUser2GroupPO(userId, id);
			em.persist(rel);
			relevantRelationsByToId.put(id, rel);
		}
	}

	
	/**
	 * Checks that every element is writable before anything is locked, then loads the existing
	 * locks keyed by element id for the caller to inspect.
	 */
	private Map<IdObjBranch, XmSoftLockPO> prepareAquire(Collection<IdObjBranch> elementIds) {
		Collection<Long> poIds = IdUtilPO.branchAsPOList0(elementIds);
		checkWritable(poIds);
		return findSoftLockById(elementIds);
	}

	
	
	@Override
	public void aquireStealLock(Collection<IdObjBranch> elementIds, String clientUuid, int userId) {
		if (elementIds == null  || elementIds.isEmpty()) {
			return;
		}
		Map<IdObjBranch, XmSoftLockPO> existingSoftLocks = prepareAquire(elementIds);
		Date now = new Date();
		
		for (IdObjBranch elementId : elementIds) {
			XmSoftLockPO existingSoftLock = existingSoftLocks.get(elementId);
			if (existingSoftLock == null) {
				// create new SoftLock
				XmSoftLockPO softLock = new XmSoftLockPO();
				softLock.setId(elementId);
				SoftLockUtil.fillSoftLock(softLock, clientUuid, userId, now);
				em.persist(softLock);
			} else {
				// steal existing SoftLock
				SoftLockUtil.fillSoftLock(existingSoftLock, clientUuid, userId, now);
			}
		}
	}
	
	
	@Override
	public void aquireLock(Collection<IdObjBranch> elementIds, String clientUuid, int userId) {
		if (elementIds == null  || elementIds.isEmpty()) {
			return;
		}
		Map<IdObjBranch, XmSoftLockPO> existingSoftLocks = prepareAquire(elementIds);
		Date now = new Date();
		Map<String, String> badSoftLocks = new HashMap<String, String>(elementIds.size());
		
		for (IdObjBranch elementId : elementIds) {
			XmSoftLockPO existingSoftLock = existingSoftLocks.get(elementId);
			if (existingSoftLock == null) {
				// create new SoftLock
				XmSoftLockPO softLock = new XmSoftLockPO();
				softLock.setId(elementId);
				SoftLockUtil.fillSoftLock(softLock, clientUuid, userId, now);
				em.persist(softLock);
			} else if (SoftLockUtil.isExpired(existingSoftLock.getExtendedAt())) {
				// replace existing expired SoftLock
				SoftLockUtil.fillSoftLock(existingSoftLock, clientUuid, userId, now);
			} else if ( ! SoftLockUtil.isSoftLockOfUser(existingSoftLock, clientUuid, userId)) {
				// return error
				IFullNameFetcher fullname = new FullNameParentHierarchyFetcher(getParentHierarchy(), elementId);
				badSoftLocks.put(fullname.fullName(), UserUtil.getFullName(getUser(existingSoftLock.getUserId())));
			}
		}
		if ( ! badSoftLocks.isEmpty()) {
			throw createSoftlockException(badSoftLocks);
		}
	}


	/**
	 * Builds the exception from sorted element names and the sorted names of holders; the two
	 * lists are sorted separately, so positions do not pair a name with its holder.
	 */
	private static SoftLockException createSoftlockException(Map<String, String> badSoftLocks) {
		List<String> keys = new ArrayList<String>(badSoftLocks.keySet());
		Collections.sort(keys);
		// Entries for missing or expired locks carry a null holder; the loop below removes one
		// null per call until none remain. Duplicate holder names stay. Example: {b=null, a=X,
		// c=X} gives keys [a,b,c] and values [X,X].
		List<String> values = new ArrayList<String>(badSoftLocks.values());
		while (values.remove(null));	// remove(null) returns true if a value null was removed!
		Collections.sort(values);
		return new SoftLockException(keys, values);
	}


	
	
	@Override
	public void refreshLock(Collection<IdObjBranch> elementIds, String clientUuid, int userId) {
		if (elementIds == null  || elementIds.isEmpty()) {
			return;
		}
		Map<IdObjBranch, XmSoftLockPO> existingSoftLocks = findSoftLockById(elementIds);
		Date now = new Date();
		Map<String, String> badSoftLocks = new HashMap<String, String>(elementIds.size());
		// if the lock of any of the elements has expired or is not mine, we must not update any lock
		for (IdObjBranch elementId : elementIds) {
			XmSoftLockPO existingSoftLock = existingSoftLocks.get(elementId);
			IFullNameFetcher fullname = new FullNameParentHierarchyFetcher(getParentHierarchy(), elementId);
			if (existingSoftLock == null  ||  SoftLockUtil.isExpired(existingSoftLock.getExtendedAt())) {
				// return error
				badSoftLocks.put(fullname.fullName(), null);
			} else if ( ! SoftLockUtil.isSoftLockOfUser(existingSoftLock, clientUuid, userId)) {
				// return error
				badSoftLocks.put(fullname.fullName(), UserUtil.getFullName(getUser(existingSoftLock.getUserId())));
			} else {
				// update SoftLock
				existingSoftLock.setExtendedAt(now);
			}
		}
		if ( ! badSoftLocks.isEmpty()) {
			throw createSoftlockException(badSoftLocks);
		}
	}


	@Override
	public void releaseLock(Collection<IdObjBranch> elementIds, String clientUuid, int userId) {
		if (elementIds == null  || elementIds.isEmpty()) {
			return;
		}
		Map<IdObjBranch, XmSoftLockPO> existingSoftLocks = findSoftLockById(elementIds);
		Map<String, String> badSoftLocks = new HashMap<String, String>(elementIds.size());
		// if the lock of any of the elements does not exist, has expired or is not mine, we must not delete any lock
		for (IdObjBranch elementId : elementIds) {
			XmSoftLockPO existingSoftLock = existingSoftLocks.get(elementId);
			IFullNameFetcher fullname = new FullNameParentHierarchyFetcher(getParentHierarchy(), elementId);
			if (existingSoftLock == null) {
				// no Lock => return error
				badSoftLocks.put(fullname.fullName(), null);
			} else if (SoftLockUtil.isExpired(existingSoftLock.getExtendedAt())) {
				// expired Lock => release and return error
				em.remove(existingSoftLock);
				badSoftLocks.put(fullname.fullName(), null);
			} else if ( ! SoftLockUtil.isSoftLockOfUser(existingSoftLock, clientUuid, userId)) {
				// Lock is stolen: another user has control => return error
				badSoftLocks.put(fullname.fullName(), UserUtil.getFullName(getUser(existingSoftLock.getUserId())));
			} else {
				// all OK => release the Lock
				em.remove(existingSoftLock);
			}
		}
		if ( ! badSoftLocks.isEmpty()) {
			throw createSoftlockException(badSoftLocks);
		}
	}


	@Override
	public void deleteSoftLock(Collection<IdObjBranch> elementIds) {
		if (elementIds != null  && !  elementIds.isEmpty()) {
			Map<IdObjBranch, XmSoftLockPO> existingSoftLocks = findSoftLockById(elementIds);
			for (XmSoftLockPO softLock : existingSoftLocks.values()) {
				em.remove(softLock);
			}
		}
	}


	@Override
	public void deleteAllSoftLocks(Integer userId) {
		List<XmSoftLockPO> softLockPOs = findSoftLocksOfUser(userId);
		for (XmSoftLockPO softLockPO : softLockPOs) {
			em.remove(softLockPO);
		}
	}


	@Override
	public XmAuthRelDomain2CirclePO createCircleDomainRel(Long mdId, Integer circleId) {
		XmAuthRelDomain2CirclePO rel = AuthorizationPOFactory.createXmAuthRelDomain2CirclePO(mdId, circleId);
		em.persist(rel);
		return rel;
	}

	@Override
	public void deleteAllAuthorizedRelations(Integer id) {
		XmAuthUserGroupOrCirclePO authorizedPO = getAuthorized(id);
		if (authorizedPO.isUser() || authorizedPO.isUserGroup()) {
			Set<XmAuthRelUser2GroupPO> relationsTo = findAuthorizedRelationsTo(id);
			for (XmAuthRelUser2GroupPO relTo : relationsTo) {
				em.remove(relTo);
			}
			cachedAuthRelsByFrom.remove(id);
			cachedAuthRelsByTo.clear(); // nur clear, sonst müssen die Sets aus rels1 entfernt werden, rels2.remove(rel) je relation
		}
		if (authorizedPO.isUserCircle() || authorizedPO.isUserGroup()) {
			Set<XmAuthRelUser2GroupPO> relationsFrom = findAuthorizedRelationsFrom(id);
			for (XmAuthRelUser2GroupPO relFrom : relationsFrom) {
				em.remove(relFrom);
			}
			cachedAuthRelsByTo.remove(id);
			cachedAuthRelsByFrom.clear(); // nur clear, sonst müssen die Sets aus rels2 entfernt werden, rels1.remove(rel) je relation
		}
	}

	@Override
	public void deleteAllAdministrationRelations(Integer id) {
		XmAuthUserGroupOrCirclePO authorizedPO = getAuthorized(id);
		if (authorizedPO.isUser() || authorizedPO.isUserGroup()) {
			Set<XmAuthRelAdmin2GroupPO> relationsTo = findAdministrationRelationsTo(id);
			for (XmAuthRelAdmin2GroupPO relTo : relationsTo) {
				em.remove(relTo);
			}
			cachedAdminRelsByFrom.remove(id);
			cachedAdminRelsByTo.clear(); // nur clear, sonst müssen die Sets aus rels1 entfernt werden, rels2.remove(rel) je relation
		}
		if (authorizedPO.isUserCircle() || authorizedPO.isUserGroup()) {
			Set<XmAuthRelAdmin2GroupPO> relationsFrom = findAdministrationRelationsFrom(id);
			for (XmAuthRelAdmin2GroupPO relFrom : relationsFrom) {
				em.remove(relFrom);
			}
			cachedAdminRelsByTo.remove(id);
			cachedAdminRelsByFrom.clear(); // nur clear, sonst müssen die Sets aus rels2 entfernt werden, rels1.remove(rel) je relation
		}
	}

	@Override
	public void deleteCircleDomainRel(Long mdId, Integer circleId) {
		IdDomainCircleRelation id = new IdDomainCircleRelation();
		id.setFromDomainId(mdId);
		id.setToCircleId(circleId);
		XmAuthRelDomain2CirclePO po = XmAuthRelDomain2CirclePODao.INSTANCE.find(em, id);
		if (po != null) {
			em.remove(po);
		}
	}

	@Override
	public void deleteCircleDomainRel(Integer circleId) {
		List<XmAuthRelDomain2CirclePO> domainsOfCircle = findModelDomainsOfCircle(circleId);
		for (XmAuthRelDomain2CirclePO domainOfCircle : domainsOfCircle) {
			em.remove(domainOfCircle);
		}
	}

	@Override
	public void deleteAuthorized(Integer id) {
		XmAuthUserGroupOrCirclePO po = XmAuthUserGroupOrCirclePODao.INSTANCE.find(em, id);
		if (po != null) {
			em.remove(po);
			ILogCode code = getSyslogCode(po);
			ExamLogger.syslogInfo(code, "DELETED %s by %s", UserUtil.getSyslog(po), UserUtil.getSyslog(getCurrentUser()));
		}
	}

	/**
	 * Anything that is neither a group nor a circle is logged under the user code.
	 */
	private static ILogCode getSyslogCode(XmAuthUserGroupOrCirclePO po) {
		ILogCode code = SyslogCode.MODIFY_USER;
		if (po instanceof XmAuthGroupPO) {
			code = SyslogCode.MODIFY_GROUP;
		} else if (po instanceof XmAuthCirclePO) {
			code =  SyslogCode.MODIFY_CIRCLE;
		}
		return code;
	}
}
