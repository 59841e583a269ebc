/*
 * Answers authorization questions for the user of one session: whether elements may be seen, read,
 * written or managed, who belongs to or administers which group or circle, and whether sessions
 * and soft locks block an operation. The session's user and the transitive set of groups and
 * circles it belongs to are resolved once and cached. An element's right is then decided by
 * walking up the parent hierarchy to the nearest element that has assignments for that right.
 * Relation and element-right lookups are cached per instance until clearCaches. The check methods
 * combine version, right and soft-lock tests and throw exceptions that name the failing elements
 * by full name.
 */
package de.vw.exam.server.bo.authorization.impl;

import de.vw.exam.server.bo.authorization.IAuthAccess;
import de.vw.exam.server.bo.authorization.api.DataAccessAuthorizationException;
import de.vw.exam.server.bo.authorization.api.DataModificationAuthorizationException;
import de.vw.exam.server.bo.authorization.api.UnmodifiableVersionException;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.LogCode;
import de.vw.exam.server.common.base.AbstractPOAccessor;
import de.vw.exam.server.data.core.base.QueryUtil;
import de.vw.exam.server.data.design.fullname.FullNameParentHierarchyFetcher;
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
import de.vw.exam.server.data.design.po.dao.authorization.XmAuthCirclePODao;
import de.vw.exam.server.data.design.po.dao.authorization.XmAuthGroupPODao;
import de.vw.exam.server.data.design.po.dao.authorization.XmAuthUserGroupOrCirclePODao;
import de.vw.exam.server.data.design.po.dao.authorization.XmAuthUserPODao;
import de.vw.exam.server.data.design.po.dao.authorization.XmSessionPODao;
import de.vw.exam.server.data.design.po.dao.softlock.XmSoftLockPODao;
import de.vw.exam.server.data.design.po.softlock.XmSoftLockPO;
import de.vw.exam.server.data.design.po.softlock.devel.SoftLockUtil;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.types.IdObjBranch;
import de.vw.exam.server.shared.common.ExamServerSharedConstants;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;
import de.vw.exam.server.shared.common.exception.InvalidUserException;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.server.shared.common.exception.SessionExpiredException;
import de.vw.exam.server.shared.common.exception.SoftLockException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.basetypes.AuthRight;
import de.vw.exam.shared.ws1.basetypes.AuthRole;
import de.vw.exam.shared.ws1.basetypes.devel.AuthRightUtil;
import de.vw.exam.shared.ws1.basetypes.devel.EnumPresentationUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtilAuth;
import de.vw.exam.shared.ws1.basetypes.devel.UserBaseUtil;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.eclipse.jdt.annotation.Checks;
import org.eclipse.jdt.annotation.NonNull;

/** cached objects for authentication using Ids do not using optimized read access but cache independent load of data */
public class AuthAccess extends AbstractPOAccessor implements IAuthAccess {
   /**
    * Discriminator characters are bound to the "discr" parameter of the name queries and passed as
    * the type tag of InvalidUserException.
    */
   private static final @NonNull Character			DISCRIMINATOR_CIRCLE			= Character.valueOf('C');
   private static final @NonNull Character			DISCRIMINATOR_GROUP				= Character.valueOf('G');
   private static final @NonNull Character			DISCRIMINATOR_USER				= Character.valueOf('U');
   private static final @NonNull ExamLogger			LOG								= ExamLogger.getLogger( AuthAccess.class);
   /**
    * Loaded lazily by findCurrentSession and kept for the life of the instance; clearCaches does
    * not reset it.
    */
   private XmSessionPO									currentSessionPO;
   /**
    * Filled on the first getCurrentUser call, which also validates the session; clearCaches does
    * not reset it.
    */
   private XmAuthUserPO									currentUserPO;
   private String											currentUserFullName;
   /**
    * Null means not yet computed; hasUnlimitedRights fills it and clearCaches resets it to null.
    */
   private Boolean										currentUserHasUnlimitedRights	= null;
   /**
    * The current user id plus every group and circle reached transitively from it. It is filled
    * together with the next two fields by fillGroupsAndCirclesCurrent.
    */
   private Set<Integer>									currentIdsForRightChecks;
   /**
    * The same ids as currentIdsForRightChecks without the user id itself, wrapped unmodifiable.
    */
   private Set<Integer>									groupAndCirclesCurrent;
   /**
    * Groups and circles the user administers directly or through a direct parent group, wrapped
    * unmodifiable.
    */
   private Set<Integer>									groupAndCirclesManageable;
   /**
    * Maps each id to the first equal Integer instance seen, so the many cached id sets share boxed
    * instances instead of holding equal copies; clearCaches keeps it.
    */
   private final Map<Integer, Integer>					interned						= CollectionUtil.newMap(0);
   /** Cached 0: set of user ids with visible rights
    * 1: set of user ids with readable rights
    * 2: set of user ids with writable rights
    * 3: set of user ids with manageable rights
    */
   protected final Map<Long, Set<Integer>[]>			cachedAssignedRightsAtElement	= CollectionUtil.newMap(0);
   /** User ids */
   protected Map<Integer, Set<XmAuthRelUser2GroupPO>>	cachedAuthRelsByFrom			= CollectionUtil.newMap(0);
   /** groups and circle ids */
   protected Map<Integer, Set<XmAuthRelUser2GroupPO>>	cachedAuthRelsByTo				= CollectionUtil.newMap(0);
   /** User ids */
   protected Map<Integer, Set<XmAuthRelAdmin2GroupPO>>	cachedAdminRelsByFrom			= CollectionUtil.newMap(0);
   /** groups and circle ids */
   protected Map<Integer, Set<XmAuthRelAdmin2GroupPO>>	cachedAdminRelsByTo				= CollectionUtil.newMap(0);
   /**
    * Null when the one-argument constructor is used; every right walk and full-name lookup goes
    * through getParentHierarchy, which then throws.
    */
   private final ParentHierarchy						parentHierarchy;
   /**
    * Non-null exactly when parentHierarchy is null; it records where the incomplete instance was
    * built.
    */
   private final NullPointerException					npe;
   /**
    * May be null; getNonLatest reaches it through getVersionConfigAPI, which fails when it is
    * unset.
    */
   private final IVersionConfigAPI						versionConfigAPI;

   /** Konstruktor
    * @param sessionId id of the session
    */
   public AuthAccess( String sessionId) {
      // Leaves parent hierarchy and version API unset, so this instance suits only calls that
      // never walk the tree, resolve full names or check versions.
      this( sessionId, null, null);
   }

   /** Konstruktor
    * @param sessionId id of the session
    * @param parentHierarchy Interface for access to TreeStructure elements */
   public AuthAccess( String sessionId, ParentHierarchy parentHierarchy, IVersionConfigAPI vcAPI) {
      super( sessionId);
      this.parentHierarchy = parentHierarchy;
      this.versionConfigAPI = vcAPI;
      if( parentHierarchy == null) {
         // The exception is created but not thrown; its stack trace marks the construction site
         // and becomes the cause when getParentHierarchy later fails.
         this.npe = new NullPointerException( "Hier wurde wieder ein AuthAccess() ohne ParentHierarchy konstruiert obwohl er ihn später benötigt.");
         this.npe.fillInStackTrace();
      } else {
         this.npe = null;
      }
   }

   /**
    * Returns the canonical instance for an id, registering the argument as canonical on first
    * sight; a second equal but distinct Integer gets the first one back.
    */
   private Integer intern( Integer i) {
      Integer result = this.interned.get( i);
      if( result != null) {
         return result;
      }
      this.interned.put( i, i);
      return i;
   }
   @Override
   public ParentHierarchy getParentHierarchy() {
      ParentHierarchy ph = this.parentHierarchy;
      if( ph == null) {
         // Thrown with the construction-time exception as cause, so the trace shows both the
         // failing check and where the instance was built without a hierarchy.
         throw new IllegalArgumentException( "Zur Rechteprüfung wird die IParentHierarchy benötigt!", this.npe);
      }
      return ph;
   }

   private IVersionConfigAPI getVersionConfigAPI() {
      // Fails with the given message instead of returning null when the instance was built without
      // a version API.
      return Checks.requireNonNull( this.versionConfigAPI, "VersionConfigAPI wurde nicht gesetzt.");
   }

   /**
    * Goes through getCurrentSession on the first call only, so that call throws
    * SessionExpiredException for an expired session; later calls return the cached user without
    * rechecking the session.
    */
   public XmAuthUserPO getCurrentUser() {
      XmAuthUserPO user = this.currentUserPO;
      if( user == null) {
         XmSessionPO session = getCurrentSession();
         user = getUser( session.getUserId());
         this.currentUserPO = user;
      }
      return user;
   }

	/**
	 * Computed from getCurrentUser once and cached, so the first call can also throw for an
	 * expired session.
	 */
	public String getCurrentUserFullName() {
		String fullName = this.currentUserFullName;
		if( fullName == null) {
			fullName = UserUtil.getFullName( getCurrentUser());
			this.currentUserFullName = fullName;
		}
		return fullName;
	}
   /**
    * A null lookup result is not cached, so each call queries again until a session row is found.
    */
   public XmSessionPO findCurrentSession() {
      if( this.currentSessionPO == null) {
         this.currentSessionPO = XmSessionPODao.INSTANCE.find( this.em, this.sessionId);
      }
      return this.currentSessionPO;
   }

   /**
    * Re-evaluates expiry against the current time on every call, but against the cached session
    * object's refreshed time.
    */
   public XmSessionPO getCurrentSession() {
      XmSessionPO session = findCurrentSession();
      if( (session == null) || !isSessionActive( session, sessionExpireTime())) {
         throw new SessionExpiredException( this.sessionId);
	   }
      return session;
   }

   /**
    * Caches the result of the calculation in a nullable Boolean so it is computed once until
    * clearCaches.
    */
   public boolean hasUnlimitedRights() {
      Boolean has = this.currentUserHasUnlimitedRights;
      if( has == null) {
         has = calculateUnlimitedRights();
         this.currentUserHasUnlimitedRights = has;
      }
      return has.booleanValue();
   }

   private @NonNull Boolean calculateUnlimitedRights() {
      XmAuthUserPO user = getCurrentUser();
      return calculateUnlimitedRights( user);
   }

   /**
    * Returns only the Boolean constants, which lets callers compare the result by identity with
    * Boolean.TRUE.
    */
   private @NonNull Boolean calculateUnlimitedRights( XmAuthUserPO user) {
      // Für Emergency User werden keine Rechteprüfungen durchgeführt
      if( user.getRoles().contains( AuthRole.EMERGENCY_USER)) {
         return Boolean.TRUE;
      }
      if( isSystemUserOrGroupOrCircle( user)) {
         return Boolean.TRUE;
      }
      return Boolean.FALSE;
   }

   /**
    * Collection forms return the ids that lack the right, so an empty set means all pass; single
    * forms return true when the right is held. Users with unlimited rights pass every check.
    */
   public Set<Long> hasReadRight( Collection<Long> elementIds) {
      return hasRight( elementIds, AuthRight.READABLE);
   }

   public boolean hasReadRight( @NonNull Long elementId) {
      return hasRight( elementId, AuthRight.READABLE);
   }

   public Set<Long> hasWriteRight( Collection<Long> elementIds) {
      return hasRight( elementIds, AuthRight.WRITABLE);
   }

   public boolean hasWriteRight( @NonNull Long elementId) {
      return hasRight( elementId, AuthRight.WRITABLE);
   }

   public Set<Long> hasManageRight( Collection<Long> elementIds) {
      return hasRight( elementIds, AuthRight.ADMIN);
   }

   public boolean hasManageRight( Long elementId) {
      return hasRight( elementId, AuthRight.ADMIN);
   }

   public Set<Long> isVisible( Collection<Long> elementIds) {
      return hasRight( elementIds, AuthRight.VISIBLE);
   }

   @Override
   public boolean isVisible( Long elementId) {
      return hasRight( elementId, AuthRight.VISIBLE);
   }

   /**
    * Requires both VISIBLE and READABLE; copying into a new set gives callers a mutable result
    * even when hasRight returned the immutable empty set.
    */
   public Set<Long> isReadable( Collection<Long> elementIds) {
      Set<Long> result = CollectionUtil.newSet( 0);
   	result.addAll( hasRight( elementIds, AuthRight.VISIBLE, AuthRight.READABLE));
   	return result;
   }

   public boolean isReadable( Long elementId) {
      return hasRight( elementId, AuthRight.VISIBLE, AuthRight.READABLE);
   }

   /**
    * Ids that fail any of VISIBLE, READABLE or WRITABLE, plus every id whose version is not the
    * latest. Version blocks apply even to users with unlimited rights.
    */
   public Set<Long> isWritable( Collection<Long> elementIds) {
      Set<Long> result = CollectionUtil.newSet( 0);
      result.addAll( hasRight( elementIds, AuthRight.VISIBLE, AuthRight.READABLE, AuthRight.WRITABLE));
   	Collection<Long> nonLatest = getNonLatest( elementIds);
   	result.addAll( nonLatest);
      return result;
   }

   /**
    * The version check runs first and short-circuits, so no right walk happens for a non-latest
    * element.
    */
   public boolean isWritable( Long elementId) {
   	return getNonLatest( Collections.singleton( elementId)).isEmpty()
   			&& hasRight( elementId, AuthRight.VISIBLE, AuthRight.READABLE, AuthRight.WRITABLE);
   }

   /**
    * Requires VISIBLE, READABLE and ADMIN; WRITABLE is not needed.
    */
   public Set<Long> isManagable( Collection<Long> elementIds) {
      Set<Long> result = CollectionUtil.newSet( 0);
   	result.addAll( hasRight( elementIds, AuthRight.VISIBLE, AuthRight.READABLE, AuthRight.ADMIN));
   	return result;
   }

   @Override
   public boolean isManagable( Long elementId) {
      return hasRight( elementId, AuthRight.VISIBLE, AuthRight.READABLE, AuthRight.ADMIN);
   }

	/**
	 * Calls calculateUnlimitedRights directly rather than the cached flag, so emergency role and
	 * system account are re-evaluated on each call.
	 */
	public boolean isGroupOrCircleAdmin( Integer groupOrCircleId) {
		if( calculateUnlimitedRights() == Boolean.TRUE) {
			return true;
		}
      Integer userId = IdUtilAuthPO.asPO( getCurrentUser());
      return isGroupOrCircleAdmin( userId, groupOrCircleId);
	}

	@Override
	public boolean isGroupOrCircleAdmin( Integer userOrGroupId, Integer groupOrCircleId) {
		XmAuthUserGroupOrCirclePO userOrGroupPO = getAuthorized( userOrGroupId);
		if( userOrGroupPO.isUser() && (calculateUnlimitedRights( (XmAuthUserPO) userOrGroupPO) == Boolean.TRUE)) {
			return true;
		}
      XmAuthRelAdmin2GroupPO relation = findAdministrationRelation( userOrGroupId, groupOrCircleId);
      if( relation != null) {
         return true;
      }
      // userOrGroupId is no manager, search assigned managers
      Set<XmAuthRelAdmin2GroupPO> admRels = findAdministrationRelationsFrom( groupOrCircleId);
      Map<Integer, XmAuthUserGroupOrCirclePO> admins = getAuthorized( IdUtilAuthPO.adminRelFromIdAsPOSet1( admRels));
      Set<Integer> managerIds = admins.keySet();
      Set<XmAuthRelUser2GroupPO> memberOfGroup = findAuthorizedRelationsTo( userOrGroupId);
      Set<Integer> groupIds = IdUtilAuthPO.toIdAsPOSet1( memberOfGroup);
      // retainAll works on the key set of the map returned by getAuthorized, so it also shrinks
      // that map; the map is not used afterwards.
      managerIds.retainAll( groupIds);
      if( !managerIds.isEmpty()) {
         return true;
      }
		return false;
	}

   @Override
   public boolean hasGroupOrCircleAdmin( Integer groupOrCircleId) {
      Set<XmAuthRelAdmin2GroupPO> relationsFrom = findAdministrationRelationsFrom( groupOrCircleId);
      if( !relationsFrom.isEmpty()) {
         return true;
      }
      return false;
   }

   /**
    * Users with unlimited rights get an empty set at once. Otherwise the requested ids'
    * assignments are preloaded in batches, and each id is resolved by the tree walk in hasRight.
    */
   private Set<Long> hasRight( Collection<Long> elementIds, @NonNull AuthRight right) {
      if( hasUnlimitedRights()) {
         return Collections.emptySet();
      }
      fillCachedAssignedRightsAtElement( elementIds);

      Set<Long> result = CollectionUtil.newSet( elementIds.size());
      for( Long id : elementIds) {
         if( !hasRightImpl( id, right)) {
            result.add( id);
         }
      }
      return result;
   }

   /**
    * An id is reported when any one of the given rights fails for it.
    */
   private Set<Long> hasRight( Collection<Long> elementIds, @NonNull AuthRight... rights) {
      if( hasUnlimitedRights()) {
         return Collections.emptySet();
      }
      fillCachedAssignedRightsAtElement( elementIds);

      Set<Long> result = CollectionUtil.newSet( elementIds.size());
      for( Long id : elementIds) {
         if( !hasRightImpl( id, rights)) {
            result.add( id);
         }
      }
      return result;
   }

   /**
    * Loads assignments only for requested ids not yet in the cache, in partitions of 1000 ids per
    * query. Each relation adds its holder's id to the slot of its right. Ids without any relation
    * still get an all-null array, so later walks do not query them again. Ancestors reached later
    * by the walk are loaded one at a time by cacheAssignedRightAtElement.
    */
   private void fillCachedAssignedRightsAtElement( Collection<Long> elementIds) {
      Collection<Long> tobeCachedAssignedRights = CollectionUtil.newList( elementIds);
      tobeCachedAssignedRights.removeAll( this.cachedAssignedRightsAtElement.keySet());
      Set<Long> elementsWithoutAssignedRight = CollectionUtil.newSet( tobeCachedAssignedRights);
      List<List<Long>> partitions = QueryUtil.partition( tobeCachedAssignedRights, 1000);
      for( List<Long> partition : partitions) {
         Query query = this.em.createNamedQuery( "XmAuthRelUser2ElementPO.byElement");
         query.setParameter( "elementId", partition);
         List<XmAuthRelUser2ElementPO> assignedRights =  query.getResultList();
         for( XmAuthRelUser2ElementPO assignedRight : assignedRights) {
            Long elementId = IdUtilAuthPO.asPO( assignedRight);
            Set<Integer>[] array = this.cachedAssignedRightsAtElement .get( elementId);
            if( array == null) {
               array = newFourRights();
               this.cachedAssignedRightsAtElement .put( elementId, array);
               // An id leaves the set of elements without assignments when its first relation
               // creates its array, so the final loop does not overwrite filled arrays.
               elementsWithoutAssignedRight.remove( elementId);
            }
            AuthRight right = Checks.requireNonNull( assignedRight.getId().getAuthority());
            Integer userId = IdUtilAuthPO.fromAsPO( assignedRight);
            addCachedAssignedRight( array, right, userId);
         }
      }
      // All four slots stay null, which existAssignedRightsAtElement reads as no assignment here,
      // so the walk continues to the parent.
      for( Long elementId : elementsWithoutAssignedRight) {
         Set<Integer>[] array = newFourRights();
         this.cachedAssignedRightsAtElement .put( elementId, array);
      }
   }
   /** Access right handling for a single object
    * @param elementId Die zu prüfende Element - Id
    * @param right Das geforderte Recht
    * @return True, if the rights are present
    */
   private boolean hasRight( @NonNull Long elementId, @NonNull AuthRight right) {
      // Short-circuits for emergency users and system accounts before any cache or query is
      // touched.
      if( hasUnlimitedRights()) {
         return true;
      }
      return hasRightImpl( elementId, right);
   }

   /** Access right handling for a single object
    * @param elementId Die zu prüfende Element - Id
    * @param rights Die geforderten Rechte
    * @return True, if the rights are present
    */
   private boolean hasRight( @NonNull Long elementId, @NonNull AuthRight... rights) {
      if( hasUnlimitedRights()) {
         return true;
      }
      return hasRightImpl( elementId, rights);
   }

   private boolean hasRightImpl( @NonNull Long elementId, @NonNull AuthRight right) {
      Set<Integer> userAndGroups = getCurrentIdsForRightChecks();
      return hasRight( right, elementId, userAndGroups);
	}

   /**
    * Each right is resolved independently up the tree, so VISIBLE may come from one ancestor and
    * READABLE from another; evaluation stops at the first right that fails.
    */
   private boolean hasRightImpl( @NonNull Long elementId, @NonNull AuthRight[] rights) {
      Set<Integer> userAndGroups = getCurrentIdsForRightChecks();
      for( AuthRight right : rights) {
         boolean has = hasRight( right, elementId, userAndGroups);
      	if( !has) {
      		return false;
         }
      }
      return true;
   }

   /** Access to userId, all groups and circles of the current user (not only the circles where he is a member).
    * @return the field currentIdsForRightChecks
    */
   private @NonNull Set<Integer> getCurrentIdsForRightChecks() {
      if( this.currentIdsForRightChecks == null) {
         fillGroupsAndCirclesCurrent();
      }
      return Checks.requireNonNull( this.currentIdsForRightChecks);
   }

   /** All groups and circles of the current user (not only the circles where he is a member). The user is not included.
    * @return the field groupAndCirclesCurrent
    */
   public @NonNull Set<Integer> getGroupAndCirclesCurrent() {
      if( this.groupAndCirclesCurrent == null) {
         fillGroupsAndCirclesCurrent();
      }
      return Checks.requireNonNull( this.groupAndCirclesCurrent);
   }


   /** All groups and circles where the current user is manager.
    * @return the field groupAndCirclesManageable
    */
   public @NonNull Set<Integer> getGroupAndCirclesManageable() {
      if( this.groupAndCirclesManageable == null) {
         fillGroupsAndCirclesCurrent();
      }
      return Checks.requireNonNull( this.groupAndCirclesManageable);
   }

   @Override
   public Set<Integer> getGroupAndCirclesManageable( @NonNull Integer userId) {
      Set<Integer> manageable = CollectionUtil.newSet( 0);
      findMembership( userId, manageable);
      return manageable;
   }

   /**
    * Uses the session's user id directly rather than the cached user. The unmodifiable views are
    * built from sets created here and not exposed elsewhere.
    */
   private void fillGroupsAndCirclesCurrent() {
      Set<Integer> manageable = CollectionUtil.newSet( 0);
      Integer userId =  IdUtilAuth.asPO( getCurrentSession().getUserId());
      Set<Integer> membership = findMembership( userId, manageable);
      this.currentIdsForRightChecks = membership;
     this.groupAndCirclesCurrent = Collections.unmodifiableSet( CollectionUtil.subtraction( membership, userId));
     this.groupAndCirclesManageable = Collections.unmodifiableSet( manageable);
   }
   
   @Override
   public boolean hasRight( AuthRight right, Long elementId, Set<Integer> userGroupAndCircleIds) {
      Long currentId = elementId;
      int count = -1000;
      while( !IdUtil.isNull( currentId)) {
         Boolean has = existAssignedRightsAtElement( right, currentId, userGroupAndCircleIds);
         if( has != null) {
            return has.booleanValue();
         }
         ParentHierarchy ph = getParentHierarchy();
         boolean isModelDomain = ph.isModelDomain( currentId);
         if( isModelDomain) {
            // The model domain's own assignments are checked before this break, but nothing above
            // it is consulted.
            break;
         }
         Long parentId = ph.getParentId( currentId);
         if( parentId == null){
        	 break;
         }
        	 currentId = parentId ;
         // Starting at -1000, the counter reaches zero on the thousandth step to a parent, so a
         // cycle in the hierarchy fails with IllegalStateException instead of looping.
         if( ++count == 0) {
            // ensure that endless loops are broken
            String msg = "Infinite parent loop when checking right " + right + " for " + elementId;
            throw new IllegalStateException( msg);
         }
      }
      return false;
   }

   /** @return a fixed sized array wit four null values for cachedAssignedRightsAtElement */
   private static Set<Integer>[] newFourRights() {
      return new Set[4];
   }

   /**
    * Loads all relations of one element with a single query on the first request and returns the
    * cached array afterwards; the array is registered before it is filled.
    */
   private Set<Integer>[] cacheAssignedRightAtElement( Long elementId) {
      Set<Integer>[] fourRights = this.cachedAssignedRightsAtElement .get( elementId);
      if( fourRights != null) {
         return fourRights;
      }
      Set<Integer>[] array = newFourRights();
      this.cachedAssignedRightsAtElement .put( elementId, array);
      List<XmAuthRelUser2ElementPO> assignedRights = findAssignedRightsOfElement( elementId);
      for( XmAuthRelUser2ElementPO assignedRight : assignedRights) {
         AuthRight right = Checks.requireNonNull( assignedRight.getId().getAuthority());
         Integer userId = IdUtilAuthPO.fromAsPO( assignedRight);
         addCachedAssignedRight( array, right, userId);
      }
      return array;
   }

   /** Add a cached assigned right to cachedAssignedRightsAtElement
    * @param array cached element
    * @param right right
    * @param userId user, group or circle with specified right
    */
   protected void addCachedAssignedRight( Set<Integer>[] array, AuthRight right, Integer userId) {
      int index = right.ordinal();
      Set<Integer> set = CollectionUtil.getSet( array, index, 0);
      Integer id = intern( userId);
      set.add( id);
   }

   @Override
   public Boolean existAssignedRightsAtElement( AuthRight right, Long elementId, Set<Integer> userAndGroups) {
      // load all Assigned Rights of the elementId (not specific to the cursor)
      Set<Integer>[] fourRights = cacheAssignedRightAtElement( elementId);
      Set<Integer> rights = fourRights[ right.ordinal()];
      if( rights == null) {
         return null;
      }
      return CollectionUtil.containsAny( rights, userAndGroups);
   }

   /** All assigned rights of the elementId (not specific to the cursor) */
   @Override
   public Set<Integer> getUsersGroupsOrCirclesWithAssignedRightsAtElement( Long elementId) {
      Set<Integer> result = CollectionUtil.newSet( 0);
      Set<Integer>[] fourRights = cacheAssignedRightAtElement( elementId);
      for( int i = 0; i < 4; i++) {
         CollectionUtil.addAll( result, fourRights[ i]);
      }
      return result;
   }

   @Override
   public Set<AuthRight> getAssignedRightsAtElement( Long elementId, Set<Integer> userGroupAndCircleIds) {
      Set<Integer>[] fourRights = cacheAssignedRightAtElement( elementId);
      boolean visible = CollectionUtil.containsAny( fourRights[ 0], userGroupAndCircleIds);
      boolean readable = CollectionUtil.containsAny( fourRights[ 1], userGroupAndCircleIds);
      boolean writable = CollectionUtil.containsAny( fourRights[ 2], userGroupAndCircleIds);
      boolean admin = CollectionUtil.containsAny( fourRights[ 3], userGroupAndCircleIds);
      return AuthRightUtil.get( visible, readable, writable, admin);
   }

   @Override
   public Long getModelDomain( Long elementId) {
      return getParentHierarchy().getModelDomain( elementId);
   }

   @Override
   public List<XmAuthRelDomain2CirclePO> findCirclesOfModelDomain( Long modelDomainId) {
      Query query = this.em.createNamedQuery( "XmAuthRelDomain2CirclePO.byDomain");
      query.setParameter( "id", modelDomainId);
      List<XmAuthRelDomain2CirclePO> result = query.getResultList();
      return result;
   }

   @Override
   public List<XmAuthRelDomain2CirclePO> findModelDomainsOfCircle( Integer circleId) {
      Query query = this.em.createNamedQuery( "XmAuthRelDomain2CirclePO.byCircle");
      query.setParameter( "circleId", circleId);
      List<XmAuthRelDomain2CirclePO> result = query.getResultList();
      return result;
   }

   /**
    * Version is checked before rights, so a non-latest element yields UnmodifiableVersionException
    * even when rights are also lacking; soft locks are not examined.
    */
   public void checkWritableWithoutSoftLock( Long elementId) {
      List<Long> set = IdUtil.asPOList0( elementId);
      checkLatest( set);
      checkWritable( set);
   }

   public void checkWritableWithoutSoftLock( Collection<Long> elementIds) {
      checkLatest( elementIds);
      checkWritable( elementIds);
   }

   /**
    * Runs version, right and soft-lock checks in that order. A lock blocks unless it is absent or
    * expired, or sameClientAllowed is set and it belongs to this session's user and client
    * process. All blocking locks are collected into one SoftLockException mapping element full
    * name to the locking user's full name; elements that share a full name collapse into one
    * entry.
    */
   public void checkWritable( Collection<IdObjBranch> elementIds, boolean sameClientAllowed) {
      List<Long> poIds = IdUtilPO.branchAsPOList0( elementIds);
      checkLatest( poIds);
      checkWritable( poIds);
      // Softlocks prüfen:
      XmSessionPO session = getCurrentSession();
      String clientUuid = session.getClientProcessUuid();
      int userId = session.getUserId();
      // fetch all selected elements for that we have a softlock:
      Map<IdObjBranch, XmSoftLockPO> existingSoftLocks = findSoftLockById( elementIds);
      Map<String, String> badSoftLocks = CollectionUtil.newMap( 0);
      for( IdObjBranch elementId : elementIds) {
         XmSoftLockPO existingSoftLock = existingSoftLocks.get( elementId);
         // may not have have a foreign soft lock:
         if( (existingSoftLock == null) || SoftLockUtil.isExpired( existingSoftLock.getExtendedAt())
            || (sameClientAllowed && SoftLockUtil.isSoftLockOfUser( existingSoftLock, clientUuid, userId))) {
            continue;
         }
         IFullNameFetcher fullname = new FullNameParentHierarchyFetcher( getParentHierarchy(), elementId);
         badSoftLocks.put( fullname.fullName(), UserUtil.getFullName( getUser( existingSoftLock.getUserId())));
      }
      if( !badSoftLocks.isEmpty()) {
         throw new SoftLockException( badSoftLocks.keySet(), badSoftLocks.values());
      }
   }

   /**
    * Each non-latest element is named by its full name through the parent hierarchy before the
    * exception is thrown.
    */
   protected void checkLatest( Collection<Long> elementIds) throws UnmodifiableVersionException {
      // Previous versions may not be modified:
      Collection<Long> nonLatest = getNonLatest( elementIds);
      if( !nonLatest.isEmpty()) {
         List<String> names = CollectionUtil.newList( nonLatest.size());
         for( Long elementId : nonLatest) {
            names.add( new FullNameParentHierarchyFetcher( getParentHierarchy(), elementId).fullName());
         }
         // sind es alte Versionen?
         throw new UnmodifiableVersionException( names);
      }
   }

	/**
	 * Null or empty input gives an immutable empty set without touching the version API. For each
	 * element the current picker id comes from the version config and the picker from the caller
	 * context. Without a picker, an element counts as non-latest as soon as it has any version
	 * rows. Example: element 42 with no picker and two version rows is reported; with a writable
	 * picker it is not.
	 */
	protected Collection<Long> getNonLatest( Collection<Long> elementIds) {
		if( (elementIds == null) || elementIds.isEmpty()) {
			return Collections.emptySet();
		}
		Map<Long, Long> pickerIds = getVersionConfigAPI().findCurrentPickerIds( this.sessionId, elementIds);
		Map<Long, VersionPicker> pickerMap = CallerContext.getData().getId2Picker();
		// Checks that all selected elements must be writable at the specified version of the client. (Versioned data cannot be modified.)
		@NonNull
		Collection<Long> result = CollectionUtil.newList( 0);
		for( Long elementId : elementIds) {
			Long pickerId = pickerIds.get( elementId);
			VersionPicker picker = pickerMap.get( pickerId);
			if( picker == null) {
				List<XmElementVersionPO> versions = getVersionConfigAPI().getVersions( this.sessionId, elementId);
				if( !versions.isEmpty()) {
					result.add( elementId);
				}
			} else if( !picker.isWritable()) {
				result.add( elementId);
			}
		}
		return result;
	}

   /**
    * checkReadable runs first, so invisible elements raise NonExistentElementException and
    * unreadable ones DataAccessAuthorizationException. Only then are WRITABLE failures collected
    * into DataModificationAuthorizationException.
    */
   public void checkWritable( Collection<Long> elementIds) {
      checkReadable( elementIds);
      Set<Long> nonWritable = hasWriteRight( elementIds);
      nonWritable.addAll( hasReadRight( elementIds));
      if( !nonWritable.isEmpty()) {
         List<String> names = CollectionUtil.newList( nonWritable.size());
         for( Long elementId : nonWritable) {
            names.add( new FullNameParentHierarchyFetcher( getParentHierarchy(), elementId).fullName());
         }
         throw new DataModificationAuthorizationException( names);
      }
   }

public void checkWritable( IdObjBranch elementId, boolean sameClientAllowed) {
      checkWritable( Collections.singleton( elementId), sameClientAllowed);
   }

   public void checkManagable( Long elementId) {
		checkManagable( Collections.singleton( elementId));
	}

   /**
    * Requires VISIBLE and ADMIN; unlike isManagable, READABLE is not checked here.
    */
   public void checkManagable( Collection<Long> elementIds) {
      checkVisible( elementIds);
      Set<Long> nonManageable = hasManageRight( elementIds);
		if( !nonManageable.isEmpty()) {
         List<String> names = CollectionUtil.newList( nonManageable.size());
         for( Long elementId : nonManageable) {
            names.add( new FullNameParentHierarchyFetcher( getParentHierarchy(), elementId).fullName());
         }
         throw new DataModificationAuthorizationException( names);
		}
	}

   /**
    * Invisible elements are reported as nonexistent before readability is looked at, so they are
    * never named in an authorization error.
    */
   public void checkReadable( Collection<Long> elementIds) {
      checkVisible( elementIds);
      Set<Long> nonReadable = hasReadRight( elementIds);
		if( !nonReadable.isEmpty()) {
         List<String> names = CollectionUtil.newList( nonReadable.size());
         for( Long elementId : nonReadable) {
            names.add( new FullNameParentHierarchyFetcher( getParentHierarchy(), elementId).fullName());
         }
         throw new DataAccessAuthorizationException( AuthRight.READABLE, names);
		}
	}

   public void checkReadable( Long elementId) {
		checkReadable( Collections.singleton( elementId));
	}

   public void checkVisible( Collection<Long> elementIds) {
		Set<Long> nonVisible = isVisible( elementIds);
		if( !nonVisible.isEmpty()) {
			throw new NonExistentElementException( nonVisible);
		}
	}

   /**
    * A null id becomes NonExistentElementException with the null id constant instead of reaching
    * the collection check.
    */
   public void checkVisible( Long elementId) {
		if( elementId == null) {
			throw new NonExistentElementException( IdUtil.NULLID_PO);
		}
		checkVisible( Collections.singleton( elementId));
	}

   /** Returns those of the given elements that have the specified right directly assigned.
    * @param elementIds given elements
    * @param right right that should be checked */
   @Override
   public Set<Long> filterTreeElementsForAssignedRight( Collection<Long> elementIds, AuthRight right) {
      // The right is bound once by the first character of its literal, and only the element id
      // list is rebound for each partition of 1000. The result holds only elements with a direct
      // assignment of that right, not inherited ones.
      LOG.debug( LogCode.TIME, "enter filterTreeElementsForAssignedRight for %d ids", Integer.valueOf( elementIds.size()));
      Query query = this.em.createNamedQuery( "XmAuthRelUser2ElementPO.elementByRightAndElement");
      query.setParameter( "rightKind", Character.valueOf(  right.getLiteral().charAt( 0)));
      Set<Long> toBeChecked = CollectionUtil.newSet( 1000);
      for( List<Long> ids : QueryUtil.partition( elementIds, 1000)) {
         query.setParameter( "elementId", ids);
         List<Long> elementsWithSpecifiedVisibility = query.getResultList();
         toBeChecked.addAll( elementsWithSpecifiedVisibility);
      }
      LOG.debug( LogCode.TIME, "leave filterTreeElementsForAssignedRight with %d ids", Integer.valueOf( toBeChecked.size()));
      return toBeChecked;
   }

   /** Check if the operation can be executed for the selected Model Domains */
   @Override
   public void checkDomainRights( Map<Long, IFullNameFetcher> domainIdsWithFullNames, @NonNull RejectedOperation operation, String subject) {
      // Reads each domain's direct assignments from the database, bypassing the element-right
      // cache, and loads their holders before the per-domain check.
      for( Map.Entry<Long, IFullNameFetcher> entry : domainIdsWithFullNames.entrySet()) {
         Long domainId = entry.getKey();
         List<XmAuthRelUser2ElementPO> domainRights = findAssignedRightsOfElement( domainId);
         Set<Integer> authorizedIds = IdUtilAuthPO.rightFromIdAsPOSet1( domainRights);
         Map<Integer, XmAuthUserGroupOrCirclePO> authorizedPOs = getAuthorized( authorizedIds);
         checkDomainRights( operation, subject, entry, domainRights, authorizedPOs);
      }
   }

/**
 * A domain needs an ADMIN holder that is a user or group and a VISIBLE holder that is a circle or
 * group; other combinations do not count. Example: ADMIN held by circle 20 and VISIBLE by group 9
 * leaves hasAdmin false, so the admin message is thrown. When both are missing, the admin message
 * wins. The loop returns as soon as both are found.
 */
private static void checkDomainRights( RejectedOperation operation, String subject, Map.Entry<Long, IFullNameFetcher> entry, List<XmAuthRelUser2ElementPO> domainRights,
         Map<Integer, XmAuthUserGroupOrCirclePO> authorizedPOs) {
   boolean hasAdmin = false;
   boolean hasView = false;
   for( XmAuthRelUser2ElementPO domainRight : domainRights) {
      AuthRight authority = domainRight.getId().getAuthority();
      XmAuthUserGroupOrCirclePO authorizedPO = authorizedPOs.get( IdUtilAuthPO.fromAsPO( domainRight));
      if( authorizedPO == null) {
         // authorizedPO may have been deleted
         continue;
      }
      if( authority == AuthRight.ADMIN) {
         if( authorizedPO.isUser() || authorizedPO.isUserGroup()) {
            hasAdmin = true;
         }
      } else if( authority == AuthRight.VISIBLE) {
         if( authorizedPO.isUserCircle() || authorizedPO.isUserGroup()) {
            hasView = true;
         }
      }
      if( hasAdmin && hasView) {
         return;
      }
   }
   if( !hasAdmin) {
      throw new OperationNotPossibleException( operation, subject,
         "Cannot remove the last User or Group that may " + EnumPresentationUtil.getEnglishText( AuthRight.ADMIN) + " the Model Domain " + entry.getValue().fullName());
   } else if( !hasView) {
      throw new OperationNotPossibleException( operation, subject,
         "Cannot remove the last Group or Circle that may " + EnumPresentationUtil.getEnglishText( AuthRight.VISIBLE) + " the Model Domain " + entry.getValue().fullName());
   }
}

   /** VIEW rights of the hidden root tree element must be set.
    * @param rootPackageId Id of the hidden root element */
   @Override
   public void checkHiddenRootRights( Long rootPackageId) {
      // Any VISIBLE assignment satisfies the check, whatever kind of holder it has; the error
      // names the current user as subject.
      List<XmAuthRelUser2ElementPO> rights = findAssignedRightsOfElement( rootPackageId);
      for( XmAuthRelUser2ElementPO right : rights) {
         if( right.getId().getAuthority() == AuthRight.VISIBLE) {
            return;
         }
      }
      throw new OperationNotPossibleException( RejectedOperation.SAVE, getCurrentUserFullName(), "At least one User, Group or Circle must have VIEW right at the root element");
   }

   /** Each of the selected groups and circles must still have a manager */
   @Override
   public void checkGroupOrCircleAdmin( Set<Integer> groupOrCircleIds) {
      // Stops at the first group or circle without a manager; its name is resolved through
      // getAuthorized, which throws InvalidUserException for an unknown id.
      for( Integer groupOrCircleId : groupOrCircleIds) {
         if( !hasGroupOrCircleAdmin( groupOrCircleId)) {
            throw new OperationNotPossibleException( RejectedOperation.SAVE,
               UserUtil.getFullName( getAuthorized( groupOrCircleId)), "The last manager of the Group or Circle cannot be removed");
         }
      }
   }

   /** Check if the user has the role ADMIN and is the last user with that role */
   @Override
   public void checkLastAdministrator( XmAuthUserPO userPO) {
      // Only users that hold the ADMIN role are checked; the operation is refused when the
      // admin-role query returns exactly one user and that user equals the given one.
      if( userPO.getRoles().contains( AuthRole.ADMIN)) {
         Query query = this.em.createNamedQuery( "XmAuthUserPO.byAdminRole");
         List<XmAuthUserPO> admins = query.getResultList();
         if( (admins.size() == 1) && admins.contains( userPO)) {
            throw new OperationNotPossibleException( RejectedOperation.SAVE, UserUtil.getFullName( userPO),
               "At least one user must have the role 'Administrator'");
         }
      }
   }

   @Override
   public List<XmSessionPO> findAllSessionsOfUser( int userId) {
      if( IdUtilAuth.isNull( userId)) {
         return Collections.emptyList();
      }
      Query query = this.em.createNamedQuery( "XmSessionPO.byUserNewestFirst");
      query.setParameter( "userId", IdUtilAuth.asPO( userId));
      List<XmSessionPO> resultList = query.getResultList();
      return resultList;
   }

   /** @return The refresh time limit; sessions refreshed before it are expired (14 hours ago) */
   protected long sessionExpireTime() {
      return System.currentTimeMillis() - 50400000L;
   }

   @Override
   public boolean isSessionActive( XmSessionPO session, long expiredRefreshTime) {
      if( (session == null) || (session.getRefreshedTime() == null)) {
         return false;
      }
      XmAuthUserPO user = getUser( session.getUserId());
      // System-Accounts needs no session check:
      if( user.getName().equals( "EXAMGenerator") && user.getDomain().equals( "SYSTEM")){
         return true;
      }
      long refreshedTime = session.getRefreshedTime().getTime();
      return refreshedTime > expiredRefreshTime;
   }

   @Override
   public boolean existActiveSessions() {
      Query query =  this.em.createNamedQuery( "XmSessionPO.countActiveSessions");
      // Binds the expiry limit as a Date; the count query's result is read as a Number, and any
      // value above zero means true.
      query.setParameter( "refreshedTime", new Date( sessionExpireTime()));
      // COUNT(*) in Count-Abfragen
      return ((Number)query.getSingleResult()).intValue() > 0;
   }

   @Override
   public XmAuthUserPO getUser( int userId) {
      XmAuthUserGroupOrCirclePO user = getAuthorized( IdUtilAuth.asPO( userId));
      if( !(user instanceof XmAuthUserPO)) {
         throw new InvalidUserException( "with id=" +  userId, DISCRIMINATOR_USER);
      }
      return (XmAuthUserPO) user;
   }

   @Override
   public XmAuthUserGroupOrCirclePO getAuthorized( Integer userId) {
      XmAuthUserGroupOrCirclePO user = findAuthorized( userId);
      if( user == null) {
         throw new InvalidUserException( "with id=" +  userId, '?');
      }
      return user;
   }

   @Override
   public XmAuthUserGroupOrCirclePO findAuthorized( Integer userId) {
       if( (userId == null) || (userId == 0)) {
          return null;
       }
       return XmAuthUserGroupOrCirclePODao.INSTANCE.find( this.em, userId);
   }

   @Override
   public Map<Integer, XmAuthUserGroupOrCirclePO> getAuthorized( Collection<Integer> ids) {
      Map<Integer, XmAuthUserGroupOrCirclePO> map = XmAuthUserGroupOrCirclePODao.INSTANCE.find( this.em, ids);
      if( ids.size() < map.size()) {
         Set<Integer> notFound = CollectionUtil.newSet( ids.size());
         for( Integer userId : ids) {
            if( map.get( userId) == null) {
               notFound.add( userId);
            }
         }
         if( !notFound.isEmpty()) {
            throw new InvalidUserException( "with id(s)=" +  notFound, '?');
         }
      }
      return map;
   }

    @Override
	public XmAuthUserPO findUserByName( String name, String domain) {
      return (XmAuthUserPO) findAuthorizedByName( DISCRIMINATOR_USER, name, domain);
    }

	@Override
   public XmAuthUserPO getUserByName( String name, String domain) {
		XmAuthUserPO user = findUserByName( name, domain);
		if( user == null) {
			throw new InvalidUserException( UserBaseUtil.getFullName( name, domain), DISCRIMINATOR_USER);
		}
		return user;
	}

	@Override
   public XmAuthGroupPO getGroupByName( @NonNull String name) {
      XmAuthUserGroupOrCirclePO group = findAuthorizedByName( DISCRIMINATOR_GROUP, name);
      if( !(group instanceof XmAuthGroupPO)) {
			throw new InvalidUserException( name, DISCRIMINATOR_GROUP);
		}
      return (XmAuthGroupPO) group;
	}

	@Override
   public Map<String, XmAuthGroupPO> getGroupByName( @NonNull Collection<String> names) {
		List<XmAuthUserGroupOrCirclePO> groups = findAuthorizedByName( DISCRIMINATOR_GROUP, names);
		Map<String, XmAuthGroupPO> result = CollectionUtil.newMap( groups.size());
		@SuppressWarnings("null")
		Set<String> notFound = CollectionUtil.newSet( names);
		for( XmAuthUserGroupOrCirclePO group : groups) {
			if( group instanceof XmAuthGroupPO) {
				String name = Checks.requireNonNull( group.getName());
				result.put( name, (XmAuthGroupPO)group);
				notFound.remove( name);
			}
		}
		if( !notFound.isEmpty()) {
			throw new InvalidUserException( notFound, DISCRIMINATOR_GROUP);
		}
	    return result;
	}

	@Override
   public XmAuthCirclePO getCircleByName( String name) {
      XmAuthUserGroupOrCirclePO circle = findAuthorizedByName( DISCRIMINATOR_CIRCLE, name);
      if( !(circle instanceof XmAuthCirclePO)) {
			throw new InvalidUserException( name, DISCRIMINATOR_CIRCLE);
		}
      return (XmAuthCirclePO) circle;
	}

	@Override
   public Map<String, XmAuthCirclePO> getCircleByName( @NonNull Collection<String> names) {
		List<XmAuthUserGroupOrCirclePO> circles = findAuthorizedByName( DISCRIMINATOR_CIRCLE, names);
		Map<String, XmAuthCirclePO> result = CollectionUtil.newMap( circles.size());
		@SuppressWarnings("null")
		Set<String> notFound = CollectionUtil.newSet( names);
		for( XmAuthUserGroupOrCirclePO circle : circles) {
			if( circle instanceof XmAuthCirclePO) {
				String name = Checks.requireNonNull( circle.getName());
				result.put( name, (XmAuthCirclePO)circle);
				notFound.remove( name);
			}
		}
		if( !notFound.isEmpty()) {
			throw new InvalidUserException( notFound, DISCRIMINATOR_CIRCLE);
		}
	    return result;
	}

	/**
	 * The name and domain are split into parts first, and a null name part returns null without a
	 * query. A result counts only when exactly one row matches, so zero or several matches both
	 * give null. The hint allows Hibernate to cache the query result.
	 */
	protected XmAuthUserGroupOrCirclePO findAuthorizedByName( Character discriminator, String name, String domain) {
		String[] nameParts = UserBaseUtil.splitFullName( name, domain);
		if( nameParts[ 0] == null) {
		    return null;
		}
		Query query = this.em.createNamedQuery( "XmAuthUserGroupOrCirclePO.byNameAndDomain");
		query.setParameter( "discr", discriminator);
		query.setParameter( "userName", nameParts[ 0]);
		query.setParameter( "theDomain", nameParts[ 1]);
		query.setHint( "org.hibernate.cacheable", Boolean.TRUE);
		List<XmAuthUserGroupOrCirclePO> result = query.getResultList();
		if( result.size() == 1) {
			return result.get( 0);
		}
		return null;
	}

	/**
	 * Binds a null domain, so it targets groups and circles, which are looked up by name alone; as
	 * above, only a unique match is returned.
	 */
	protected XmAuthUserGroupOrCirclePO findAuthorizedByName( Character discriminator, String name) {
		Query query = this.em.createNamedQuery( "XmAuthUserGroupOrCirclePO.byNameAndDomain");
		query.setParameter( "discr", discriminator);
		query.setParameter( "userName", name);
		query.setParameter( "theDomain", null);
		List<XmAuthUserGroupOrCirclePO> result = query.getResultList();
		if( result.size() == 1) {
			return result.get( 0);
		}
		return null;
	}

	/**
	 * The whole name collection is bound to the name parameter; no uniqueness check is made, and
	 * the result may be shorter than the input.
	 */
	protected List<XmAuthUserGroupOrCirclePO> findAuthorizedByName( Character discriminator, @NonNull Collection<String> name) {
		Query query = this.em.createNamedQuery( "XmAuthUserGroupOrCirclePO.byNameAndDomain");
		query.setParameter( "discr", discriminator);
		query.setParameter( "userName", name);
		query.setParameter( "theDomain", null);
		List<XmAuthUserGroupOrCirclePO> result = query.getResultList();
		return result;
	}

	@Override
   public Set<Integer> findMembership( @NonNull Integer userId) {
      return findMembership( userId, null);
   }

   /**
    * Returns null, not a set, when nullForEmergency is set and the user has unlimited rights.
    */
   public Set<Integer> findMembershipOfCurrentUser( boolean nullForEmergency) {
		if( nullForEmergency && hasUnlimitedRights()) {
			return null;
		}
		Integer currUserId = getCurrentUser().getId();
		return findMembership( currUserId);
   }
   
   /**
    * Breadth-first walk upward: pop takes from the head while new ids are added at the tail. A
    * failed result.add skips ids already seen, so cycles and shared parents end the walk. Example:
    * user 5 in groups 9 and 11, both in circle 20, gives {5, 9, 11, 20}. The start id is part of
    * the result. A null or null-id user returns a fresh empty set, and manageable is then left
    * untouched.
    */
   public Set<Integer> findMembership( @NonNull Integer userId, Set<Integer> manageable) {
      if( (userId != null) && !IdUtilAuth.isNull( userId)) {
         Set<Integer> result = CollectionUtil.newSet( 100);
         Deque<Integer> toDo = new ArrayDeque<>( 100);
         toDo.addLast( intern( userId));
         while( !toDo.isEmpty()) {
            Integer id = toDo.pop();
            if( !result.add( id)) {
               continue;
            }
            Set<XmAuthRelUser2GroupPO> relationsTo = findAuthorizedRelationsTo( id);
            for( XmAuthRelUser2GroupPO rel : relationsTo) {
               Integer nextId = intern( IdUtilAuthPO.toAsPO( rel));
               toDo.addLast( nextId);
            }
         }
         result = CollectionUtil.newSet( result);
         if (manageable != null) {
         	// Manageable ids come only from the user and its direct parents, not from every group
         	// reached by the walk.
         	manageable.addAll( getManageableGroupOrCircleIds( userId));
         }
         return result;
      }
      return CollectionUtil.newSet( 1);
   }

   @Override
   public Set<Integer> findMembers( Integer groupOrCircleId) {
      return findMembers( Collections.singleton( groupOrCircleId));
	   }

   @Override
   public Set<Integer> findMembers( Collection<Integer> groupOrCircleIds) {
      Set<Integer> result = CollectionUtil.newSet( 0);
      Deque<Integer> toDo = new ArrayDeque<>( 100);
      for( Integer id : groupOrCircleIds) {
         if( !IdUtilAuth.isNull( id)) {
            toDo.addLast( intern( id));
         }
      }
      while( !toDo.isEmpty()) {
         Integer id = toDo.pop();
         if( !result.add( id)) {
            continue;
         }
         Set<XmAuthRelUser2GroupPO> relationsFrom = findAuthorizedRelationsFrom( id);
         for( XmAuthRelUser2GroupPO rel : relationsFrom) {
            toDo.addLast( intern( IdUtilAuthPO.fromAsPO( rel)));
         }
      }
      return result;
   }

   @Override
   public List<XmAuthGroupPO> findMemberGroups( Integer circleId) {
      Set<Integer> memberIds = findMembers( Collections.singleton( circleId));
      return findGroups( memberIds);
   }

   @Override
   public List<XmAuthUserPO> findMemberUsers( Integer groupOrCircleId) {
      return findMemberUsers( Collections.singleton( groupOrCircleId));
   }

   @Override
   public List<XmAuthUserPO> findMemberUsers( Collection<Integer> groupOrCircleIds) {
      Set<Integer> memberIds = findMembers( groupOrCircleIds);
      return findUsers( memberIds);
   }

   @Override
   public List<Integer> findMemberManagers( Integer groupOrCircleId) {
      List<Integer> managerIds = CollectionUtil.newList( 0);
      Set<XmAuthRelAdmin2GroupPO> adminRelPOs = findAdministrationRelationsFrom( groupOrCircleId);
      for( XmAuthRelAdmin2GroupPO adminRelPO : adminRelPOs) {
         managerIds.add( IdUtilAuthPO.fromAsPO( adminRelPO));
      }
      return managerIds;
   }

   @Override
   public List<XmAuthUserPO> findUsers( Collection<Integer> userIds) {
      Map<Integer, XmAuthUserGroupOrCirclePO> pos = XmAuthUserGroupOrCirclePODao.INSTANCE.find( this.em, userIds);
      List<XmAuthUserPO> userPOs = CollectionUtil.newList( pos.size());
      for( XmAuthUserGroupOrCirclePO po : pos.values()) {
         if( po instanceof XmAuthUserPO) {
            userPOs.add( (XmAuthUserPO) po);
         }
      }
      return userPOs;
   }

   @Override
   public List<XmAuthGroupPO> findGroups( Collection<Integer> groupIds) {
      Map<Integer, XmAuthUserGroupOrCirclePO> pos = XmAuthUserGroupOrCirclePODao.INSTANCE.find( this.em, groupIds);
      List<XmAuthGroupPO> groupPOs = CollectionUtil.newList( pos.size());
      for( XmAuthUserGroupOrCirclePO po : pos.values()) {
         if( po instanceof XmAuthGroupPO) {
            groupPOs.add( (XmAuthGroupPO) po);
         }
      }
      return groupPOs;
   }

   @Override
   public List<XmAuthUserPO> findAllUsers() {
      return new XmAuthUserPODao().getAll( this.em);
   }

   @Override
   public List<XmAuthGroupPO> findAllGroups() {
      return new XmAuthGroupPODao().getAll( this.em);
   }

   @Override
   public List<XmAuthCirclePO> findAllCircles() {
      return new XmAuthCirclePODao().getAll( this.em);
   }

   @Override
   public List<XmAuthUserGroupOrCirclePO> findAllAuthorized() {
      return new XmAuthUserGroupOrCirclePODao().getAll( this.em);
   }

   @Override
   public boolean isSystemUserOrGroupOrCircle( XmAuthUserGroupOrCirclePO user) {
      if( user == null) {
         return false;
      }
      String name = user.getName();
      if( user instanceof XmAuthUserPO) {
         String domain = ((XmAuthUserPO) user).getDomain();
         if( name.equals( "EXAMScheduledImport") && domain.equals( "SYSTEM")) {
            return true;
         }
         if( name.equals( "EXAMGenerator") && domain.equals( "SYSTEM")) {
            return true;
         }
      } else if( user instanceof XmAuthGroupPO) {
         if( ExamServerSharedConstants.isSystemGroupName( name)) {
            return true;
         }
      } else if( user instanceof XmAuthCirclePO) {
         if( ExamServerSharedConstants.isSystemCircleName( name)) {
            return true;
         }
      }
      return false;
   }

   @Override
   public List<XmSoftLockPO> findSoftLocksOfUser( Integer userId) {
      Query query = this.em.createNamedQuery( "XmSoftLockPO.byUser");
      query.setParameter( "userId", userId);
      List<XmSoftLockPO> resultList = query.getResultList();
      return resultList;
   }

   @Override
   public XmSoftLockPO findSoftLock( IdObjBranch id) {
      if( !isVisible( Long.valueOf( id.getElementId()))) {
         return null;
      }
      return XmSoftLockPODao.INSTANCE.find( this.em, id);
   }

   /**
    * Loads locks without any visibility check.
    */
   protected Map<IdObjBranch, XmSoftLockPO> findSoftLockById( Collection<IdObjBranch> softLockIds) {
      return XmSoftLockPODao.INSTANCE.find( this.em, softLockIds);
   }

   @Override
   public Map<Long, XmSoftLockPO> findSoftLock( Collection<IdObjBranch> softLockIds) {
      Map<IdObjBranch, XmSoftLockPO> map = findSoftLockById( softLockIds);
      Map<Long, XmSoftLockPO> result = CollectionUtil.newMap( map.size());
      for( Map.Entry<IdObjBranch, XmSoftLockPO> entry : map.entrySet()) {
         IdObjBranch key = entry.getKey();
         Long id = IdUtilPO.asPO( key);
         XmSoftLockPO softLock = entry.getValue();
         result.put( id, softLock);
      }
      return result;
   }

   @Override
   public void filterSoftLocks( Map<Long, XmSoftLockPO> softLocks, String clientUuid, int clientUser, Map<Long, IFullNameFetcher> fnFetchers) {
      Set<String> elementNames = CollectionUtil.newSet( 0);
      Set<String> userNames = CollectionUtil.newSet( 0);
      Iterator<Map.Entry<Long, XmSoftLockPO>> it = softLocks.entrySet().iterator();
      while( it.hasNext()) {
         Map.Entry<Long, XmSoftLockPO> entry = it.next();
         XmSoftLockPO softLock = entry.getValue();
         if( Checks.isNull( softLock)  || SoftLockUtil.isExpired( softLock.getExtendedAt())) {
            it.remove();
            continue;
         }
         if( (clientUser == softLock.getUserId()) && clientUuid.equals( softLock.getCreatedByClient())) {
               continue;
         }
         IFullNameFetcher iFullNameFetcher = Checks.requireNonNull( fnFetchers.get( entry.getKey()));
         elementNames.add (iFullNameFetcher.fullName());
         XmAuthUserPO userPO = getUser( softLock.getUserId());
         userNames.add( UserUtil.getFullName( userPO));
         it.remove();
      }
      if( !elementNames.isEmpty()) {
         throw new SoftLockException( elementNames, userNames);
      }
   }

   /**
    * Caches relations whose to-side is the given group or circle, that is its direct members. The
    * set filled from CollectionUtil.getSet is what later calls find under the key, even when it is
    * empty.
    */
   private Set<XmAuthRelUser2GroupPO> cacheAuthorizedRelationsTo( Integer groupOrCircleId) {
      Set<XmAuthRelUser2GroupPO> resultList = this.cachedAuthRelsByTo.get( groupOrCircleId);
      if( resultList != null) {
         return resultList;
      }
      Query query =  this.em.createNamedQuery( "XmAuthRelUser2GroupPO.byTo");
      query.setParameter( "circleId", groupOrCircleId);
      List<XmAuthRelUser2GroupPO> queryResult = query.getResultList();
      Set<XmAuthRelUser2GroupPO> cache = CollectionUtil.getSet( this.cachedAuthRelsByTo, groupOrCircleId, 0);
      cache.addAll( queryResult);
      return cache;
   }

   /**
    * Caches relations whose from-side is the given user or group, that is the groups and circles
    * it directly belongs to. Unlike the to-side query, it carries the Hibernate cacheable hint.
    */
   private Set<XmAuthRelUser2GroupPO> cacheAuthorizedRelationsFrom( Integer userOrGroupId) {
      Set<XmAuthRelUser2GroupPO> resultList = this.cachedAuthRelsByFrom.get( userOrGroupId);
      if( resultList != null) {
         return resultList;
      }
      Query query = this.em.createNamedQuery( "XmAuthRelUser2GroupPO.byFrom");
      query.setParameter( "userId", userOrGroupId);
      query.setHint( "org.hibernate.cacheable", Boolean.TRUE);
      List<XmAuthRelUser2GroupPO> queryResult = query.getResultList();
      Set<XmAuthRelUser2GroupPO> cachelist = CollectionUtil.getSet( this.cachedAuthRelsByFrom, userOrGroupId, 0);
      cachelist.addAll( queryResult);
      return cachelist;
   }

   /**
    * Caches administration relations pointing at the given group or circle, whose from-ids are its
    * administrators.
    */
   private Set<XmAuthRelAdmin2GroupPO> cacheAdministrationRelationsTo( Integer groupOrCircleId) {
      Set<XmAuthRelAdmin2GroupPO> resultList = this.cachedAdminRelsByTo.get( groupOrCircleId);
      if( resultList != null) {
         return resultList;
      }
      Query query =  this.em.createNamedQuery( "XmAuthRelAdmin2GroupPO.byTo");
      query.setParameter( "circleId", groupOrCircleId);
      List<XmAuthRelAdmin2GroupPO> queryResult = query.getResultList();
      Set<XmAuthRelAdmin2GroupPO> cachelist = CollectionUtil.getSet( this.cachedAdminRelsByTo, groupOrCircleId, 0);
      cachelist.addAll( queryResult);
      return cachelist;
   }

   /**
    * Caches administration relations whose from-side is the given user or group, whose to-ids are
    * the groups and circles it administers.
    */
   private Set<XmAuthRelAdmin2GroupPO> cacheAdministrationRelationsFrom( Integer userOrGroupId) {
      Set<XmAuthRelAdmin2GroupPO> resultList = this.cachedAdminRelsByFrom.get( userOrGroupId);
      if( resultList != null) {
         return resultList;
      }
      Query query = this.em.createNamedQuery( "XmAuthRelAdmin2GroupPO.byFrom");
      query.setParameter( "userId", userOrGroupId);
      query.setHint( "org.hibernate.cacheable", Boolean.TRUE);
      List<XmAuthRelAdmin2GroupPO> queryResult = query.getResultList();
      Set<XmAuthRelAdmin2GroupPO> cachelist = CollectionUtil.getSet( this.cachedAdminRelsByFrom, userOrGroupId, 0);
      cachelist.addAll( queryResult);
      return cachelist;
   }

   @Override
   public XmAuthRelAdmin2GroupPO findAdministrationRelation( Integer userOrGroupId, Integer groupOrCircleId) {
      if( IdUtilAuth.isNull( userOrGroupId) || IdUtilAuth.isNull( groupOrCircleId)){
         return null;
      }
      Set<XmAuthRelAdmin2GroupPO> byFrom = this.cachedAdminRelsByFrom.get( userOrGroupId);
      if( byFrom != null) {
         for( XmAuthRelAdmin2GroupPO rel : byFrom) {
            if( rel.getId().getToId() == groupOrCircleId.intValue()) {
               return rel;
            }
         }
         return null;
      }
      Set<XmAuthRelAdmin2GroupPO> byTo = this.cachedAdminRelsByTo.get( groupOrCircleId);
      if( byTo != null) {
         for( XmAuthRelAdmin2GroupPO rel : byTo) {
            if( rel.getId().getFromId() == userOrGroupId.intValue()) {
               return rel;
            }
         }
         return null;
      }
      Query query = this.em.createNamedQuery( "XmAuthRelAdmin2GroupPO.by");
      query.setParameter( "userId", userOrGroupId);
      query.setParameter( "circleId", groupOrCircleId);
      try {
         return (XmAuthRelAdmin2GroupPO) query.getSingleResult();
      } catch( NoResultException e) {
         e.getClass();
      }
      return null;
   }

   @Override
   public Set<XmAuthRelAdmin2GroupPO> findAdministrationRelationsTo( Integer userOrGroupId) {
      if( IdUtilAuth.isNull( userOrGroupId)) {
         return Collections.emptySet();
      }
      return cacheAdministrationRelationsFrom( userOrGroupId);
   }

   @Override
   public Set<XmAuthRelAdmin2GroupPO> findAdministrationRelationsFrom( Integer groupOrCircleId) {
      if( IdUtilAuth.isNull( groupOrCircleId)) {
         return Collections.emptySet();
      }
      return cacheAdministrationRelationsTo( groupOrCircleId);
   }

   @Override
   public XmAuthRelUser2GroupPO findAuthorizedRelation( Integer userOrGroupId, Integer groupOrCircleId) {
      if( IdUtilAuth.isNull( userOrGroupId) || IdUtilAuth.isNull( groupOrCircleId)){
         return null;
      }
      Set<XmAuthRelUser2GroupPO> byFrom = this.cachedAuthRelsByFrom.get( userOrGroupId);
      if( byFrom != null) {
         for( XmAuthRelUser2GroupPO rel : byFrom) {
            if( rel.getId().getToId() == groupOrCircleId.intValue()) {
               return rel;
            }
         }
         return null;
      }
      Set<XmAuthRelUser2GroupPO> byTo = this.cachedAuthRelsByTo.get( groupOrCircleId);
      if( byTo != null) {
         for( XmAuthRelUser2GroupPO rel : byTo) {
            if( rel.getId().getFromId() == userOrGroupId.intValue()) {
               return rel;
            }
         }
         return null;
      }
      Query query = this.em.createNamedQuery( "XmAuthRelUser2GroupPO.by");
      query.setParameter( "userId", userOrGroupId);
      query.setParameter( "circleId", groupOrCircleId);
      try {
         return  (XmAuthRelUser2GroupPO) query.getSingleResult();
      } catch( NoResultException e) {
         e.getClass();
      }
      return null;
   }

   @Override
   public Set<XmAuthRelUser2GroupPO> findAuthorizedRelationsTo( Integer userOrGroupId) {
      if( IdUtilAuth.isNull( userOrGroupId)) {
         return Collections.emptySet();
      }
      return cacheAuthorizedRelationsFrom( userOrGroupId);
   }

   @Override
   public Set<XmAuthRelUser2GroupPO> findAuthorizedRelationsFrom( Integer groupOrCircleId) {
      if( IdUtilAuth.isNull( groupOrCircleId)) {
         return Collections.emptySet();
      }
      return cacheAuthorizedRelationsTo( groupOrCircleId);
   }

   @Override
   public List<XmAuthRelUser2ElementPO> findAssignedRightsOfUser( Integer userGroupOrCircleId) {
      if( IdUtilAuth.isNull( userGroupOrCircleId)) {
         return Collections.emptyList();
      }
      Query query =  this.em.createNamedQuery( "XmAuthRelUser2ElementPO.byUser");
      query.setParameter( "userId", userGroupOrCircleId);
      List<XmAuthRelUser2ElementPO> resultList = query.getResultList();
      return resultList;
   }

   @Override
   public List<XmAuthRelUser2ElementPO> findAssignedRightsOfElement( Long elementId) {
      if( IdUtil.isNull( elementId)) {
         return Collections.emptyList();
      }
      Query query =  this.em.createNamedQuery( "XmAuthRelUser2ElementPO.byElement");
      query.setParameter( "elementId", elementId);
      List<XmAuthRelUser2ElementPO> resultList = query.getResultList();
      return resultList;
   }

   @Override
   public XmAuthRelUser2ElementPO findAssignedRight( AuthRight right, int userGroupOrCircleId, long elementId) {
      Query query = this.em.createNamedQuery( "XmAuthRelUser2ElementPO.by");
      query.setParameter( "rightKind", Character.valueOf( right.getLiteral().charAt( 0)));
      query.setParameter( "userId", Integer.valueOf( userGroupOrCircleId));
      query.setParameter( "elementId", Long.valueOf( elementId));
      List<XmAuthRelUser2ElementPO> resultList = query.getResultList();
      if( resultList.isEmpty()) {
         return null;
      }
      return resultList.get( 0);
   }

   @Override
   public void clearCaches() {
      this.groupAndCirclesCurrent = null;
      this.groupAndCirclesManageable = null;
      this.currentUserHasUnlimitedRights = null;
      this.currentIdsForRightChecks = null;
      this.cachedAuthRelsByFrom .clear();
      this.cachedAuthRelsByTo.clear();
      this.cachedAdminRelsByFrom.clear();
      this.cachedAdminRelsByTo.clear();
      this.cachedAssignedRightsAtElement .clear();
   }

   @Override
	public Set<XmAuthRelDomain2CirclePO> findModelDomainsOfUserOrGroup( Integer userOrGroupId) {
   	Set<Integer> membershipIds = findMembership( userOrGroupId);
      Map<Integer, XmAuthUserGroupOrCirclePO> pos = XmAuthUserGroupOrCirclePODao.INSTANCE.find( this.em, membershipIds);
      List<Integer> circleIds = CollectionUtil.newList( pos.size());
      for( XmAuthUserGroupOrCirclePO po : pos.values()) {
         if( po instanceof XmAuthCirclePO) {
            circleIds.add( IdUtilAuthPO.asPO( po));
         }
      }
		Set<XmAuthRelDomain2CirclePO> resultSet = CollectionUtil.newSet( 0);
		for( Integer circleId : circleIds) {
			resultSet.addAll( findModelDomainsOfCircle( circleId));
		}
	   return resultSet;
	}

	/**
	 * Alle Gruppen und Kreise, in den der Benutzer oder die Gruppe direkt oder über eine direkte Elterngruppe Administrator ist.
	 * @param userOrGroupId Benutzer oder Gruppe
	 * @return Ids der verwaltbaren Gruppen und Kreise
	 */
	private Set<Integer> getManageableGroupOrCircleIds( Integer userOrGroupId) {
		Set<Integer> manageableGroupOrCircleIds = new HashSet<>();
			// Takes the to-ids of the administration relations whose from-side is this user or
			// group, that is what it manages itself.
			Set<XmAuthRelAdmin2GroupPO> manageableByMyself = findAdministrationRelationsTo( userOrGroupId);
			manageableGroupOrCircleIds.addAll( IdUtilAuthPO.adminRelToIdAsPOSet1( manageableByMyself));
			
			// Uses the direct parents only; grandparents' administration relations are not
			// followed.
			Set<XmAuthRelUser2GroupPO> parentGroups = findAuthorizedRelationsTo( userOrGroupId);
			for( XmAuthRelUser2GroupPO parent : parentGroups) {
				Set<XmAuthRelAdmin2GroupPO> manageable = findAdministrationRelationsTo( IdUtilAuthPO.toAsPO( parent));
				manageableGroupOrCircleIds.addAll( IdUtilAuthPO.adminRelToIdAsPOSet1( manageable));
			}
		return manageableGroupOrCircleIds;
	}
}
