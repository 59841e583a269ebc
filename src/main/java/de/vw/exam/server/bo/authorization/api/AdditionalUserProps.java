/*
 * An immutable, serializable holder of a user's first name, last name, mail address, department
 * and company. The constructor sets all five final fields once, and the getters only return them.
 */
package de.vw.exam.server.bo.authorization.api;

import java.io.Serializable;

/** Further data of a user. */
public class AdditionalUserProps implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String firstname;
	private final String lastname;
	private final String mail;
	private final String department;
	private final String company;

	/**
	 * Takes the values as given without checks, so any of them may be null or empty.
	 */
	public AdditionalUserProps(String firstname, String lastname, String mail, String department, String company) {
		this.firstname = firstname;
		this.lastname = lastname;
		this.mail = mail;
		this.department = department;
		this.company = company;
	}

	public String getFirstname() {
		return firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public String getMail() {
		return mail;
	}

	public String getDepartment() {
		return department;
	}

	public String getCompany() {
		return company;
	}
}
