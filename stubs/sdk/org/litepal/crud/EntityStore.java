// Stand-in for LitePal (org.litepal), which is not served here: a small replacement over android's SQLite.
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The storage behind LitePal and LitePalSupport: database file "litepal.db", a table per entity
 * class named after it, with the primary key column "id" (INTEGER, autoincrement) and a column per
 * field: String TEXT; int, long, boolean (and their boxes) INTEGER; double, float (and boxes)
 * REAL; List&lt;String&gt; TEXT holding a JSON array. Static and transient fields and fields of
 * other types are not stored. A field named "id" of type int/long (or Integer/Long) mirrors the
 * primary key. Tables are created, and missing columns added, on first use.
 */
public final class EntityStore {
    private static final int STR = 0, INT = 1, LONG = 2, BOOL = 3, DOUBLE = 4, FLOAT = 5, LIST = 6;

    private static final class Col {
        final Field field;
        final int kind;

        Col(Field field, int kind) {
            this.field = field;
            this.kind = kind;
        }

        String name() {
            return field.getName();
        }
    }

    private static final class Table {
        final String name;
        final Field idField;
        final int idKind;
        final List<Col> cols;

        Table(String name, Field idField, int idKind, List<Col> cols) {
            this.name = name;
            this.idField = idField;
            this.idKind = idKind;
            this.cols = cols;
        }
    }

    private static final Map<Class<?>, Table> TABLES = new HashMap<>();
    private static final Set<String> READY = new HashSet<>();
    private static Context appContext;
    private static SQLiteOpenHelper helper;

    private EntityStore() {
    }

    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (app == appContext) return;
        if (helper != null) {
            try {
                helper.close();
            } catch (Throwable ignored) {
            }
        }
        helper = null;
        READY.clear();
        appContext = app;
    }

    private static SQLiteDatabase db() {
        Context current = currentApplication();
        if (current != null && current != appContext) init(current);
        if (appContext == null) throw new IllegalStateException("LitePal.initialize(Context) was not called");
        if (helper == null) {
            helper = new SQLiteOpenHelper(appContext, "litepal.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return helper.getWritableDatabase();
    }

    // ---- mapping -------------------------------------------------------------------------

    private static Table table(Class<?> cls) {
        Table t = TABLES.get(cls);
        if (t != null) return t;
        List<Col> cols = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        Field idField = null;
        int idKind = -1;
        for (Class<?> c = cls; c != null && c != LitePalSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()) continue;
                int kind = kindOf(f);
                if (kind < 0) continue;
                String lower = f.getName().toLowerCase(Locale.ROOT);
                if (lower.equals("id")) {
                    if (idField == null && (kind == INT || kind == LONG)) {
                        f.setAccessible(true);
                        idField = f;
                        idKind = kind;
                    }
                    continue;
                }
                if (!seen.add(lower)) continue;
                f.setAccessible(true);
                cols.add(new Col(f, kind));
            }
        }
        t = new Table(cls.getSimpleName(), idField, idKind, cols);
        TABLES.put(cls, t);
        return t;
    }

    private static int kindOf(Field f) {
        Class<?> t = f.getType();
        if (t == String.class) return STR;
        if (t == int.class || t == Integer.class) return INT;
        if (t == long.class || t == Long.class) return LONG;
        if (t == boolean.class || t == Boolean.class) return BOOL;
        if (t == double.class || t == Double.class) return DOUBLE;
        if (t == float.class || t == Float.class) return FLOAT;
        if (t == List.class || t == ArrayList.class) {
            Type g = f.getGenericType();
            if (g instanceof ParameterizedType
                    && ((ParameterizedType) g).getActualTypeArguments()[0] == String.class) return LIST;
        }
        return -1;
    }

    private static String sqlType(int kind) {
        switch (kind) {
            case INT:
            case LONG:
            case BOOL:
                return "INTEGER";
            case DOUBLE:
            case FLOAT:
                return "REAL";
            default:
                return "TEXT";
        }
    }

    private static String q(String name) {
        return '"' + name + '"';
    }

    private static void ensure(SQLiteDatabase db, Table t) {
        if (READY.contains(t.name)) return;
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(q(t.name))
                .append(" (\"id\" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Col c : t.cols) sql.append(", ").append(q(c.name())).append(' ').append(sqlType(c.kind));
        db.execSQL(sql.append(')').toString());
        Set<String> have = new HashSet<>();
        Cursor cur = db.rawQuery("PRAGMA table_info(" + q(t.name) + ")", null);
        try {
            while (cur.moveToNext()) have.add(cur.getString(cur.getColumnIndex("name")).toLowerCase(Locale.ROOT));
        } finally {
            cur.close();
        }
        for (Col c : t.cols) {
            if (!have.contains(c.name().toLowerCase(Locale.ROOT))) {
                db.execSQL("ALTER TABLE " + q(t.name) + " ADD COLUMN " + q(c.name()) + ' ' + sqlType(c.kind));
            }
        }
        READY.add(t.name);
    }

    // ---- values --------------------------------------------------------------------------

    /** Keys are quoted, as ContentValues keys go into the SQL as they are (fields like "index"). */
    private static void put(ContentValues cv, Col c, Object v) {
        String n = q(c.name());
        if (v == null) {
            cv.putNull(n);
            return;
        }
        switch (c.kind) {
            case STR:
                cv.put(n, (String) v);
                break;
            case INT:
                cv.put(n, (Integer) v);
                break;
            case LONG:
                cv.put(n, (Long) v);
                break;
            case BOOL:
                cv.put(n, (Boolean) v ? 1 : 0);
                break;
            case DOUBLE:
                cv.put(n, (Double) v);
                break;
            case FLOAT:
                cv.put(n, (Float) v);
                break;
            default:
                JSONArray a = new JSONArray();
                for (Object o : (List<?>) v) a.put(o);
                cv.put(n, a.toString());
        }
    }

    /** The value a field holds when never set: 0/false for primitives, otherwise null. */
    private static Object defaultOf(Col c) {
        if (!c.field.getType().isPrimitive()) return null;
        switch (c.kind) {
            case INT:
                return 0;
            case LONG:
                return 0L;
            case BOOL:
                return false;
            case DOUBLE:
                return 0d;
            default:
                return 0f;
        }
    }

    private static boolean isDefault(Col c, Object v) {
        if (v == null) return true;
        if (c.kind == LIST) return ((List<?>) v).isEmpty();
        return c.field.getType().isPrimitive() && v.equals(defaultOf(c));
    }

    private static Object read(Cursor cur, int i, Col c) throws Exception {
        if (cur.isNull(i)) return c.kind == LIST ? new ArrayList<String>() : defaultOf(c);
        switch (c.kind) {
            case STR:
                return cur.getString(i);
            case INT:
                return cur.getInt(i);
            case LONG:
                return cur.getLong(i);
            case BOOL:
                return cur.getInt(i) != 0;
            case DOUBLE:
                return cur.getDouble(i);
            case FLOAT:
                return cur.getFloat(i);
            default:
                JSONArray a = new JSONArray(cur.getString(i));
                List<String> list = new ArrayList<>();
                for (int k = 0; k < a.length(); k++) list.add(a.isNull(k) ? null : a.getString(k));
                return list;
        }
    }

    private static void setId(Table t, Object o, long id) throws IllegalAccessException {
        if (t.idField != null) t.idField.set(o, t.idKind == INT ? (Object) (int) id : (Object) id);
    }

    private static ContentValues allValues(Table t, Object o) throws IllegalAccessException {
        ContentValues cv = new ContentValues();
        for (Col c : t.cols) put(cv, c, c.field.get(o));
        return cv;
    }

    // ---- operations ----------------------------------------------------------------------

    static synchronized boolean save(LitePalSupport o) {
        try {
            SQLiteDatabase db = db();
            Table t = table(o.getClass());
            ensure(db, t);
            saveIn(db, t, o);
            return true;
        } catch (Exception e) {
            android.util.Log.e("LitePal", "save failed", e);
            return false;
        }
    }

    private static void saveIn(SQLiteDatabase db, Table t, LitePalSupport o) throws IllegalAccessException {
        ContentValues cv = allValues(t, o);
        long base = o.litepalBaseId();
        o.litepalDefaults().clear();
        if (base > 0 && db.update(q(t.name), cv, "id = ?", new String[]{String.valueOf(base)}) > 0) return;
        long id = db.insertOrThrow(q(t.name), "id", cv);
        o.litepalBaseId(id);
        setId(t, o, id);
    }

    public static synchronized boolean saveAll(Collection<? extends LitePalSupport> list) {
        if (list == null) return false;
        SQLiteDatabase db;
        try {
            db = db();
        } catch (Exception e) {
            android.util.Log.e("LitePal", "saveAll failed", e);
            return false;
        }
        db.beginTransaction();
        try {
            for (LitePalSupport o : list) {
                Table t = table(o.getClass());
                ensure(db, t);
                saveIn(db, t, o);
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            android.util.Log.e("LitePal", "saveAll failed", e);
            return false;
        } finally {
            db.endTransaction();
        }
    }

    static synchronized int update(LitePalSupport o, long id) {
        List<String> defaults = o.litepalDefaults();
        try {
            SQLiteDatabase db = db();
            Table t = table(o.getClass());
            ensure(db, t);
            Set<String> toDefault = new HashSet<>();
            for (String s : defaults) toDefault.add(s.toLowerCase(Locale.ROOT));
            ContentValues cv = new ContentValues();
            for (Col c : t.cols) {
                Object v = c.field.get(o);
                if (toDefault.contains(c.name().toLowerCase(Locale.ROOT))) put(cv, c, defaultOf(c));
                else if (!isDefault(c, v)) put(cv, c, v);
            }
            if (cv.size() == 0) return 0;
            return db.update(q(t.name), cv, "id = ?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
            android.util.Log.e("LitePal", "update failed", e);
            return 0;
        } finally {
            defaults.clear();
        }
    }

    static synchronized int delete(LitePalSupport o) {
        long base = o.litepalBaseId();
        if (base <= 0) return 0;
        Table t = table(o.getClass());
        SQLiteDatabase db = db();
        ensure(db, t);
        int n = db.delete(q(t.name), "id = ?", new String[]{String.valueOf(base)});
        o.litepalBaseId(0);
        return n;
    }

    /** conditions: a where clause with ? placeholders followed by its arguments (may be empty). */
    public static synchronized <T> List<T> find(Class<T> cls, String[] conditions, String orderBy) {
        Table t = table(cls);
        SQLiteDatabase db = db();
        ensure(db, t);
        String where = conditions != null && conditions.length > 0 ? conditions[0] : null;
        String[] args = null;
        if (conditions != null && conditions.length > 1) {
            args = new String[conditions.length - 1];
            System.arraycopy(conditions, 1, args, 0, args.length);
        }
        List<T> out = new ArrayList<>();
        Cursor cur = db.query(q(t.name), null, where, args, null, null, orderBy);
        try {
            Constructor<T> make = cls.getDeclaredConstructor();
            make.setAccessible(true);
            int idIdx = cur.getColumnIndexOrThrow("id");
            int[] idx = new int[t.cols.size()];
            for (int i = 0; i < idx.length; i++) idx[i] = cur.getColumnIndex(t.cols.get(i).name());
            while (cur.moveToNext()) {
                T o = make.newInstance();
                for (int i = 0; i < idx.length; i++) {
                    if (idx[i] < 0) continue;
                    Col c = t.cols.get(i);
                    Object v = read(cur, idx[i], c);
                    if (v != null || !c.field.getType().isPrimitive()) c.field.set(o, v);
                }
                long id = cur.getLong(idIdx);
                if (o instanceof LitePalSupport) ((LitePalSupport) o).litepalBaseId(id);
                setId(t, o, id);
                out.add(o);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("LitePal: cannot load " + cls.getName(), e);
        } finally {
            cur.close();
        }
        return out;
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
