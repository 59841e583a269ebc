package de.vw.exam.server.shared.common.log;

/** Marks the code of a log entry. */
public interface ILogCode {
}
