/*
 * Loads sample model objects for a datasource from WEB-INF/testdata.xml. getTestDataForDatasource
 * asks the servlet's action mapper for the model classes registered for the datasource, parses the
 * XML and selects the first entity element whose datasource attribute matches. Each child entry
 * then becomes a new instance of one model class, with declared fields set reflectively from the
 * entry's named child elements. Entries that cannot be mapped are logged and left out of the
 * returned list instead of aborting the load.
 */
package ibiz.webservice.data;

import ibiz.webservice.analyzer.MediaAnalyzer;
import ibiz.webservice.iBizActionMapper;
import ibiz.webservice.iBizLogger;
import ibiz.webservice.iBizServlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class TestDataManager {
	
	private Logger LOGGER = iBizLogger.getLogger( TestDataManager.class);
	private iBizServlet servlet;
	private iBizActionMapper actionMapper;
	
	public TestDataManager(iBizServlet servlet) {
		this.servlet = servlet;
		// The action mapper is taken from the servlet once, so it must already be available when
		// this object is constructed.
		this.actionMapper = servlet.getActionMapper();
	}
	
	/**
	 * Extends InvocationTargetException so a wrapped parse failure stays reachable through
	 * getTargetException; the message-only constructor has no target.
	 */
	public static class TestDataException extends InvocationTargetException {

		private static final long serialVersionUID = -4974258233860768740L;

		public TestDataException(Throwable target, String msg) {
			super(target,msg);
		}
		
		public TestDataException(String msg) {
			super(null,msg);
		}
	}

	
	@SuppressWarnings("unchecked")
	public List getTestDataForDatasource(String dsname) throws TestDataException {
		Set<Class<?>> modelClassesForDatasource = actionMapper.getModelClassesForDatasource(dsname);
		if (modelClassesForDatasource==null || modelClassesForDatasource.isEmpty()) {
			throw new TestDataException("There is no model class for datasource: " + dsname );
		}
		String realPath = servlet.getServletContext().getRealPath("WEB-INF/testdata.xml");
		File file = new File(realPath);
		if (!file.exists()) {
			throw new TestDataException("No testdata found for datasource: " + dsname );
		}
		SAXReader reader = new SAXReader();
		FileInputStream fis = null;
		Document document = null;
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			fis = new FileInputStream(file);
			document = reader.read(fis);
		} catch (Exception e ) {
			// Parse failures are rethrown with the original exception as the target.
			throw new TestDataException(e,"Unable to parse test data." );
		} finally {
			if (fis!=null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}

		Element rootElement = document.getRootElement();
		
		List<Element> entityElementList = rootElement.elements("entity");
		for (int i=0; i<entityElementList.size(); i++) {
			Element entityEle = entityElementList.get(i);
			// Every entity element must carry a datasource attribute, since its value is read
			// without a null check.
			Attribute attribute = entityEle.attribute("datasource");
			if (attribute.getValue().equals(dsname)) {
				// If several model classes share the datasource, only the one the set's iterator
				// yields first is used.
				return parseTestData(entityEle,modelClassesForDatasource.iterator().next());
			}
		}
		// A file with no matching entity is reported as an exception, not as an empty list.
		throw new TestDataException("No testdata found for datasource: " + dsname );
	}

	private List<?> parseTestData(Element entityEle,Class<?> modelClass) {
		List<Object> resultList = new LinkedList<Object>();
		// Every child of the entity counts as an entry, whatever its element name.
		List<Element> elements = entityEle.elements();
		for (int i=0; i<elements.size(); i++) {
			Element entryEle = elements.get(i);			
			try {
				resultList.add( parseEntry(entryEle,modelClass) );
			} catch (Exception e) {
				LOGGER.error("Unable to map test data entry to model object: ",e);
			}
		}
		return resultList;
	}

	private Object parseEntry(Element entryEle,Class<?> clazz)
			throws Exception {
		// The model class needs an accessible no-argument constructor.
		Object newInstance = clazz.newInstance();
		List<Element> attributeEleList = entryEle.elements();
		for (int i=0; i<attributeEleList.size(); i++) {
			Element attrEle = attributeEleList.get(i);
			String fieldName = attrEle.attributeValue("name");
			String fieldValue = attrEle.getText();
			// Children without a name or with empty text are skipped, so the field keeps its
			// default value.
			if (fieldName==null || fieldName.isEmpty() || fieldValue==null || fieldValue.isEmpty()) continue;

			// getDeclaredField sees only fields declared on the class itself, not inherited ones;
			// an unknown name throws NoSuchFieldException and drops the whole entry.
			Field field = clazz.getDeclaredField(fieldName);
			Object value = null;
			// Checks run in this order, so an Object field, which accepts Integer, gets an integer
			// parse: text "abc" throws NumberFormatException and the entry is dropped. Types
			// matched by no branch get null, and setting null on a primitive such as long throws
			// IllegalArgumentException.
			if (field.getType().isAssignableFrom(Integer.class) || field.getType().isAssignableFrom(int.class)) {
				value = Integer.parseInt(fieldValue);
			} else if (field.getType().isAssignableFrom(Double.class) || field.getType().isAssignableFrom(double.class)) {
				value = Double.parseDouble(fieldValue);
			} else if(field.getType().isAssignableFrom(String.class)) {
				value = fieldValue;
			} else if (field.getType().isAssignableFrom(Date.class)) {
				value = parseDate(fieldValue);
			} else if(field.getType().isAssignableFrom(Byte[].class) || field.getType().isAssignableFrom(byte[].class)) {
				value = readMedia(fieldValue);
			}
			field.setAccessible(true);
			field.set(newInstance, value);
		}
		return newInstance;
	}

	/**
	 * Loads the media data referenced by a value of the form "originalName|hashName".
	 */
	private Object readMedia(String fieldValue) {
		// Example: "photo.jpg|abc123" gives hash name "abc123", which is the only part used for
		// the lookup; a value without '|' throws ArrayIndexOutOfBoundsException and the entry is
		// dropped.
		String[] split = fieldValue.split("\\|");
		String origName = split[0];
		String hashName = split[1];
		
		MediaAnalyzer mediaAnalyzer = MediaAnalyzer.INSTANCE;
		byte[] mediaData = mediaAnalyzer.getMediaData(hashName);
		if (mediaData==null) {
			LOGGER.error("Media file doesn't exist: " + hashName );
			return null;
		}
		return mediaData;
	}

	private Date parseDate(String fieldValue) throws ParseException {
		// Uses a space-separated pattern without a zone, read in the default time zone, unlike the
		// ISO form in iBizDataParser.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.parse(fieldValue);
	}
	
	

}
