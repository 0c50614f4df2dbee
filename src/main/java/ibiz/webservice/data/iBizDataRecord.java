package ibiz.webservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.weptun.appconkit.jee.data.entities.abstractimpl.AbstractDataRecord;
import com.weptun.appconkit.jee.javascript.interfaces.constants.IDATEFORMATPATTERNS;
import com.weptun.appconkit.jee.utilities.ExtendedDateFormat;

import ibiz.webservice.analyzer.MediaAnalyzer;
import ibiz.webservice.annotations.Dataprovider;
import ibiz.webservice.iBizLogger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections15.list.SetUniqueList;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;

public class iBizDataRecord extends AbstractDataRecord<iBizDataElement> {


	@JsonIgnore
	private Logger LOGGER = iBizLogger.getLogger(iBizDataRecord.class);
	@JsonIgnore
	private ExtendedDateFormat sdf;
	@JsonIgnore
	private boolean saveToDataBase;
	@JsonIgnore
	private int id;
	@JsonIgnore
	private Locale locale;

	public iBizDataRecord() {
		super();
		sdf = new ExtendedDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		this.saveToDataBase = true;
		this.id = 0;
		this.locale = Locale.getDefault();
	}

	public iBizDataRecord(Locale locale) {
		this();
		this.locale = locale;
	}

	public iBizDataRecord(Object modelObj) {
		this(modelObj, getDeclaredFieldsRecursive(modelObj.getClass()));
	}

	public iBizDataRecord(Object modelObj, Locale locale) {
		super();
		this.sdf = new ExtendedDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		this.saveToDataBase = true;
		this.id = 0;
		this.locale = locale;

		addFieldsInternal(modelObj, getDeclaredFieldsRecursive(modelObj.getClass()));
	}

	/**
	 * This constructor does not call this(), so sdf, saveToDataBase and locale are set here one by
	 * one. id is left at its default of 0.
	 */
	public iBizDataRecord(Object modelObj, Field... consideredFields) {
		this.sdf = new ExtendedDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		this.saveToDataBase = true;
		this.locale = Locale.getDefault();

		addFieldsInternal(modelObj, consideredFields);
	}

	public void addPrimaryKey(iBizDataElement keyElement) {
		getKeys().add(keyElement);
	}
	
	public void prepareForSerialization(boolean filterNull) {
		if(filterNull) {
			Iterator<iBizDataElement> iterator = getValues().iterator();
			while(iterator.hasNext()) {
				iBizDataElement element = iterator.next();
				// Elements that have a null dataprovider are dropped as well as those with a null
				// value, so after this call every remaining element has both set.
				if(element.getValue() == null || element.getDataprovider() == null) {
					iterator.remove();
				}
			}
		}
	}

	/**
	 * For each field, an exception while reading or converting it is logged and that field is
	 * skipped; the other fields are still added.
	 */
	private void addFieldsInternal(Object modelObj, Field... consideredFields) {
		for (Field field : consideredFields) {

			field.setAccessible(true);
			Dataprovider dp = field.getAnnotation(Dataprovider.class);

			if (dp != null) {
				try {
					if(dp.useGetter()) {
						String getterName = "get" + field.getName();
						String isGetterName = "is" + field.getName();

						for(Method m : getDeclaredMethodsRecursive(modelObj.getClass())) {
							// The match ignores case and only the first matching method is
							// invoked. For a field "active", either "getActive" or "isActive"
							// qualifies. When no method matches, the field is silently skipped and
							// nothing is added.
							if(getterName.equalsIgnoreCase(m.getName()) || isGetterName.equalsIgnoreCase(m.getName())) {
								Object res = m.invoke(modelObj);
								String fieldName = field.getName();
								if(dp.name() != null && !dp.name().isEmpty())
									fieldName = dp.name();
								// With a getter, the @Dataprovider name overrides the field name.
								// The direct-access branch below always uses the Java field name.
								addFieldObject(fieldName, res, dp.isKey(), dp.type(), dp.format());
								break;
							}
						}
					}
					else
						addFieldObject(field.getName(), field.get(modelObj), dp.isKey(), dp.type(), dp.format());
				} catch (Exception e) {
					LOGGER.error("Error while retrieving field value: ", e);
				}
			}
		}
	}

	/**
	 * using reflection to populate the data element using the data model
	 *
	 * @param modelObj
	 *            model object with the annotation
	 * @param consideredFieldNames
	 *            the fields defined by name here will be filled, in addition to all key fields
	 */
	public iBizDataRecord(Object modelObj, String... consideredFieldNames) throws SecurityException, NoSuchFieldException {
		this.sdf = new ExtendedDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		this.saveToDataBase = true;
		this.locale = Locale.getDefault();

		List<Field> fields = new ArrayList<>();
		for(Field f : getDeclaredFieldsRecursive(modelObj.getClass())) {
			// Key fields are always included first, even when the caller did not name them.
			if(f.getAnnotation(Dataprovider.class) != null && f.getAnnotation(Dataprovider.class).isKey())
				fields.add(f);
		}
		for (int i=0; i<consideredFieldNames.length; i++) {
			// An unknown name throws NoSuchFieldException out of the constructor before any field
			// has been added.
			Field cur = getDeclaredFieldRecursive(modelObj.getClass(), consideredFieldNames[i]);
			// contains compares fields with Field.equals, so a name that is already a key field is
			// not added twice.
			if (!fields.contains(cur))
				fields.add(cur);
		}
		Field[] fieldArray = new Field[fields.size()];
		fields.toArray(fieldArray);
		
		addFieldsInternal(modelObj, fieldArray);
	}



	@JsonIgnore
	@Deprecated
	private String getType(String type, String def) {
		if (type != null && !type.isEmpty())
			return type;
		return def;
	}

	/**
	 * A null value keeps the given type with no default applied. Floats map to "double", Longs map
	 * to "integer", and unsupported types are only logged.
	 */
	@JsonIgnore
	private void addFieldObject(String dp, Object field, boolean isId, String type, String format) {
		if (field == null) {
			if (isId)
				addKey(dp, null, type);
			else
				addField(dp, null, type);
		} else if (field instanceof String) {
			if (isId)
				addKey(dp, (String) field, getType(type, "string"));
			else
				addField(dp, (String) field, getType(type, "string"));
		} else if (field instanceof byte[]) {
			if (isId)
				addKey(dp, (byte[]) field);
			else
				addField(dp, (byte[]) field);
		} else if (field instanceof Double) {
			String value = doFormat((Double) field, format);
			if (isId)
				addKey(dp, value, getType(type, "double"));
			else
				addField(dp, value, getType(type, "double"));
		} else if (field instanceof Float) {
			String value = doFormat((Float) field, format);
			if (isId)
				addKey(dp, value, getType(type, "double"));
			else
				addField(dp, value, getType(type, "double"));
		} else if (field instanceof Integer) {
			String value = doFormat((Integer) field, format);
			if (isId)
				addKey(dp, value, getType(type, "integer"));
			else
				addField(dp, value, getType(type, "integer"));
		} else if (field instanceof Long) {
			String value = doFormat((Long) field, format);
			if (isId)
				addKey(dp, value, getType(type, "integer"));
			else
				addField(dp, value, getType(type, "integer"));
		} else if (field instanceof Date) {
			if (isId) {
				// Dates stored through the model use the record's sdf pattern. The public addKey
				// and addField Date overloads use DEFAULT_PATTERN instead.
				addKey(dp, sdf.format(field), getType(type, "date"));
			} else
				addField(dp, sdf.format(field), getType(type, "date"));
		} else if (field instanceof Boolean) {
			if (isId)
				addKey(dp, ((Boolean) field).toString(), getType(type, "boolean"));
			else
				addField(dp, ((Boolean) field).toString(), getType(type, "boolean"));
		} else {
			LOGGER.error("Cannot at the field of type '" + field.getClass() + "' to the record.");
		}
	}

	@JsonIgnore
	private String doFormat(Double field, String format) {
		// The format is a java.util.Formatter pattern applied with the record's locale. For
		// example, "%.2f" gives "3,14" for 3.14159 under a comma-decimal locale.
		if (format != null && !format.isEmpty())
			return String.format(locale, format, field);
		return field.toString();
	}

	@JsonIgnore
	private String doFormat(Float field, String format) {
		if (format != null && !format.isEmpty())
			return String.format(locale, format, field);
		return field.toString();
	}

	@JsonIgnore
	private String doFormat(Integer field, String format) {
		if (format != null && !format.isEmpty())
			return String.format(locale, format, field);
		return field.toString();
	}

	@JsonIgnore
	private String doFormat(Long field, String format) {
		if (format != null && !format.isEmpty())
			return String.format(locale, format, field);
		return field.toString();
	}

	@JsonIgnore
	public void addKey(String dp, Date value) {
		if (value == null) {
			addKey(dp, null, "");
		} else {
			// A new SimpleDateFormat is created per call, so no formatter instance is shared
			// between threads.
			SimpleDateFormat formatter = new SimpleDateFormat(IDATEFORMATPATTERNS.DATEFORMATPATTERNS.DEFAULT_PATTERN.toString());
			addKey(dp, formatter.format(value), "");
			formatter = null;
		}
	}

	@JsonIgnore
	public void addKey(String dp, int value) {
		addKey(dp, String.valueOf(value), "");
	}

	@JsonIgnore
	public void addKey(String dp, long value) {
		addKey(dp, String.valueOf(value), "");
	}

	@JsonIgnore
	public void addKey(String dp, float value) {
		addKey(dp, String.valueOf(value), "");
	}

	@JsonIgnore
	public void addKey(String dp, double value) {
		addKey(dp, String.valueOf(value), "");
	}

	@JsonIgnore
	public void addKey(String dp, boolean value) {
		addKey(dp, String.valueOf(value), "");
	}

	@JsonIgnore
	public void addKey(String dp, Float value) {
		if (value != null) {
			addKey(dp, value.toString(), "");
		} else {
			addKey(dp, null, "");
		}
	}

	/**
	 * Saves the given parameter to key as string.
	 * 
	 * @param dp
	 *            the dp the value is meant for
	 * @param value
	 *            the value to be stored as key
	 */
	@JsonIgnore
	public void addKey(String dp, Double value) {
		if (value != null) {
			addKey(dp, value.toString(), "");
		} else {
			addKey(dp, null, "");
		}
	}

	/**
	 * Saves the given parameter to key as string.
	 * 
	 * @param dp
	 *            the dp the value is meant for
	 * @param value
	 *            the value to be stored as key
	 */
	@JsonIgnore
	public void addKey(String dp, Integer value) {
		if (value != null) {
			addKey(dp, value.toString(), "");
		} else {
			addKey(dp, null, "");
		}
	}

	/**
	 * Saves the given parameter to key as string.
	 * 
	 * @param dp
	 *            the dp the value is meant for
	 * @param value
	 *            the value to be stored as key
	 */
	@JsonIgnore
	public void addKey(String dp, Long value) {
		if (value != null) {
			addKey(dp, value.toString(), "");
		} else {
			addKey(dp, null, "");
		}
	}

	/**
	 * Saves the given parameter to key as string.
	 * 
	 * @param dp
	 *            the dp the value is meant for
	 * @param value
	 *            the value to be stored as key
	 */
	@JsonIgnore
	public void addKey(String dp, Boolean value) {
		if (value != null) {
			addKey(dp, value.toString(), "");
		} else {
			addKey(dp, null, "");
		}
	}

	/**
	 * Saves the given parameter to key as hash value.
	 * 
	 * @param dp
	 *            the dp the value is meant for
	 * @param bytes
	 *            the value to be stored as key (hash)
	 */
	@JsonIgnore
	public void addKey(String dp, Byte[] bytes) {
		addKey(dp, ArrayUtils.toPrimitive(bytes));
	}

	/**
	 * Saves the given parameter to field as string.
	 * 
	 * @param dp
	 *            the dp the value is meant for
	 * @param value
	 *            the value to be stored as field
	 */
	@JsonIgnore
	public void addField(String dp, String value) {
		addField(dp, value, "");
	}

	/**
	 * Saves the given parameter to field as string.
	 * 
	 * @param dp
	 *            the dp the value is meant for
	 * @param value
	 *            the value to be stored as field
	 */
	@JsonIgnore
	public void addField(String dp, Date value) {
		if (value == null) {
			addField(dp, null, "");
		} else {
			SimpleDateFormat formatter = new SimpleDateFormat(IDATEFORMATPATTERNS.DATEFORMATPATTERNS.DEFAULT_PATTERN.toString());
			addField(dp, formatter.format(value), "");
			formatter = null;
		}
	}

	/**
	 * Saves the given parameter to field as string.
	 * 
	 * @param dp
	 *            the dp the value is meant for
	 * @param value
	 *            the value to be stored as field
	 */
	@JsonIgnore
	public void addField(String dp, int value) {
		addField(dp, String.valueOf(value), "");
	}

	/**
	 * Saves the given parameter to field as string.
	 * 
	 * @param dp
	 *            the dp the value is meant for
	 * @param value
	 *            the value to be stored as field
	 */
	@JsonIgnore
	public void addField(String dp, long value) {
		addField(dp, String.valueOf(value), "");
	}

	/**
	 * Saves the given parameter to field as string.
	 * 
	 * @param dp
	 *            the dp the value is meant for
	 * @param value
	 *            the value to be stored as field
	 */
	@JsonIgnore
	public void addField(String dp, float value) {
		addField(dp, String.valueOf(value), "");
	}

	/**
	 * Saves the given parameter to field as string.
	 * 
	 * @param dp
	 *            the dp the value is meant for
	 * @param value
	 *            the value to be stored as field
	 */
	@JsonIgnore
	public void addField(String dp, double value) {
		addField(dp, String.valueOf(value), "");
	}

	/**
	 * Saves the given parameter to field as string.
	 * 
	 * @param dp
	 *            the dp the value is meant for
	 * @param value
	 *            the value to be stored as field
	 */
	@JsonIgnore
	public void addField(String dp, Float value) {
		if (value != null) {
			addField(dp, value.toString(), "");
		} else {
			addField(dp, null, "");
		}
	}

	/**
	 * Saves the given parameter to field as string.
	 * 
	 * @param dp
	 *            the dp the value is meant for
	 * @param value
	 *            the value to be stored as field
	 */
	@JsonIgnore
	public void addField(String dp, Double value) {
		if (value != null) {
			addField(dp, value.toString(), "");
		} else {
			addField(dp, null, "");
		}
	}

	/**
	 * Saves the given parameter to field as string.
	 * 
	 * @param dp
	 *            the dp the value is meant for
	 * @param value
	 *            the value to be stored as field
	 */
	@JsonIgnore
	public void addField(String dp, Integer value) {
		if (value != null) {
			addField(dp, value.toString(), "");
		} else {
			addField(dp, null, "");
		}
	}

	/**
	 * Saves the given parameter to field as string.
	 * 
	 * @param dp
	 *            the dp the value is meant for
	 * @param value
	 *            the value to be stored as field
	 */
	@JsonIgnore
	public void addField(String dp, Long value) {
		if (value != null) {
			addField(dp, value.toString(), "");
		} else {
			addField(dp, null, "");
		}
	}

	/**
	 * Saves the given parameter to field as string.
	 * 
	 * @param dp
	 *            the dp the value is meant for
	 * @param value
	 *            the value to be stored as field
	 */
	@JsonIgnore
	public void addField(String dp, boolean value) {
		addField(dp, String.valueOf(value), "");
	}

	/**
	 * Saves the given parameter to field as string.
	 * 
	 * @param dp
	 *            the dp the value is meant for
	 * @param value
	 *            the value to be stored as field
	 */
	@JsonIgnore
	public void addField(String dp, Boolean value) {
		if (value != null)
			addField(dp, value.toString(), "");
		else
			addField(dp, null, "");
	}

	/**
	 * Saves the given parameter to field as hash value. This means the data will
	 * be cached.
	 * 
	 * @param dp
	 *            the dp the value is meant for
	 * @param bytes
	 *            the value to be stored as field (hash)
	 */
	@JsonIgnore
	public void addField(String dp, byte[] bytes) {
		// The stored value is the hash returned by MediaAnalyzer, not the bytes themselves, and it
		// is stored with the type "bytes".
		addField(dp, MediaAnalyzer.INSTANCE.getHashAndCache(bytes), "bytes");
	}

	/**
	 * Saves the given parameter to field as hash value
	 *
	 * @param dp
	 *            the dp the value is meant for
	 * @param bytes
	 *            the value to be stored as field (hash)
	 */
	@JsonIgnore
	public void addField(String dp, Byte[] bytes) {
		addField(dp, ArrayUtils.toPrimitive(bytes));
	}

	/**
	 * Saves the given parameter to key as hash value. This means the data will be
	 * cached.
	 * 
	 * @param dp
	 *            the dp the value is meant for
	 * @param bytes
	 *            the value to be stored as key (hash)
	 */
	@JsonIgnore
	public void addKey(String dp, byte[] bytes) {
		addKey(dp, MediaAnalyzer.INSTANCE.getHashAndCache(bytes), "bytes");
	}

	@JsonIgnore
	public void addKey(String dp, String value) {
		addKey(dp, value, "");
	}

	@JsonIgnore
	public void addField(String dp, String value, String type) {
		iBizDataElement field = null;
		for (iBizDataElement anElement : getValues()) {
			// The loop does not stop at the first hit, so when several elements share the
			// dataprovider, the last one is the one updated. The type argument is never stored on
			// the element.
			if (anElement.getDataprovider() != null && anElement.getDataprovider().equals(dp)) {
				field = anElement;
			}
		}
		if (field == null) {
			field = new iBizDataElement();
			getValues().add(field);
		}
		field.setDataprovider(dp);
		field.setValue(value);
	}

	@JsonIgnore
	public void addKey(String dp, String value, String type) {
		iBizDataElement key = null;
		for (iBizDataElement anElement : getKeys()) {
			if (anElement.getDataprovider() != null && anElement.getDataprovider().equals(dp)) {
				// The behaviour matches addField: the last element with an equal dataprovider is
				// reused, otherwise a new one is appended. The type argument is not stored here
				// either.
				key = anElement;
			}
		}
		if (key == null) {
			key = new iBizDataElement();
			getKeys().add(key);
		}
		key.setDataprovider(dp);
		key.setValue(value);
	}

	@JsonIgnore
	public String valueForDataprovider(String dataprovider) {
		for (iBizDataElement anElement : getKeys()) {
			// This assumes every key and value has a non-null dataprovider; an element without one
			// throws NullPointerException. Keys are searched before values, so a key hides a value
			// with the same name.
			if (anElement.getDataprovider().equals(dataprovider)) {
				return anElement.getValue();
			}
		}
		for (iBizDataElement anElement : getValues()) {
			if (anElement.getDataprovider().equals(dataprovider)) {
				return anElement.getValue();
			}
		}
		return null;
	}

	@Deprecated
	@JsonIgnore
	public String formatForDataprovider(String dataprovider) {
		for (iBizDataElement anElement : getKeys()) {
			if (anElement.getDataprovider().equals(dataprovider)) {
				return anElement.getFormat();
			}
		}
		for (iBizDataElement anElement : getValues()) {
			if (anElement.getDataprovider().equals(dataprovider)) {
				return anElement.getFormat();
			}
		}
		return null;
	}

	@JsonIgnore
	public boolean dataproviderExists(String dataprovider) {
		for (iBizDataElement anElement : getKeys()) {
			if (anElement.getDataprovider().equals(dataprovider)) {
				return true;
			}
		}
		for (iBizDataElement anElement : getValues()) {
			if (anElement.getDataprovider().equals(dataprovider)) {
				return true;
			}
		}
		return false;
	}

	@Deprecated
	@JsonIgnore
	public String datatypeForDataProvider(String dataprovider) {
		for (iBizDataElement anElement : getKeys()) {
			if (anElement.getDataprovider().equals(dataprovider)) {
				return anElement.getType();
			}
		}
		for (iBizDataElement anElement : getValues()) {
			if (anElement.getDataprovider().equals(dataprovider)) {
				return anElement.getType();
			}
		}
		return null;
	}

	@Deprecated
	@JsonIgnore
	public List<iBizDataElement> getFields() {
		return getValues();
	}

	@Deprecated
	@JsonIgnore
	public void setFields(List<iBizDataElement> fields) {
		setValues(fields);
	}

	@JsonIgnore
	public List<iBizDataElement> getKeyList() {
		// This returns a copy, so changing the returned list does not change the record's keys.
		ArrayList<iBizDataElement> allKeyElements = new ArrayList<iBizDataElement>();
		allKeyElements.addAll(getKeys());

		return allKeyElements;
	}

	@JsonIgnore
	public List<iBizDataElement> getFieldList() {
		ArrayList<iBizDataElement> allKeyElements = new ArrayList<iBizDataElement>();
		allKeyElements.addAll(getValues());

		return allKeyElements;
	}

	@JsonIgnore
	public List<iBizDataElement> getElementList() {
		ArrayList<iBizDataElement> allElements = new ArrayList<iBizDataElement>();
		allElements.addAll(getKeys());
		allElements.addAll(getValues());

		return allElements;
	}

	@JsonIgnore
	public List<String> getDataprovider() {
		List<iBizDataElement> allKeyElements = getElementList();

		// SetUniqueList drops repeated names, so a dataprovider that exists both as a key and as a
		// value is listed once, at its first (key) position.
		List<String> retValue = SetUniqueList.decorate(new ArrayList<String>());

		for (iBizDataElement anElement : allKeyElements) {
			retValue.add(anElement.getDataprovider());
		}

		return retValue;
	}

	@JsonIgnore
	public void replaceKeyList(ArrayList<iBizDataElement> newKeys) {
		setKeys(newKeys);
	}

	@JsonIgnore
	public void replaceFieldList(ArrayList<iBizDataElement> newFields) {
		setValues(newFields);
	}

	@JsonIgnore
	public int getId() {
		return id;
	}

	@JsonIgnore
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the saveToDataBase
	 */
	public boolean isSaveToDataBase() {
		return saveToDataBase;
	}

	/**
	 * @param saveToDataBase
	 *            the saveToDataBase to set
	 */
	public void setSaveToDataBase(boolean saveToDataBase) {
		this.saveToDataBase = saveToDataBase;
	}

	public void addValue(String dataprovider, String value) {
		addField(dataprovider, value);
	}

	@Override
	public void addValue(iBizDataElement valueElement) {
		// Every existing value with the same dataprovider is removed before the new element is
		// appended. This keeps at most one value per name, and the new one always goes last.
		Iterator<iBizDataElement> iterator = getValues().iterator();
		while(iterator.hasNext()) {
			iBizDataElement next = iterator.next();
			if((next.getDataprovider() != null) &&
					(next.getDataprovider().equals(valueElement.getDataprovider()))) {

				iterator.remove();
			}
		}

		getValues().add(valueElement);
	}

	public <T> T getAsType(Class<T> clazz) throws InstantiationException, IllegalAccessException {
		return (T) createInstance(clazz, getElementList());
	}

	private Object createInstance(Class<?> clazz, List<iBizDataElement> elements) throws InstantiationException, IllegalAccessException {
		// This local sdf hides the field of the same name but uses the same pattern, so dates
		// produced by addFieldObject parse back here.
		ExtendedDateFormat sdf = new ExtendedDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		// The target class needs an accessible no-argument constructor. A failure here propagates
		// to the caller; failures on individual fields below are only logged.
		Object modelObj = clazz.newInstance();
		for(iBizDataElement ele : elements) {
			try {
				String dataproviderName = ele.getDataprovider();

				// replace swaps every '.' in one pass, so the loop body runs at most once; a
				// provider name "a.b.c" becomes the field name "a_b_c". A name that starts with
				// '.' and has no other dot is left unchanged because indexOf returns 0.
				while(dataproviderName.indexOf('.') > 0) {
					dataproviderName = dataproviderName.replace('.', '_');
				}

				Field f = getDeclaredFieldRecursive(modelObj.getClass(), dataproviderName);

				f.setAccessible(true);

				Object value = null;

				// Only int, double, String and Date fields are filled. Fields of other types leave
				// value null, so they are skipped without any error being logged.
				if(f.getType().isAssignableFrom(Integer.class) || f.getType().isAssignableFrom(int.class)) {
					// A null or non-numeric value throws here. The exception is caught per element
					// below, so the remaining fields are still set.
					value = Integer.parseInt(ele.getValue());
				}
				else if(f.getType().isAssignableFrom(Double.class) || f.getType().isAssignableFrom(double.class)) {
					try {
						value = Double.parseDouble(ele.getValue());
					} catch (Exception e) {
						LOGGER.error("Unable to parse double value, trying alternative method: ", e);

						try {
							// This is the fallback for comma decimals: "1 234,5" parses as 1234.5,
							// using ',' as the decimal separator and a space as the grouping
							// separator.
							value = parseDoubleWithComma(ele.getValue());

							LOGGER.warn("Parsed double value using alternative method: " + ele.getValue());
						} catch (Exception e2) {
							LOGGER.error("Unable to parse double value using alternative method: ", e2);
						}
					}
				}
				else if(f.getType().isAssignableFrom(String.class)) {
					value = ele.getValue();
				}
				else if(f.getType().isAssignableFrom(Date.class)) {
					if(ele.getValue() != null)
						value = sdf.parse(ele.getValue());
				}

				// A null value never overwrites the default the constructor left in the field, so
				// primitives keep 0 and objects keep null.
				if(value != null)
					f.set(modelObj, value);

			} catch (Exception e) {
				// Unknown dataproviders raise NoSuchFieldException, and that lands here too. The
				// logger option can therefore silence missing-field errors, along with parse
				// errors.
				if(!iBizLogger.isOptionEnabled(iBizLogger.OPTION_IGNORE_NO_SUCH_FIELD))
					LOGGER.error("Error while setting model field '" + ele.getDataprovider() + "' to value '" + ele.getValue() + "': ", e);
			}
		}
		return modelObj;
	}

	// returns a field instance even if it is in an upper class, and finds
	// the field using the @Dataprovider annotation as fallback
	private Field getDeclaredFieldRecursive(Class<? extends Object> startClazz, String dataproviderName) throws NoSuchFieldException {
		Class<?> curClass = startClazz;

		// A name match is tried first, walking from the subclass toward Object. The @Dataprovider
		// name is used only when no class in the chain declares a field with that exact name.
		while(curClass != null && curClass != Object.class) {
			try {
				return curClass.getDeclaredField(dataproviderName);
			} catch(NoSuchFieldException e) {
				curClass = curClass.getSuperclass();
			}
		}

		for(Field f : getDeclaredFieldsRecursive(startClazz)) {
			Dataprovider annotation = f.getAnnotation(Dataprovider.class);

			if(annotation != null) {
				String name = annotation.name();

				if((name != null) && (!name.isEmpty()) && (name.equals(dataproviderName)))
					return f;
			}
		}

		throw new NoSuchFieldException("Cannot find field '" + dataproviderName + "' in class '" + startClazz.getCanonicalName() + "' and its supertypes.");
	}
	private static Field[] getDeclaredFieldsRecursive(Class<? extends Object> startClazz) {
		List<Field> allFields = new LinkedList<Field>();

		Class<?> curClass = startClazz;

		// Fields of the subclass come before those of its superclasses, and fields declared on
		// Object are never included.
		while(curClass != null && curClass != Object.class) {
			allFields.addAll(Arrays.asList(curClass.getDeclaredFields()));

			curClass = curClass.getSuperclass();
		}

		Field[] allFieldsArr = new Field[allFields.size()];
		allFields.toArray(allFieldsArr);

		return allFieldsArr;
	}
	private static Method[] getDeclaredMethodsRecursive(Class<? extends Object> startClazz) {
		List<Method> allMethods = new LinkedList<Method>();

		Class<?> curClass = startClazz;

		while(curClass != null && curClass != Object.class) {
			allMethods.addAll(Arrays.asList(curClass.getDeclaredMethods()));

			curClass = curClass.getSuperclass();
		}

		Method[] allMethodsArr = new Method[allMethods.size()];
		allMethods.toArray(allMethodsArr);

		return allMethodsArr;
	}

	/**
	 * A new format is built for each call, so concurrent callers never share a DecimalFormat.
	 * parse stops at the first character it cannot read and throws only if nothing at all was
	 * parsed.
	 */
	private static double parseDoubleWithComma(String doubleString) throws ParseException {
		DecimalFormat df = new DecimalFormat();
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator(',');
		symbols.setGroupingSeparator(' ');
		df.setDecimalFormatSymbols(symbols);

		return df.parse(doubleString).doubleValue();
	}
}
