package de.vw.exam.server.data.design.po.authorization;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;

/** A user (U), group (G) or circle (C). */
@Entity
@Table(name = "XM_AUTH")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "DISCR", discriminatorType = DiscriminatorType.CHAR)
@DiscriminatorValue("-") // never stored; Hibernate requires a value for the root of a CHAR discriminator
@NamedQuery(name = "XmAuthUserGroupOrCirclePO.byNameAndDomain",
		query = "SELECT a FROM XmAuthUserGroupOrCirclePO a WHERE a.discr = :discr AND a.name IN (:userName)"
				+ " AND COALESCE(a.domain, '') = COALESCE(:theDomain, '')")
public abstract class XmAuthUserGroupOrCirclePO {

	/**
	 * Feature numbers are bit positions in changedFeatures; subclasses continue from 4, and an int
	 * holds positions 0 to 31.
	 */
	private static final int FEATURE_ID = 0;
	private static final int FEATURE_NAME = 1;
	private static final int FEATURE_DESCRIPTION = 2;
	private static final int FEATURE_DOMAIN = 3;

	@Id
	private int id;
	/** the discriminator, read only for the queries */
	@Column(name = "DISCR", insertable = false, updatable = false)
	private char discr;
	private String name;
	private String description;
	private String domain;

	@Transient
	private boolean recording;
	/** bit i is set when feature i changed while recording */
	@Transient
	private int changedFeatures;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		// Marked before the assignment, and marked even when the new value equals the old one.
		changed(FEATURE_ID);
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		changed(FEATURE_NAME);
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		changed(FEATURE_DESCRIPTION);
		this.description = description;
	}

	/** @return the domain of a user, null for groups and circles */
	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		changed(FEATURE_DOMAIN);
		this.domain = domain;
	}

	public boolean isUser() {
		return this instanceof XmAuthUserPO;
	}

	public boolean isUserGroup() {
		return this instanceof XmAuthGroupPO;
	}

	public boolean isUserCircle() {
		return this instanceof XmAuthCirclePO;
	}

	/** From now on each setter records its feature. */
	public void startRecording() {
		// Clears earlier marks. No method of this class turns recording off again.
		recording = true;
		changedFeatures = 0;
	}

	public boolean isRecording() {
		return recording;
	}

	public boolean isChangedFeature(int feature) {
		// e.g. FEATURE_NAME = 1 tests the mask 2.
		return (changedFeatures & (1 << feature)) != 0;
	}

	protected void changed(int feature) {
		if (recording) {
			changedFeatures |= 1 << feature;
		}
	}

	@Override
	public boolean equals(Object obj) {
		// The same id in a different subclass is unequal, so a user and a group with id 5 differ;
		// hashCode is the id itself.
		return obj != null && obj.getClass() == getClass() && ((XmAuthUserGroupOrCirclePO) obj).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
