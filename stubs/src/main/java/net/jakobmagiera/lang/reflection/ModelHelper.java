// Stand-in for the maker's library net.jakobmagiera.lang.reflection, written from its callers in de.bradevia.
package net.jakobmagiera.lang.reflection;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Reflection helpers for model classes: sorted fields, bean properties and reflective equality.
 */
public final class ModelHelper {

	public static final Object[] EMPTY_METHOD_PARAMETER_ARRAY = new Object[0];

	private ModelHelper() {
	}

	/**
	 * The non-static fields of the class and its superclasses that carry {@link SortOrder} and not {@link Hidden},
	 * ordered by {@link SortOrder#n()} (ties: superclass fields first, then declaration order).
	 */
	public static List<Field> getSortedFields(Class<?> c) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
			List<Field> own = new ArrayList<Field>();
			for (Field f : k.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers()) && f.isAnnotationPresent(SortOrder.class)
						&& !f.isAnnotationPresent(Hidden.class)) {
					own.add(f);
				}
			}
			fields.addAll(0, own);
		}
		Collections.sort(fields, new Comparator<Field>() {
			public int compare(Field a, Field b) {
				return Integer.compare(a.getAnnotation(SortOrder.class).n(), b.getAnnotation(SortOrder.class).n());
			}
		});
		return fields;
	}

	/**
	 * The field of that name declared in the class or a superclass, or null.
	 */
	public static Field findField(Class<?> c, String name) {
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			for (Field f : k.getDeclaredFields()) {
				if (f.getName().equals(name)) {
					return f;
				}
			}
		}
		return null;
	}

	/**
	 * The bean property of that name (read-only properties included).
	 */
	public static PropertyDescriptor findPropertyDescriptor(String property, Class<?> c) throws IntrospectionException {
		for (PropertyDescriptor d : Introspector.getBeanInfo(c).getPropertyDescriptors()) {
			if (d.getName().equals(property)) {
				return d;
			}
		}
		throw new IntrospectionException("No property " + property + " in " + c.getName());
	}

	/**
	 * Reflective equality: both objects have the same class and all their public no-argument getters (of the class
	 * and its superclasses) that are not marked {@link NotForEquals} return equal values.
	 */
	public static boolean equals(Object a, Object b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null || a.getClass() != b.getClass()) {
			return false;
		}
		Set<String> seen = new HashSet<String>();
		for (Class<?> k = a.getClass(); k != null && k != Object.class; k = k.getSuperclass()) {
			for (Method m : k.getDeclaredMethods()) {
				String name = m.getName();
				if (m.getParameterTypes().length != 0 || m.getReturnType() == void.class || m.isSynthetic()
						|| Modifier.isStatic(m.getModifiers()) || !Modifier.isPublic(m.getModifiers())
						|| !(name.startsWith("get") || name.startsWith("is")) || !seen.add(name)) {
					continue;
				}
				if (isNotForEquals(a.getClass(), name)) {
					continue;
				}
				try {
					m.setAccessible(true);
					if (!Objects.deepEquals(m.invoke(a), m.invoke(b))) {
						return false;
					}
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				} catch (InvocationTargetException e) {
					throw new IllegalStateException(e.getCause());
				}
			}
		}
		return true;
	}

	/**
	 * Whether the no-argument method of that name carries {@link NotForEquals} in the class, a superclass or an
	 * interface.
	 */
	private static boolean isNotForEquals(Class<?> c, String name) {
		if (c == null) {
			return false;
		}
		try {
			if (c.getDeclaredMethod(name).isAnnotationPresent(NotForEquals.class)) {
				return true;
			}
		} catch (NoSuchMethodException e) {
			// not declared here
		}
		for (Class<?> i : c.getInterfaces()) {
			if (isNotForEquals(i, name)) {
				return true;
			}
		}
		return isNotForEquals(c.getSuperclass(), name);
	}
}
