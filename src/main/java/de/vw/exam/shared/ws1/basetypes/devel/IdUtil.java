package de.vw.exam.shared.ws1.basetypes.devel;

import java.util.ArrayList;
import java.util.List;

public class IdUtil {

	/** The id that stands for no element. */
	public static final Long NULLID_PO = Long.valueOf(0L);

	private IdUtil() {
		// no instance
	}

	/**
	 * Both null and 0 (NULLID_PO) mean no element.
	 */
	public static boolean isNull(Long id) {
		return (id == null) || (id.longValue() == 0L);
	}

	public static Long asPO(String id) {
		if ((id == null) || id.isEmpty()) {
			return null;
		}
		// Non-numeric text throws NumberFormatException; null or empty text gives null.
		return Long.valueOf(id);
	}

	/** @return a mutable list with the id, empty for null */
	public static List<Long> asPOList0(Long id) {
		List<Long> result = new ArrayList<>(1);
		if (id != null) {
			result.add(id);
		}
		return result;
	}
}
