package cs.orm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A list of child DBObjects kept in the table of itemClass, whose column linkField holds the
 * parent's id. Collections are handled in ascending order().
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface DBCollection {
    Class<?> itemClass();
    String linkField();
    int order() default 0;
}
