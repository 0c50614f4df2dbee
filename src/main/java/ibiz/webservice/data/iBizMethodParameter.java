/*
 * Carries the parameters of one web-service method call. It extends AppRequest with per-request
 * context held in plain fields: session, servlet request and response, tokens, device and app
 * metadata, and the raw request body. It also exposes typed properties that live in the inherited
 * getParams() map under fixed lowercase keys; each map-backed getter returns the stored value only
 * when the key exists and holds the expected type, else null, 0.0 or false. The deprecated
 * single-dataset accessors forward to the first entry of getDatasets(), which getFirstFoundset
 * creates on demand. Legacy record lookups read the first record of the first foundset that has
 * one, then fall back to this object's own records list.
 */
package ibiz.webservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.weptun.appconkit.fundamentals.devicemanagement.Device;
import com.weptun.appconkit.jee.data.entities.interfaces.DataMode;
import com.weptun.appconkit.jee.utilities.ExtendedDateFormat;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections15.list.SetUniqueList;

public class iBizMethodParameter extends AppRequest {

	/**
	 * Backs only the deprecated getDatamode/setDatamode pair; it is independent of the data mode
	 * that setDataMode stores on the first foundset, so the two pairs can disagree.
	 */
	private DataMode datamode = DataMode.APPEND;
	/**
	 * Used only by setLastupdate; its pattern fixes the text form a lastupdate value must arrive
	 * in.
	 */
	private ExtendedDateFormat defaultFormat = new ExtendedDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	/**
	 * Fallback list read by the legacy lookups when no foundset holds a record; the deprecated
	 * setRecords methods write to the first foundset, not here.
	 */
	private List<iBizDataRecord> records = new ArrayList<iBizDataRecord>();
	/**
	 * Holds the construction time unless replaced through setTimestamp.
	 */
	private Date timestamp = new Date();
	private String locale = new String();
	private String serialnumber = new String();
	private HttpSession session;

	private HttpServletRequest servletRequest;
	private HttpServletResponse servletResponse;

	private String access_token = null;
	private String refresh_token = null;

	private String device = null;
	private String screenResolution = null;
	private String plattform = null;
	private String osVersion = null;
	private String carrierName = null;
	private String mcc = null;
	private String mnc = null;
	private Date firstRun = null;
	/**
	 * Starts as "en" until setDefaultLocale replaces it; kept separate from locale.
	 */
	private String defaultLocale = "en";
	private Device deviceInfo = null;
	
	private String appVersion = null ;
	
	
	/**
	 * The raw body bytes and their text form are stored side by side; neither setter derives one
	 * from the other, so callers that read both must set both.
	 */
	private byte[] requestContent = null;
	private String requestAsString = null;

	@JsonIgnore
	public String getLocale() {
		return locale;
	}

	
	@JsonIgnore
	public void setLocale(String locale) {
		this.locale = locale;
	}

	
	@JsonIgnore
	public String getSerialnumber() {
		return serialnumber;
	}

	
	@JsonIgnore
	public void setSerialnumber(String serialnumber) {
		this.serialnumber = serialnumber;
	}

	@JsonIgnore
	public void setSession(HttpSession session) {
		this.session = session;
	}

	
	@JsonIgnore
	public HttpSession getSession() {
		return this.session;
	}

	/**
	 * Linear search that returns the first element whose dataprovider equals the argument. A null
	 * list yields null; dataprovider must be non-null because equals is called on it.
	 */
	@JsonIgnore
	private iBizDataElement getElementWithDataprovider(
			List<iBizDataElement> elements, String dataprovider) {
		if (elements == null) {
			return null;
		}
		for (iBizDataElement curEle : elements) {
			if (dataprovider.equals(curEle.getDataprovider())) {
				return curEle;
			}
		}

		return null;
	}

	
	@JsonIgnore
	public String getAccess_token() {
		return access_token;
	}

	
	@JsonIgnore
	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	
	@JsonIgnore
	public String getRefresh_token() {
		return refresh_token;
	}

	
	@JsonIgnore
	public void setRefresh_token(String refresh_token) {
		this.refresh_token = refresh_token;
	}

	
	@JsonIgnore
	public String getDevice() {
		return device;
	}

	
	@JsonIgnore
	public void setDevice(String device) {
		this.device = device;
	}

	
	@JsonIgnore
	public String getScreenResolution() {
		return screenResolution;
	}

	
	@JsonIgnore
	public void setScreenResolution(String screenResolution) {
		this.screenResolution = screenResolution;
	}

	
	@JsonIgnore
	public String getPlattform() {
		return plattform;
	}

	
	@JsonIgnore
	public void setPlattform(String plattform) {
		this.plattform = plattform;
	}

	
	@JsonIgnore
	public String getOsVersion() {
		return osVersion;
	}

	
	@JsonIgnore
	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	
	@JsonIgnore
	public String getCarrierName() {
		return carrierName;
	}

	
	@JsonIgnore
	public void setCarrierName(String carrierName) {
		this.carrierName = carrierName;
	}

	
	@JsonIgnore
	public String getMcc() {
		return mcc;
	}

	
	@JsonIgnore
	public void setMcc(String mcc) {
		this.mcc = mcc;
	}

	
	@JsonIgnore
	public String getMnc() {
		return mnc;
	}

	
	@JsonIgnore
	public void setMnc(String mnc) {
		this.mnc = mnc;
	}

	
	@JsonIgnore
	public Date getFirstRun() {
		return firstRun;
	}

	
	@JsonIgnore
	public void setFirstRun(Date firstRun) {
		this.firstRun = firstRun;
	}

	
	/**
	 * plattform must be set before isPhone, isTablet or getPlattformtype, since a null value makes
	 * equals throw NullPointerException. Matching is exact and case-sensitive, so "Phone" counts
	 * as neither phone nor tablet.
	 */
	@JsonIgnore
	public boolean isPhone() {
		return getPlattform().equals("phone");
	}

	
	@JsonIgnore
	public boolean isTablet() {
		return getPlattform().equals("tablet");
	}

	
	/**
	 * Maps "phone" to PHONE and "tablet" to TABLET; any other non-null text, for example
	 * "desktop", gives UNKNOWN.
	 */
	@JsonIgnore
	public PlattformType getPlattformtype() {
		if (getPlattform().equals("phone")) {
			return PlattformType.PHONE;
		} else if (getPlattform().equals("tablet")) {
			return PlattformType.TABLET;
		} else {
			return PlattformType.UNKNOWN;
		}

	}

	
	@JsonIgnore
	public HttpServletRequest getServletRequest() {
		return servletRequest;
	}

	
	@JsonIgnore
	public void setServletRequest(HttpServletRequest servletRequest) {
		this.servletRequest = servletRequest;
	}

	
	@JsonIgnore
	public HttpServletResponse getServletResponse() {
		return servletResponse;
	}

	
	@JsonIgnore
	public void setServletResponse(HttpServletResponse servletResponse) {
		this.servletResponse = servletResponse;
	}

	
	@JsonIgnore
	public String getDefaultLocale() {
		return defaultLocale;
	}

	
	@JsonIgnore
	public void setDefaultLocale(String defaultLocale) {
		this.defaultLocale = defaultLocale;
	}

	
	@JsonIgnore
	public Device getDeviceInfo() {
		return deviceInfo;
	}

	
	@JsonIgnore
	public void setDeviceInfo(Device deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	
	@JsonIgnore
	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
	
	@JsonIgnore
	public String getAppVersion() {
		return this.appVersion;
	}
	
	/**
	 * Both custom-variable accessors go through getFirstFoundset, so even reading them on a
	 * request with no datasets adds an empty foundset as a side effect.
	 */
	@JsonIgnore
	public Map<String, String> getCustomVariables() {
		iBizFoundset firstDataset = getFirstFoundset();
		return firstDataset.getDatasetVariables();
	}

	
	@JsonIgnore
	public void setCustomVariables(Map<String, String> customVariables) {
		iBizFoundset firstDataset = getFirstFoundset();
		firstDataset.setDatasetVariables(customVariables);
	}

	
	@JsonIgnore
	@Deprecated
	public String getSourceForm() {
		// Each map-backed getter repeats this pattern: containsKey plus instanceof, so a key
		// holding another type reads as absent instead of throwing ClassCastException.
		Map<String, Object> currentParameter = getParams();
		if (currentParameter.containsKey("sourceform")
				&& currentParameter.get("sourceform") instanceof String) {
			String currentSourceForm = (String) currentParameter
					.get("sourceform");
			return currentSourceForm;
		}

		return null;
	}

	
	@JsonIgnore
	@Deprecated
	public void setSourceForm(String sourceForm) {
		Map<String, Object> currentParameter = getParams();
		currentParameter.put("sourceform", sourceForm);
	}

	
	@JsonIgnore
	public String getFormName() {
		Map<String, Object> currentParameter = getParams();
		if (currentParameter.containsKey("formname")
				&& currentParameter.get("formname") instanceof String) {
			String currentFormName = (String) currentParameter.get("formname");
			return currentFormName;
		}

		return null;
	}

	
	@JsonIgnore
	public void setFormName(String formName) {
		Map<String, Object> currentParameter = getParams();
		currentParameter.put("formname", formName);
	}

	
	/**
	 * Only a Double passes the check: a longitude stored as an Integer or Long, for example 8,
	 * reads as 0.0. Since 0.0 is also the result for a missing key, a real zero and an absent
	 * value look the same.
	 */
	@JsonIgnore
	public double getLongitude() {
		Map<String, Object> currentParameter = getParams();
		if (currentParameter.containsKey("longitude")
				&& currentParameter.get("longitude") instanceof Double) {
			Double currentLongitude = (Double) currentParameter.get("longitude");
			return currentLongitude;
		}

		return 0.0;
	}

	
	@JsonIgnore
	public void setLongitude(double longitude) {
		Map<String, Object> currentParameter = getParams();
		// Boxing as a Double keeps the value readable by getLongitude's instanceof check;
		// getLatitude follows the same rule.
		currentParameter.put("longitude", new Double(longitude));
	}

	
	@JsonIgnore
	public double getLatitude() {
		Map<String, Object> currentParameter = getParams();
		if (currentParameter.containsKey("latitude")
				&& currentParameter.get("latitude") instanceof Double) {
			Double currentLatitude = (Double) currentParameter.get("latitude");
			return currentLatitude;
		}

		return 0.0;
	}

	
	@JsonIgnore
	public void setLatitude(double latitude) {
		Map<String, Object> currentParameter = getParams();
		currentParameter.put("latitude", new Double(latitude));
	}

	
	@JsonIgnore
	public Date getLastupdate() {
		Map<String, Object> currentParameter = getParams();
		if (currentParameter.containsKey("lastupdate")
				&& currentParameter.get("lastupdate") instanceof Date) {
			Date currentLastUpdate = (Date) currentParameter.get("lastupdate");
			return currentLastUpdate;
		}

		return null;
	}

	
	/**
	 * The text is parsed with defaultFormat before being stored, so getLastupdate finds a Date
	 * under the key rather than a String.
	 */
	@JsonIgnore
	public void setLastupdate(String lastupdate) {
		try {
			Map<String, Object> currentParameter = getParams();
			currentParameter.put("lastupdate", defaultFormat.parse(lastupdate));
		} catch (ParseException e) {
			// A ParseException is printed and swallowed: the call returns normally and any earlier
			// lastupdate stays in the map.
			e.printStackTrace();
		}
	}

	@Deprecated
	
	@JsonIgnore
	public Date getTimestamp() {
		return timestamp;
	}

	@Deprecated
	
	@JsonIgnore
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	
	/**
	 * Ensures the datasets list exists and holds at least one foundset, creating and registering
	 * either as needed, then returns index 0. The deprecated first-dataset accessors rely on this,
	 * so even their getters can add an empty foundset to the request.
	 */
	@JsonIgnore
	private iBizFoundset getFirstFoundset() {
		List<iBizFoundset> datasets = getDatasets();
		if (datasets == null) {
			datasets = new ArrayList<iBizFoundset>();
			setDatasets(datasets);
		}

		if (datasets.size() <= 0) {
			iBizFoundset newDataset = new iBizFoundset();
			datasets.add(newDataset);
		}

		return datasets.get(0);
	}

	
	/**
	 * Unlike its setter, this reads the datasets directly instead of through getFirstFoundset, so
	 * it returns null rather than creating a foundset when none exists.
	 */
	@JsonIgnore
	@Deprecated
	public String getDatasource() {
		List<iBizFoundset> datasets = getDatasets();
		if (datasets != null && datasets.size() > 0) {
			iBizFoundset firstDataset = datasets.get(0);
			return firstDataset.getDatasource();
		}

		return null;
	}

	
	@JsonIgnore
	@Deprecated
	public void setDatasource(String datasource) {
		iBizFoundset firstDataset = getFirstFoundset();
		firstDataset.setDatasource(datasource);
	}

	
	@JsonIgnore
	@Deprecated
	public String getLocalquery() {
		Map<String, Object> currentParameter = getParams();
		if (currentParameter.containsKey("localquery")
				&& currentParameter.get("localquery") instanceof String) {
			String currentLocalQuery = (String) currentParameter
					.get("localquery");
			return currentLocalQuery;
		}

		return null;
	}

	
	@JsonIgnore
	@Deprecated
	public void setLocalquery(String localquery) {
		Map<String, Object> currentParameter = getParams();
		currentParameter.put("localquery", localquery);
	}

	
	@JsonIgnore
	@Deprecated
	public boolean isAlwaysRefresh() {
		Map<String, Object> currentParameter = getParams();
		if (currentParameter.containsKey("alwaysrefresh")
				&& currentParameter.get("alwaysrefresh") instanceof Boolean) {
			Boolean currentIsAlwaysRefresh = (Boolean) currentParameter
					.get("alwaysrefresh");
			return currentIsAlwaysRefresh;
		}

		return false;
	}

	
	@JsonIgnore
	@Deprecated
	public void setAlwaysRefresh(boolean alwaysRefresh) {
		Map<String, Object> currentParameter = getParams();
		currentParameter.put("alwaysrefresh", new Boolean(alwaysRefresh));

	}

	
	@JsonIgnore
	public boolean isMultiRecords() {
		Map<String, Object> currentParameter = getParams();
		if (currentParameter.containsKey("multirecords")
				&& currentParameter.get("multirecords") instanceof Boolean) {
			Boolean currentMultiRecords = (Boolean) currentParameter
					.get("multirecords");
			return currentMultiRecords;
		}

		return false;
	}

	
	@JsonIgnore
	public void setMultiRecords(boolean multiRecords) {
		Map<String, Object> currentParameter = getParams();
		currentParameter.put("multirecords", new Boolean(multiRecords));
	}

	/**
	 * Reads through getFirstFoundset, so on a request without datasets it creates a foundset and
	 * reports that new foundset's index; getOffset, getFoundsetName and getDataMode behave the
	 * same way.
	 */
	@Deprecated
	
	@JsonIgnore
	public int getSelectedRecordIndex() {
		iBizFoundset firstDataset = getFirstFoundset();
		return firstDataset.getSelectedIndex();
	}

	@Deprecated
	
	@JsonIgnore
	public void setSelectedRecordIndex(int selectedRecordIndex) {
		iBizFoundset firstDataset = getFirstFoundset();
		firstDataset.setSelectedIndex(selectedRecordIndex);
	}

	
	@JsonIgnore
	public String getAttachedviewelement() {
		Map<String, Object> currentParameter = getParams();
		if (currentParameter.containsKey("attachedviewelement")
				&& currentParameter.get("attachedviewelement") instanceof String) {
			String currentAttachedViewElement = (String) currentParameter
					.get("attachedviewelement");
			return currentAttachedViewElement;
		}

		return null;
	}

	
	@JsonIgnore
	public void setAttachedviewelement(String attachedviewelement) {
		Map<String, Object> currentParameter = getParams();
		currentParameter.put("attachedviewelement", attachedviewelement);
	}

	
	@JsonIgnore
	@Deprecated
	public List<iBizFoundset> getFoundsets() {
		return getDatasets();
	}

	
	@JsonIgnore
	@Deprecated
	public void setFoundsets(ArrayList<iBizFoundset> foundsets) {
		setDatasets(foundsets);
	}

	
	@JsonIgnore
	public String getUrlParameter() {
		Map<String, Object> currentParameter = getParams();
		if (currentParameter.containsKey("urlparameter")
				&& currentParameter.get("urlparameter") instanceof String) {
			String currentURLParameter = (String) currentParameter
					.get("urlparameter");
			return currentURLParameter;
		}

		return null;
	}

	
	@JsonIgnore
	public void setUrlParameter(String urlParameter) {
		Map<String, Object> currentParameter = getParams();
		currentParameter.put("urlparameter", urlParameter);
	}

	@Deprecated
	
	@JsonIgnore
	public int getOffset() {
		iBizFoundset firstDataset = getFirstFoundset();
		return firstDataset.getOffset();
	}

	@Deprecated
	
	@JsonIgnore
	public void setOffset(int offset) {
		iBizFoundset firstDataset = getFirstFoundset();
		firstDataset.setOffset(offset);
	}

	
	@JsonIgnore
	public boolean isInBackground() {
		Map<String, Object> currentParameter = getParams();
		if (currentParameter.containsKey("inbackground")
				&& currentParameter.get("inbackground") instanceof Boolean) {
			Boolean currentInBackground = (Boolean) currentParameter
					.get("inbackground");
			return currentInBackground;
		}

		return false;
	}

	
	@JsonIgnore
	public void setInBackground(boolean inBackground) {
		Map<String, Object> currentParameter = getParams();
		currentParameter.put("inbackground", new Boolean(inBackground));
	}

	
	@JsonIgnore
	public boolean isNeverRefreshs() {
		Map<String, Object> currentParameter = getParams();
		if (currentParameter.containsKey("neverrefreshs")
				&& currentParameter.get("neverrefreshs") instanceof Boolean) {
			Boolean currentNeverRefreshs = (Boolean) currentParameter
					.get("neverrefreshs");
			return currentNeverRefreshs;
		}

		return false;
	}

	
	@JsonIgnore
	public void setNeverRefreshs(boolean neverRefreshs) {
		Map<String, Object> currentParameter = getParams();
		currentParameter.put("neverrefreshs", new Boolean(neverRefreshs));
	}

	
	/**
	 * The key mixes case with a capital N; getter and setter must keep exactly the same spelling
	 * to find each other's value.
	 */
	@JsonIgnore
	public boolean isUsePreviousFoundsetName() {
		Map<String, Object> currentParameter = getParams();
		if (currentParameter.containsKey("usepreviousfoundsetName")
				&& currentParameter.get("usepreviousfoundsetName") instanceof Boolean) {
			Boolean currentUsePreviousFoundsetName = (Boolean) currentParameter
					.get("usepreviousfoundsetName");
			return currentUsePreviousFoundsetName;
		}

		return false;
	}

	
	@JsonIgnore
	public void setUsePreviousFoundsetName(boolean usePreviousFoundsetName) {
		Map<String, Object> currentParameter = getParams();
		currentParameter.put("usepreviousfoundsetName", new Boolean(
				usePreviousFoundsetName));
	}

	
	@JsonIgnore
	public boolean isCanDoPaging() {
		Map<String, Object> currentParameter = getParams();
		if (currentParameter.containsKey("candopaging")
				&& currentParameter.get("candopaging") instanceof Boolean) {
			Boolean currentCanDoPaging = (Boolean) currentParameter
					.get("candopaging");
			return currentCanDoPaging;
		}

		return false;
	}

	
	@JsonIgnore
	public void setCanDoPaging(boolean canDoPaging) {
		Map<String, Object> currentParameter = getParams();
		currentParameter.put("candopaging", new Boolean(canDoPaging));
	}

	
	/**
	 * The instanceof check accepts a List of any element type and the cast to List<String> is
	 * unchecked, so a non-String element surfaces only when a caller uses it as a String.
	 */
	@JsonIgnore
	public List<String> getCustomLoadingImages() {
		Map<String, Object> currentParameter = getParams();
		if (currentParameter.containsKey("customloadingimages")
				&& currentParameter.get("customloadingimages") instanceof List<?>) {
			List<String> currentCustomLoadingImages = (List<String>) currentParameter
					.get("customloadingimages");
			return currentCustomLoadingImages;
		}

		return null;
	}

	
	@JsonIgnore
	public void setCustomLoadingImages(List<String> customLoadingImages) {
		Map<String, Object> currentParameter = getParams();
		currentParameter.put("customloadingimages", customLoadingImages);
	}

	
	/**
	 * Creates the list once when absent, then reads it back from the params map and appends in
	 * place, so the new image ID lands in the stored list itself.
	 */
	@JsonIgnore
	public void addCustomLoadingImage(String imageID) {
		if (getCustomLoadingImages() == null) {
			setCustomLoadingImages(new ArrayList<String>());
		}

		getCustomLoadingImages().add(imageID);
	}

	
	@JsonIgnore
	public String getCustomView() {
		Map<String, Object> currentParameter = getParams();
		if (currentParameter.containsKey("customview")
				&& currentParameter.get("customview") instanceof String) {
			String currentCustomView = (String) currentParameter
					.get("customview");
			return currentCustomView;
		}

		return null;
	}

	
	@JsonIgnore
	public void setCustomView(String customView) {
		Map<String, Object> currentParameter = getParams();
		currentParameter.put("customview", customView);
	}

	
	/**
	 * Key and method name are both spelled "gobal"; getter and setter must stay matched.
	 */
	@JsonIgnore
	public String getGobalBadgeDataprovider() {
		Map<String, Object> currentParameter = getParams();
		if (currentParameter.containsKey("gobalbadgedataprovider")
				&& currentParameter.get("gobalbadgedataprovider") instanceof String) {
			String currentGlobalBadgeDataprovider = (String) currentParameter
					.get("gobalbadgedataprovider");
			return currentGlobalBadgeDataprovider;
		}

		return null;
	}

	
	@JsonIgnore
	public void setGobalBadgeDataprovider(String gobalBadgeDataprovider) {
		Map<String, Object> currentParameter = getParams();
		currentParameter.put("gobalbadgedataprovider", gobalBadgeDataprovider);
	}

	@Deprecated
	
	@JsonIgnore
	public String getFoundsetName() {
		iBizFoundset firstDataset = getFirstFoundset();
		return firstDataset.getName();
	}

	@Deprecated
	
	@JsonIgnore
	public void setFoundsetName(String foundsetName) {
		iBizFoundset firstDataset = getFirstFoundset();
		firstDataset.setName(foundsetName);
	}

	@Deprecated
	
	@JsonIgnore
	public String getDataMode() {
		iBizFoundset firstDataset = getFirstFoundset();
		return firstDataset.getDataMode().toString();
	}

	/**
	 * Only the exact text "replace" selects REPLACE; "REPLACE", null and any other value select
	 * APPEND. The literal is the receiver of equals, so null is accepted here.
	 */
	@Deprecated
	
	@JsonIgnore
	public void setDataMode(String dataMode) {
		iBizFoundset firstDataset = getFirstFoundset();
		if ("replace".equals(dataMode)) {
			firstDataset.setDataMode(DataMode.REPLACE);
		} else {
			firstDataset.setDataMode(DataMode.APPEND);
		}
	}

	
	@JsonIgnore
	@Deprecated
	public DataMode getDatamode() {
		return datamode;
	}

	
	@JsonIgnore
	@Deprecated
	public void setDatamode(DataMode datamode) {
		this.datamode = datamode;
	}

	
	/**
	 * Same mapping as setDataMode but applied to this object's datamode field; here equals is
	 * called on the argument, so null throws NullPointerException.
	 */
	@JsonIgnore
	@Deprecated
	public void setDatamode(String datamode) {
		if (datamode.equals("replace")) {
			this.datamode = DataMode.REPLACE;
		} else {
			this.datamode = DataMode.APPEND;
		}
	}

	
	/**
	 * Reads getAlldataproviders, a separate list from the one addDataProvider and setDataProvider
	 * write, and returns an empty array when that list is null.
	 */
	@JsonIgnore
	@Deprecated
	public String[] getDataProvider() {
		iBizFoundset firstDataset = getFirstFoundset();
		List<String> alldataproviders = firstDataset.getAlldataproviders();
		if (alldataproviders == null) {
			return new String[0];
		}

		return alldataproviders.toArray(new String[0]);
	}

	
	/**
	 * Appends to the first foundset's dataprovider list; whether a repeat is kept depends on the
	 * installed list, since one wrapped by setDataProvider ignores values already present.
	 */
	@JsonIgnore
	@Deprecated
	public void addDataProvider(String aDP) {
		iBizFoundset firstDataset = getFirstFoundset();
		firstDataset.getDataprovider().add(aDP);
	}

	
	/**
	 * The array is copied into a new ArrayList and wrapped with SetUniqueList, which drops repeats
	 * and keeps first positions: {"a","b","a"} becomes [a, b]. dP must be non-null for
	 * Arrays.asList.
	 */
	@JsonIgnore
	@Deprecated
	public void setDataProvider(String[] dP) {
		iBizFoundset firstDataset = getFirstFoundset();
		firstDataset.setDataprovider(SetUniqueList.decorate(new ArrayList<String>(
				Arrays.asList(dP))));
	}

	
	@JsonIgnore
	@Deprecated
	public List<String> getDataprovider() {
		iBizFoundset firstDataset = getFirstFoundset();
		return firstDataset.getDataprovider();
	}

	
	/**
	 * Installs the given list as it is, without the duplicate filtering that setDataProvider
	 * applies.
	 */
	@JsonIgnore
	@Deprecated
	public void setDataprovider(ArrayList<String> dataprovider) {
		iBizFoundset firstDataset = getFirstFoundset();
		firstDataset.setDataprovider(dataprovider);
	}

	
	/**
	 * Returns the first foundset's list, not the records field that the lookups use as a fallback.
	 */
	@JsonIgnore
	@Deprecated
	public List<iBizDataRecord> getRecords() {
		iBizFoundset firstDataset = getFirstFoundset();
		return firstDataset.getRecords();
	}

	
	/**
	 * Copies the array into a growable ArrayList, so later writes to the array do not reach the
	 * foundset and the foundset can still add records.
	 */
	@JsonIgnore
	@Deprecated
	public void setRecords(iBizDataRecord[] records) {
		iBizFoundset firstDataset = getFirstFoundset();
		List<iBizDataRecord> recordList = new ArrayList<iBizDataRecord>(
				Arrays.asList(records));
		firstDataset.setRecords(recordList);
	}

	
	@JsonIgnore
	@Deprecated
	public void setRecords(ArrayList<iBizDataRecord> records) {
		// Goes through the array overload, so the caller's list is copied rather than shared with
		// the foundset.
		this.setRecords(records.toArray(new iBizDataRecord[0]));
	}

	
	/**
	 * The inner loop returns on its first record, so a foundset with no records is skipped and the
	 * next one is tried. This object's own records list is consulted only when no foundset has any
	 * record, and null results when that list is empty too.
	 */
	@JsonIgnore
	@Deprecated
	public String valueForDataProvider(String dP) {
		// Value of the dataprovider in the first record found
		for (iBizFoundset foundset : getDatasets()) {

			List<iBizDataRecord> records = foundset.getRecords();
			for (iBizDataRecord aRecord : records) {
				return aRecord.valueForDataprovider(dP);
			}
		}

		for (iBizDataRecord aRecord : records) {
			return aRecord.valueForDataprovider(dP);
		}

		return null;
	}

	@Deprecated

	@JsonIgnore
	public iBizDataElement getFieldWithDataprovider(String dataprovider) {
		// getFields returns null when no record exists, and then so does this.
		return getElementWithDataprovider(getFields(), dataprovider);
	}

	/**
	 * Resolves through getKeys, so it yields null when no record exists anywhere; otherwise it
	 * returns the first key element with that dataprovider.
	 */
	@Deprecated

	@JsonIgnore
	public iBizDataElement getKeyWithDataprovider(String dataprovider) {
		return getElementWithDataprovider(getKeys(), dataprovider);
	}

	/**
	 * Reads the same record valueForDataProvider uses; null comes back only when neither the
	 * foundsets nor this object's records list hold a record.
	 */
	@Deprecated
	
	@JsonIgnore
	public List<iBizDataElement> getFields() {
		// Find first field list
		for (iBizFoundset foundset : getDatasets()) {

			List<iBizDataRecord> records = foundset.getRecords();
			for (iBizDataRecord aRecord : records) {

				return aRecord.getFieldList();
			}
		}

		for (iBizDataRecord aRecord : records) {
			return aRecord.getFieldList();
		}

		return null;
	}

	/**
	 * With no datasets at all, a foundset with one empty record is added first. If datasets exist
	 * but none has a record, the loop finds nothing and the fields are not stored. Only the first
	 * record found is changed.
	 */
	@Deprecated
	
	@JsonIgnore
	public void setFields(ArrayList<iBizDataElement> fields) {
		// Replace first field list with new one
		if (getDatasets().size() == 0) {
			iBizFoundset newFoundset = new iBizFoundset();
			iBizDataRecord newRecord = new iBizDataRecord();

			newFoundset.addDatarecord(newRecord);

			getDatasets().add(newFoundset);
		}

		for (iBizFoundset foundset : getDatasets()) {

			List<iBizDataRecord> records = foundset.getRecords();
			for (iBizDataRecord aRecord : records) {

				aRecord.replaceFieldList(fields);
				return;
			}
		}
	}

	/**
	 * Key counterpart of getFields, with the same search order and the same null result.
	 */
	@Deprecated
	
	@JsonIgnore
	public List<iBizDataElement> getKeys() {
		// Find first key list
		for (iBizFoundset foundset : getDatasets()) {

			List<iBizDataRecord> records = foundset.getRecords();
			for (iBizDataRecord aRecord : records) {

				return aRecord.getKeyList();
			}
		}

		for (iBizDataRecord aRecord : records) {
			return aRecord.getKeyList();
		}

		return null;
	}

	/**
	 * Mirrors setFields for keys, including the case where existing foundsets without records
	 * leave the keys unstored.
	 */
	@Deprecated
	
	@JsonIgnore
	public void setKeys(ArrayList<iBizDataElement> keys) {
		// Replace first key list with new one
		if (getDatasets().size() == 0) {
			iBizFoundset newFoundset = new iBizFoundset();
			iBizDataRecord newRecord = new iBizDataRecord();

			newFoundset.addDatarecord(newRecord);

			getDatasets().add(newFoundset);
		}

		for (iBizFoundset foundset : getDatasets()) {

			List<iBizDataRecord> records = foundset.getRecords();
			for (iBizDataRecord aRecord : records) {

				aRecord.replaceKeyList(keys);
				return;
			}
		}
	}

	/**
	 * Returns false both when the first record lacks dP and when no record exists at all.
	 */
	@Deprecated
	
	@JsonIgnore
	public boolean dataproviderExists(String dP) {
		// Check the dataprovider in the first record found
		for (iBizFoundset foundset : getDatasets()) {

			List<iBizDataRecord> records = foundset.getRecords();
			for (iBizDataRecord aRecord : records) {
				return aRecord.dataproviderExists(dP);
			}
		}

		for (iBizDataRecord aRecord : records) {
			return aRecord.dataproviderExists(dP);
		}

		return false;
	}

	/**
	 * Null when no record exists; otherwise whatever that single first record reports, even if
	 * later records define dP differently.
	 */
	@Deprecated
	
	@JsonIgnore
	public String datatypeForDataProvider(String dP) {
		// Datatype of the dataprovider in the first record found
		for (iBizFoundset foundset : getDatasets()) {

			List<iBizDataRecord> records = foundset.getRecords();
			for (iBizDataRecord aRecord : records) {
				return aRecord.datatypeForDataProvider(dP);
			}
		}

		for (iBizDataRecord aRecord : records) {
			return aRecord.datatypeForDataProvider(dP);
		}

		return null;
	}

	/**
	 * Same first-record rule as datatypeForDataProvider, reading the format instead.
	 */
	@Deprecated
	
	@JsonIgnore
	public String formatForDataProvider(String dP) {
		// Format of the dataprovider in the first record found
		for (iBizFoundset foundset : getDatasets()) {

			List<iBizDataRecord> records = foundset.getRecords();
			for (iBizDataRecord aRecord : records) {
				return aRecord.formatForDataprovider(dP);
			}
		}

		for (iBizDataRecord aRecord : records) {
			return aRecord.formatForDataprovider(dP);
		}

		return null;
	}

	public byte[] getRequestContent() {
		return requestContent;
	}

	public void setRequestContent(byte[] requestContent) {
		this.requestContent = requestContent;
	}

	public String getRequestAsString() {
		return requestAsString;
	}

	public void setRequestAsString(String requestAsString) {
		this.requestAsString = requestAsString;
	}
	
	
	
}
