/*
 * Sets up the web application's services when the servlet context starts and tears them down when
 * it stops. On start it applies logger options, adds console and file appenders, clears the
 * dynamic media runtime folder, starts a remote log server when both ports are configured and
 * connects the local database; on stop it undoes these steps. The remote logging objects live in
 * static fields, so the stop path can reach what the start path created and a later start can tell
 * whether a server is still running.
 */
package ibiz.webservice;

import com.weptun.appconkit.fundamentals.devicemanagement.DeviceController;

import ibiz.webservice.database.DatabaseManager;
import ibiz.webservice.jpa.EntityManagerProvider;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import tomcat.loggingServer.backend.BackendServer;
import tomcat.loggingServer.frontend.FrontendServer;
import tomcat.loggingServer.processing.LogServerController;
import tomcat.loggingServer.processing.LogServerModel;
import tomcat.loggingServer.processing.LogServerState;

/**
 * Starts up the context services.
 */
public class iBizServletContextListener implements ServletContextListener {
	/**
	 * Set true only after the remote log servers start, and false when the ports are not
	 * configured; a start that throws leaves it unchanged.
	 */
	public static boolean REMOTE_LOGGING_CONFIGURED = false;
	public static Logger LOGGER = iBizLogger.getLogger(iBizServletContextListener.class);

	// config objects for remote logging:
	public static DeviceController deviceController;
	/**
	 * When this is null or STOPPED, startRemoteLogging builds a new controller and new servers;
	 * stopRemoteLogging sets it back to null.
	 */
	public static LogServerController logServerController;
	public static FrontendServer frontendServer;
	public static BackendServer backendServer;
	
	@Override
	public synchronized void contextInitialized(ServletContextEvent event) {
		ServletContext context = event.getServletContext();
		// Options and appenders come first, so the info message below and all later steps already
		// log through the configured appenders.
		configureLoggingOptions(context);
		configureConsoleLogging(context);
		configureFileLogging(context);
		LOGGER.info("Context initialized...");
		clearRuntimeFiles(context);
		startRemoteLogging(context);
		connectDatabase(context);
	}
	
	/**
	 * Reads the configured logger options and sets them, upper-cased,
	 * to the iBizLogger object.
	 */
	private void configureLoggingOptions(ServletContext context) {
		try {
			Set<String> optionSet = new HashSet<>();
			String loggerOptions = iBizServlet.getLoggerOptions(context);
			
			// Without configured options the logger keeps its previous option set.
			if(loggerOptions == null) {
				return; //no logger options configured, nothing to do...
			}
			
			// Entries are upper-cased but not trimmed, e.g. "debug,Trace" becomes {"DEBUG",
			// "TRACE"}, while "a, b" yields "A" and " B".
			for(String option : loggerOptions.split(",")) {
				optionSet.add(option.toUpperCase());
			}
			
			iBizLogger.setOptions(optionSet);
		} catch (Exception e) {
			LOGGER.error("Logger options could not be configured: ", e);
		}
	}

	private void connectDatabase(ServletContext context) {
		try {
			DatabaseManager dbManager = DatabaseManager.getInstance(context);
			// A null manager is turned into an exception, so it is logged the same way as a
			// failure inside getInstance.
			if (dbManager == null) {
				throw new Exception("Local database could not be configured.");
			}
		} catch (Exception e) {
			LOGGER.error("Local database could not be configured.",e);
		}
	}

	private void startRemoteLogging(ServletContext context) {
		try {
			if(logServerController == null || logServerController.getServerState() == LogServerState.STOPPED) {
				int devicelogport = iBizServlet.getRemoteDeviceLogPort(context);
				int guilogport = iBizServlet.getRemoteGuiLogPort(context);
				
				// A port value of -1 means that port is unconfigured; both ports must be set for
				// the log server to start.
				if (devicelogport == -1 || guilogport == -1) {
					LOGGER.info("Remote logging ports not configured, remote logging disabled.");
					REMOTE_LOGGING_CONFIGURED = false;
					return;//ports are not configured
				}
				
				LOGGER.info("Starting remote log server on ports " + devicelogport +" and " + guilogport + ".");
				deviceController = new DeviceController();
				logServerController = new LogServerController(new LogServerModel(), deviceController);
				
				frontendServer = new FrontendServer(logServerController, devicelogport);
				backendServer = new BackendServer(logServerController, guilogport);
				// The device controller is shared with the log server controller; the frontend
				// listens on the device port and the backend on the GUI port.
				logServerController.start(frontendServer,backendServer);
	
				// Published as context attributes so other servlet code can look them up;
				// stopRemoteLogging removes them again.
				context.setAttribute("devicecontroller", deviceController);
				context.setAttribute("logservercontroller", logServerController);
				
				REMOTE_LOGGING_CONFIGURED = true;
			}
		} catch (Exception e) {
			LOGGER.error("Error while configuring remote logging:",e);
		}
	}

	private void configureFileLogging(ServletContext context) {
		try {
			String filename = iBizServlet.getLogFilename(context);
			String loglevel = iBizServlet.getLogLevel(context);
			
			// The level is resolved before the filename check, so the default-level message is
			// printed even when file logging ends up disabled.
			Level parsedLevel = parseLogLevel(loglevel);
			if(parsedLevel == null) {
				System.out.println("Log level for file logging is not configured, defaulting to TRACE.");
				parsedLevel = Level.TRACE;//default file log-level
			}
			
			if(filename == null || filename.isEmpty()) {
				System.out.println("Filename for file logging is not configured, file logging is disabled!");
				return; //no filename specified, leave file logging disabled
			}
			
			// A non-empty catalina.base means the code runs inside Tomcat, so the log file goes
			// under Tomcat's logs folder; otherwise it goes under the runtime directory's logs
			// folder.
			String catalinaBase = System.getProperty("catalina.base");
			String tomcatLogDir = catalinaBase + "/logs/";
			String runtimeLogDir = iBizServlet.getRuntimeDirectory(context) + "logs/";
			
			//check if in tomcat or not, tomcat predefines this system attribute
			if(catalinaBase != null && catalinaBase.length() > 0) {
				iBizLogger.addFileAppender(tomcatLogDir + filename, parsedLevel);
			}else {
				iBizLogger.addFileAppender(runtimeLogDir + filename, parsedLevel);
			}
			
		} catch (Exception e) {
			LOGGER.error("Unable to configure local file logger: ",e);
		}
	}
	
	private void configureConsoleLogging(ServletContext context) {
		try {
			String loglevel = iBizServlet.getConsoleLogLevel(context);
			
			Level parsedLevel = parseLogLevel(loglevel);
			if(parsedLevel == null) {
				System.out.println("Log level for console logging is not configured, defaulting to TRACE.");
				parsedLevel = Level.TRACE;//default console log-level
			}
			
			// Unless the level lookup throws, a console appender is always added, at TRACE when
			// the level is missing or unknown.
			iBizLogger.addConsoleAppender(parsedLevel);
			
		} catch (Exception e) {
			LOGGER.error("Unable to configure local file logger: ",e);
		}
	}
	
	/**
	 * Matches the six level names case-insensitively, e.g. "Warn" gives WARN; null or any other
	 * text, such as "verbose", gives null, and callers then fall back to TRACE.
	 */
	private Level parseLogLevel(String loglevel) {
		Level parsedLevel = null;
		if("trace".equalsIgnoreCase(loglevel)) {
			parsedLevel = Level.TRACE;
		} else if("debug".equalsIgnoreCase(loglevel)) {
			parsedLevel = Level.DEBUG;
		} else if("info".equalsIgnoreCase(loglevel)) {
			parsedLevel = Level.INFO;
		} else if("warn".equalsIgnoreCase(loglevel)) {
			parsedLevel = Level.WARN;
		} else if("error".equalsIgnoreCase(loglevel)) {
			parsedLevel = Level.ERROR;
		} else if("fatal".equalsIgnoreCase(loglevel)) {
			parsedLevel = Level.FATAL;
		}
		return parsedLevel;
	}
	
	@Override
	public synchronized void contextDestroyed(ServletContextEvent event) {
		// Teardown runs remote logging, database, entity managers and runtime files first, and
		// shuts the logger down last so every earlier step can still report errors.
		LOGGER.info("Shutting down remote logging...");
		stopRemoteLogging(event);
		disconnectDatabase(event.getServletContext());
		EntityManagerProvider.dispose();
		clearRuntimeFiles(event.getServletContext());
		iBizLogger.dispose();
	}

	/**
	 * Runs at both start and stop, recursively deleting the dynamicMedia folder under the runtime
	 * directory if it exists.
	 */
	private void clearRuntimeFiles(ServletContext ctx) {
		String runtimeDir = iBizServlet.getRuntimeDirectory(ctx);
		
		//Clear dynamic media files from file system:
		String dynMediaDir = runtimeDir + "dynamicMedia/";
		File dynMediaDirFile = new File(dynMediaDir);
		try {
		    if (dynMediaDirFile.exists()) {
		            FileUtils.deleteDirectory(dynMediaDirFile);
		    }
		} catch (IOException e) {
		    LOGGER.error("Unable to clear dynamic media dir. ",e);
		}
	}

	private void disconnectDatabase(ServletContext context) {
		try {
			DatabaseManager.getInstance(context).shutdown();
		} catch (Exception e) {
			LOGGER.error("Unable to stop local database: ",e);
		}
	}

	private void stopRemoteLogging(ServletContextEvent event) {
		try {
			ServletContext context = event.getServletContext();
			if (frontendServer != null) {
				frontendServer.stopServer();
			}
			if (backendServer != null) {
				backendServer.stopServer();
			}
			// Clearing the controller lets the next contextInitialized start a fresh log server.
			deviceController = null;
			logServerController = null;
			
			context.removeAttribute("devicecontroller");
			context.removeAttribute("logservercontroller");
		} catch (Exception e) {
			LOGGER.error("Error while shutting down remote logging: ",e);
		}
	}

}
