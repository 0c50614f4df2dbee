/*
 * Handles HTTP traffic from the mobile client. doPost reads the nextaction header, registers the
 * device, decompresses the body according to Content-Encoding and routes it to a handler that
 * returns uncompressed bytes, then compresses the reply with the same encoding and forwards a copy
 * of request and reply to the remote log server. Handlers build dom4j XML documents that
 * documentToBytes serializes and passes through i18n key substitution; method calls may instead
 * arrive and be answered as JSON-RPC. Session attributes keyed by the SESSION_ constants carry
 * login data, locale, platform and graphics quality from a login request to later requests.
 * Configuration comes from WEB-INF/ibiz.prop, loaded on first lookup into a static Properties
 * object shared by every instance, and init builds the analyzers and action mapper from it.
 */
package ibiz.webservice;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.weptun.appconkit.fundamentals.devicemanagement.Device;
import com.weptun.appconkit.fundamentals.devicemanagement.DeviceController;
import com.weptun.appconkit.fundamentals.devicemanagement.DeviceOS;
import com.weptun.appconkit.fundamentals.logging.DebugLevel;
import com.weptun.appconkit.jee.data.mapping.ObjectMapperFactory;
import com.weptun.appconkit.jee.data.misc.JSONMapper;
import com.weptun.appconkit.jee.javascript.interfaces.constants.ICALLPROTOCOL;
import com.weptun.appconkit.jee.javascript.interfaces.constants.ICONTENTENCODING;
import com.weptun.appconkit.jee.utilities.Zipper;

import ibiz.webservice.analyzer.CredentialVerifier;
import ibiz.webservice.analyzer.DefaultCredentialVerifier;
import ibiz.webservice.analyzer.ErrorAnalyzer;
import ibiz.webservice.analyzer.I18nAnalyzer;
import ibiz.webservice.analyzer.I18nProvider;
import ibiz.webservice.analyzer.JEEObjectMapperConfig;
import ibiz.webservice.analyzer.LayoutAnalyzer;
import ibiz.webservice.analyzer.MediaAnalyzer;
import ibiz.webservice.analyzer.MimeTypeGuesser;
import ibiz.webservice.analyzer.StatusAnalyzer;
import ibiz.webservice.data.iBizMedia;
import ibiz.webservice.data.iBizMethodParameter;
import ibiz.webservice.data.iBizQuery;
import ibiz.webservice.data.iBizStatusMessage;
import ibiz.webservice.data.iBizUserObject;
import ibiz.webservice.data.iBizValueList;
import ibiz.webservice.data.iBizValueListEntry;
import ibiz.webservice.data.iBizValueListProvider;
import ibiz.webservice.database.DatabaseManager;
import ibiz.webservice.exceptions.iBizExceptionListener;
import ibiz.webservice.jpa.EntityManagerProvider;
import ibiz.webservice.parser.DataRequestParser;
import ibiz.webservice.parser.MediaRequestParser;
import ibiz.webservice.parser.UserInformationParser;
import ibiz.webservice.parser.ValueListRequestParser;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

import tomcat.loggingServer.messages.CommunicationMessage;
import tomcat.loggingServer.processing.LogServerController;

/**
 * The servlet which handles all incoming requests from iBiz Client
 * 
 */
public class iBizServlet extends HttpServlet {

	private static final long serialVersionUID = -6321175718012497544L;

	/**
	 * When true, GET requests only answer that the server is reachable
	 */
	public static boolean DEBUG = true;

	/**
	 * Cut-off date for executeMethod requests: once the current date is not before it, doPost
	 * replies with status 9000 instead of running the method. While it is null, doPost skips the
	 * check and runs every call.
	 */
	public static final Date MAX_LIVING_TIME = null;

	/**
	 * Session attribute keys; SESSION_LOCALE, SESSION_PLATFORM, SESSION_SERIAL and
	 * SESSION_OS_VERSION also serve as request header names in handleHeaders and getLayout.
	 */
	public static final String SESSION_VERSION = "version";
	public static final String SESSION_USERNAME = "username";
	public static final String SESSION_PASSWORD = "password";
	public static final String SESSION_SERIAL = "serialnumber";
	public static final String SESSION_LOCALE = "locale";
	public static final String SESSION_OS_VERSION = "osversion";
	public static final String SESSION_OS_TYPE = "ostype";
	public static final String SESSION_PLATFORM = "platform";
	public static final String SESSION_EXACT_PLATFORM = "exact_platform";
	public static final String SESSION_GRAPHICSQUALITY = "graphicsquality";
	public static final String SESSION_UUID = "uuid";
	public static final String SESSION_LASTUPDATE = "lastupdate";
	public static final String SESSION_USER_OBJECT = "user_object";

	/**
	 * Names of servlet-context attributes read by getDeviceController and getLogServerController;
	 * no code in this class stores them.
	 */
	public static final String CONTEXT_DEVICE_CONTROLLER = "devicecontroller";
	public static final String CONTEXT_LOG_SERVER_CONTROLLER = "logservercontroller";

	public static final String DEFAULTVERSION = "";

	/**
	 * Context attribute names under which handleHeaders publishes the configured default language
	 * and platform on every POST.
	 */
	public static final String DEFAULTLANGUAGE_IDENTIFIER = "DEFAULTLANGUAGE";
	public static final String DEFAULTPLATFORM_IDENTIFIER = "DEFAULTPLATFORM";

	/**
	 * Static, so the static config helpers can log; getLogger returns this same instance.
	 */
	public static Logger LOGGER = iBizLogger.getLogger(iBizServlet.class); 

	/**
	 * Created in init through the overridable getMediaAnalyzer factory and used by getMedia,
	 * getAllMedia and media downloads over GET.
	 */
	protected MediaAnalyzer mediaAnalyzer = null;

	/** Registration times of the iPhones which have logged in, keyed by serial number */
	private HashMap<String, Long> registeredIphones = new HashMap<String, Long>();

	/**
	 * Not set in init; getLayout creates it on the first layout request.
	 */
	private LayoutAnalyzer layoutAnalyzer;

	/**
	 * Null when setI18nAnalyzer fails, in which case documentToBytes leaves i18n keys in the
	 * output untouched.
	 */
	private I18nAnalyzer i18nAnalyzer;

	/**
	 * Never null after init, because setCredentialVerifier falls back to DefaultCredentialVerifier
	 * on every failure path.
	 */
	private CredentialVerifier credentialVerifier;

	/**
	 * Receives every executeMethod call through executeAction; built in init from the 'package'
	 * config value.
	 */
	private iBizActionMapper actionMapper;

	/**
	 * Set in init only when jpaenabled is true; otherwise getEntityManagerProvider returns null.
	 */
	private EntityManagerProvider entityManagerProvider;
	
	/**
	 * Static, so every servlet instance shares it and the last init or setContextPath call wins.
	 */
	private static String contextPath = null;

	private iBizExceptionListener exceptionListener = new iBizExceptionListener();

	/**
	 * Filled lazily from WEB-INF/ibiz.prop by the static getIBizConfigValue and then shared by all
	 * instances; nothing reloads it.
	 */
	private static Properties ibizProperties = null;

	/**
	 * Initialize the analyzers and, if enabled, the JPA entity manager provider
	 * 
	 * @param config
	 *            The configuration of this servlet
	 * @throws ServletException
	 *             If something goes wrong during the initialization
	 */
	@Override
	public void init(ServletConfig config)
			throws ServletException {
		// super.init must run first: getServletContext, used by each following step, reads the
		// config stored there.
		super.init(config);

		// getRealPath("") gives the filesystem path of the web application root, or null when the
		// container serves from an unexpanded archive.
		contextPath = this.getServletContext().getRealPath("");
		// Each factory below reads a class name or setting from ibiz.prop, and the first of them
		// triggers loading that file.
		this.i18nAnalyzer = setI18nAnalyzer();
		this.actionMapper = setActionMapper();
		this.mediaAnalyzer = this.getMediaAnalyzer();
		this.credentialVerifier = setCredentialVerifier();
		// The persistence unit name comes from the persistenceunit config key; with JPA off the
		// provider stays null.
		if (this.isJPAenabled()) {
			entityManagerProvider = EntityManagerProvider
					.getInstance(getPersistenceUnitName());
		}
	}

	/**
	 * Returns the RUNTIME directory with a trailing slash. It walks up from the web root looking
	 * for a directory that directly holds a .project file and, if one is found, uses RUNTIME under
	 * that directory, otherwise RUNTIME inside the deployed application. Example: a web root
	 * inside /work/app/build with /work/app/.project present yields "/work/app" + "/" +
	 * "/RUNTIME/" + "/", that is /work/app//RUNTIME//.
	 */
	public static String getRuntimeDirectory(ServletContext ctx) {
		String RUNTIME_DIR = "/RUNTIME/";
		String rootDir = ctx.getRealPath("/");
		File rootDirFile = new File(rootDir);
		File parentDir = rootDirFile;
		boolean inEclipse = false;
		// The loop ends at the filesystem root, where getParentFile returns null, leaving
		// inEclipse false.
		while (parentDir != null) {
			if (hasProjectFile(parentDir)) {
				inEclipse = true;
				break;
			}
			parentDir = parentDir.getParentFile();
		}
		if (inEclipse) {
			return parentDir.getAbsolutePath()
					+ "/"// eclipse project dir
					+ RUNTIME_DIR + '/';
		} else {
			return ctx.getRealPath(RUNTIME_DIR) + '/';
		}
	}

	/**
	 * True only when dir is a directory with a direct child named .project; a plain file returns
	 * false before any listing.
	 */
	private static boolean hasProjectFile(File dir) {
		if (dir.isFile()) {
			return false;
		}
		for (File f : dir.listFiles()) {
			if (".project".equals(f.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Execute a method call, which was passed via the HTTP request
	 * 
	 * @param uncompressedInput
	 *            The request wich has passed from the mobile device
	 * @param request
	 *            The request from the servlet container
	 * @param response
	 *            The response for the servlet container
	 * @param session
	 *            The session for this request
	 * @param curDevice
	 *            The device which sent the request
	 * @param originalInput
	 *            The request body as received, still compressed
	 * @return The return value of this method performed by the server
	 */
	private byte[] executeMethod(byte[] uncompressedInput,
			HttpServletRequest request, HttpServletResponse response,
			HttpSession session, Device curDevice, byte[] originalInput) {
		Document errorDoc = null;
		ErrorAnalyzer errorAnalyzer = new ErrorAnalyzer();
		iBizMethodParameter parameter = null;

		

		String requestData = null;
		try {
			// Decoded once for logging and for the JSON path; if decoding fails requestData stays
			// null.
			requestData = new String(uncompressedInput, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LOGGER.error("Could not read request data: " + e.getMessage());
		}
		LOGGER.debug("Client->Server: \n"
				+ requestData);

		
		//--- get parameters --
		//first check if we have a json rpc call
		ICALLPROTOCOL.CALLPROTOCOL protocol = ICALLPROTOCOL.CALLPROTOCOL.WEPXML;
		// Content-Type chooses the input protocol: any value containing application/json selects
		// JSON-RPC, while anything else, including a missing header, is parsed as the XML
		// protocol.
		if(request.getContentType() != null && request.getContentType().contains("application/json")){
			protocol = ICALLPROTOCOL.CALLPROTOCOL.JSONRPC;
		}

		if(protocol == ICALLPROTOCOL.CALLPROTOCOL.WEPXML){

			try {
				DataRequestParser parser = new DataRequestParser();
				// Any exception from parsing or from setting the default locale is answered with
				// XML error 3300.
				parameter = parser.parse(uncompressedInput);
				parameter.setDefaultLocale(getDefaultLanguageCode());
			} catch (Exception e) {
				getLogger().fatal(stackTraceToString(e.getStackTrace()));
				errorDoc = errorAnalyzer.buildXML(
						"Could not get uncompress inputstream", "3300");
				return documentToBytes(errorDoc, session);
			}
		}else if(protocol == ICALLPROTOCOL.CALLPROTOCOL.JSONRPC){
			// This outer catch covers mapper creation and the locale step, and it too replies with
			// the XML 3300 error even though the request was JSON.
			try {

				// A body that cannot be mapped to iBizMethodParameter is answered at once with a
				// JSON iBizStatusMessage carrying the exception text and code 300, not the XML
				// 3300 error.
				ObjectMapper om = ObjectMapperFactory.createObjectMapper(new JEEObjectMapperConfig());
				try {
					parameter = (iBizMethodParameter) JSONMapper.jsonToObject(om,requestData, iBizMethodParameter.class);
				} catch (Exception ex) {
					iBizStatusMessage errorMessage = new iBizStatusMessage(ex.getMessage(), 300);
					return JSONMapper.objectToJSON(errorMessage);
				}
				parameter.setDefaultLocale(getDefaultLanguageCode());
			} catch (Exception e) {
				getLogger().fatal(stackTraceToString(e.getStackTrace()));
				errorDoc = errorAnalyzer.buildXML(
						"Could not get uncompress inputstream", "3300");
				return documentToBytes(errorDoc, session);
			}			
		}
		
		//additional settings
		if(request != null) {
			// Tokens are read from the custom access_token and refresh_token headers; an absent
			// header sets null.
			parameter.setAccess_token(request.getHeader("access_token"));
			parameter.setRefresh_token(request.getHeader("refresh_token"));
		}
		// Client description headers are copied exactly as sent; each missing header leaves null
		// in the parameter.
		parameter.setDevice(request.getHeader("device"));
		parameter.setScreenResolution(request.getHeader("screenresolution"));
		parameter.setPlattform(request.getHeader("platform"));
		parameter.setCarrierName(request.getHeader("carrier-name"));
		parameter.setMcc(request.getHeader("mcc"));
		parameter.setMnc(request.getHeader("mnc"));
		parameter.setOsVersion(request.getHeader("osversion"));
		// The locale is taken from the session, upper-cased by getCurrentLanguageCode, so it
		// reflects what handleHeaders stored earlier in this request.
		parameter.setLocale(getCurrentLanguageCode(session));
		parameter.setSession(session);
		parameter.setSerialnumber((String) session
				.getAttribute(SESSION_SERIAL));
		parameter.setServletRequest(request);
		parameter.setServletResponse(response);
		parameter.setDeviceInfo(curDevice); // used for special cases: e.g. to switch on/off remote logging from the device
		// The raw compressed body is kept next to the decoded text so actions can read both forms.
		parameter.setRequestContent(originalInput);
		try {
			parameter.setRequestAsString(new String(uncompressedInput, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			//no need to care about
		}
		// A user object exists only if a login on this session parsed the client's user
		// information; without it the app version stays unset.
		final iBizUserObject userObj = (iBizUserObject)session.getAttribute(SESSION_USER_OBJECT);
		if (userObj != null) {
			parameter.setAppVersion(userObj.getAppVersion());
		}

		// A name of the form view.function overrides the form name: "orders.save" gives method
		// "save" and form "orders". A name with more dots, such as "a.b.c", splits into three
		// parts and is left whole.
		String method = parameter.getMethod();
		String form = parameter.getFormName();
		if (method.contains(".")) {
			// Funktion and View separated with a "."
			String[] splitMethod = method.split("\\.");
			if (splitMethod.length == 2) {
				method = splitMethod[1];
				form = splitMethod[0];
			}
		}

		// Dispatch goes through the action mapper; prepareForSerialization runs on the result
		// before the ID is copied and before either XML or JSON output is built.
		iBizQuery appResponse = this.executeAction(method, form, parameter,
				requestData);
		appResponse.prepareForSerialization();
		
		// set the id of the request to the response
		appResponse.setID(parameter.getID());

		// The reply format starts as the request protocol and switches to JSON when Accept
		// contains application/json, so a JSON request always gets JSON and an XML request gets
		// JSON only when it asks.
		ICALLPROTOCOL.CALLPROTOCOL accept = protocol;
		if(request.getHeader("Accept") != null && request.getHeader("Accept").contains("application/json")){
			accept = ICALLPROTOCOL.CALLPROTOCOL.JSONRPC;
		}
		if(accept == ICALLPROTOCOL.CALLPROTOCOL.WEPXML){
			response.setContentType("application/xml;charset=UTF-8");
			// XML replies pass through documentToBytes, which also substitutes i18n keys for the
			// session language; JSON replies get no such substitution.
			return documentToBytes(appResponse.getDocument(this, request.getSession()),request.getSession());
		}else{
			response.setContentType("application/json;charset=UTF-8");
			try{

				ObjectMapper om = ObjectMapperFactory.createObjectMapper(new JEEObjectMapperConfig());
				// NON_NULL leaves fields that are null out of the JSON reply.
				om.setSerializationInclusion(JsonInclude.Include.NON_NULL);
				return JSONMapper.objectToJSON(appResponse, om);
			}catch(Exception ex){
				// If serializing the query fails, a status message with the exception text and
				// code 300 is sent instead; if that fails too, the method returns null.
				iBizStatusMessage message = new iBizStatusMessage(ex.getMessage(), 300);
				try {
					return JSONMapper.objectToJSON(message);
				} catch (JsonGenerationException e) {
					e.printStackTrace();
				} catch (JsonMappingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
		}
	}

	/**
	 * Execute an action by a method in a module
	 * 
	 * @param methodName
	 *            The name of the method which should be executed
	 * @param viewID
	 *            The name of the module in which the method is searched (if no
	 *            module name is sent, the ID of the current view is the same as
	 *            the module name)
	 * @param parameter
	 *            The parameter for the method
	 * @param request
	 *            The request which was stated by the client
	 * @return iBizQuery The return value of this method performed by the server
	 */
	public iBizQuery executeAction(String methodName, String viewID,
			iBizMethodParameter parameter, String request) {
		// Delegates unchanged to the action mapper created in init from the 'package' config
		// value.
		return this.actionMapper.executeAction(methodName, viewID, parameter,
				request);

	}

	/**
	 * Build a String-Representation of a stack trace (primarily used for
	 * logging)
	 * 
	 * @param stack
	 *            The stack trace that should be printed
	 * @return The String-Representation for the given stack trace
	 */
	public static String stackTraceToString(StackTraceElement[] stack) {
		// Builds one line per frame as class.method:line, for example "a.B.run:42" followed by a
		// newline; the exception message is not part of it, and frames without line information
		// show the negative value getLineNumber returns.
		String returnString = "";
		for (int i = 0; i < stack.length; i++) {
			returnString = returnString + stack[i].getClassName() + "."
					+ stack[i].getMethodName() + ":"
					+ stack[i].getLineNumber() + "\n";
		}
		return returnString;
	}

	/**
	 * Converts a XML-Document to a String in the right format, so it will be
	 * understood by the client
	 * 
	 * @param document
	 *            The Document which should be converted
	 * @param session
	 *            - The session
	 * @return byte[] The Document as a uncompressed byte stream
	 */
	public byte[] documentToBytes(Document document, HttpSession session) {
		StringWriter sw = new StringWriter();
		OutputFormat format = null;
		// A null document yields null rather than an empty array.
		if (document != null) {

			document.setXMLEncoding("UTF-8");
			// Pretty printing with trimText off keeps text nodes as written, and omitEncoding
			// drops the encoding attribute from the XML declaration.
			format = OutputFormat.createPrettyPrint();
			format.setEncoding("UTF-8");
			format.setOmitEncoding(true);
			format.setTrimText(false);

			try {
				XMLWriter writer = new XMLWriter(sw, format);
				// Write failures are only logged; whatever already reached the StringWriter is
				// still used below.
				writer.write(document);
			} catch (UnsupportedEncodingException e) {
				getLogger().fatal("docToString UnsupportedEncodingException: " + e.getLocalizedMessage());
				getLogger().fatal(stackTraceToString(e.getStackTrace()));
			} catch (IOException e) {
				getLogger().fatal("docToString IOException: " + e.getLocalizedMessage());
				getLogger().fatal(stackTraceToString(e.getStackTrace()));
			}
			String encoding = format.getEncoding();
			getLogger().debug("ENCODING: " + encoding);
			// i18n keys are replaced in the serialized text, not in the DOM, using the session
			// language, so every XML reply goes through the same substitution.
			String replaced = replaceI18nKeysInLayout(
					getCurrentLanguageCode(session), sw.toString());
			byte[] retValue;
			try {
				retValue = replaced.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return new byte[0];
			}
			getLogger().info("Returning XML String with size: " + retValue.length);
			return retValue;
		} else {
			return null;
		}
	}

	/**
	 * Runs two passes: keys matched by the pattern without CDATA become quoted values first, then
	 * keys matched by the CDATA pattern become CDATA sections. With no i18n analyzer the text
	 * comes back unchanged.
	 */
	private String replaceI18nKeysInLayout(String language, String layoutString) {
		if (this.i18nAnalyzer == null) {
			return layoutString;
		}
		String replaced = replaceI18nHandleCDATA(language, layoutString, false);
		return replaceI18nHandleCDATA(language, replaced, true);
	}

	/**
	 * Replaces each regex match with the analyzer's value for the language, using
	 * appendReplacement and appendTail so text between and after matches is kept; quoteReplacement
	 * stops "$" or "\" in a value from being read as a group reference. A missing or empty value
	 * becomes the key with every "i18n_" removed plus " missing", so "i18n_title" gives "title
	 * missing". Outside CDATA the replacement adds its own double quotes and deletes any quotes
	 * inside the value.
	 */
	private String replaceI18nHandleCDATA(String language, String layoutString,
			boolean useCdata) {
		Matcher matcher = null;
		// Refreshes the static default language code on I18nAnalyzer before the lookups; that
		// static value is shared by every user of the class.
		I18nAnalyzer.I18N_DEFAULT_LANGUAGE_CODE = getDefaultLanguageCode();
		if (useCdata) {
			matcher = I18nAnalyzer.I18N_KEY_PATTERN_FOR_CDATA
					.matcher(layoutString);
		} else {
			matcher = I18nAnalyzer.I18N_KEY_PATTERN_WITHOUT_CDATA
					.matcher(layoutString);
		}
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String curKey = matcher.group();
			String curValue = i18nAnalyzer.getValue(language, curKey);
			if (curValue == null || curValue.isEmpty()) {
				curValue = curKey.replaceAll("i18n_","") + " missing";
			}
			if (useCdata) {
				matcher.appendReplacement(sb, "<![CDATA[" + Matcher.quoteReplacement(curValue) + "]]>");
			} else {
				matcher.appendReplacement(sb, "\"" + Matcher.quoteReplacement(curValue.replaceAll("\"", "")) + "\"");
			}
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Resolves locale, platform, OS version and graphics quality from session and headers, stores
	 * them in the session, then asks the layout analyzer for the layout bytes; a null layout
	 * becomes XML error 1300.
	 */
	private byte[] getLayout(HttpServletRequest request, HttpSession session) {
		if (this.layoutAnalyzer == null) {
			this.layoutAnalyzer = setLayoutAnalyzer();
		}

		String locale = null;

		// A locale already in the session wins over the configured default and is upper-cased; the
		// default is used exactly as configured.
		if (session != null) {
			locale = (String) session.getAttribute(SESSION_LOCALE);
		}
		if (locale == null) {
			locale = this.getDefaultLanguageCode();
		} else {
			locale = locale.toUpperCase();
		}

		// Header names reuse the session key constants, so the client sends osversion and platform
		// headers.
		String osversion = request.getHeader(SESSION_OS_VERSION);
		String platform = request.getHeader(SESSION_PLATFORM);

		if (osversion == null) {
			osversion = "";
		}

		if (platform == null) {
			platform = this.getDefaultPlatform();
		}

		// Case-insensitive substring matches pick one of two classes: the phone model marker or
		// "smartphone" gives smartphone, the tablet model marker or "tablet" gives tablet.
		// Anything else becomes the configured default, so "Tablet-10" gives tablet and "desktop"
		// gives the default.
		if (platform.toLowerCase().contains("iphone")
				|| platform.toLowerCase().contains("smartphone")) {
			platform = "smartphone";
		} else if (platform.toLowerCase().contains("ipad")
				|| platform.toLowerCase().contains("tablet")) {
			platform = "tablet";
		} else {
			platform = this.getDefaultPlatform();
		}

		String graphicsquality = this.graphicsQuality(request);

		// Store session
		session.setAttribute(SESSION_LOCALE, locale);
		session.setAttribute(SESSION_PLATFORM, platform);
		// The unmodified platform header is kept beside the normalised value and may be null when
		// the client sent none.
		session.setAttribute(SESSION_EXACT_PLATFORM,
				request.getHeader(SESSION_PLATFORM));
		session.setAttribute(SESSION_OS_VERSION, osversion);
		session.setAttribute(SESSION_GRAPHICSQUALITY, graphicsquality);

		String jsDebugAnnotationString = request
				.getHeader("jsdebugannotation");
		// Only the presence of the jsdebugannotation header counts; any value, even an empty one,
		// turns annotations on.
		boolean jsDebugAnnotation = false;
		if (jsDebugAnnotationString != null) {
			jsDebugAnnotation = true;
		}

		final byte[] layoutAsByteArray = layoutAnalyzer.asByteArray(locale,
				osversion, platform, graphicsquality,
				jsDebugAnnotation);
		if (layoutAsByteArray == null) {
			return documentToBytes(new ErrorAnalyzer().buildXML("Could not read layout", "1300"), session);
		}
		return layoutAsByteArray;
	}

	/**
	 * Load a media file from the file system
	 * 
	 * @param uncompressedInput
	 *            The request body, already read and uncompressed by doPost
	 * @param session
	 *            The current session
	 * @return The loaded media file as a byte-stream
	 */
	private byte[] getMedia(byte[] uncompressedInput, HttpSession session) {
		String mediaID = null;
		Document mediaDoc = null;
		MediaRequestParser parser = new MediaRequestParser();
		try {
			// MediaRequestParser extracts the media name from the XML request and the analyzer
			// builds an XML description for it; only IOException is caught here, and it is
			// answered as error 3300.
			iBizMedia media = parser.parse(uncompressedInput);
			mediaID = media.getName();
			getLogger().debug("Media ID:" + mediaID);

			mediaDoc = mediaAnalyzer.buildMediaXML(mediaID);
			return documentToBytes(mediaDoc, session);
		} catch (IOException e) {
			e.printStackTrace();
			return documentToBytes(new ErrorAnalyzer().buildXML(
					"Could not get uncompress inputstream", "3300"), session);
		}
	}

	/**
	 * Log out an iPhone user
	 * 
	 * @param session
	 *            The session to logout
	 * @return The result of this operation
	 */
	synchronized protected byte[] logout(HttpSession session) {
		// Shares the servlet-wide lock with login, so only one login or logout runs at a time
		// across all sessions.
		if (session != null) {
			UserManager userManager = new UserManager();
			userManager
					.performLogout((String) session.getAttribute(SESSION_USERNAME));
			// The username is read before invalidation because any attribute access on an
			// invalidated session throws IllegalStateException.
			session.invalidate();
		}
		try {
			// The reply is the plain text "successful" even when there was no session to end;
			// doPost compresses it like any other reply.
			return "successful".getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			getLogger().fatal(stackTraceToString(e.getStackTrace()));
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Initializes the session with values coming from the HTTP request-header
	 * 
	 * @param request
	 *            The servlet request from the HTTP servlet container
	 * @param session
	 *            The newly created session
	 */
	protected void initializeSession(HttpServletRequest request,
			HttpSession session) {

		// a login that cannot be read leaves the session logged out
		session.setAttribute("headlessclient", null);
		try {
			UserInformationParser parser = new UserInformationParser();

			// Reads and decompresses the whole request body with the same Content-Encoding
			// handling as doPost; a request stream can be read only once.
			ICONTENTENCODING.CONTENTENCODING ce = this
					.parseContentEncoding(request);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			IOUtils.copyLarge(request.getInputStream(), baos);
			byte[] compressed = baos.toByteArray();
			byte[] uncompressed = Zipper.uncompressBytes(compressed, ce);
			iBizUserObject userInfo = parser.parse(uncompressed);

			// add iPhone to list of known iPhones (for dataPush)
			Object serial = userInfo.getSerialnumber();
			if (serial != null) {
				this.registeredIphones.put(serial.toString(), Calendar
						.getInstance().getTimeInMillis());
				getLogger().debug(
						"registered iPhone with serial number "
								+ serial.toString());
			} else {
				getLogger().debug("failed to receive iPhone serial number");
			}

			// =======================================================
			// ====Headless-Client====================================

			UserManager usermanager = new UserManager();
			// A successful UserManager login stores the manager under "headlessclient" and a
			// failed one leaves null; this is separate from the credential check in login().
			if (usermanager.performLogin(userInfo.getUsername(),
					userInfo.getPassword(), userInfo.getSerialnumber())) {
				session.setAttribute("headlessclient", usermanager);
			} else {
				session.setAttribute("headlessclient", null);
			}

			// =======================================================
			// =======================================================

			// Write to session
			getLogger().debug("Add to session username: " + userInfo.getUsername());
			// Values are stored as parsed even when the UserManager login failed; login() then
			// checks them with the credential verifier.
			session.setAttribute(SESSION_USERNAME, userInfo.getUsername());

			getLogger().debug("Add to session password");
			session.setAttribute(SESSION_PASSWORD, userInfo.getPassword());

			getLogger().debug("Add to session version: " + userInfo.getVersion());
			session.setAttribute(SESSION_VERSION, userInfo.getVersion());

			getLogger().debug("Add to session serialnumber: " + userInfo.getSerialnumber());
			session.setAttribute(SESSION_SERIAL, userInfo.getSerialnumber());

			getLogger().debug("Add to session locale: " + userInfo.getLocale());
			session.setAttribute(SESSION_LOCALE, userInfo.getLocale());

			session.setAttribute(SESSION_USER_OBJECT, userInfo);

			// lastupdate and uuid come from ibiz.prop, not from the client, and are stored only
			// when configured and, for the date, parseable as yyyy-MM-dd.
			if (this.getLastUpdate() != null) {
				getLogger().debug("Add to session lastUpdate: " + this.getLastUpdate());
				session.setAttribute(SESSION_LASTUPDATE,
						this.getLastUpdate());
			}
			if (this.getUUID() != null) {
				getLogger().debug("Add to session UUDI: " + this.getUUID());
				session.setAttribute(SESSION_UUID, this.getUUID());
			}
		} catch (IOException e) {
			e.printStackTrace();
			getLogger().fatal("InitSession IOException " + e.getLocalizedMessage());
			getLogger().fatal(stackTraceToString(e.getStackTrace()));
		}catch (Exception e) {
			e.printStackTrace();
			getLogger().fatal("InitSession Exception " + e.getLocalizedMessage());
			getLogger().fatal(stackTraceToString(e.getStackTrace()));
		}
	}

	/**
	 * Fills the session from the request body, then checks the stored username and password;
	 * success returns the StatusAnalyzer document for the session, failure XML error 4000.
	 */
	protected synchronized byte[] login(HttpServletRequest request,
			HttpSession session) {

		// Must run before the lookups below, which read what it stored; if parsing failed, the
		// username and password are null and are passed on as null.
		this.initializeSession(request, session);
		String user = (String) session.getAttribute(SESSION_USERNAME);
		String password = (String) session.getAttribute(SESSION_PASSWORD);

		Document statusDoc;
		if (this.isValidUser(user, password)) {
			StatusAnalyzer statusAnalyzer = new StatusAnalyzer();
			statusDoc = statusAnalyzer.buildXML(session);
		} else {
			ErrorAnalyzer errorAnalyzer = new ErrorAnalyzer();
			statusDoc = errorAnalyzer.buildXML("No valid username/password",
					"4000");
		}
		return documentToBytes(statusDoc, session);
	}

	/**
	 * Check if a user is a valid user
	 * 
	 * @param user
	 *            The username which is used during the login
	 * @param password
	 *            The password which is used during the login
	 * @return true if this login-data is valid | false otherwise
	 */
	private boolean isValidUser(String user, String password) {
		return this.credentialVerifier.isValidUser(user, password);
	}

	public Logger getLogger() {
		return LOGGER;
	}

	/**
	 * Handle headers (for locale and plattform)
	 * 
	 * @param request
	 *            The servlet request from the HTTP servlet container
	 * @param session
	 *            The newly created session
	 */
	protected void handleHeaders(HttpServletRequest request,
			HttpSession session) {
		// Runs on every POST after the session is obtained, so a request without a locale header
		// resets the session locale to the configured default.
		String headerLocale = request.getHeader(SESSION_LOCALE);
		String headerPlatform = request.getHeader(SESSION_PLATFORM);
		String headerSerial = request.getHeader(SESSION_SERIAL);

		String sessionLocale = getDefaultLanguageCode();
		String sessionPlatform = getDefaultPlatform();
		// The serial is taken from the header with no fallback; a missing header stores null.
		String sessionSerial = headerSerial;

		if (headerLocale != null) {
			sessionLocale = headerLocale;
		}
		if (headerPlatform != null) {
			sessionPlatform = headerPlatform;
		}

		// Only the two device-model substrings are recognised here, unlike getLayout, which also
		// accepts the words smartphone and tablet; a header of "smartphone" therefore becomes the
		// configured default.
		if (sessionPlatform.toLowerCase().contains("iphone")) {
			sessionPlatform = "smartphone";
		} else if (sessionPlatform.toLowerCase().contains("ipad")) {
			sessionPlatform = "tablet";
		} else {
			sessionPlatform = getDefaultPlatform();
		}
		session.setAttribute(SESSION_LOCALE, sessionLocale);
		session.setAttribute(SESSION_PLATFORM, sessionPlatform);
		session.setAttribute(SESSION_SERIAL, sessionSerial);

		// Publishes the configured defaults to the servlet context for other components; this is
		// repeated on every request although the values come from config.
		this.getServletContext().setAttribute(DEFAULTLANGUAGE_IDENTIFIER,
				this.getDefaultLanguageCode());
		this.getServletContext().setAttribute(DEFAULTPLATFORM_IDENTIFIER,
				this.getDefaultPlatform());
	}

	/**
	 * Receive HTTP POST requests
	 * 
	 * @param request
	 * @param response
	 */
	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		// Set before the output stream is fetched; handlers return bytes already encoded as UTF-8.
		response.setCharacterEncoding("UTF-8");

		LOGGER.debug("Getting OutputStream");
		OutputStream oStream = response.getOutputStream();

		// A missing nextaction header becomes the empty string, which matches no branch below and
		// ends in the generic 1300 error.
		String nextAction = StringUtils.trimToEmpty(request.getHeader("nextaction"));
		LOGGER.debug("Action: " + nextAction);

		// Update device information, if necessary
		Device curDevice = updateDeviceDB(request); // the curDevice object is
													// needed for the remote
													// logging
		try {
			// The device built above goes to the context's device controller when one exists;
			// errors here are logged and the request continues.
			DeviceController devCtrl = getDeviceController();
			if (devCtrl != null) {
				devCtrl.putDevice(curDevice);
			}
		} catch (Exception e) { 
			LOGGER.error("Exception during getDeviceController.putDevice", e);
		}

		/* ============ */
		/* DECOMPRESSED */
		byte[] unzippedOutput = null;

		// Get session
		HttpSession session = null;
		// Only a login request creates a session up front, and login runs here, before
		// handleHeaders and before doPost's own read of the body below.
		if (nextAction.equals("login")) {
			LOGGER.debug("Creating session");
			session = request.getSession(true);
			unzippedOutput = login(request, session).clone();
		} else {
			LOGGER.debug("Getting session");
			session = request.getSession(false);
		}
		// Any other action without a session also gets a new one, so session is non-null from here
		// on.
		if (session == null) {
			LOGGER.debug("Session is null, creating session...");
			session = request.getSession(true);
		}

		handleHeaders(request, session);

		if (session == null && !nextAction.equals("logout")) {
			ErrorAnalyzer errorAnalyzer = new ErrorAnalyzer();
			LOGGER.error("Request failed");
			Document errorDoc = errorAnalyzer.buildXML("Request failed",
					"1300");
			unzippedOutput = documentToBytes(errorDoc, session).clone();
		}

		// A missing or unknown Content-Encoding falls back to GZIP, and the same encoding is used
		// to compress the reply.
		ICONTENTENCODING.CONTENTENCODING ce = this.parseContentEncoding(request);

		LOGGER.info("Initialization successful");
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The uncompressed body goes to the handlers that parse it and to remoteLogRequest.
		IOUtils.copyLarge(request.getInputStream(), baos);
		byte[] compressed = baos.toByteArray();
		byte[] uncompressedInput = Zipper
				.uncompressBytes(compressed, ce);

		// The branches are exclusive, and login matches none of them, so the output login produced
		// above is kept.
		if (nextAction.equals("logout")) {
			unzippedOutput = logout(session).clone();
		}
		/* EXECUTE CLIENT-REQUEST */
		else if (nextAction.equals("executeMethod")) {
			Date date = new Date();
			// On or after the cut-off date the reply is a query holding status 9000, and the
			// method is not run.
			if (iBizServlet.MAX_LIVING_TIME != null
					&& !date.before(iBizServlet.MAX_LIVING_TIME)) {
				iBizQuery query = new iBizQuery();
				query.addStatusMessage(new iBizStatusMessage(
						"This server is not licensed anymore. This application will now close",
						9000));
				unzippedOutput = documentToBytes(query.getDocument(this,
						session), session);
			} else {
				// The compressed original body is passed as well, so the action can store the raw
				// request.
				unzippedOutput = executeMethod(uncompressedInput, request,
						response, session, curDevice, compressed).clone();
			}
		}

		/* GET LAYOUT */
		else if (nextAction.equals("getLayout")) {
			unzippedOutput = getLayout(request, session).clone();
		}

		/* GET MEDIA */
		else if (nextAction.equals("getMedia")) {
			unzippedOutput = getMedia(uncompressedInput, session).clone();
		}
		
		/* GET ALLMEDIA */
		else if (nextAction.equals("getAllMedia")) {
			unzippedOutput = getAllMedia(request, session).clone();
		}
		/* GET VALUELIST */
		else if (nextAction.equals("getValuelist")) {
			unzippedOutput = getValueList(uncompressedInput, request, session).clone();
		}
		// Covers unknown or empty actions: the client gets a 1300 error document instead of an
		// empty body.
		if (unzippedOutput == null) {
			unzippedOutput = documentToBytes(new ErrorAnalyzer().buildXML("Request failed", "1300"), session);
		}
		/* =============== */
		/* COMPRESSED BACK */
		byte[] zippedOutput = Zipper.compressByteArray(unzippedOutput, ce);

		// The Content-Encoding header carries the enum name, such as GZIP, matching the encoding
		// used for the body.
		response.addHeader("Content-Encoding", ce.toString());

		// The content length is the compressed size and is set before the body is written.
		response.setContentLength(zippedOutput.length);

		LOGGER.debug("Server->Client: \n"
				+ new String(unzippedOutput));
		LOGGER.debug("Unzipped length: " + unzippedOutput.length);
		LOGGER.debug("Zipped length: " + zippedOutput.length);
		oStream.write(zippedOutput);
		LOGGER.debug("Wrote " + zippedOutput.length + " to output stream");

		// Store request on remote log server
		remoteLogRequest(request, response, nextAction, uncompressedInput,
				unzippedOutput, curDevice);
	}

	/**
	 * Pushes the device to the device controller again, then builds a CommunicationMessage
	 * (protocol "logging", version 1.0, type "event") holding the decoded request and reply texts,
	 * all request headers and parameters and an empty response-header set, and hands it to the log
	 * server controller when one is registered. A device-controller failure skips the log message
	 * entirely.
	 */
	private void remoteLogRequest(HttpServletRequest request,
			HttpServletResponse response, String nextAction,
			byte[] uncompressedInput, byte[] unzippedOutput, Device deviceObj)
			throws IOException, UnsupportedEncodingException {

		try {
			DeviceController devCtrl = getDeviceController();
			if (devCtrl != null) {
				devCtrl.putDevice(deviceObj);
			}
		} catch (Exception e) {
			LOGGER.error("Exception during getDeviceController.putDevice",
					e);
			return;
		}

		// Build data for Object CommunicationMessage:
		// ==================================================
		String requestString = new String(uncompressedInput, "UTF-8");
		String responseString = new String(unzippedOutput, "UTF-8");
		// Device type and serial come straight from the headers; either may be null.
		String deviceType = request.getHeader("device");

		String protocol = "logging";
		String version = "1.0";
		String type = "event";
		Date time = new Date();

		String device = request.getHeader("serialnumber");
		String arguments = null;

		// 1. Request Headers
		Set<CommunicationMessage.LogEntry> requestHeaders = new HashSet<CommunicationMessage.LogEntry>();
		Set<CommunicationMessage.LogEntry> requestParameters = new HashSet<CommunicationMessage.LogEntry>();

		// Raw Enumeration from the servlet API; names that are not Strings are skipped.
		Enumeration requestHeaderNames = request.getHeaderNames();
		while (requestHeaderNames.hasMoreElements()) {
			Object nextHeader = requestHeaderNames.nextElement();
			if (nextHeader instanceof String) {
				String headerName = (String) nextHeader;
				CommunicationMessage.LogEntry newEntry = new CommunicationMessage.LogEntry(headerName,
						request.getHeader(headerName));
				requestHeaders.add(newEntry);
			}
		}
		// getParameter returns only the first value of a multi-valued parameter.
		Enumeration requestParameterNames = request.getParameterNames();
		while (requestParameterNames.hasMoreElements()) {
			Object nextParameter = requestParameterNames.nextElement();
			if (nextParameter instanceof String) {
				String parameterName = (String) nextParameter;
				CommunicationMessage.LogEntry newEntry = new CommunicationMessage.LogEntry(parameterName,
						request.getParameter(parameterName));
				requestParameters.add(newEntry);
			}
		}

		// 2. Response Headers
		Set<CommunicationMessage.LogEntry> responseHeaders = new HashSet<CommunicationMessage.LogEntry>();

		CommunicationMessage.LogRequest currentRequest = new CommunicationMessage.LogRequest(requestString,
				requestHeaders, requestParameters);
		CommunicationMessage.LogResponse currentresponse = new CommunicationMessage.LogResponse(responseString,
				responseHeaders);

		CommunicationMessage.Body body = new CommunicationMessage.Body(nextAction, currentRequest, currentresponse);
		CommunicationMessage communicationMessage = new CommunicationMessage(
				protocol, version, type, time, device, deviceType, arguments,
				body);

		// Distribution errors are only logged, leaving the reply already written to the client
		// unchanged.
		try {
			LogServerController logServerCrtl = getLogServerController();
			if (logServerCrtl != null) {
				logServerCrtl.distribute(communicationMessage);
			}
		} catch (Exception e) {
			LOGGER.error("Error while distributing remote log message: ", e);
		}
	}

	/**
	 * @param uncompressedInput
	 * @param request
	 * @param session
	 * @return Document encoded as byte array
	 */
	private byte[] getValueList(byte[] uncompressedInput,
			HttpServletRequest request, HttpSession session) {

		Document errorDoc = null;
		ErrorAnalyzer errorAnalyzer = new ErrorAnalyzer();
		ValueListRequestParser parser = new ValueListRequestParser();
		iBizValueList valueList = null;
		try {
			// A parse failure is answered with XML error 3300.
			valueList = parser.parse(uncompressedInput);
		} catch (Exception e) {
			getLogger().fatal(stackTraceToString(e.getStackTrace()));
			errorDoc = errorAnalyzer.buildXML(
					"Could not get uncompress inputstream", "3300");
			return documentToBytes(errorDoc, session);
		}

		try {
			// Reply shape: ibiz root, one valuelist element with name, id and type "database", and
			// one entry element per provider item, in list order, with a caption attribute and the
			// value as text.
			Document document = DocumentHelper.createDocument();
			Element root = document.addElement("ibiz");
			Element valuelist = root.addElement("valuelist");
			valuelist.addAttribute("name", valueList.getValuelistName());
			valuelist.addAttribute("id", valueList.getValueListID());
			valuelist.addAttribute("type", "database");

			// Entries come from the provider class named in config; provider errors give an empty
			// list, so the reply is a valuelist with no entries rather than an error.
			List<iBizValueListEntry> valuemap = this.getValueListMap(
					valueList.getValuelistName(), session);
			for (iBizValueListEntry entry : valuemap) {
				Element curEle = valuelist.addElement("entry");
				curEle.addAttribute("caption", entry.getCaption());
				curEle.addText(entry.getValue());
			}
			return documentToBytes(document, session);
		} catch (Exception ex) {
			LOGGER.info(iBizServlet.stackTraceToString(ex.getStackTrace()));
			return documentToBytes(errorAnalyzer.buildXML(ex), session);
		}
	}

	/* ALLMEDIA */
	private byte[] getAllMedia(HttpServletRequest request, HttpSession session) {
		// The graphics quality derived from the request headers is passed to the analyzer when
		// building the media list.
		try {

			Document document = DocumentHelper.createDocument();
			Element root = document.addElement("ibiz");
			String graphicsquality = this.graphicsQuality(request);
			
			// Media Bloecke werden dem Root Element hinzugefuegt
			root.add(mediaAnalyzer.buildMediaListXML(graphicsquality));
			return documentToBytes(document, session);
		} catch (Exception ex) {
			LOGGER.info(iBizServlet.stackTraceToString(ex.getStackTrace()));
			return documentToBytes(new ErrorAnalyzer().buildXML(ex), session);
		}
	}
	
	/**
	 * Called by init; each call creates a new analyzer bound to the servlet context and the
	 * configured default graphics quality.
	 */
	protected MediaAnalyzer getMediaAnalyzer() {
		return new MediaAnalyzer(this.getServletContext(),
				this.getDefaultGraphicsQuality());
	}

	/**
	 * Receive HTTP GET requests
	 * 
	 * @param request
	 * @param response
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException {

		LOGGER.debug("Version 1.0");
		
		LOGGER.debug( "DO GET");

		// Used only to compress the generic error reply built further down.
		ICONTENTENCODING.CONTENTENCODING ce = this.parseContentEncoding(request);

		ServletOutputStream oStream = response.getOutputStream();

		// Update device information, if necessary
		Device curDevice = updateDeviceDB(request);
		
        try {
            DeviceController devCtrl = getDeviceController();
            if (devCtrl != null) {
            	devCtrl.putDevice(curDevice);
            }
        } catch (Exception e) { 
            LOGGER.error("Exception during getDeviceController.putDevice", e);
        }
		
		// Only getMedia is served over GET: the media id comes from the mediaid header, and the
		// bytes are written raw with a guessed MIME type and no compression.
		String nextAction = request.getHeader("nextaction");
		
		if (nextAction != null) {
			nextAction = nextAction.trim();
		}

		if (nextAction != null && nextAction.equals("getMedia")) {
			String mediaID = request.getHeader("mediaid");
			if (mediaID != null) {
				mediaID = mediaID.trim();
			}

			LOGGER.trace("loading Media");

			// A getMedia request without a mediaid header falls through to the generic GET reply
			// below.
			if (mediaID != null) {
				byte[] media = mediaAnalyzer.getMediaData(mediaID);
				if (media != null) {
					String contenttype = MimeTypeGuesser.guessMimeType(media);
					response.setContentType(contenttype);

					response.addHeader("mediaid", mediaID);
					oStream.write(media);
					return;
				} else {
					// An unknown media id ends the request with an empty body and the default
					// status.
					LOGGER.debug(
							"Unsuccessfully tried to load medium with ID "
									+ mediaID);
					return;
				}
			}
		}
		LOGGER.debug( "Version 1.1");
		
		LOGGER.debug( "DO GET");
		
		ErrorAnalyzer errorAnalyzer = new ErrorAnalyzer();
		Document errorDocument = errorAnalyzer.buildXML(
				"HTTP WebService does not support HTTP GET requests", "2000");
		// getSession(true) creates a session so documentToBytes can look up a language, even for
		// an anonymous GET.
		byte[] unzipped = documentToBytes(errorDocument, request.getSession(true));
		byte[] zipped = Zipper.compressByteArray(unzipped, ce);
		

		// With DEBUG on, the plain text "Server is reachable!" is written in place of the
		// compressed 2000 error built above.
		if (iBizServlet.DEBUG) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintWriter pw = new PrintWriter(baos);

			pw.write("Server is reachable!");
			pw.flush();
			oStream.write(baos.toByteArray());
			pw.close();
			baos.close();
		} else {
			oStream.write(zipped);
		}

	}

	/**
	 * Builds a Device from headers, then records it in the local database and returns the stored
	 * copy carrying this request's debug level, type and OS version; a null result from addDevice
	 * is returned as is. Without a database, or when adding fails, the header-built device is
	 * returned. When more devices are known than licensed it throws RuntimeException, which leaves
	 * doPost and doGet before any reply is written.
	 */
	private Device updateDeviceDB(HttpServletRequest request) {

		Device dev = new Device(request.getHeader("serialnumber"),
				request.getHeader("device"), DebugLevel.parse(request
						.getHeader("loglevel")));
		dev.setPushtoken(request.getHeader("pushtoken"));
		dev.setDeviceOS(DeviceOS.parse(request.getHeader("ostype")));
		dev.setOsVersion(request.getHeader("osversion"));


		// local DB is updated in case of successful db connection
		DatabaseManager dbManager=null;
		int numKnownDevices = 0;
		// Starting at 10 matters when reading the counts fails: with both reads failing, 0 known
		// against 10 licensed passes; with only the licensed read failing, 12 known against 10 is
		// refused.
		int numLicensedDevices = 10;
		try {
			dbManager = DatabaseManager.getInstance(this
					.getServletContext());
		} catch (Exception e) {
			// no database support
			LOGGER.error("Unable to connect to local database: ", e);
			// nothing can be managed without a database
			return dev;
		}
		
		try {
			numKnownDevices  = dbManager.getNumberOfKnownDevices();
			numLicensedDevices = dbManager.getNumberOfLicensedDevices();
		} catch (Exception e) {
			LOGGER.error("Unable to check license status: ", e);
		}
		LOGGER.info("License status: " + numKnownDevices + " of " + numLicensedDevices + " devices in use.");
		// The test is strictly greater: with 10 licensed, 10 known devices still pass and 11 are
		// refused.
		if (numKnownDevices > numLicensedDevices) {
			String msg = "License limit reached, no more devices are allowed to connect. Use the admin interface on /admin to extend your license.";
			System.out.println("License limit reached, no more devices are allowed to connect. Use the admin interface on /admin to extend your license.");
			LOGGER.error(msg);

			throw new RuntimeException("License limit reached, no more devices are allowed to connect. Use the admin interface on /admin to extend your license.");
		}
		try {
			
			Device dbDevice = dbManager.addDevice(dev);
			if (dbDevice != null) {
				// The stored record is given the values from this request's headers before it is
				// returned.
				dbDevice.setDebugLevel(dev.getDebugLevel());
				dbDevice.setType(dev.getType());
				dbDevice.setOsVersion(dev.getOsVersion());
			}
			return dbDevice;
		} catch (Exception e) {
			LOGGER.error("Unable to update local device db: ", e);
		}
		return dev;
	}

	/**
	 * Parses the lastupdate config value with the pattern yyyy-MM-dd, giving midnight in the
	 * default time zone; a missing or malformed value is logged and gives null.
	 */
	public Date getLastUpdate() {
		String lastUpdateString = this.getIBizConfigValue("lastupdate");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			return sdf.parse(lastUpdateString);
		} catch (Exception e) {
			LOGGER.error("Unable to parse last update time: ", e);
			return null;
		}
	}

	/**
	 * Raw uuid config value, null when the key is unset.
	 */
	public String getUUID() {
		return this.getIBizConfigValue("uuid");
	}

	/**
	 * Loads the class named by valuelistprovider on every call, creates it through newInstance and
	 * asks it for the named list; any failure, including an unset key, is logged and gives an
	 * empty list.
	 */
	protected List<iBizValueListEntry> getValueListMap(String name,
			HttpSession session) {
		String classname = this.getIBizConfigValue("valuelistprovider");
		try {
			Class<?> clazz = Class.forName(classname);
			iBizValueListProvider provider = (iBizValueListProvider) clazz
					.newInstance();
			return provider.getValueList(name, session);
		} catch (Exception e) {
			LOGGER.error("Unable to get value list: ", e);
		}
		return new ArrayList<iBizValueListEntry>();
	}

	/**
	 * Without an i18nprovider key, translations are read from WEB-INF/i18n.prop; otherwise the
	 * named I18nProvider class is created through its public no-argument constructor. In both
	 * paths the static default language is set before the analyzer is constructed, and any failure
	 * returns null, which turns off key replacement in documentToBytes.
	 */
	protected I18nAnalyzer setI18nAnalyzer() {
		String i18nprovider = this.getIBizConfigValue("i18nprovider");
		if (i18nprovider == null) {
			LOGGER.debug("No i18n analyzer is set, using default ...");
			try {
				I18nAnalyzer.I18N_DEFAULT_LANGUAGE_CODE = this
						.getDefaultLanguageCode();
				final File file = new File(this.getServletContext().getRealPath(
						"WEB-INF/i18n.prop"));
				return new I18nAnalyzer(file);
			} catch (IOException e) {
				LOGGER.error("Unable to intialize i18n analyzer from file: ", e);
				return null;
			}
		} else {
			try {
				Class<?> clazz = Class.forName(i18nprovider);
				Constructor<?> ctor = clazz.getConstructor();
				I18nProvider prov = (I18nProvider) ctor.newInstance();
				I18nAnalyzer.I18N_DEFAULT_LANGUAGE_CODE = this
						.getDefaultLanguageCode();
				return new I18nAnalyzer(prov);
			} catch (Exception e) {
				LOGGER.error("Unable to initialize i18n provider: ", e);
				return null;
			}
		}
	}

	/**
	 * Reads a CredentialVerifier class name from credentialverifier; an unset key or any failure
	 * to load or construct that class falls back to DefaultCredentialVerifier, so login always has
	 * a verifier.
	 */
	protected CredentialVerifier setCredentialVerifier() {
		String credVerifierProp = this.getIBizConfigValue("credentialverifier");
		if (credVerifierProp == null) {
			return new DefaultCredentialVerifier();
		} else {
			try {
				Class<?> clazz = Class.forName(credVerifierProp);
				Constructor<?> ctor = clazz.getConstructor();
				CredentialVerifier verifier = (CredentialVerifier) ctor
						.newInstance();
				return verifier;
			} catch (Exception e) {
				LOGGER.error(
						"Unable to initialize credential verifier '"
								+ credVerifierProp + "': ", e);
				return new DefaultCredentialVerifier();
			}
		}
	}

	/**
	 * Returns a new LayoutAnalyzer bound to this servlet; getLayout calls it once and keeps the
	 * result.
	 */
	protected LayoutAnalyzer setLayoutAnalyzer() {
		// iBiz: Provide Layout Annotations
		return new LayoutAnalyzer(this);
	}

	/**
	 * The 'package' config value, null when unset, is handed to the mapper unchanged.
	 */
	protected iBizActionMapper setActionMapper() {
		return new iBizActionMapper(this,
				this.getIBizConfigValue("package"));
	}

	/**
	 * Static, so code holding only a ServletContext can read logging settings; the first such call
	 * may be the one that loads ibiz.prop.
	 */
	public static String getLoggerOptions(ServletContext context) {
		return getIBizConfigValue("loggeroptions", context);
	}

	public String getDefaultLanguageCode() {
		return this.getIBizConfigValue("defaultlanguage");
	}

	public String getDefaultPlatform() {
		return this.getIBizConfigValue("defaultplatform");
	}

	public String getDefaultGraphicsQuality() {
		return this.getIBizConfigValue("defaultgraphicsquality");
	}

	/**
	 * Only the text true, in any letter case, enables JPA; a missing key or any other text turns
	 * it off.
	 */
	public boolean isJPAenabled() {
		String enabledString = this.getIBizConfigValue("jpaenabled");
		try {
			return Boolean.parseBoolean(enabledString);
		} catch (Exception e) {
			//default
			return true;
		}
	}

	/**
	 * Returns -1 when the key is missing or not an integer, for example "80a".
	 */
	public static int getRemoteDeviceLogPort(ServletContext context) {
		String devicelogport = getIBizConfigValue("devicelogport", context);
		try {
			return Integer.parseInt(devicelogport);
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Same rule as the device log port: -1 for a missing or non-numeric value.
	 */
	public static int getRemoteGuiLogPort(ServletContext context) {
		String guilogport = getIBizConfigValue("guilogport", context);
		try {
			return Integer.parseInt(guilogport);
		} catch (Exception e) {
			return -1;
		}
	}

	public static String getLogFilename(ServletContext context) {
		return getIBizConfigValue("logfilename", context);
	}

	public static String getLogLevel(ServletContext context) {
		return getIBizConfigValue("loglevel", context);
	}

	public static String getConsoleLogLevel(ServletContext context) {
		return getIBizConfigValue("consoleloglevel", context);
	}

	/**
	 * Falls back to the configured default when the session holds no platform.
	 */
	public String getCurrentPlatform(HttpSession session) {
		String platform = (String) session.getAttribute(SESSION_PLATFORM);
		if (platform == null) {
			platform = this.getDefaultPlatform();
		}
		return platform;
	}

	/**
	 * Falls back to the configured default when getLayout has not yet stored a quality in this
	 * session.
	 */
	public String getCurrentGraphicsQuality(HttpSession session) {
		String quality = (String) session
				.getAttribute(SESSION_GRAPHICSQUALITY);
		if (quality == null) {
			quality = this.getDefaultGraphicsQuality();
		}
		return quality;
	}

	/**
	 * Always upper-case, so a stored "de" and a default "DE" reach the i18n lookup as the same
	 * code.
	 */
	public String getCurrentLanguageCode(HttpSession session) {
		String locale = (String) session.getAttribute(SESSION_LOCALE);
		if (locale == null) {
			locale = this.getDefaultLanguageCode();
		}
		return locale.toUpperCase();
	}

	/**
	 * Refreshes the static default language on I18nAnalyzer each time the analyzer is fetched; the
	 * result is null when initialization failed.
	 */
	public I18nAnalyzer getI18nAnalyzer() {
		I18nAnalyzer.I18N_DEFAULT_LANGUAGE_CODE = this.getDefaultLanguageCode();
		return i18nAnalyzer;
	}

	/**
	 * Formats with milliseconds and a numeric zone offset in the server's default zone; a null
	 * date gives an empty string. A new formatter is made per call, so concurrent requests share
	 * no SimpleDateFormat state.
	 */
	public static String formatDate(Date date) {
		if (date != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss.SSSZ");

			return dateFormat.format(date);
		} else {
			return "";
		}
	}

	public String getPersistenceUnitName() {
		return this.getIBizConfigValue("persistenceunit");
	}

	/**
	 * Null unless init found JPA enabled.
	 */
	public EntityManagerProvider getEntityManagerProvider() {
		return this.entityManagerProvider;
	}

	/**
	 * Synchronized on the instance, while the static overload it calls is synchronized on the
	 * class, and that class lock is what guards the shared properties.
	 */
	public synchronized String getIBizConfigValue(String key) {
		return getIBizConfigValue(key, this.getServletContext());
	}

	/**
	 * Loads WEB-INF/ibiz.prop on the first call. The Properties object is assigned before loading,
	 * so after a failed load this call returns null and later calls read the empty set, which also
	 * gives null for every key.
	 */
	public synchronized static String getIBizConfigValue(String key,
			ServletContext context) {

		if (ibizProperties == null) {
			File ibizConfFile = new File(context
					.getRealPath("WEB-INF/ibiz.prop"));
			ibizProperties = new Properties();
			FileReader fr = null;
			try {
				fr = new FileReader(ibizConfFile);
		         			
				ibizProperties.load(fr);
			} catch (Exception e) {
				LOGGER.error("Unable to read ibiz config: ", e);
				return null;
			} finally {
				try {
					if (fr != null) {
						fr.close();
					}
				} catch (IOException e) {
				}				
			}
		}

		return ibizProperties.getProperty(key);
	}

	/**
	 * Picks a graphics quality: an explicit graphicsquality header wins, then known device model
	 * names map to xhdpi, then a WIDTHxHEIGHT screen resolution is banded, and otherwise the
	 * configured default is used.
	 */
	private String graphicsQuality(HttpServletRequest request) {

		String device = request.getHeader("device");
		if (device != null) {
			device = device.trim();
		} else {
			device = "unknown";
		}

		String screenResolution = request.getHeader("screenresolution");
		if (screenResolution != null) {
			screenResolution = screenResolution.trim();
		} else {
			screenResolution = "unknown";
		}

		// Check if client specified the graphicsquality
		String graphicsquality = request.getHeader("graphicsquality");
		if (graphicsquality != null) {
			return graphicsquality.trim();
		} else {

			// Check if device is known and create map for known devices below
			// Start with most significant device attribute
			if (device != null) {
				// Checked only when no graphicsquality header was sent; the placeholder "unknown"
				// matches neither name.
				if (device.startsWith("iPhone 4")) {
					return "xhdpi";
				} else if (device.contains("new iPad")) {
					return "xhdpi";
				}
			}

			// Second clue to graphicsquality is the screen resolution of the
			// device
			if (screenResolution != null) {
				// Splits on lower-case x only, so "1280X800" gives one part and falls through to
				// the default.
				String[] scrArr = screenResolution.split("x");
				if (scrArr.length == 2) {
					Dimension screenDim = new Dimension(
							Integer.parseInt(scrArr[0]),
							Integer.parseInt(scrArr[1]));

					// Android graphicsquality depends on screenresolution:
					if (screenDim.width < 920 && screenDim.height < 920) {
						if (screenDim.width <= 720 && screenDim.height <= 720) {
							if (screenDim.width < 320 && screenDim.height < 320) {
								return "ldpi";
							} else {
								return "mdpi";
							}
						} else {
							return "hdpi";
						}
					} else {
						return "xhdpi";
					}
				}
			}

			// If nothing works, we use default values
			return this.getDefaultGraphicsQuality();
		}
	}
	
	public static String getContextPath() {
		return contextPath;
	}

	/**
	 * Replaces the shared path for all instances, including the value init set.
	 */
	public static void setContextPath(String newContextPath) {
		contextPath = newContextPath;
	}

	public iBizExceptionListener getExceptionListener() {
		return exceptionListener;
	}

	public void setExceptionListener(iBizExceptionListener exceptionListener) {
		this.exceptionListener = exceptionListener;
	}

	/**
	 * Logs a configuration error only when remote logging is configured; otherwise a missing
	 * controller just returns null.
	 */
	public DeviceController getDeviceController() {
		// device controller is managed by the iBizServletContextListener
		DeviceController devCtrl = (DeviceController) getServletContext()
				.getAttribute(CONTEXT_DEVICE_CONTROLLER);
		if (devCtrl == null && iBizServletContextListener.REMOTE_LOGGING_CONFIGURED) {
			// no remote devicecontroller found
			LOGGER.fatal("CONFIGURATION ERROR! Ensure the web.xml file contains the listener class: ibiz.webservice.iBizServletContextListener");
		}
		return devCtrl;
	}

	/**
	 * Same lookup rule as getDeviceController, for the log server controller.
	 */
	public LogServerController getLogServerController() {
		// log server controller is managed by the iBizServletContextListener
		LogServerController logServerCtrl = (LogServerController) getServletContext()
				.getAttribute(CONTEXT_LOG_SERVER_CONTROLLER);
		if (logServerCtrl == null && iBizServletContextListener.REMOTE_LOGGING_CONFIGURED) {
			// no remote logservercontroller found
			LOGGER.fatal("CONFIGURATION ERROR! Ensure the web.xml file contains the listener class: ibiz.webservice.iBizServletContextListener");
		}
		return logServerCtrl;
	}
	
	/**
	 * The header value is upper-cased and matched to an enum constant by name, so "gzip" gives
	 * GZIP; a missing header or unknown name is caught and also yields GZIP.
	 */
	private ICONTENTENCODING.CONTENTENCODING parseContentEncoding(
			HttpServletRequest request) {
		try {
			return ICONTENTENCODING.CONTENTENCODING.valueOf(request
					.getHeader("Content-Encoding").toUpperCase());
		} catch (Exception e) {
			LOGGER.warn("Unknown or missing Content-Encoding");
		}
		return ICONTENTENCODING.CONTENTENCODING.GZIP;
	}
	
	public iBizActionMapper getActionMapper() {
		return this.actionMapper;
	}
}
