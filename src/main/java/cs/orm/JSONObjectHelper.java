package cs.orm;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class for storing any objects in database as JSON strings
 *
 */
public class JSONObjectHelper implements FieldHelper {

	@Override
	public Object getFieldValue(Object object, Field field) throws Exception {
		Object value = field.get(object);
		
		if (value != null) { 
			if(value instanceof JSONObject || value instanceof JSONArray)
				return value.toString();
			else 
				return pack(value).toString();
		}
		return null;
	}
	
	private static boolean isDirectStorable(Object o){
		return o == null || o instanceof JSONObject || o instanceof JSONArray || o instanceof String || o instanceof Number || o instanceof Boolean; 
	}
 
	public static JSONObject pack(Object o) throws Exception{
		JSONObject json = new JSONObject();
		Class<?> cls = o.getClass();
		// Walks the class and every superclass up to Object, so inherited fields are stored as
		// well. If a name is repeated, the superclass value is put last and wins.
		while(cls != Object.class){
			for(Field f : cls.getDeclaredFields()){ 
				// Skips names ending in $0, such as this$0, the reference an inner class holds to
				// its enclosing instance, and static fields, which belong to the class.
				if (f.isAnnotationPresent(NotStored.class) || f.getName().endsWith("$0") || Modifier.isStatic(f.getModifiers())){
					continue;
				}
				f.setAccessible(true);
				Object v = f.get(o);
				// JSON types, strings, numbers, booleans and null go in as they are. Any other
				// value is packed into a nested object.
				if (isDirectStorable(v))
					json.put(f.getName(), v);
				else
					json.put(f.getName(), pack(v));
			}
			cls = cls.getSuperclass();
		}
		return json;
	}
	
	public static void unpack(Object o, JSONObject json) throws Exception{
		Class<?> cls = o.getClass();
		while(cls != Object.class){ 
			for(Field f : cls.getDeclaredFields()){ 
				if (f.isAnnotationPresent(NotStored.class) || f.getName().endsWith("$0") || Modifier.isStatic(f.getModifiers())){
					continue;
				}
				f.setAccessible(true);
				// Fields missing from json keep their current value.
				if(json.has(f.getName())){
					Object v = f.get(o);
					// The branch is chosen by the field's current value. A null field of a type
					// that a JSON object can't be is first given a new instance to restore.
					if(v == null && json.get(f.getName()) instanceof JSONObject && !f.getType().isAssignableFrom(JSONObject.class))
						f.set(o, v = create(f.getType()));
					if(isDirectStorable(v))
						f.set(o, toFieldType(f.getType(), json.get(f.getName())));
					else 
						unpack(v, json.getJSONObject(f.getName()));
				} 
			}
			cls = cls.getSuperclass();
		}
	}

	private static Object create(Class<?> type) throws Exception {
		Constructor<?> ctor = type.getDeclaredConstructor();
		ctor.setAccessible(true);
		return ctor.newInstance();
	}

	/**
	 * Parsed JSON numbers come back as Integer, Long or Double; the field gets its own number type.
	 */
	private static Object toFieldType(Class<?> type, Object v) {
		if (!(v instanceof Number)) return v;
		Number n = (Number) v;
		if (type == float.class || type == Float.class) return n.floatValue();
		if (type == double.class || type == Double.class) return n.doubleValue();
		if (type == long.class || type == Long.class) return n.longValue();
		if (type == int.class || type == Integer.class) return n.intValue();
		if (type == short.class || type == Short.class) return n.shortValue();
		if (type == byte.class || type == Byte.class) return n.byteValue();
		return v;
	}

	@Override
	public void setFieldValue(Object object, Field field, Object value)
			throws Exception {
		// A null column value leaves the field untouched.
		if (value == null) {
			return;
		}

		 if (field.getType() == JSONObject.class) {
			field.set(object, new JSONObject(value.toString()));
		} else if (field.getType() == JSONArray.class) {
			field.set(object, new JSONArray(value.toString()));
		} else {
			// Other types are restored in place; a field that is currently null gets a new instance.
			Object existing = field.get(object);
			if (existing == null) {
				field.set(object, existing = create(field.getType()));
			}
			unpack(existing, new JSONObject(value.toString()));
		}

	}

}
