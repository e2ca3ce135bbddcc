package cs.orm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
/**
 * Annotation for DBObject derived classes. 
 * Describe table name, indices or unique constraints
 *
 */
public @interface DBTable {
	// No element has a default, so every use must give all three, with empty arrays when unneeded.
	String name();
	String[] indeces();
	String[] unique();
}
