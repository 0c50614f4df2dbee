/*
 * Keeps one EntityManagerFactory per persistence unit name in a static map, builds it on first
 * request and closes all of them in dispose. Each getEntityManager call opens a new EntityManager,
 * which the caller must close.
 */
package ibiz.webservice.jpa;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

/**
 * One EntityManagerFactory per persistence unit (META-INF/persistence.xml); hands out new
 * EntityManagers.
 */
public class EntityManagerProvider {

	private static final Map<String, EntityManagerProvider> PROVIDERS = new HashMap<String, EntityManagerProvider>();

	private final EntityManagerFactory factory;

	private EntityManagerProvider(String persistenceUnit) {
		factory = Persistence.createEntityManagerFactory(persistenceUnit);
	}

	/**
	 * Synchronized so that two threads asking for the same unit at once build only one factory.
	 */
	public static synchronized EntityManagerProvider getInstance(String persistenceUnit) {
		EntityManagerProvider provider = PROVIDERS.get(persistenceUnit);
		if (provider == null) {
			provider = new EntityManagerProvider(persistenceUnit);
			PROVIDERS.put(persistenceUnit, provider);
		}
		return provider;
	}

	public EntityManager getEntityManager() {
		return factory.createEntityManager();
	}

	/**
	 * Closes every factory.
	 */
	public static synchronized void dispose() {
		// Providers obtained before dispose keep their closed factory. After the map is cleared,
		// getInstance builds a fresh one.
		for (EntityManagerProvider provider : PROVIDERS.values()) {
			provider.factory.close();
		}
		PROVIDERS.clear();
	}
}
