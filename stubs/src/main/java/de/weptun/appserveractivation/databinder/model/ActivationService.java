/*
 * Replacement for the activation service's interface (the activation service's model is not available
 * from any registry). Served over XML-RPC under the name ActivationService.class.getName().
 */
package de.weptun.appserveractivation.databinder.model;

import de.weptun.appserveractivation.databinder.model.register.ActivationRequest;
import de.weptun.appserveractivation.databinder.model.register.ActivationResponse;

public interface ActivationService {

	ActivationResponse activate(ActivationRequest request);
}
