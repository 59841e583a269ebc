/*
 * Keeps a stack of EntityManagers per session id in a static concurrent map shared by all
 * instances. Calls to push and pop must be paired per session. Each instance from getInstance only
 * reads the stack of its own session id.
 */
package de.vw.exam.server.common.em;

import de.vw.exam.server.shared.common.em.IExamEntityManagerProvider;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;

/** Keeps per session id the stack of current EntityManagers. */
public class ExamEntityManagerProvider implements IExamEntityManagerProvider {

	private static final Map<String, Deque<EntityManager>> STACKS = new ConcurrentHashMap<>();

	private final String sessionId;

	private ExamEntityManagerProvider(String sessionId) {
		this.sessionId = sessionId;
	}

	public static IExamEntityManagerProvider getInstance(String sessionId) {
		return new ExamEntityManagerProvider(sessionId);
	}

	public static void push(String sessionId, EntityManager em) {
		// The first push for a session creates its stack.
		STACKS.computeIfAbsent(sessionId, id -> new ArrayDeque<>()).push(em);
	}

	/**
	 * Requires an earlier push for the session, since the stack is null without one. An emptied
	 * stack is removed, so the map keeps only sessions with entries.
	 */
	public static void pop(String sessionId) {
		Deque<EntityManager> stack = STACKS.get(sessionId);
		stack.pop();
		if (stack.isEmpty()) {
			STACKS.remove(sessionId);
		}
	}

	@Override
	public EntityManager getEntityManager() {
		Deque<EntityManager> stack = STACKS.get(sessionId);
		return stack == null ? null : stack.peek();
	}

	@Override
	public EntityManager getEntityManagerBeforeCurrent() {
		Deque<EntityManager> stack = STACKS.get(sessionId);
		if (stack == null) {
			return null;
		}
		Iterator<EntityManager> it = stack.iterator();
		// Skips the current entry. Any stack in the map has at least one, because pop removes
		// emptied stacks.
		it.next();
		return it.hasNext() ? it.next() : null;
	}

}
