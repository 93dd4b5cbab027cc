/*
 * Fills fields by reflection: bindComponent sets null fields annotated with Component to the view
 * with the annotation's id, inject sets null fields whose type is a BaseService to a bean from
 * ServiceFactory, and release calls release() on those service fields. Only fields declared by the
 * object's own runtime class are seen, not inherited ones. Service fields are found once per class
 * name and cached.
 */
package com.lorvavo.mobile.gm.aop;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;

import com.lorvavo.mobile.gm.annotation.Component;
import com.lorvavo.mobile.gm.service.BaseService;
import com.lorvavo.mobile.gm.service.ServiceFactory;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Injector {
	
	/**
	 * Needs the fragment's view to exist, so call it after onCreateView; before that every field
	 * is skipped. A field stays null when no view has its id, and an exception on one field is
	 * printed while the loop goes on.
	 */
	public static void bindComponent(Fragment fragment) {
		try{
			Field[] fields = fragment.getClass().getDeclaredFields();
			for (Field field : fields) {
				try {
					field.setAccessible(true);
					if (field.getAnnotation(Component.class) != null) {
						// already bound
						if(field.get(fragment) != null){
							continue;
						}
						int viewId = field.getAnnotation(Component.class).value();
						
						if(fragment.getView()==null)
							continue;
								
						View view = fragment.getView().findViewById(viewId);
		
						if(view != null){
							field.set(fragment, view);
						}
					}
				} catch (Exception e) {
	                e.printStackTrace();
				}
			}
		}catch(Exception e){
			 e.printStackTrace();
		}
	}

	/**
	 * Looks up ids in the activity's content view, so call it after setContentView; fields that
	 * are already set are left as they are.
	 */
	public static void bindComponent(Activity activity) {
		try{
			Field[] fields = activity.getClass().getDeclaredFields();
			for (Field field : fields) {
				try {
					field.setAccessible(true);
					if (field.getAnnotation(Component.class) != null
							&& field.get(activity) == null) { 
						Component component = field.getAnnotation(Component.class);
						int viewId = component.value();
						View view = activity.findViewById(viewId);
		
						if(view != null){
							field.set(activity, view);
						}
					}
				} catch (Exception e) {
	                e.printStackTrace();
				}
			}
		}catch(Exception e){
			 e.printStackTrace();
		}
	}
	
	/**
	 * 注入服务类
	 * @param object
	 */
	public static void inject(Object object) {
		try{
			Collection<Field> fields = getServiceField(object.getClass());
			for(Field field:fields){
				try {
					field.setAccessible(true);
					// Only null fields are filled, so calling inject a second time on the same
					// object keeps the services it already has.
					if (field.get(object) == null) { 
						field.set(object, ServiceFactory.getServiceBean(object, field.getType()));
					}
				} catch (Exception e) {
	                e.printStackTrace();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void release(Object object) {
		Collection<Field> fields = getServiceField(object.getClass());
		
		for(Field field:fields){
			if(BaseService.class.isAssignableFrom(field.getType())){
				try {
					field.setAccessible(true);
					BaseService baseService = (BaseService)field.get(object);
					if(baseService!=null)
						baseService.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static Map<String, Collection<Field>> serviceFields;
	
	/**
	 * The map is created on first use and keyed by class name; a class with no service fields
	 * caches an empty list.
	 */
	private static Collection<Field> getServiceField(Class<?> object) {
		
		if(serviceFields == null){
			serviceFields = new HashMap<String, Collection<Field>>();
		}
		
		if(serviceFields.containsKey(object.getName())){
			return serviceFields.get(object.getName());
		}
		
		Collection<Field> fields = new ArrayList<Field>();
		
		Field[] fts = object.getDeclaredFields();
		for(Field field:fts){
			if(BaseService.class.isAssignableFrom(field.getType())){
				fields.add(field);
			}
		}
		
		serviceFields.put(object.getName(), fields);
		return fields;
	}
}
