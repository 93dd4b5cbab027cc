package com.lorvavo.mobile.gm.aop;

import com.lorvavo.mobile.gm.annotation.IgnoreRecyle;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ClassUtils {

	/**
	 * Values of the target's instance fields that hold the given type, so a screen can release
	 * them (recycle its Bitmaps, release its AsyncWebClient) when it is destroyed.
	 *
	 * The fields of the target's class and of its superclasses up to the first framework class
	 * (android.*, java.*) are scanned. A field is taken when its declared type is the type or a
	 * subtype, or when it is a Collection whose element type is (List&lt;Bitmap&gt;); such a
	 * collection is returned as one element, which callers iterate. Static fields, null values and
	 * fields marked @IgnoreRecyle (不回收对象) are left out.
	 *
	 * @return the values found, never null
	 */
	public static List<?> getSpecVal(Object target, Class<?> type) {
		List<Object> values = new ArrayList<Object>();
		if (target == null || type == null) {
			return values;
		}
		Class<?> clazz = target.getClass();
		// The walk stops at the first framework class, and therefore at Object, so platform fields
		// are never read.
		while (clazz != null && !isFrameworkClass(clazz)) {
			for (Field field : clazz.getDeclaredFields()) {
				// Synthetic fields are skipped, for example the reference an inner class keeps to
				// its outer instance.
				if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()
						|| field.getAnnotation(IgnoreRecyle.class) != null) {
					continue;
				}
				boolean direct = type.isAssignableFrom(field.getType());
				// Element types are only checked when the field itself does not match.
				boolean collection = !direct && Collection.class.isAssignableFrom(field.getType())
						&& holdsType(field, type);
				if (!direct && !collection) {
					continue;
				}
				try {
					// Needed because most of the fields read here are private.
					field.setAccessible(true);
					Object value = field.get(target);
					if (value != null) {
						values.add(value);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			clazz = clazz.getSuperclass();
		}
		return values;
	}

	private static boolean isFrameworkClass(Class<?> clazz) {
		String name = clazz.getName();
		return name.startsWith("android.") || name.startsWith("java.") || name.startsWith("javax.")
				|| name.startsWith("com.android.");
	}

	/**
	 * Whether the collection field's declared element type is the type or a subtype.
	 */
	private static boolean holdsType(Field field, Class<?> type) {
		Type generic = field.getGenericType();
		// A raw Collection carries no element type, so it never matches.
		if (!(generic instanceof ParameterizedType)) {
			return false;
		}
		Type[] args = ((ParameterizedType) generic).getActualTypeArguments();
		if (args.length != 1) {
			return false;
		}
		Type arg = args[0];
		if (arg instanceof Class) {
			return type.isAssignableFrom((Class<?>) arg);
		}
		// An element type such as SoftReference<Bitmap> is judged by its raw class, here
		// SoftReference. Wildcards and type variables give false.
		if (arg instanceof ParameterizedType && ((ParameterizedType) arg).getRawType() instanceof Class) {
			return type.isAssignableFrom((Class<?>) ((ParameterizedType) arg).getRawType());
		}
		return false;
	}
}
