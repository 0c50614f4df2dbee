/*
 * Stand-in for the licence (activation) server, which cannot be reached from here. It serves
 * ActivationService over XML-RPC and refuses every activation: it never grants a licence.
 * Run: java standin.LicenceServer <port>; the service reaches it through the settings
 * activation_proxy_host and activation_proxy_port.
 */
package standin;

import de.weptun.appserveractivation.databinder.model.ActivationService;
import de.weptun.appserveractivation.databinder.model.register.ActivationRequest;
import de.weptun.appserveractivation.databinder.model.register.ActivationResponse;

import java.net.InetAddress;

import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.webserver.WebServer;

public class LicenceServer implements ActivationService {

	@Override
	public ActivationResponse activate(ActivationRequest request) {
		ActivationResponse response = new ActivationResponse();
		response.setActivated(false);
		response.setMessage("the licence key '" + request.getApp_key() + "' was refused for " + request.getDevices() + " devices");
		System.out.println("Refused activation of " + request.getApp_identifier() + " with key " + request.getApp_key());
		return response;
	}

	/** Starts the stand-in on 127.0.0.1 and the given port. */
	public static WebServer start(int port) throws Exception {
		WebServer webServer = new WebServer(port, InetAddress.getByName("127.0.0.1"));
		PropertyHandlerMapping mapping = new PropertyHandlerMapping();
		mapping.addHandler(ActivationService.class.getName(), LicenceServer.class);
		webServer.getXmlRpcServer().setHandlerMapping(mapping);
		XmlRpcServerConfigImpl config = new XmlRpcServerConfigImpl();
		config.setEnabledForExtensions(true);
		webServer.getXmlRpcServer().setConfig(config);
		webServer.start();
		return webServer;
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		start(port);
		System.out.println("Licence server stand-in on 127.0.0.1:" + port + ", refusing every activation");
	}
}
