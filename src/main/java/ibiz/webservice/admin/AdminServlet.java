/*
 * Serves a password-protected admin page for license activation. GET and POST both go to one
 * handler. A "login" action compares the password with the configured admin password and marks the
 * session as logged in. A logged-in session can then post an "activate" action with a license key
 * and a device count. These are sent to a remote activation service over XML-RPC, and the returned
 * license is saved in the local database. Pages are HTML templates loaded from the classpath, with
 * their placeholders replaced before writing.
 */
package ibiz.webservice.admin;

import de.weptun.appserveractivation.databinder.model.ActivationService;
import de.weptun.appserveractivation.databinder.model.MachineInfo;
import de.weptun.appserveractivation.databinder.model.register.ActivationRequest;
import de.weptun.appserveractivation.databinder.model.register.ActivationResponse;

import ibiz.webservice.database.DatabaseManager;
import ibiz.webservice.iBizLogger;
import ibiz.webservice.iBizServlet;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcSun15HttpTransportFactory;
import org.apache.xmlrpc.client.util.ClientFactory;

public class AdminServlet extends HttpServlet {

	public static final Logger LOGGER = iBizLogger.getLogger(AdminServlet.class);
	public static final String VALIDATION_SERVICE_URL = "http://activation.example:8080/AppServerActivationService/";
	
	private static final long serialVersionUID = -8313754083088663381L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		handleRequest(req, resp, false);
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		handleRequest(req, resp, true);
	}
	
	private void handleRequest(HttpServletRequest req, HttpServletResponse resp, boolean isPost) throws IOException
	{
		// Login is handled before the session check, so one request can log in and get the
		// activation page back in the same response.
		String action = req.getParameter("action");
		String page = req.getParameter("page");
		if("login".equals(action))
		{
			String userPassword = req.getParameter("password");
			String adminpassword = iBizServlet.getIBizConfigValue("adminpassword", getServletContext());
			// A null or empty password never logs in, so an empty or unset admin password cannot
			// be matched.
			if(userPassword != null && userPassword.length() > 0 && userPassword.equals(adminpassword))
			{
				AdminSessionUtil.doLogin(req.getSession());
				LOGGER.info("Admin has logged in.");
			}
			else
			{
				LOGGER.info("Admin login failed due to wrong password.");
			}
		}
		
		if(AdminSessionUtil.isLoggedIn(req.getSession()))
		{
			// We've got a valid session
			if("activate".equals(action))
			{
				String appkey = req.getParameter("appkey");
				String devices = req.getParameter("devices");
				if(appkey == null || appkey.isEmpty() || devices == null || devices.isEmpty())
				{
					showErrorPage(resp.getOutputStream(), "Please fill out the license key and the number of devices.");
					return;
				}
				else
				{
					// Starts at -1 so that non-numeric input such as "abc" leaves it below 1 and
					// is reported by the check below.
					int numDevices = -1;
					try{
						numDevices = Integer.parseInt(devices);
					}catch(Exception e){}
					// check if the number is bigger than zero
					if(numDevices < 1)
					{
						showErrorPage(resp.getOutputStream(), "Please check the number of devices to activate. The minimum is 1.");
						return;
					}
					else
					{
						// activate now
						ActivationResponse registerResp = activate(appkey, numDevices, req);
						// When the remote call throws, activate returns its own response object
						// carrying the communication error message, and that message is shown
						// here.
						if(!registerResp.isActivated())
						{
							// problem
							showErrorPage(resp.getOutputStream(), "Activation failed: "+ registerResp.getMessage());
							return;
						}
						else
						{
							// Update the license information
							try {
								DatabaseManager.getInstance(getServletContext()).saveLicense(registerResp.getLicense_key(), registerResp.getDevices());
								// Everything is fine, hence show the activation page.
							} catch (Exception e) {
								showErrorPage(resp.getOutputStream(), "Activation failed: " + "Unable to update local database: "+ e.getMessage());
								return;
							}
						}
						// After a successful save, the page is forced to "activate" so the updated
						// device counts are shown.
						page = "activate";
					}
				}
			}
			// Any other page value writes nothing to the response body.
			if("activate".equals(page) || "".equals(page) || page == null)
			{
				showActivationPage(resp.getOutputStream());
			}
		}
		else
		{
			// We show our login page
			showLoginPage(resp.getOutputStream());
		}
	}
	
	/**
	 * Status example: maxDevices 10 stays "Evaluation"; maxDevices 25 with 3 known devices gives
	 * "Licensed"; 25 with 25 known gives "Licensed, but maximum reached.".
	 */
	private void showActivationPage(ServletOutputStream servletOutputStream) throws IOException {
		String activatePage = getPage("activate");
		DatabaseManager dbManager = null;
		try {
			dbManager = DatabaseManager.getInstance(getServletContext());
		}
		catch (Exception e) {
			LOGGER.error("Unable to read local database: ", e);
			showErrorPage(servletOutputStream, "Unable to read local database.");
			return;
		}
		
		int knownDevices = dbManager.getNumberOfKnownDevices();
		int maxDevices = dbManager.getNumberOfLicensedDevices();
		String status = "Evaluation";
		if(maxDevices > 10)
		{
			if(knownDevices < maxDevices)
			{
				status = "Licensed";
			}
			else
			{
				status = "Licensed, but maximum reached.";
			}
		}
		// replaceAll treats its pattern and replacement as regex syntax; the values inserted here
		// are digits or fixed text, so they need no quoting.
		activatePage = activatePage.replaceAll("\\{ACTIVATION_STATUS\\}", status);
		activatePage = activatePage.replaceAll("\\{CUR_DEVICES\\}", knownDevices+"");
		activatePage = activatePage.replaceAll("\\{MAX_DEVICES\\}", maxDevices+"");
		IOUtils.write(activatePage, servletOutputStream, "UTF-8");
	}

	private void showLoginPage(ServletOutputStream servletOutputStream) throws IOException {
		IOUtils.write(getPage("login"), servletOutputStream, "UTF-8");
	}
	
	private void showErrorPage(ServletOutputStream servletOutputStream, String message) throws IOException {
		String errorPage = getPage("error");
		// quoteReplacement is required because the message can contain "$" or "\", which
		// replaceAll would otherwise read as group references or escapes.
		errorPage = errorPage.replaceAll("\\{MESSAGE\\}", Matcher.quoteReplacement(message));
		IOUtils.write(errorPage, servletOutputStream, "UTF-8");
	}
	
	/**
	 * Loads "admin/<pagename>.html" through the context class loader and decodes it as UTF-8;
	 * try-with-resources closes the stream.
	 */
	private static String getPage(String pagename) throws IOException {
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		try (InputStream page = classLoader.getResourceAsStream("admin/" + pagename + ".html")) {
			return IOUtils.toString(page, "UTF-8");
		}
	}
	
	/**
	 * Any exception during setup or the remote call is logged, and a fresh response carrying only
	 * an error message is returned instead of throwing.
	 */
	private ActivationResponse activate(String appkey, int devices, HttpServletRequest req) {
		ActivationResponse registerResp = new ActivationResponse();

		try {
			XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
			config.setServerURL(new URL(VALIDATION_SERVICE_URL));
			config.setEnabledForExtensions(true);
			// Both the connection timeout and the reply timeout are 60 seconds.
			config.setConnectionTimeout(60000);
			config.setReplyTimeout(60000);

			XmlRpcClient client = new XmlRpcClient();
			client.setConfig(config);

			// If we've got proxy settings, apply them here.
			try {
				String activation_proxy_host = iBizServlet.getIBizConfigValue("activation_proxy_host", getServletContext());
				String activation_proxy_port = iBizServlet.getIBizConfigValue("activation_proxy_port", getServletContext());
				// A proxy is applied only when both host and port are set; a bad port or a
				// different transport factory type is logged, and the client then connects
				// directly.
				if (activation_proxy_host != null && !activation_proxy_host.isEmpty() && activation_proxy_port != null && !activation_proxy_port.isEmpty()) {
					((XmlRpcSun15HttpTransportFactory) client.getTransportFactory()).setProxy(activation_proxy_host, Integer.parseInt(activation_proxy_port));
				}
			} catch (Exception e) {
				LOGGER.error("Unable to configure activation proxy - using direct connection: ", e);
			}

			ClientFactory factory = new ClientFactory(client);
			// Returns a dynamic proxy of ActivationService; each method call on it becomes an
			// XML-RPC request under the handler name given by the interface's full class name.
			ActivationService validationService = (ActivationService) factory.newInstance(getClass().getClassLoader(), ActivationService.class, ActivationService.class.getName());

			ActivationRequest registerReq = new ActivationRequest();
			registerReq.setDevices(devices);
			registerReq.setApp_key(appkey);
			// The request identifies this installation by the instance UUID from the local
			// database, the configured "package" value, and the local IP address and port that
			// received the request.
			registerReq.setInstance_uuid(DatabaseManager.getInstance(getServletContext()).getInstanceUUID());
			registerReq.setApp_identifier(iBizServlet.getIBizConfigValue("package", getServletContext()));

			MachineInfo machine = new MachineInfo();
			machine.setIp(req.getLocalAddr());
			machine.setPort(req.getLocalPort());
			registerReq.setMachine(machine);

			registerResp = validationService.activate(registerReq);
		} catch (Exception e) {
			String msg = "Error while communicating with activation service: ";
			LOGGER.error("Error while communicating with activation service: ", e);
			registerResp.setMessage("Error while communicating with activation service: ");
		}
		return registerResp;
	}
	
}
