/*
 * Codes for syslog entries on changed users, groups, circles and rights.
 */
package de.vw.exam.server.shared.common.log;

public enum SyslogCode implements ILogCode {
	MODIFY_USER,
	MODIFY_GROUP,
	MODIFY_CIRCLE,
	MODIFY_RIGHTS
}
