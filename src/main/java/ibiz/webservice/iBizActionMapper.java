package ibiz.webservice;

import com.weptun.appconkit.fundamentals.logging.ILoggedDevice;

import ibiz.webservice.actions.iBizAction;
import ibiz.webservice.actions.iBizFunction;
import ibiz.webservice.annotations.CallableAction;
import ibiz.webservice.annotations.ModelObject;
import ibiz.webservice.data.TestDataManager;
import ibiz.webservice.data.iBizDataRecord;
import ibiz.webservice.data.iBizFoundset;
import ibiz.webservice.data.iBizMethodParameter;
import ibiz.webservice.data.iBizQuery;
import ibiz.webservice.data.iBizStatusMessage;
import ibiz.webservice.exceptions.NoMatchingMethodException;
import ibiz.webservice.exceptions.iBizExceptionListener;
import ibiz.webservice.push.PushManager;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;
import org.reflections.Reflections;
import org.reflections.scanners.MethodAnnotationsScanner;
import org.reflections.scanners.TypeAnnotationsScanner;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.FilterBuilder;

/** Finds and executes all iBizActions.*/
public class iBizActionMapper {
	/**
	 * Every instance uses the shared iBizLogger setup, so the root level is already ALL before any
	 * appender is attached.
	 */
	private Logger LOGGER = iBizLogger.getLogger(iBizActionMapper.class);
	
	private final iBizServlet servlet;
	private Reflections reflections;
	private final String actionPackage;
	
	/** Initialize Reflections */
	public iBizActionMapper(iBizServlet servlet, String actionPackage) {
		this.servlet = servlet;
		this.actionPackage = actionPackage;
		initializeReflections(actionPackage);
		LOGGER.debug("Searching actions in package: " + actionPackage);
	}
	
	/**
	 * Synchronized because executeAction may rebuild the scan while other requests are looking up
	 * methods. Only classes under the given package prefix are scanned, for method and type
	 * annotations only.
	 */
	private synchronized void initializeReflections(String actionPackage) {
		// Initialize Reflections:
		reflections = new Reflections(new ConfigurationBuilder()
		        .filterInputsBy(new FilterBuilder.Include(FilterBuilder.prefix(actionPackage)))
		        .setUrls(ClasspathHelper.forPackage(actionPackage))
		        .setScanners(new MethodAnnotationsScanner(), new TypeAnnotationsScanner()));
		Reflections.collect();
	}
	
	/**
	 * Executes a method by calling methods which are annotated by a CallableAction
	 * annotation. Execution errors are reported as status messages of the
	 * returned query.
	 * 
	 * @return A new query instance
	 */
	public iBizQuery executeAction(String methodName, String viewID, iBizMethodParameter parameter, String request) {
		// Looks for a view-specific action first, then for a global one.
		Set<Method> matchingMethods = findMatchingMethods(methodName, viewID);
		
		// An empty result triggers one full rescan of the action package and a second lookup
		// before giving up.
		if (matchingMethods == null || matchingMethods.isEmpty()) {
			initializeReflections(actionPackage);
			matchingMethods = findMatchingMethods(methodName, viewID);
		}

		// Whatever happens below, the caller always gets a query back; failures become status
		// messages with code 100 instead of exceptions.
		iBizQuery ret = new iBizQuery();
		try {
			boolean wrongFunction = false;
			if (matchingMethods == null || matchingMethods.isEmpty()) {
				wrongFunction = true;
			} else {
				// Execute the best matching method:
				try {
					ret = executeBestMatchingMethod(matchingMethods, parameter, request);
				} catch (NoMatchingMethodException e) {
					// Thrown when no candidate had a compatible return type, all of its arguments
					// filled, and a successful invocation.
					wrongFunction = true; // Send an error if no method could be executed:
				}
			}
			
			if (wrongFunction) {
				// Discards any partial result so the client only sees the error message.
				ret = new iBizQuery(); // Reset the query.
				ret.addStatusMessage(new iBizStatusMessage(
						"Could not find function '" + methodName + "'. Try restarting the server.", 100));
			}

		} catch (Exception e) {
			LOGGER.error("Execution error: ", e);
			ret = new iBizQuery(); // Reset the query
			ret.addStatusMessage(new iBizStatusMessage("Execution Error " + e.getMessage(), 100));
		}

		// Every response, including error responses, gets the remote log function appended when
		// the device qualifies.
		appendLogFunction(ret, parameter.getSerialnumber());
		return ret;
	}

	/** Appends a remote log function, so that app will initialize its remote logging */
	private void appendLogFunction(iBizQuery ret, String serial) {
		// Nothing is appended unless there is a device controller, the device is known and has a
		// debug level, and both log ports are non-negative.
		if (servlet.getDeviceController() == null) {
			return; // no device manager attached.
		}
		ILoggedDevice device = servlet.getDeviceController().getDevice(serial);
		int devicelogport = iBizServlet.getRemoteDeviceLogPort(servlet.getServletContext());
		int guilogport = iBizServlet.getRemoteGuiLogPort(servlet.getServletContext());

		if (device == null) {
			LOGGER.debug("Cannot add remote log function, device is unknown: " + serial);
			return; // cannot obtain device:
		}
		if (device.getDebugLevel() == null) {
			LOGGER.debug("Cannot add remote log function, device debug level is unknown: " + serial);
			return; // cannot obtain debug level
		}
		// Both ports must be configured even though only the device port is sent to the app.
		if (devicelogport < 0 || guilogport < 0) {
			LOGGER.debug("Cannot add remote log function, logging is not configured.");
			return; // remote logging not configured.
		}
		
		iBizAction action = new iBizAction("onClick", "");
		iBizFunction function = new iBizFunction("remotelog");
		function.addArgument("remoteloglevel", device.getDebugLevel().getMask() + "");
		function.addArgument("remoteloggingport", devicelogport + "");
		action.addFunction(function);
		// Empty text with code 200 carries only the action that switches on remote logging in the
		// app.
		iBizStatusMessage statusMsg = new iBizStatusMessage("", 200, action);
		ret.addStatusMessage(statusMsg);
	}

	/**
	 * Executes the best matching method from set. Tries to match all parameters,
	 * otherwise tries next method in list if no matching method was found.
	 */
	private iBizQuery executeBestMatchingMethod(Set<Method> methods, iBizMethodParameter param, String request) throws Exception {
		// One pass normally. A second pass happens only when the exception listener allows a
		// retry. The retry starts again from the first method in the set, with a new instance and
		// freshly injected fields.
		boolean runLoop = true;
		while (runLoop) {
			runLoop = false; // stop the loop after one execution
			if (methods == null) {
				continue; // nothing to do here...
			}
			for (Method method : methods) {
				EntityManager injectedEntityManager = null; // holds the entity manager if needed
				// Accepts methods returning iBizQuery, a subtype of it, or a supertype such as
				// Object.
				if (method.getReturnType().isAssignableFrom(iBizQuery.class) || iBizQuery.class.isAssignableFrom(method.getReturnType())) {
					Object methodObj = null;
					try {
						// A new instance is created per attempt, so action classes need a public
						// no-argument constructor.
						methodObj = method.getDeclaringClass().newInstance();
						LOGGER.trace(
								"Invoking: " + method.getName() + " for class " + method.getDeclaringClass().getCanonicalName());
					} catch (Exception e) {
						LOGGER.error("Unable to create an instance of class: " + method.getDeclaringClass().getCanonicalName(), e);
						continue;
					}

					Class<?>[] paramTypes = method.getParameterTypes();
					Object[] paramObjects = new Object[paramTypes.length];
					// An iBizMethodParameter argument receives the request parameter. Any other
					// type has to be built from a dataset. Arguments that stay null rule the
					// method out.
					for (int i = 0; i < paramTypes.length; i++) {
						// Set MethodParameter objects:
						if (paramTypes[i] == iBizMethodParameter.class) {
							paramObjects[i] = param;
							continue; // go to next object...
						}
						
						// Create empty dataset instance if specified:
						injectModelObject(paramTypes, paramObjects, i, param);
					}

					boolean tryNextMethod = false;
					// Before executing the function, check if all parameters are set:
					for (int i = 0; i < paramObjects.length; i++) {
						if (paramObjects[i] == null) {
							// Not all parameters could be set.
							LOGGER.debug("Unable to set all arguments of method: " + method.toString());
							LOGGER.debug("Missing argument: " + paramTypes[i].getCanonicalName());
							tryNextMethod = true;
						}
					}

					if (tryNextMethod) {
						LOGGER.debug("Trying next method...");
						continue; // try next method
					}
					
					try {
						// Inject fields (like entity manager etc.)
						for (Field field : methodObj.getClass().getDeclaredFields()) {
							try {
								field.setAccessible(true);
                                // Check if the field is an entity manager:
								if (servlet.isJPAenabled() && field.getType().isAssignableFrom(EntityManager.class)) {
                                    injectedEntityManager = servlet.getEntityManagerProvider().getEntityManager();
                                    field.set(methodObj, injectedEntityManager);
                                } else if (field.getType().isAssignableFrom(iBizMethodParameter.class)) {
                                    field.set(methodObj, param);
                                } else if (field.getType().isAssignableFrom(PushManager.class)) {
                                    field.set(methodObj, PushManager.getInstance(servlet.getServletContext()));
                                } else if (field.getType().isAssignableFrom(TestDataManager.class)) {
                                    field.set(methodObj, new TestDataManager(servlet));
                                } 
							} catch (Exception e) {
								// A failed injection does not stop the invocation; the field just
								// keeps its default.
								LOGGER.error("Failed to inject field: "+field.getName(), e);
							}
	                    }
	 
						LOGGER.debug(
								"Device '" + param.getSerialnumber() + "' is executing '" + method.getName() + "' in '" + method.getDeclaringClass() + "'");
						iBizQuery ret = (iBizQuery) method.invoke(methodObj, paramObjects);
						return ret; // method invocation succeeded
					} catch (Exception e) {
						LOGGER.error("Unable to invoke method '" + method.toString() + "'.", e);
						// Report the error
						iBizExceptionListener exceptionListener = servlet.getExceptionListener();
						exceptionListener.catchException(e);
						// Should we repeat to execute the function
						runLoop = exceptionListener.shouldRepeatCall(e);
						// If exception is not allowing to repeat, throw the exception:
						if (!runLoop) {
							throw e;
						}
						// Leaves the method loop so the outer while starts over.
						break; // repeat the call
					} finally {
						// Make sure that the entity manager was properly closed:
						if (injectedEntityManager != null) {
							try {
								injectedEntityManager.clear();
							} catch (Exception e) {}
							try {
								injectedEntityManager.close();
							} catch (Exception e) {}
							injectedEntityManager = null;
						}
					}
				} else {
					LOGGER.debug("Ignoring method '" + method.toString() + "' with wrong return type.");
				}
			}
			if (runLoop) {
				continue;
			}
			LOGGER.debug("Couldn't match any method to current request.");
			throw new NoMatchingMethodException();
		}
		return null; // only reached when no methods were given.
	}

	/** Injects a model object (converts a foundset to a POJO) for non-database actions. */
	private void injectModelObject(Class<?>[] paramTypes, Object[] paramObjects, int i, iBizMethodParameter param) {
		LOGGER.debug("Searching model class: " + paramTypes[i].getCanonicalName());

		// Loop all foundsets to check for a matching datasource
		for (iBizFoundset fs : param.getDatasets()) {
			Class<?> clazz = getModelClass(fs, paramTypes[i]);
			if (clazz == null) {
				continue; // did not found a model class for current parameter.
			}

			try {
				if (paramTypes[i].isArray()) { // Param is an array: construct one model object per dataset row
					LOGGER.debug("Constructing model class array: "+ clazz.getCanonicalName());
					// Construct an array of all rows:
					Object[] modelObjArr = (Object[]) Array.newInstance(clazz, fs.getRecords().size());
					for (int j = 0; j < fs.getRecords().size(); j++) {
						iBizDataRecord curRecord = fs.getRecords().get(j);
						Object modelObj = curRecord.getAsType(clazz);
						modelObjArr[j] = modelObj;
					}
					paramObjects[i] = modelObjArr;
				} else {
					LOGGER.debug("Constructing model class: "+ clazz.getCanonicalName());
					// Without a selected record the action gets an empty model object rather than
					// null.
					Object modelObj = new iBizDataRecord().getAsType(clazz); // will create an empty dataset.
					// If the query contained an attribute "selectedRecord", then the respective record is synced to the function:
					if (fs.getSelectedRecord() != null) {
						iBizDataRecord currentRecord = fs.getSelectedRecord();
						modelObj = currentRecord.getAsType(clazz);
					}
					
					paramObjects[i] = modelObj;
				}
			} catch (Exception e) {
				LOGGER.error("Cannot instantiate model class: ",e);
			}
		}
	}

	/** Obtain the model class for a given datasource and parameter class.*/
	private Class<?> getModelClass(iBizFoundset fs, Class<?> paramClass) {
		String datasourceName = fs.getDatasource();

		// Verify the datasource name:
		datasourceName = fixDatasourceName(datasourceName);

		// Obtain all classes which match the datasource:
		Set<Class<?>> modelClasses = getModelClassesForDatasource(datasourceName);

		for (Class<?> clazz : modelClasses) {
			// Only exact matches count, either the parameter class itself or an array parameter's
			// component class. Subclasses do not match.
			if (clazz == paramClass || clazz == paramClass.getComponentType()) {
				return clazz;
			}
		}
		return null;
	}

	/**
	 * Verifies the datasource name. Removes the serial part when found
	 * unneccessary.
	 */
	private String fixDatasourceName(String datasourceName) {
		if (datasourceName == null || datasourceName.isEmpty()) {
			return datasourceName;
		} else {
			// Only the first two colon-separated parts are kept, e.g. "a:b:c" becomes "a:b". Names
			// with fewer than three parts pass through unchanged.
			String[] split = datasourceName.split(":");
			if (split.length < 3) {
				return datasourceName; // not a serial artefact
			}
			return split[0] + ":" + split[1];
		}
	}

	/** Obtains all classes which are annotaded for a concrete datasource. 
	 * @param datasourceName datasource name, the classes are searched for. 
	 * @return Set<Class<?>> a set of classes, which are annotaded to return the specified datasource. */
	public Set<Class<?>> getModelClassesForDatasource(final String datasourceName) {
		// Map all classes with ModelObject annotation:
		Set<Class<?>> modelClasses = reflections.getTypesAnnotatedWith(new ModelObject() {
			@Override
			public Class<? extends Annotation> annotationType() {
				return ModelObject.class;
			}

			@Override
			public String datasource() {
				return datasourceName;
			}
		});
		return modelClasses;
	}

	/**
	 * Match a method with the specified name & view id. If not found
	 * specifically, try to match a method for all views.
	 */
	private Set<Method> findMatchingMethods(final String methodName, final String viewID) {
		Set<Method> matchingMethods = null;
		// A null view skips the view-specific search, so only global actions (view "") can match.
		if (viewID != null) { 
			LOGGER.debug("Searching matching action for method '" + methodName + "' and view '" + viewID + "'...");
			matchingMethods = reflections.getMethodsAnnotatedWith(new CallableAction() {
				@Override
				public Class<? extends Annotation> annotationType() {
					return CallableAction.class;
				}
				@Override
				public String view() {
					return viewID;
				}
				@Override
				public String method() {
					return methodName;
				}
			});
		} 
		
		if (matchingMethods == null || matchingMethods.isEmpty()) {
			LOGGER.debug("No specific method for this view, searching for global method...");
			// If not found, search for global function:
			matchingMethods = reflections.getMethodsAnnotatedWith(new CallableAction() {
				@Override
				public Class<? extends Annotation> annotationType() {
					return CallableAction.class;
				}
				@Override
				public String view() {
					return ""; // global view
				}
				@Override
				public String method() {
					return methodName;
				}
			});
		}
		return matchingMethods;
	}
}
