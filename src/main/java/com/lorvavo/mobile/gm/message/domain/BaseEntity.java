/*
 * Converts a subclass instance to an org.json JSONObject by reflection, one key per field name.
 * Nested BaseEntity fields are converted recursively, and Date fields carrying DateFormat go
 * through ConvertUtils. A field that fails to read is logged and does not stop the others.
 */
package com.lorvavo.mobile.gm.message.domain;

import com.lorvavo.mobile.gm.annotation.DateFormat;
import com.lorvavo.mobile.gm.annotation.IgnoreJson;
import com.lorvavo.mobile.gm.util.ConvertUtils;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseEntity implements Serializable {

    private static final long serialVersionUID = 1L;


    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // Only fields declared by the runtime class itself are visited; fields inherited from
        // intermediate superclasses are not.
        for (Field f : this.getClass().getDeclaredFields()) {
            f.setAccessible(true);
            if (null != f.getAnnotation(IgnoreJson.class))
                continue;
            // Skipping final fields leaves out constants such as serialVersionUID.
            if (Modifier.isFinal(f.getModifiers()))
                continue;

            try {
                if (BaseEntity.class.isAssignableFrom(f.getType())) {
                    // A null nested entity throws NullPointerException here, which lands in the
                    // catch below.
                    json.put(f.getName(), ((BaseEntity) f.get(this)).toJson());
                } else if (f.getType().equals(Date.class)) {
                    DateFormat annot = f.getAnnotation(DateFormat.class);
                    if (annot != null) {
                        Date date = (Date) f.get(this);
                        // With DateFormat present, a null date adds no key at all.
                        if (date != null) {
                            json.put(f.getName(), ConvertUtils.convertDateToStr(date));
                        }
                    } else {
                        json.put(f.getName(), f.get(this));
                    }
                } else {
                    json.put(f.getName(), f.get(this));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    // In org.json, putting null removes the mapping, so a field that fails to read
                    // ends up absent rather than JSON null.
                    json.put(f.getName(), null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        return json;
    }
}
