/*
 * Serializes any entity to an org.json JSONObject by reflection over the fields its concrete class
 * declares, so subclasses get toJson without writing it.
 */
package com.lorvavo.mobile.gm.domain;

import com.lorvavo.mobile.gm.annotation.DateFormat;
import com.lorvavo.mobile.gm.annotation.IgnoreJson;
import com.lorvavo.mobile.gm.util.ConvertUtils;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class BaseEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		// Only fields the runtime class itself declares are read, so fields inherited from a
		// superclass are left out.
		for (Field field : this.getClass().getDeclaredFields()) {
			field.setAccessible(true);
			IgnoreJson ignoreJson = field.getAnnotation(IgnoreJson.class);
			boolean isIgnore = ignoreJson != null;
			// Final fields, such as serialVersionUID and constants, and fields marked IgnoreJson
			// never reach the output.
			if (!isIgnore && !Modifier.isFinal(field.getModifiers())) {
				try {
					// Nested entities are serialized recursively; a null one throws here and falls
					// into the handler below.
					if (BaseEntity.class.isAssignableFrom(field.getType())) {
						BaseEntity value = (BaseEntity) field.get(this);
						json.put(field.getName(), value.toJson());
					} else if (field.getType().equals(Date.class)) {
						DateFormat annotation = field.getAnnotation(DateFormat.class);
						if (annotation != null) {
							Date date = (Date) field.get(this);
							if (date != null) {
								json.put(field.getName(), ConvertUtils.convertDateToStr(date));
							}
						} else {
							json.put(field.getName(), field.get(this));
						}
					} else {
						json.put(field.getName(), field.get(this));
					}
				} catch (Exception e) {
					e.printStackTrace();
					try {
						// Putting null removes the key in org.json, so a field that fails to
						// serialize simply does not appear.
						json.put(field.getName(), null);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
		return json;
	}
}
