package com.lorvavo.mobile.gm.service;

import android.content.Context;

import com.lorvavo.mobile.gm.RouteApp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Builds the service objects that Injector puts into a screen's service fields.
 */
public class ServiceFactory {

	/**
	 * A new instance of serviceType made with its one-argument constructor for the owner's
	 * context: the owner itself when it is a Context (an Activity), the owner's getActivity() when
	 * it is a Fragment (framework or support library). Among the constructors that take that
	 * context the one with the most specific parameter type wins, as Java's own overload choice
	 * does for "new XxxService(this)": TrackService(BaseActivity) over TrackService(Context),
	 * EventService(Activity) over EventService(Context).
	 *
	 * @return the new service, or null when the type cannot be made that way (an interface, an
	 *         abstract class, or no such constructor), leaving the field for the screen to set
	 */
	public static Object getServiceBean(Object owner, Class<?> serviceType) throws Exception {
		if (serviceType == null || serviceType.isInterface()
				|| Modifier.isAbstract(serviceType.getModifiers())) {
			return null;
		}
		Object context = contextOf(owner);
		if (context == null) {
			return null;
		}

		Constructor<?> best = null;
		for (Constructor<?> constructor : serviceType.getConstructors()) {
			Class<?>[] params = constructor.getParameterTypes();
			// isInstance also rules out primitive parameters, so only constructors that can take
			// this context are counted.
			if (params.length != 1 || !params[0].isInstance(context)) {
				continue;
			}
			// A constructor replaces best when its parameter type is a subtype of best's, so the
			// most specific one remains. Between unrelated types the first one found is kept.
			if (best == null || best.getParameterTypes()[0].isAssignableFrom(params[0])) {
				best = constructor;
			}
		}
		if (best == null) {
			return null;
		}
		// An exception thrown inside the constructor reaches the caller wrapped in
		// InvocationTargetException.
		return best.newInstance(context);
	}

	/**
	 * The context a service for this owner is made with; RouteApp's context when a fragment has
	 * no activity yet.
	 */
	private static Object contextOf(Object owner) {
		if (owner instanceof Context) {
			return owner;
		}
		if (owner != null) {
			try {
				// Looked up by name so that one path serves both the framework and the support
				// Fragment classes.
				Method getActivity = owner.getClass().getMethod("getActivity");
				Object activity = getActivity.invoke(owner);
				if (activity != null) {
					return activity;
				}
			} catch (NoSuchMethodException e) {
				// not a fragment
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Also reached for a null owner, or for an object that is neither a Context nor has
		// getActivity.
		return RouteApp.getContext();
	}
}
