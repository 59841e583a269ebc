package de.vw.exam.server.data.design.po;

/** The id pools; each has one row in {@link XmIdGeneratorPO}. */
public enum IdGeneratorPoolConfig {
	/** ids of users, groups and circles */
	ID_USER_GROUP_CIRCLE
}
