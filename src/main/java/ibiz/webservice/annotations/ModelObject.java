package ibiz.webservice.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Can be used to annotate a model object and link it to a datasource.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ModelObject {

	/**
	 * The datasource to be used with this model.
	 * 
	 * @return
	 */
	public String datasource();
	
}
