package de.vw.exam.server.data.design.po.authorization.devel;

import de.vw.exam.server.data.design.po.authorization.XmAuthUserGroupOrCirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserPO;
import de.vw.exam.shared.ws1.basetypes.devel.UserBaseUtil;

public class UserUtil {

	private UserUtil() {
		// no instance
	}

	/** @return {@code Fore Last (DOMAIN\name)} for a user, the name for a group or circle */
	public static String getFullName(XmAuthUserGroupOrCirclePO po) {
		String account = UserBaseUtil.getFullName(po.getName(), po.getDomain());
		if (!(po instanceof XmAuthUserPO)) {
			return account;
		}
		XmAuthUserPO user = (XmAuthUserPO) po;
		// Null names count as empty, and trim drops the lone space, so a fore name "Ann" with no
		// last name gives "Ann".
		String person = (nonNull(user.getForeName()) + " " + nonNull(user.getLastName())).trim();
		// With neither name set, only the account is returned, without empty brackets.
		return person.isEmpty() ? account : person + " (" + account + ")";
	}

	/** @return kind, name and id for the log, e.g. {@code User 'DOMAIN\name' (id 5)} */
	public static String getSyslog(XmAuthUserGroupOrCirclePO po) {
		// Anything that is neither user nor group is logged as a circle.
		String kind = po.isUser() ? "User" : po.isUserGroup() ? "Group" : "Circle";
		return kind + " '" + UserBaseUtil.getFullName(po.getName(), po.getDomain()) + "' (id " + po.getId() + ")";
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}
}
