package cs.orm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stored column. type() overrides the SQL type taken from the Java type; setter()/getter() name a
 * FieldHelper that converts the value, FieldHelper.class itself meaning FieldHelper.NONE.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface DBField {
    String name();
    String type() default "";
    Class<? extends FieldHelper> setter() default FieldHelper.class;
    Class<? extends FieldHelper> getter() default FieldHelper.class;
}
