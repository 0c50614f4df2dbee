/*
 * Binds the generic data request base to this package's data types.
 */
package ibiz.webservice.data;

import com.weptun.appconkit.jee.data.communication.requests.abstractimpl.AbstractDataRequest;

public class AppRequest
		extends
		AbstractDataRequest<iBizDataElement, iBizDataRecord, iBizFoundset, iBizStatusMessage> {

}
