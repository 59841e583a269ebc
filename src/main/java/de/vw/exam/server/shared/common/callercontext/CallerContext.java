package de.vw.exam.server.shared.common.callercontext;

import java.util.HashMap;
import java.util.Map;

/** The data of this thread's caller, filled by the caller. */
public class CallerContext {

	/**
	 * Each thread gets its own context, created on first access.
	 */
	private static final ThreadLocal<CallerContext> DATA = ThreadLocal.withInitial(CallerContext::new);

	/**
	 * Not synchronized; only the owning thread uses it.
	 */
	private final Map<Long, VersionPicker> id2Picker = new HashMap<>();

	public static CallerContext getData() {
		return DATA.get();
	}

	/** @return picker id → the version the client works on */
	public Map<Long, VersionPicker> getId2Picker() {
		return id2Picker;
	}

}
