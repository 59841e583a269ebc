/*
 * The user entity in the shared XM_AUTH table, with discriminator U, adding name, mail,
 * department, company and roles. Each setter first sets its feature bit through the inherited
 * tracking, which counts only while recording is on. Roles are stored as a string of first letters
 * and read back as an EnumSet by matching each role's first letter.
 */
package de.vw.exam.server.data.design.po.authorization;

import de.vw.exam.shared.ws1.basetypes.AuthRole;

import java.util.EnumSet;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.NamedQuery;

/**
 * byAdminRole selects users whose role letters contain A, so it depends on the letter encoding
 * below.
 */
@Entity
@DiscriminatorValue("U")
@NamedQuery(name = "XmAuthUserPO.byAdminRole", query = "SELECT u FROM XmAuthUserPO u WHERE u.roles LIKE '%A%'")
public class XmAuthUserPO extends XmAuthUserGroupOrCirclePO {

	/**
	 * Bits 4 to 9 continue the base class bits 0 to 3 in the same int. FEATURE_ROLES is public so
	 * callers can test it with isChangedFeature.
	 */
	private static final int FEATURE_FORE_NAME = 4;
	private static final int FEATURE_LAST_NAME = 5;
	private static final int FEATURE_EMAIL = 6;
	private static final int FEATURE_DEPARTMENT = 7;
	private static final int FEATURE_COMPANY = 8;
	public static final int FEATURE_ROLES = 9;

	private String foreName;
	private String lastName;
	private String email;
	private String department;
	private String company;
	/** the first letters of the roles, e.g. "UA" */
	private String roles;

	public String getForeName() {
		return foreName;
	}

	public void setForeName(String foreName) {
		changed(FEATURE_FORE_NAME);
		this.foreName = foreName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		changed(FEATURE_LAST_NAME);
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		changed(FEATURE_EMAIL);
		this.email = email;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		changed(FEATURE_DEPARTMENT);
		this.department = department;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		changed(FEATURE_COMPANY);
		this.company = company;
	}

	/** @return a new set of the roles */
	public EnumSet<AuthRole> getRoles() {
		EnumSet<AuthRole> result = EnumSet.noneOf(AuthRole.class);
		for (AuthRole role : AuthRole.values()) {
			// A role counts when its first letter occurs anywhere in the string, so roles sharing
			// a first letter are all returned together. A null string gives an empty set.
			if (roles != null && roles.indexOf(role.name().charAt(0)) >= 0) {
				result.add(role);
			}
		}
		return result;
	}

	public void setRoles(EnumSet<AuthRole> roles) {
		changed(FEATURE_ROLES);
		// An empty set stores an empty string, not null, which reads back as an empty set. Roles U
		// and A give "UA" or "AU", following the set's iteration order.
		StringBuilder letters = new StringBuilder();
		for (AuthRole role : roles) {
			letters.append(role.name().charAt(0));
		}
		this.roles = letters.toString();
	}
}
