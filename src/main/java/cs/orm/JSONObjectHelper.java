package cs.orm;

import java.lang.reflect.Field;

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
				// its enclosing instance.
				if (f.isAnnotationPresent(NotStored.class) || f.getName().endsWith("$0")){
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
				if (f.isAnnotationPresent(NotStored.class) || f.getName().endsWith("$0")){
					continue;
				}
				f.setAccessible(true);
				// Fields missing from json keep their current value.
				if(json.has(f.getName())){
					Object v = f.get(o);
					// The branch is chosen by the field's current value, so a null field receives
					// the raw JSON value.
					if(isDirectStorable(v))
						f.set(o, json.get(f.getName()));
					else 
						unpack(v, json.getJSONObject(f.getName()));
				} 
			}
			cls = cls.getSuperclass();
		}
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
			// Other types are restored in place, so a field that is currently null stays null.
			Object existing = field.get(object);
			if (existing != null) {
				unpack(existing, new JSONObject(value.toString()));
			}
		}

	}

}
