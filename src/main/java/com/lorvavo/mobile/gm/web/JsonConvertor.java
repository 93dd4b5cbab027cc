/*
 * Converts Java objects to org.json values by reflection and parses JSON object text. toJson maps
 * a Collection to a JSONArray of converted elements. Any other object becomes a JSONObject holding
 * each field declared by its own class, except fields marked IgnoreJson. fromJson wraps parse
 * failures in RouteException.
 */
package com.lorvavo.mobile.gm.web;

import com.lorvavo.mobile.gm.annotation.DateFormat;
import com.lorvavo.mobile.gm.annotation.IgnoreJson;
import com.lorvavo.mobile.gm.error.RouteException;
import com.lorvavo.mobile.gm.util.ConvertUtils;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonConvertor {
    public static Object toJson(Object obj){
        // Elements are converted by this same method, in the collection's iteration order.
        if (obj instanceof Collection){
            JSONArray array = new JSONArray();
            Collection coll = (Collection)obj;
            Iterator it = coll.iterator();
            while(it.hasNext()){
                Object o = it.next();
                array.put(toJson(o));
            }
            return array;
        }else{
            JSONObject jsonObj = new JSONObject();
            // getDeclaredFields returns only fields of the object's own class, not inherited ones.
            // Field values are stored as they are, without converting them further.
            Field[] fields = obj.getClass().getDeclaredFields();
            for(Field f : fields){
                // Needed to read private fields.
                f.setAccessible(true);
                IgnoreJson ignoreJson = f.getAnnotation(IgnoreJson.class);
                if (ignoreJson==null){
                    try {
                        //值根据字段类型使用适当的格式进行转化
                        if (f.getType().equals(Date.class)) {
                            DateFormat dateFormat = f.getAnnotation(DateFormat.class);
                            // A Date with DateFormat is formatted by
                            // ConvertUtils.convertDateToStr, and a null Date leaves its key out. A
                            // Date without the annotation is stored as the Date object.
                            if (dateFormat!=null) {
                                Date d = (Date) f.get(obj);
                                if (d!=null) {
                                    jsonObj.put(f.getName(), ConvertUtils.convertDateToStr(d));
                                }
                            }else{
                                jsonObj.put(f.getName(), f.get(obj));
                            }
                        }else {
                            jsonObj.put(f.getName(), f.get(obj));
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        try {
                            // In org.json, putting null removes the key, so a field that failed to
                            // read ends up absent.
                            jsonObj.put(f.getName(),null);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
            return jsonObj;
        }
    }
    /**
     * Text whose first value is not an object, such as a JSON array, fails the cast with
     * ClassCastException, which is not wrapped.
     */
    public static JSONObject fromJson(String json){
        try {
            JSONTokener jsonTokener = new JSONTokener(json);
            return (JSONObject)jsonTokener.nextValue();
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RouteException(e);
        }
    }
}
