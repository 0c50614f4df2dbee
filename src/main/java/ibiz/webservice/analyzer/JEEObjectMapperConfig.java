/*
 * Configures a Jackson ObjectMapper so that the library's abstract dataset, record, element and
 * status message types are read as the matching iBiz classes, and so that dates use one fixed text
 * pattern.
 */
package ibiz.webservice.analyzer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.weptun.appconkit.jee.data.entities.abstractimpl.AbstractDataElement;
import com.weptun.appconkit.jee.data.entities.abstractimpl.AbstractDataRecord;
import com.weptun.appconkit.jee.data.entities.abstractimpl.AbstractDataset;
import com.weptun.appconkit.jee.data.entities.abstractimpl.AbstractStatusMessage;
import com.weptun.appconkit.jee.data.mapping.AbstractObjectMapperConfig;
import com.weptun.appconkit.jee.utilities.ExtendedDateFormat;

import ibiz.webservice.data.iBizDataElement;
import ibiz.webservice.data.iBizDataRecord;
import ibiz.webservice.data.iBizFoundset;
import ibiz.webservice.data.iBizStatusMessage;

public class JEEObjectMapperConfig extends AbstractObjectMapperConfig {

	@Override
	public void configure(ObjectMapper om) {
		// We need to add the mapping information here.
		SimpleModule abstractModule = new SimpleModule("AbstractModule");
		// When Jackson must create an instance of one of these abstract types, it instantiates the
		// mapped iBiz class instead.
		abstractModule.addAbstractTypeMapping(AbstractDataset.class, iBizFoundset.class);
		abstractModule.addAbstractTypeMapping(AbstractStatusMessage.class, iBizStatusMessage.class);
		abstractModule.addAbstractTypeMapping(AbstractDataRecord.class, iBizDataRecord.class);
		abstractModule.addAbstractTypeMapping(AbstractDataElement.class, iBizDataElement.class);
		
		// The pattern writes dates with milliseconds and a numeric zone offset such as +0100.
		ExtendedDateFormat defaultDateFormat = new ExtendedDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		om.setDateFormat(defaultDateFormat);

		om.registerModule(abstractModule);
	}

}
