/*
 * Builds new persistence objects for sessions, users, groups, circles and the relations between
 * them from plain values, filling each through its setters and returning it without storing it.
 * Relation objects get one composite id object that holds both ends of the relation. The
 * user-to-element key can also be built on its own through createIdUserElementRelation.
 */
package de.vw.exam.server.bo.authorization.create;

import de.vw.exam.server.bo.authorization.api.AdditionalUserProps;
import de.vw.exam.server.data.design.po.authorization.XmAuthCirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthGroupPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelAdmin2GroupPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelDomain2CirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelUser2ElementPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelUser2GroupPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserPO;
import de.vw.exam.server.data.design.po.authorization.XmSessionPO;
import de.vw.exam.server.data.design.po.types.IdDomainCircleRelation;
import de.vw.exam.server.data.design.po.types.IdObjectRelation;
import de.vw.exam.server.data.design.po.types.IdUserElementRelation;
import de.vw.exam.shared.ws1.basetypes.AuthRight;
import de.vw.exam.shared.ws1.basetypes.AuthRole;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.Collection;
import java.util.Date;

public class AuthorizationPOFactory {

  /**
   * The private constructor leaves the class usable only through its static methods.
   */
  private AuthorizationPOFactory() {
    // no instance
  }

  /**
   * Session for a fresh login: the login time is also used as the refreshed time, so both start
   * equal, and no script id is set.
   */
  public static XmSessionPO createSessionPO(String sessionId,
                                            String locale, String clientUuid,
                                            int userId, Date loginTime) {
    XmSessionPO sessionPO = new XmSessionPO();
    sessionPO.setSessionId(sessionId);
    sessionPO.setClientProcessUuid(clientUuid);
    sessionPO.setLocale(locale);
    sessionPO.setLoginTime(loginTime);
    sessionPO.setRefreshedTime(loginTime);
    sessionPO.setUserId(userId);
    return sessionPO;
  }

  /**
   * Builds a session under a new id that takes the client process uuid, locale and user id from
   * other; other must not be null. Both login and refreshed time become refreshTime, so the login
   * time of other is not carried over.
   */
  public static XmSessionPO createSessionPO(String sessionId, XmSessionPO other, Date refreshTime, String scriptId) {
    XmSessionPO xmSessionPO = new XmSessionPO();
    xmSessionPO.setSessionId(sessionId);
    xmSessionPO.setClientProcessUuid(other.getClientProcessUuid());
    xmSessionPO.setLocale(other.getLocale());
    xmSessionPO.setLoginTime(refreshTime);
    xmSessionPO.setRefreshedTime(refreshTime);
    xmSessionPO.setUserId(other.getUserId());
    // The script id is stored only after conversion through IdUtil.asPO.
    xmSessionPO.setScriptId(IdUtil.asPO(scriptId));
    return xmSessionPO;
  }

  /**
   * userName must not be null, since it is lowercased unconditionally; a null domain leaves the
   * domain unset. For example, "JDoe" in domain "corp" is stored as name "jdoe" and domain "CORP".
   */
  public static XmAuthUserPO createUser(int id, String userName, String domain, AdditionalUserProps userProps, Collection<AuthRole> roles) {
    XmAuthUserPO xmAuthUserPO = new XmAuthUserPO();
    // -- identification data --
    xmAuthUserPO.setId(id);
    xmAuthUserPO.setName(userName.toLowerCase());
    if (domain != null) {
      xmAuthUserPO.setDomain(domain.toUpperCase());
    }
    // Personal data is filled only when userProps is given; without it these fields stay as a new
    // XmAuthUserPO has them.
    if( userProps!=null ) {
      xmAuthUserPO.setForeName(userProps.getFirstname());
      xmAuthUserPO.setLastName(userProps.getLastname());
      xmAuthUserPO.setEmail(userProps.getMail());
      xmAuthUserPO.setDepartment(userProps.getDepartment());
      xmAuthUserPO.setCompany(userProps.getCompany());
    }
    
    // -- security profile --
    xmAuthUserPO.setRoles(AuthRole.getEnumeratorClass().copyOf(roles));

    return xmAuthUserPO;
  }

  public static XmAuthGroupPO createUserGroup(int id, String groupName, String description, int circleId) {
    XmAuthGroupPO xmAuthGroupPO = new XmAuthGroupPO();
    xmAuthGroupPO.setId(id);
    xmAuthGroupPO.setName(groupName);
    xmAuthGroupPO.setDescription(description);
    // The circle id is stored as its decimal string, so circle 42 becomes "42".
    xmAuthGroupPO.setCircleId(String.valueOf(circleId));
    return xmAuthGroupPO;
  }

  public static XmAuthCirclePO createUserCircle(int id, String circleName, String description) {
    XmAuthCirclePO xmAuthCirclePO = new XmAuthCirclePO();
    xmAuthCirclePO.setId(id);
    xmAuthCirclePO.setName(circleName);
    xmAuthCirclePO.setDescription(description);
    return xmAuthCirclePO;
  }

  
  /**
   * The relation lives entirely in the composite id: fromId holds the user or group and toId holds
   * the group or circle.
   */
  public static XmAuthRelUser2GroupPO createXmAuthRelUser2GroupPO(int fromUserOrGroupId, int toGroupOrCircleId) {
    XmAuthRelUser2GroupPO xmAuthRelUser2GroupPO = new XmAuthRelUser2GroupPO();
    IdObjectRelation id = new IdObjectRelation();
    id.setFromId(fromUserOrGroupId);
    id.setToId(toGroupOrCircleId);
    xmAuthRelUser2GroupPO.setId(id);
    return xmAuthRelUser2GroupPO;
  }
  
  /**
   * Same from/to id layout as the user-to-group relation, but stored as an admin relation object.
   */
  public static XmAuthRelAdmin2GroupPO createXmAuthRelAdmin2GroupPO(int fromUserOrGroupId, int toGroupOrCircleId) {
    XmAuthRelAdmin2GroupPO xmAuthRelAdmin2GroupPO = new XmAuthRelAdmin2GroupPO();
    IdObjectRelation id = new IdObjectRelation();
    id.setFromId(fromUserOrGroupId);
    id.setToId(toGroupOrCircleId);
    xmAuthRelAdmin2GroupPO.setId(id);
    return xmAuthRelAdmin2GroupPO;
  }
  
  /**
   * Builds its key through createIdUserElementRelation, so the relation object and a standalone
   * key use the same field mapping.
   */
  public static XmAuthRelUser2ElementPO createXmAuthRelUser2ElementPO(AuthRight right, int userOrGroupId, long elementId) {
    IdUserElementRelation id = createIdUserElementRelation(right, userOrGroupId, elementId);
    XmAuthRelUser2ElementPO xmAuthRelUser2ElementPO = new XmAuthRelUser2ElementPO();
    xmAuthRelUser2ElementPO.setId(id);
    return xmAuthRelUser2ElementPO;
  }

  /**
   * The composite key combines the right, the user or group id and the element id, which is a long
   * while the user or group id is an int.
   */
  public static IdUserElementRelation createIdUserElementRelation(AuthRight right, int userOrGroupId, long elementId) {
    IdUserElementRelation id = new IdUserElementRelation();
    id.setAuthority(right);
    id.setElementId(elementId);
    id.setUserOrGroupId(userOrGroupId);
    return id;
  }

  /**
   * The model domain id is a long and the circle id an int; both go into the composite id.
   */
  public static XmAuthRelDomain2CirclePO createXmAuthRelDomain2CirclePO(long modelDomainId, int circleId) {
    XmAuthRelDomain2CirclePO xmAuthRelDomain2CirclePO = new XmAuthRelDomain2CirclePO();
    IdDomainCircleRelation id = new IdDomainCircleRelation();
    id.setFromDomainId(modelDomainId);
    id.setToCircleId(circleId);
    xmAuthRelDomain2CirclePO.setId(id);
    return xmAuthRelDomain2CirclePO;
  }

}
