/*
 * Maps annotated classes to SQLite tables and to JSON by reflection. For each class, a ClassHelper
 * cached in HELPERS collects the DBField-annotated fields (ClassFieldHelper) and the DBCollection
 * fields (ListFieldHelper) along the superclass chain, and creates the table from those fields the
 * first time it is needed. The public static methods all go through buildClassHelper and the
 * SQLiteOpenHelper given to setSQLiteHelper, which has to be set before any database call.
 * Collection items live as rows in their own table and are linked to the parent by a column
 * holding the parent's ID. load, loadAll, save and delete record failures in the shared
 * _lastError, while read, readJSON and toJSON throw them.
 */
package cs.orm;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import gnu.trove.list.array.TLongArrayList;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ORM Helper
 */
public class ORMHelper {
    /**
     * A class whose table name is DUMMY has no storage: loadAll returns an empty list, load
     * returns null, save and delete return false, and buildTableIfNeeded creates nothing.
     */
    public static final String DUMMY_TABLE = "DUMMY";

    /**
     * One open helper serves every mapped class; until setSQLiteHelper sets it, any database
     * access fails with a NullPointerException.
     */
    private static SQLiteOpenHelper _HELPER;

    /**
     * Holds everything needed to map one class: its table annotation, its column fields keyed by
     * column name, its collection fields and its ID field.
     */
    private static class ClassHelper {
        Class<?> _clazz;
        DBTable _tableInfo;
        /**
         * Keyed by DBField.name, which serves as both the SQL column name and the JSON key.
         * Superclasses are scanned after the class itself, so a superclass field with the same
         * name replaces the subclass entry.
         */
        Map<String, ClassFieldHelper> FIELD_HELPERS= new HashMap<>();
        List<ListFieldHelper> COLLECTIONS = new ArrayList<>();
        /**
         * Set to the DBField that also carries DBIDField, and to the last one found if several do.
         * readObject, buildTableIfNeeded, save and delete use it without a null check, so a stored
         * class needs one.
         */
        ClassFieldHelper ID_FIELD;
        private boolean _hasTable;

        /**
         * Walks from clazz up to, but not including, Object, so fields declared in superclasses
         * are mapped too. A field whose helper fails to build is dropped without notice by the
         * empty catch.
         */
        public ClassHelper(Class<?> clazz, DBTable tableInfo) {
            _clazz = clazz;
            _tableInfo = tableInfo;
            Class<?> c = clazz;
            while (c != Object.class) {
                for (Field field : c.getDeclaredFields()) {
                    try {
                        // Field / Collection
                        if (field.isAnnotationPresent(DBField.class)) {
                            DBField info = field.getAnnotation(DBField.class);
                            field.setAccessible(true);
                            ClassFieldHelper fieldHelper = new ClassFieldHelper(field);
                            if (field.isAnnotationPresent(DBIDField.class))
                                ID_FIELD = fieldHelper;
                            FIELD_HELPERS.put(info.name(), fieldHelper);
                        } else if (field.isAnnotationPresent(DBCollection.class)) {
                            // Passing c, the class that declares the field, lets the item class
                            // take that class as a constructor parameter.
                            ListFieldHelper fieldHelper = new ListFieldHelper(field, c);
                            COLLECTIONS.add(fieldHelper);
                        }
                    } catch (Exception e) {
                    }
                }
                c = c.getSuperclass();
            }

            // Collections are kept in ascending DBCollection.order, which is the order readObject,
            // writeObject and save process them.
            Collections.sort(COLLECTIONS, new Comparator<ListFieldHelper>() {
                @Override
                public int compare(ListFieldHelper o1, ListFieldHelper o2) {
                    return o1._cInfo.order() - o2._cInfo.order();
                }
            });
        }

        /**
         * Writes one condition per KeyPair, joined by AND, in parameter order. For example,
         * (name,"Bob") and (parent,null) give SELECT * FROM `T` WHERE `name`=? AND `parent` IS
         * NULL, with only "Bob" bound. A value whose string ends in % is matched with LIKE instead
         * of =.
         */
        private String buildLoadSQL(KeyPair... parms)
        {
            String sql = "SELECT * FROM `" + _tableInfo.name() + "`";

            String conds = "";
            for (int i = 0; i<parms.length; i++)
            {
                if (!conds.isEmpty()) conds += " AND ";
                conds += "`" + parms[i].first + "`";
                if (parms[i].second != null)
                {
                    if (parms[i].second.toString().endsWith("%"))
                        conds += "LIKE ?";
                    else
                        conds += "=?";
                } else
                    conds += " IS NULL";
            }
            if (!conds.isEmpty()) sql += " WHERE " + conds;
            return sql;
        }

        /**
         * A null value becomes IS NULL and has no placeholder, so its pair is left out of args to
         * keep args in step with the ? marks. For example, three pairs with one null fill two
         * slots of a 3-element array, which is then copied into a 2-element one. When there are no
         * pairs, or every value is null, args is null, which rawQuery takes as no bindings.
         */
        Cursor load(SQLiteDatabase db, KeyPair... parms) throws Exception
        {
            // Creating the table first means that on a fresh database the query returns no rows
            // instead of failing on a missing table.
            if (!_hasTable)
                buildTableIfNeeded();

            String[] args = null;
            if (parms.length > 0)
            {
                args = new String[parms.length];
                int argsLen = 0;
                for (int i = 0; i<parms.length; i++) {
                    if (parms[i].second != null)
                        args[argsLen++] = parms[i].second.toString();
                }
                if (argsLen != args.length) {
                    String[] _args = null;
                    if (argsLen > 0) {
                        _args = new String[argsLen];
                        System.arraycopy(args, 0, _args, 0, argsLen);
                    }
                    args = _args;
                }
            }
            String sql = buildLoadSQL(parms);
            // The time is logged in finally, so it is logged even when rawQuery throws. It covers
            // only the query call, not reading the rows.
            long timeStart = System.currentTimeMillis();
            try {
                return db.rawQuery(sql, args);
            } finally {
                Log.d("ORM", "Query Time  " + (System.currentTimeMillis() - timeStart) + ": " + sql);
            }
        }

        /**
         * Fills obj.obj from the first matching row only and returns false when no row matches. If
         * the class declares a static CREATOR of a ClassCreator type, that creator builds a new
         * instance from the cursor and replaces the one in obj.obj. Any failure in that step keeps
         * the existing instance.
         */
        boolean load(ObjectRef obj, KeyPair... parms) throws Exception
        {
            Cursor cursor = load(ORMHelper._HELPER.getReadableDatabase(), parms);
            try {
                if (cursor.moveToFirst()) {
                    try {
                        Field field = _clazz.getDeclaredField("CREATOR");
                        if (ClassCreator.class.isAssignableFrom(field.getType())) {
                            field.setAccessible(true);
                            obj.obj = ((ClassCreator)field.get(null)).newInstance(cursor);
                        }
                    } catch (Exception e) {
                    }
                    readObject(cursor, obj.obj);
                } else
                    return false;
            } finally {
                cursor.close();
            }
            return true;
        }

        /**
         * A mutable holder, so that load can pass back an instance that CREATOR has replaced.
         */
        private static class ObjectRef
        {
            Object obj;
        }

        /**
         * Plain fields are read first and collections after them. A key missing from src makes the
         * org.json getters throw, which stops the whole read.
         */
        private void readObject(JSONObject src, Object dst) throws Exception
        {
            for (ClassFieldHelper fieldHelper : FIELD_HELPERS.values())
                fieldHelper.set(src, dst);

            for (ListFieldHelper fieldHelper : COLLECTIONS)
                fieldHelper.read(src, dst);
        }

        /**
         * A field whose column is absent from the cursor keeps its current value. onLoaded runs
         * after the plain columns are set but before the collections are loaded, so at that point
         * it sees the ID but not the items.
         */
        private void readObject(Cursor cursor, Object obj) throws Exception {
            for (String fieldName : FIELD_HELPERS.keySet()) {
                int fieldIndex = cursor.getColumnIndex(fieldName);
                if (fieldIndex != -1)
                    FIELD_HELPERS.get(fieldName).set(cursor, fieldIndex, obj);
            }
			if (obj instanceof DBObject)
                ((DBObject)obj).onLoaded();

            // The parent's ID selects the child rows. Field.getLong accepts long, int, short, byte
            // or char ID fields.
            long id = ID_FIELD.field.getLong(obj);
            // Each collection runs its own query against the item table for rows whose linkField
            // equals this ID. Each item is read with its own helper, so nested collections load
            // recursively.
            for (ListFieldHelper collection : COLLECTIONS) {
                collection.field.setAccessible(true);
                collection.itemHelper.buildTableIfNeeded();
                String sql = "SELECT * FROM `" + collection.itemHelper._tableInfo.name() + "` WHERE " + collection._cInfo.linkField() + "=" + id;
                Cursor iCursor = _HELPER.getReadableDatabase().rawQuery(sql, null);
                try {
                    // The field must already hold a collection instance. It is cleared and
                    // refilled in place, not replaced.
                    Collection<Object> coll = (Collection<Object>) collection.field.get(obj);
                    coll.clear();
                    if (iCursor.moveToFirst()) {
                        do {
                            Object innerObj = collection.newInstance(obj);
                            collection.itemHelper.readObject(iCursor, innerObj);
                            coll.add(innerObj);
                        } while (iCursor.moveToNext());
                    }
                } finally {
                    iCursor.close();
                }
            }
        }

        /**
         * Builds table
         * @throws Exception
         */
        public void buildTableIfNeeded() throws Exception {
            // The result is cached: once the table is known to exist, the schema is never checked
            // again. Inside a transaction it is not, since a rollback may take the table away.
            if (_hasTable) return;
            // DUMMY classes never get a table, and _hasTable stays false for them.
            if (DUMMY_TABLE.equals(_tableInfo.name())) return;

            String sql = "PRAGMA table_info(" + _tableInfo.name() + ")";
            SQLiteDatabase db = _HELPER.getWritableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(sql, null);
                if (cursor.moveToFirst()) {
                    _hasTable = !db.inTransaction();
                    return;
                }
                // Each column type comes from DBField.type when that is set, and otherwise from
                // the Java type. Integer types, boolean and enums map to INTEGER, float and double
                // to REAL, CharSequence to TEXT and byte[] to BLOB. Types annotated DBTable or
                // HasID map to INTEGER; anything else maps to TEXT. Columns appear in HashMap
                // iteration order, not declaration order.
                sql = "CREATE TABLE `" + _tableInfo.name() + "` (";
                String colSQL = "";
                for (String colName : FIELD_HELPERS.keySet()) {
                    if (!colSQL.isEmpty()) colSQL += ",";
                    colSQL += "`" + colName + "` ";
                    ClassFieldHelper colField = FIELD_HELPERS.get(colName);
                    if (!colField._fieldInfo.type().isEmpty())
                        colSQL += " " + colField._fieldInfo.type();
                    else if (colField.field.getType() == boolean.class || colField.field.getType() == byte.class || colField.field.getType() == short.class || colField.field.getType() == int.class || colField.field.getType() == long.class)
                        colSQL += " INTEGER";
                    else if (colField.field.getType() == float.class || colField.field.getType() == double.class)
                        colSQL += " REAL";
                    else if (CharSequence.class.isAssignableFrom(colField.field.getType()))
                        colSQL += " TEXT";
                    else if (colField.field.getType().isEnum())
                        colSQL += " INTEGER";
                    else if (colField.field.getType() == byte[].class)
                        colSQL += " BLOB";
                    else if (colField.field.getType().isAnnotationPresent(DBTable.class) || colField.field.getType().isAnnotationPresent(HasID.class))
                        colSQL += " INTEGER";
                    else
                        colSQL += " TEXT";

                    // With an INTEGER type this makes the ID column SQLite's rowid alias, which is
                    // the value insertOrThrow returns in save.
                    if (colName.equals(ID_FIELD._fieldInfo.name()))
                        colSQL += " NOT NULL PRIMARY KEY AUTOINCREMENT";
                }
                sql += colSQL + ")";
                db.execSQL(sql);

                // Each unique entry is a raw column list placed between the parentheses, such as
                // "a, b". Indexes are named table_UIDX0, table_UIDX1 and so on in array order; the
                // indeces entries below follow the same scheme with _IDX.
                if (_tableInfo.unique().length > 0) {
                    int index = 0;
                    for (String uIndex : _tableInfo.unique()) {
                        db.execSQL("CREATE UNIQUE INDEX " + _tableInfo.name() + "_UIDX" + (index++) + " ON `" + _tableInfo.name() + "` (" + uIndex + ")");
                    }
                }
                if (_tableInfo.indeces().length > 0) {
                    int index = 0;
                    for (String uIndex : _tableInfo.indeces()) {
                        db.execSQL("CREATE INDEX " + _tableInfo.name() + "_IDX" + (index++) + " ON `" + _tableInfo.name() + "` (" + uIndex + ")");
                    }
                }

                // Runs an optional onCreateTable(SQLiteDatabase) once the table and its indexes
                // exist. getDeclaredMethod looks only at the class itself, and the null receiver
                // means only a static method runs. A missing method, or any exception it throws,
                // is ignored.
                try {
                    Method method = _clazz.getDeclaredMethod("onCreateTable", SQLiteDatabase.class);
                    method.setAccessible(true);
                    method.invoke(null, db);
                } catch (Exception e) {
                }
                // Inside a transaction the flag stays false, so the next call checks again in case
                // a rollback removed the table.
                _hasTable = !db.inTransaction();
            } finally {
                if (cursor != null) cursor.close();
            }
        }

        /**
         * Fields are written under their column names and collections as arrays under the Java
         * field name, which are the keys readObject(JSONObject) expects.
         */
        public void writeObject(JSONObject dst, Object src) throws Exception
        {
            for (ClassFieldHelper fieldHelper : FIELD_HELPERS.values())
                fieldHelper.getValue(dst, src);

            for (ListFieldHelper fieldHelper : COLLECTIONS)
                fieldHelper.write(dst, src);
        }
    }

    /**
     * Ties one DBField to cursor, JSON and ContentValues access, with value conversion handed to
     * pluggable setter and getter FieldHelpers.
     */
    private static class ClassFieldHelper {
        FieldHelper _setter;
        FieldHelper _getter;
        DBField _fieldInfo;
        Field field;

        ClassFieldHelper(Field field) throws Exception {
            this.field = field;
            field.setAccessible(true);
            _fieldInfo = field.getAnnotation(DBField.class);
            // The default setter() of FieldHelper.class means no custom helper, so
            // FieldHelper.NONE is used. Otherwise a static INSTANCE field declared on the helper
            // class is preferred, and only if reading it fails is a new instance made with the
            // no-argument constructor. The getter below is resolved the same way.
            if (_fieldInfo.setter() == FieldHelper.class)
                _setter = FieldHelper.NONE;
            else {
                try {
                    Field instanceField = _fieldInfo.setter().getDeclaredField("INSTANCE");
                    _setter = (FieldHelper)instanceField.get(null);
                } catch (Exception e) {
                    _setter = _fieldInfo.setter().newInstance();
                }
            }

            if (_fieldInfo.getter() == FieldHelper.class)
                _getter = FieldHelper.NONE;
            else {
                try {
                    Field instanceField = _fieldInfo.getter().getDeclaredField("INSTANCE");
                    _getter = (FieldHelper)instanceField.get(null);
                } catch (Exception e) {
                    _getter = _fieldInfo.getter().newInstance();
                }
            }
        }

        /**
         * The cursor getter is chosen by the field's Java type. Integer types, boolean, enums and
         * entity-reference types are read as long, float and double as double, byte[] as a blob,
         * and everything else as a string. The setter receives this boxed value and has to fit it
         * to the field.
         */
        public void set(Cursor cursor, int index, Object receiver) throws Exception {
            Object obj = null;

            if (field.getType() == boolean.class || field.getType() == byte.class || field.getType() == short.class || field.getType() == int.class || field.getType() == long.class || field.getType().isAnnotationPresent(HasID.class) || field.getType().isAnnotationPresent(DBTable.class) || field.getType().isEnum()) {
                obj = cursor.getLong(index);
            } else if (field.getType() == float.class || field.getType() == double.class) {
                obj = cursor.getDouble(index);
            } else if (field.getType().isEnum()) {
                obj = cursor.getInt(index);
            } else if (field.getType() == byte[].class) {
                obj = cursor.getBlob(index);
            } else {
                obj = cursor.getString(index);
            }

            _setter.setFieldValue(receiver, field, obj);
        }

        /**
         * Uses the same type mapping as the cursor read, with values looked up by DBField.name.
         * byte[] has no branch of its own here, so it is read as a string.
         */
        public void set(JSONObject src, Object receiver) throws Exception {
            Object obj = null;

            if (field.getType() == boolean.class || field.getType() == byte.class || field.getType() == short.class || field.getType() == int.class || field.getType() == long.class || field.getType().isAnnotationPresent(HasID.class) || field.getType().isAnnotationPresent(DBTable.class) || field.getType().isEnum()) {
                obj = src.getLong(_fieldInfo.name());
            } else if (field.getType() == float.class || field.getType() == double.class) {
                obj = src.getDouble(_fieldInfo.name());
            } else if (field.getType().isEnum()) {
                obj = src.getInt(_fieldInfo.name());
            } else {
                obj = src.getString(_fieldInfo.name());
            }

            _setter.setFieldValue(receiver, field, obj);
        }

        /**
         * The getter's output goes into the JSON unchanged. A null value leaves the key out,
         * because JSONObject.put with null removes it.
         */
        public void getValue(JSONObject dst, Object src) throws Exception {
            Object obj = _getter.getFieldValue(src, field);
            dst.put(_fieldInfo.name(), obj);
        }

        /**
         * Boxed numbers keep their SQLite type. Booleans become 1 or 0, which matches the INTEGER
         * column and the long that set(Cursor) reads back. Any other object is stored through
         * toString unless the getter already converted it. Null is put explicitly, so an update
         * clears the column.
         */
        public void getValue(ContentValues dst, Object src) throws Exception {
            Object obj = _getter.getFieldValue(src, field);
            if (obj != null) {
                if (obj.getClass() == Boolean.class) {
                    dst.put(_fieldInfo.name(), (Boolean) obj ? 1 : 0);
                } else if (obj.getClass() == Byte.class) {
                    dst.put(_fieldInfo.name(), (Byte) obj);
                } else if (obj.getClass() == Short.class) {
                    dst.put(_fieldInfo.name(), (Short) obj);
                } else if (obj.getClass() == Integer.class) {
                    dst.put(_fieldInfo.name(), (Integer) obj);
                } else if (obj.getClass() == Long.class) {
                    dst.put(_fieldInfo.name(), (Long) obj);
                } else if (obj.getClass() == Float.class) {
                    dst.put(_fieldInfo.name(), (Float) obj);
                } else if (obj.getClass() == Double.class) {
                    dst.put(_fieldInfo.name(), (Double) obj);
                } else if (obj.getClass() == byte[].class) {
                    dst.put(_fieldInfo.name(), (byte[]) obj);
                } else{
                    dst.put(_fieldInfo.name(), obj.toString());
                }
            } else
                dst.put(_fieldInfo.name(), (String) null);
        }
    }

    /**
     * Maps one DBCollection field. Its items are rows of itemClass's table, and each one points to
     * its parent through the linkField column.
     */
    private static class ListFieldHelper {
        Field field;
        Constructor<?> _ctor;
        DBCollection _cInfo;
        ClassHelper itemHelper;
        boolean _hasParam;

        /**
         * The parent is passed only when the item class has a public constructor taking the
         * declaring class.
         */
        Object newInstance(Object parm) throws Exception
        {
            return _hasParam ? _ctor.newInstance(parm) : _ctor.newInstance();
        }

        /**
         * getConstructor finds only public constructors. If there is neither the parent-taking one
         * nor a no-argument one, the exception reaches the ClassHelper constructor, whose catch
         * drops this collection.
         */
        ListFieldHelper(Field field, Class<?> parentClass) throws Exception {
            this.field = field;
            _cInfo = field.getAnnotation(DBCollection.class);
            itemHelper = buildClassHelper(_cInfo.itemClass());
            try {
                _ctor = _cInfo.itemClass().getConstructor(parentClass);
                _hasParam = true;
            } catch (Exception e) {
                _ctor = _cInfo.itemClass().getConstructor();
            }
        }

        /**
         * Reads the array stored under the Java field name, as write produces it. Items are
         * appended to whatever the list already holds, and a null list is first replaced by a new
         * ArrayList.
         */
        public void read(JSONObject src, Object obj) throws Exception {
            if (src.has(field.getName())) {
                field.setAccessible(true);
                JSONArray array = src.getJSONArray(field.getName());
                List<Object> list = (List<Object>)field.get(obj);
                if (list == null) {
                    list = new ArrayList<>();
                    field.set(obj, list);
                }
                for (int i = 0; i<array.length(); i++) {
                    Object item = newInstance(obj);
                    itemHelper.readObject(array.getJSONObject(i), item);
                    list.add(item);
                }
            }
        }

        /**
         * The key is always written; a null or empty list gives an empty array.
         */
        public void write(JSONObject dst, Object obj) throws Exception {
            field.setAccessible(true);
            JSONArray array = new JSONArray();
            List<Object> list = (List<Object>)field.get(obj);
            if (list != null && !list.isEmpty()) {
                for (Object item : list) {
                    JSONObject jItem = new JSONObject();
                    itemHelper.writeObject(jItem, item);
                    array.put(jItem);
                }
            }
            dst.put(field.getName(), array);
        }
    }

    /**
     * Replaces the database for every class. Cached ClassHelpers, and their _hasTable flags, are
     * kept.
     */
    public static void setSQLiteHelper(SQLiteOpenHelper helper) {
        _HELPER = helper;
    }

    /**
     * Filled lazily by buildClassHelper with one ClassHelper per concrete class, including that
     * class's table-existence flag.
     */
    private static HashMap<Class<?>, ClassHelper> HELPERS = new HashMap<>();

    private ORMHelper() { }

    /**
     * Finds the nearest DBTable in the superclass chain. A subclass therefore uses its ancestor's
     * table name but gets its own helper, keyed by itself and built from its own fields. Returns
     * null when no class in the chain has DBTable; null is not cached, so the walk repeats on each
     * call.
     */
    private static ClassHelper buildClassHelper(Class<?> clazz) {
        ClassHelper classHelper = HELPERS.get(clazz);
        if (classHelper == null) {
            Class<?> _clazz = clazz;
            while (_clazz != Object.class) {
                if (_clazz.isAnnotationPresent(DBTable.class)) {
                    DBTable typeInfo = _clazz.getAnnotation(DBTable.class);
                    HELPERS.put(clazz, classHelper = new ClassHelper(clazz, typeInfo));
                    break;
                }
                _clazz = _clazz.getSuperclass();
            }
        }
        return classHelper;
    }

    /**
     * load, loadAll, save and delete clear it at the start and set it when they fail. It is shared
     * by all calls, so it reflects only the most recent one.
     */
    private static Exception _lastError;

    /**
     * Load all objects of _class matching given keyPairs.
     */
    public static <T> List<T> loadAll(Class<T> _class, KeyPair ... params) {
        // If an error occurs partway through, it is logged and stored, and the objects read before
        // the error are still returned.
        ArrayList<T> result = new ArrayList<>();
        _lastError = null;
        try {
            ClassHelper helper = buildClassHelper(_class);
            if (helper == null || DUMMY_TABLE.equals(helper._tableInfo.name()))
                return result;
            Cursor cursor = helper.load(_HELPER.getReadableDatabase(), params);
            try {
                if (cursor.moveToFirst()) {
                    do {
                        Object obj = null;
                        try {
                            // Each row gets a fresh instance, either from a static CREATOR or,
                            // when the class has no such field, from the public no-argument
                            // constructor in the catch.
                            Field field = _class.getDeclaredField("CREATOR");
                            if (ClassCreator.class.isAssignableFrom(field.getType())) {
                                field.setAccessible(true);
                                obj = ((ClassCreator) field.get(null)).newInstance(cursor);
                            }
                        } catch (Exception e) {
                            obj = _class.newInstance();
                        }
                        helper.readObject(cursor, obj);
                        result.add((T)obj);
                    } while(cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            _lastError = e;
            Log.e("ORM", "loadAll()", e);
        }
        return result;
    }

    /**
     * Load first object of _class matching provided key pairs.
     */
    public static <T> T load(Class<T> _class, KeyPair ... params) {
        // Returns null in several cases: no mapping, a DUMMY table, no matching row, or an error.
        // Only getLastError tells the error case apart.
        _lastError = null;
        ClassHelper helper = buildClassHelper(_class);

        if (helper == null)
            return null;
        if (DUMMY_TABLE.equals(helper._tableInfo.name()))
            return null;

        try {
            ClassHelper.ObjectRef obj = new ClassHelper.ObjectRef();
            // An instance is created up front, so the class needs an accessible no-argument
            // constructor even when CREATOR replaces the instance.
            obj.obj = _class.newInstance();
            return helper.load(obj, params) ? (T)obj.obj : null;
        } catch (Exception e) {
            _lastError = e;
        }
        return null;
    }

    /**
     * Stores objects.
     */
    public static boolean save(final Object obj) {
        _lastError = null;
        if (obj == null)
            return false;
        long theTime = System.currentTimeMillis();
		try {
            // Check if there is enapsulating class helper
			ClassHelper helper = buildClassHelper(obj.getClass());
			if (helper == null)
				throw new Exception("No defined storage for class '" + obj.getClass().getName() + "'");
			if (DUMMY_TABLE.equals(helper._tableInfo.name()))
				return false;
			helper.buildTableIfNeeded();
	        // Field.get boxes the ID, so the cast to Number works for any numeric primitive ID.
	        Number id = (Number)helper.ID_FIELD.field.get(obj);
	        ContentValues content = new ContentValues();

	        // The ID column is left out of the values, so an insert lets SQLite assign it and an
	        // update leaves it unchanged.
	        for (ClassFieldHelper h : helper.FIELD_HELPERS.values()) {
                if (helper.ID_FIELD == h)
                    continue;
                h.getValue(content, obj);
	        }
            SQLiteDatabase db = _HELPER.getWritableDatabase();
            boolean stored = false;
            ArrayList<Object> inserted = new ArrayList<>();
            try {
                // The parent row and all collection changes share one transaction, so they commit
                // or roll back together.
                db.beginTransaction();
                // An ID of 0 means the object was never saved. The new rowid from insertOrThrow is
                // written back into the ID field, and taken back if the transaction is rolled back.
                if (id.longValue() == 0) { // initial save, insert
                    helper.ID_FIELD.field.set(obj, db.insertOrThrow(helper._tableInfo.name(), null, content));
                } else { // update
                    db.update(helper._tableInfo.name(), content, helper.ID_FIELD._fieldInfo.name() + "=?", new String[]{id.toString()});
                }

                for (ListFieldHelper collection : helper.COLLECTIONS) {
                    collection.itemHelper.buildTableIfNeeded();
                    TLongArrayList idsList = new TLongArrayList();
                    collection.field.setAccessible(true);
                    Collection<Object> items = (Collection<Object>) collection.field.get(obj);

                    // Looks up the saved children of this parent by its ID, which is already
                    // assigned here even on a first save, and collects the ones no current item
                    // matches. For example, stored children 4, 5 and 7 with items whose IDs are 5
                    // and 0 give DELETE ... IN (4,7). Item 5 is then stored as an update and the
                    // new item as an insert. Items must implement DBObject.
                    Cursor iCursor = db.rawQuery("SELECT `_id` FROM `" + collection.itemHelper._tableInfo.name() + "` WHERE " + collection._cInfo.linkField() + "=?", new String[]{helper.ID_FIELD.field.get(obj).toString()});
                    if (iCursor.moveToFirst()) {
                        do {
                            long cid = iCursor.getLong(0);
                            boolean found = false;
                            for (Object innerObj : items) {
                                if (((DBObject) innerObj).id() == cid) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) idsList.add(cid);
                        } while (iCursor.moveToNext());
                    }
                    iCursor.close();
                    if (!idsList.isEmpty()) {
                        String list = "";
                        for (int i = 0; i<idsList.size(); i++) {
                            if (!list.isEmpty()) list += ",";
                            list += String.valueOf(idsList.get(i));
                        }
                        db.execSQL("DELETE FROM `" + collection.itemHelper._tableInfo.name() + "` WHERE `_id` IN (" + list + ")");
                    }

                    for (Object innerObj : items) {
                        DBObject dbInnerObj = (DBObject) innerObj;
                        // Items that have no ID yet are recorded before store assigns one, so
                        // their IDs can be reset if the transaction fails.
                        if (dbInnerObj.id() == 0) inserted.add(innerObj);
                        // A failed item rolls the shared transaction back, so this save fails too.
                        if (!dbInnerObj.store())
                            throw new Exception("On store " + innerObj.getClass().getName(), _lastError);
                    }
                }
                db.setTransactionSuccessful();
                stored = true;
            } finally {
                // endTransaction commits only when setTransactionSuccessful was reached. Otherwise
                // the parent's ID goes back to 0 if it had just been assigned, and each newly
                // inserted item's ID is reset to 0, so the objects again match the rolled-back
                // database.
                db.endTransaction();
                if (!stored) {
                    if (id.longValue() == 0) helper.ID_FIELD.field.set(obj, id);
                    for (Object item : inserted) buildClassHelper(item.getClass()).ID_FIELD.field.setLong(item, 0);
                }
            }
            // Reached only after a successful commit.
            Log.d("ORM", "Store time of " + obj.getClass().getSimpleName() + " is " + (System.currentTimeMillis() - theTime));
            return true;
        } catch (Exception e) {
			Log.e("ORM", "On store " + obj.getClass().getName(), e);
            _lastError = e;
		}
        return false;
	}

    /**
     * Deletes object and its collection items from database.
     */
    public static boolean delete(final Object obj) {
        // Deletes the object's row by ID and calls delete() on each item in its collections, all
        // inside one transaction.
        _lastError = null;
        if (obj == null) return false;
        ClassHelper helper = buildClassHelper(obj.getClass());

        try {
            if (helper == null)
                throw new Exception("No defined storage for class '" + obj.getClass().getName() + "'");
            if (DUMMY_TABLE.equals(helper._tableInfo.name()))
                return false;
            // An object that was never saved (ID 0) has nothing to delete, so the call returns
            // true without touching the database.
            Number id = (Number)helper.ID_FIELD.field.get(obj);
            if (id.longValue() == 0)
                return true;

            SQLiteDatabase db = _HELPER.getWritableDatabase();

            try {
                db.beginTransaction();
                db.delete(helper._tableInfo.name(), helper.ID_FIELD._fieldInfo.name() + "=?", new String[]{ id.toString() });
                for (ListFieldHelper collection : helper.COLLECTIONS) {
                    Collection<DBObject> items = (Collection<DBObject>) collection.field.get(obj);
                    for (DBObject item : items) {
                        item.delete();
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return true;
        } catch (Exception e) {
            _lastError = e;
            return false;
        }
    }
    /**
     * Reads object fields from the current cursor row.
     */
    public static boolean read(Object obj, Cursor cursor) throws Exception {
        // Reads the cursor's current row, which the caller positions, and also queries and fills
        // the object's collections. Errors are logged and rethrown rather than stored in
        // _lastError; false is returned only for null arguments.
        if (obj == null || cursor == null) return false;
        try {
            ClassHelper helper = buildClassHelper(obj.getClass());
            if (helper == null)
                throw new Exception("No defined storage for class '" + obj.getClass().getName() + "'");
            helper.readObject(cursor, obj);
            return true;
        } catch (Exception e) {
            Log.e("ORM", "Read error of " + obj.getClass().getName(), e);
            throw e;
        }
    }

    /**
     * Reads object from JSON
     * @param dst
     * @param src
     * @throws Exception
     */
    public static void readJSON(Object dst, JSONObject src) throws Exception {
        // Null arguments make this a no-op. A field key missing from src throws out of readObject.
        if (dst == null || src == null) return;

        ClassHelper helper = buildClassHelper(dst.getClass());
        if (helper == null)
            throw new Exception("No defined storage for class '" + dst.getClass().getName() + "'");
        helper.readObject(src, dst);
    }

    /**
     * Return JSON representation of object instance.
     */
    public static JSONObject toJSON(Object obj) throws Exception {
        // Builds the JSON through writeObject, with columns under their DBField names and
        // collections as arrays under their field names. Failures are logged and rethrown.
        if (obj == null)
            return null;

        JSONObject json = new JSONObject();

        ClassHelper helper = buildClassHelper(obj.getClass());
        if (helper == null)
            throw new Exception("No defined storage for class '" + obj.getClass().getName() + "'");
        try {
            helper.writeObject(json, obj);
        } catch (Exception e) {
            Log.e("ORM", "Store '" + obj.getClass().getName() + "' to JSON:", e);
            throw e;
        }

        return json;
    }

    /**
     * The exception from the most recent load, loadAll, save or delete, or null if that call
     * succeeded. read, readJSON and toJSON leave it unchanged.
     */
    public static Exception getLastError() {
        return _lastError;
    }
}
