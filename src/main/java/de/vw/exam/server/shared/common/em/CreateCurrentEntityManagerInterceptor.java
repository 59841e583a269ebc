package de.vw.exam.server.shared.common.em;

import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;

import javax.annotation.Priority;
import javax.interceptor.AroundInvoke;
import javax.interceptor.Interceptor;
import javax.interceptor.InvocationContext;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceUnit;

/** Creates a new EntityManager (joining the call's transaction) that is the current one of the session
 * given by the first parameter during the call. */
@ExamInterceptors
@Interceptor
@Priority(Interceptor.Priority.APPLICATION)
public class CreateCurrentEntityManagerInterceptor {

	@PersistenceUnit(unitName = "exam")
	private EntityManagerFactory emf;

	@AroundInvoke
	public Object createCurrentEntityManager(InvocationContext context) throws Exception {
		// The intercepted method's first parameter must be the session id string, or this cast
		// fails.
		String sessionId = (String) context.getParameters()[0];
		EntityManager em = emf.createEntityManager();
		ExamEntityManagerProvider.push(sessionId, em);
		try {
			return context.proceed();
		} finally {
			ExamEntityManagerProvider.pop(sessionId);
			em.close();
		}
	}

}
