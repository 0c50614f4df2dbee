package ibiz.webservice.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Can be used to annotate a public method, which should be callable from the client.
 * 
 * The values are used to match the action parameters with the corresponding method parameters. 
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface CallableAction {
	
	/**
	 * Uses a comma separated String for multiple params
	 * @return
	 */
	public String method();
	
	/**
	 * Optional. Only used if the action name or view is not unique in the layout xml (on client side)
	 * 
	 * @return
	 */
	public String view() default "";
	
}
