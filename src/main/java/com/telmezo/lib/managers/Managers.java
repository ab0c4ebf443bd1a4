package com.telmezo.lib.managers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide registry of the app's managers, filled once at start by the Application and read
 * by the screens through getManager.
 */
public class Managers {

	private static final Map<Class<?>, Object> _managers = new ConcurrentHashMap<Class<?>, Object>();

	/**
	 * Registers the manager under its own class. A later manager of the same class replaces it.
	 */
	public static <T> T register(T manager) {
		_managers.put(manager.getClass(), manager);
		return manager;
	}

	/**
	 * Returns null when no manager of that class has been registered.
	 */
	public static <T> T getManager(Class<T> managerClass) {
		return managerClass.cast(_managers.get(managerClass));
	}
}
