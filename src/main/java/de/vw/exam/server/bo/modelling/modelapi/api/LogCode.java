/*
 * Declares TIME, the module's only log code, as an ILogCode constant.
 */
package de.vw.exam.server.bo.modelling.modelapi.api;

import de.vw.exam.server.shared.common.log.ILogCode;

public enum LogCode implements ILogCode {
	TIME
}
