package ibiz.webservice.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Can be used to add Database Metadata to an object. The framework reflectively will search for this annotation
 * to link the field value with the provided values. 
 */

@Retention(RetentionPolicy.RUNTIME)
public @interface Dataprovider {

	/** 
	 * Marks this field as the key of the record.
	 */
	public boolean isKey() default false;
	
	/**
	 * If set, the getter method for this field will be used to access the field. Otherwise use reflection for the field to access the value.
	 * @return
	 */
	public boolean useGetter() default true;
	
	/**
	 * Type of this object. Is detected automatically and shouldn't be set.
	 * @return
	 */
	public String type() default "";
	
	/**
	 * Name of this field. Is detected automatically and shouldn't be set.
	 * @return
	 */
	public String name() default "";
	
	/**
	 * Date format to be used
	 * @return
	 */
	public String format() default "";
}
