package de.vw.exam.shared.ecore.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.Nullable;

public class CollectionUtil {

	private CollectionUtil() {
		// no instance
	}

	/**
	 * size is the initial capacity, not a limit.
	 */
	public static <K, V> Map<K, V> newMap(int size) {
		return new HashMap<>(size);
	}

	public static <T> Set<T> newSet(int size) {
		return new HashSet<>(size);
	}

	public static <T> Set<T> newSet(Collection<? extends T> values) {
		return new HashSet<>(values);
	}

	public static <T> List<T> newList(int size) {
		return new ArrayList<>(size);
	}

	public static <T> List<T> newList(Collection<? extends T> values) {
		return new ArrayList<>(values);
	}

	/** @return the set of the key; a new one is created and stored if there is none */
	public static <K, V> Set<V> getSet(Map<K, Set<V>> map, K key, int size) {
		Set<V> set = map.get(key);
		if (set == null) {
			set = new HashSet<>(size);
			map.put(key, set);
		}
		return set;
	}

	/** @return the set at the index; a new one is created and stored if there is none */
	public static <V> Set<V> getSet(Set<V>[] array, int index, int size) {
		Set<V> set = array[index];
		if (set == null) {
			set = new HashSet<>(size);
			array[index] = set;
		}
		return set;
	}

	/** @return a new set: a copy of the set without the element */
	public static <T> Set<T> subtraction(Set<T> set, T element) {
		// The given set is left unchanged; an absent element gives an equal copy.
		Set<T> result = new HashSet<>(set);
		result.remove(element);
		return result;
	}

	/**
	 * A null set counts as empty, so the result is false.
	 */
	public static boolean containsAny(@Nullable Set<?> set1, @Nullable Set<?> set2) {
		if ((set1 == null) || (set2 == null)) {
			return false;
		}
		for (Object value : set1) {
			if (set2.contains(value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A null source adds nothing.
	 */
	public static <T> void addAll(Set<T> target, @Nullable Set<? extends T> source) {
		if (source != null) {
			target.addAll(source);
		}
	}
}
