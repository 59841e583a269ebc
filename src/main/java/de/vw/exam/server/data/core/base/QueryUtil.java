package de.vw.exam.server.data.core.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class QueryUtil {

	private QueryUtil() {
		// no instance
	}

	/** @return the values in parts of at most size values, e.g. for the parameter list of an IN clause */
	public static <T> List<List<T>> partition(Collection<T> values, int size) {
		// Copies the input, so the parts are views of this private list. size must be at least 1;
		// e.g. 5 values with size 2 give 2, 2, 1.
		List<T> all = new ArrayList<>(values);
		List<List<T>> result = new ArrayList<>();
		for (int from = 0; from < all.size(); from += size) {
			result.add(all.subList(from, Math.min(from + size, all.size())));
		}
		return result;
	}
}
