package cs.orm;

import java.lang.reflect.Field;

/**
 * Converts a field's value to what is stored and back.
 */
public interface FieldHelper {
    Object getFieldValue(Object object, Field field) throws Exception;

    void setFieldValue(Object object, Field field, Object value) throws Exception;

    /**
     * The default conversion. Booleans and enums are stored as numbers (1/0, the ordinal), and
     * references to @DBTable or @HasID types by their id(); the rest as they are. Reading back, the
     * Long, Double, byte[] or String read from a row or JSON is turned into the field's own type.
     */
    FieldHelper NONE = new FieldHelper() {
        @Override
        public Object getFieldValue(Object object, Field field) throws Exception {
            Object value = field.get(object);
            Class<?> type = field.getType();
            if (value == null)
                return null;
            if (type == boolean.class)
                return ((Boolean) value) ? 1L : 0L;
            if (type.isEnum())
                return (long) ((Enum<?>) value).ordinal();
            if (type.isAnnotationPresent(DBTable.class) || type.isAnnotationPresent(HasID.class))
                return value.getClass().getMethod("id").invoke(value);
            return value;
        }

        @Override
        public void setFieldValue(Object object, Field field, Object value) throws Exception {
            Class<?> type = field.getType();
            if (value == null) {
                if (!type.isPrimitive())
                    field.set(object, null);
            } else if (type == boolean.class) {
                field.setBoolean(object, ((Number) value).longValue() != 0);
            } else if (type == byte.class) {
                field.setByte(object, ((Number) value).byteValue());
            } else if (type == short.class) {
                field.setShort(object, ((Number) value).shortValue());
            } else if (type == int.class) {
                field.setInt(object, ((Number) value).intValue());
            } else if (type == long.class) {
                field.setLong(object, ((Number) value).longValue());
            } else if (type == float.class) {
                field.setFloat(object, ((Number) value).floatValue());
            } else if (type == double.class) {
                field.setDouble(object, ((Number) value).doubleValue());
            } else if (type.isEnum()) {
                field.set(object, type.getEnumConstants()[((Number) value).intValue()]);
            } else if (type.isAnnotationPresent(DBTable.class) || type.isAnnotationPresent(HasID.class)) {
                // An object already set (for example the parent, by the item's constructor) stays.
                long id = ((Number) value).longValue();
                if (field.get(object) == null && id != 0 && type.isAnnotationPresent(DBTable.class))
                    field.set(object, ORMHelper.load(type, new KeyPair(DBObject.ID_FLD_NAME, id)));
            } else {
                field.set(object, value);
            }
        }
    };
}
