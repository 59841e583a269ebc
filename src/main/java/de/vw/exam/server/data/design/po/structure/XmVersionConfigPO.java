package de.vw.exam.server.data.design.po.structure;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

/** A version configuration; it is itself an element of the model tree. */
@Entity
@Table(name = "XM_VERSION_CONFIG")
public class XmVersionConfigPO {

	public enum ConfigKind {
		NON_VERSIONED, MODEL_CONFIG, RELEASE_CONFIG
	}

	@Id
	private Long id;
	/**
	 * Stored by constant name, so renaming a constant breaks stored rows, while reordering does
	 * not.
	 */
	@Enumerated(EnumType.STRING)
	private ConfigKind configKind;
	/** the test suite of a release configuration */
	private Long testSuiteId;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public ConfigKind getConfigKind() {
		return configKind;
	}

	public void setConfigKind(ConfigKind configKind) {
		this.configKind = configKind;
	}

	public Long getTestSuiteId() {
		return testSuiteId;
	}

	public void setTestSuiteId(Long testSuiteId) {
		this.testSuiteId = testSuiteId;
	}
}
