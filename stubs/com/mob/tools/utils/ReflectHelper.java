package com.mob.tools.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Stand-in for the outside SDK's reflection helper: classes are imported under an alias, methods
 * and constructors are found by name and arguments, and a call's own exception is rethrown.
 */
public class ReflectHelper {
	private static final HashMap<String, Class<?>> classes = new HashMap<String, Class<?>>();

	public static String importClass(String name) throws Throwable {
		return importClass(name.substring(name.lastIndexOf('.') + 1), name);
	}

	public static synchronized String importClass(String alias, String name) throws Throwable {
		classes.put(alias, Class.forName(name));
		return alias;
	}

	public static Object invokeStaticMethod(String alias, String name, Object... args) throws Throwable {
		return invoke(classes.get(alias), null, name, args);
	}

	public static Object invokeInstanceMethod(Object receiver, String name, Object... args) throws Throwable {
		return invoke(receiver.getClass(), receiver, name, args);
	}

	public static Object newInstance(String alias, Object... args) throws Throwable {
		for (Constructor<?> constructor : classes.get(alias).getConstructors()) {
			if (matches(constructor.getParameterTypes(), args)) {
				return constructor.newInstance(args);
			}
		}
		throw new NoSuchMethodException(alias);
	}

	private static Object invoke(Class<?> cls, Object receiver, String name, Object[] args) throws Throwable {
		for (Method method : cls.getMethods()) {
			if (method.getName().equals(name) && matches(method.getParameterTypes(), args)) {
				try {
					return method.invoke(receiver, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(cls.getName() + "." + name);
	}

	private static boolean matches(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			Class<?> type = types[i] == int.class ? Integer.class : types[i] == boolean.class ? Boolean.class : types[i];
			if (args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}
}
