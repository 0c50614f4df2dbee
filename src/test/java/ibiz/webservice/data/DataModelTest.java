/*
 * Checks the conversion between records and annotated model objects, the empty cases of a method
 * parameter, a query's result list, media equality and the XML a foundset writes. Order is the
 * model, with a key, a formatted amount, a date and a field renamed to client, and record builds
 * records from name/value pairs so each test states its input inline. The tests read and set
 * Order's private fields directly, which works because the class is nested in the test class.
 */
package ibiz.webservice.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ibiz.webservice.annotations.Dataprovider;

import java.util.Date;

import org.dom4j.Element;
import org.junit.jupiter.api.Test;

/**
 * Model objects to records and back, and foundsets written as XML.
 */
class DataModelTest {

	/**
	 * The annotations make id the key, write amount with two decimals and map customer to the
	 * dataprovider client instead of its field name.
	 */
	public static class Order {
		@Dataprovider(isKey = true)
		private int id;
		@Dataprovider(format = "%.2f")
		private double amount;
		@Dataprovider
		private Date due;
		@Dataprovider(name = "client")
		private String customer;

		public int getId() {
			return id;
		}

		public double getAmount() {
			return amount;
		}

		public Date getDue() {
			return due;
		}

		public String getCustomer() {
			return customer;
		}
	}

	/**
	 * Arguments alternate between dataprovider and value; values may be null, as the foundset test
	 * uses.
	 */
	static iBizDataRecord record(String... dataprovidersAndValues) {
		iBizDataRecord record = new iBizDataRecord();
		for (int i = 0; i < dataprovidersAndValues.length; i += 2) {
			record.addField(dataprovidersAndValues[i], dataprovidersAndValues[i + 1]);
		}
		return record;
	}

	@Test
	void recordsBecomeModelObjects() throws Exception {
		// "1 234,5", with a space and a decimal comma, is read as 1234.5, and the date string must
		// give the same Date as the millisecond value asserted below.
		Order order = record("id", "4", "amount", "1 234,5", "due", "2000-01-02T03:04:05.000+0000", "client", "Anna").getAsType(Order.class);
		assertEquals(4, order.id);
		assertEquals(1234.5, order.amount, "a decimal comma is understood");
		assertEquals(new Date(946782245000L), order.due);
		assertEquals("Anna", order.customer, "found by its dataprovider name");

		// An unknown dataprovider is ignored, and an id that is not a number leaves the int at 0
		// without stopping the other fields.
		Order partial = record("nosuchfield", "x", "id", "not a number", "amount", "2.5").getAsType(Order.class);
		assertEquals(0, partial.id);
		assertEquals(2.5, partial.amount, "other fields are still set");
	}

	@Test
	void modelObjectsBecomeRecords() {
		Order order = new Order();
		order.id = 3;
		order.amount = 2;
		// Locale.GERMANY makes the %.2f format give "2,00"; the unset date gives a null value, and
		// client exists as a dataprovider even though customer is null.
		iBizDataRecord record = new iBizDataRecord(order, java.util.Locale.GERMANY);
		assertEquals("3", record.getKeys().get(0).getValue());
		assertEquals("2,00", record.valueForDataprovider("amount"), "formatted in the record's locale");
		assertTrue(record.dataproviderExists("client"));
		assertNull(record.valueForDataprovider("due"));
	}

	@Test
	void aRequestWithoutRecordsAnswersNoValues() {
		iBizMethodParameter parameter = new iBizMethodParameter();
		// A parameter with one empty foundset: each lookup answers null or false rather than
		// failing on the missing record.
		parameter.getDatasets().add(new iBizFoundset());
		assertNull(parameter.valueForDataProvider("name"));
		assertNull(parameter.getFieldWithDataprovider("name"));
		assertNull(parameter.getKeyWithDataprovider("id"));
		assertFalse(parameter.dataproviderExists("name"));
		assertNull(parameter.datatypeForDataProvider("name"));
		assertNull(parameter.formatForDataProvider("name"));
	}

	@Test
	void setResultListReplacesTheResults() {
		iBizQuery query = new iBizQuery();
		query.addStatusMessage(new iBizStatusMessage("old", 1));
		// setResultList drops the status message that was added before it.
		query.setResultList(java.util.Arrays.<iBizQueryResult>asList(new iBizStatusMessage("new", 2)));
		String xml = query.getDocument(null, null).asXML();
		assertFalse(xml.contains("old"), xml);
		assertTrue(xml.contains("new"));
	}

	@Test
	void mediaWithoutHashIsUnequal() {
		iBizMedia media = new iBizMedia();
		// One media with a hash compared against one without: equals must answer false.
		media.setHash("0CC175B9C0F1B6A831C399E269772661.png");
		assertFalse(media.equals(new iBizMedia()));
	}

	@Test
	void foundsetsWriteNullValuesOnlyWhenAsked() {
		iBizFoundset foundset = new iBizFoundset();
		foundset.setDatasource("db:orders");
		foundset.setSelectedIndex(0);
		// The first record has a name and a null note; the second has only a null note.
		foundset.addDatarecord(record("name", "Anna", "note", null));
		foundset.addDatarecord(record("note", null));

		// By default null values are written: two rows, selected index 0, and the null note as an
		// empty second field of the first dataset.
		Element all = foundset.analyze(null, null);
		assertEquals("2", all.elementText("rows"));
		assertEquals("0", all.elementText("selectedindex"));
		assertEquals("", all.elements("dataset").get(0).elements("field").get(1).getText());

		// With null values off, null fields are not written at all, so the first dataset keeps
		// only its name.
		foundset.setSendNullValues(false);
		Element set = foundset.analyze(null, null);
		assertEquals("1", set.elementText("rows"), "a record with only null values is left out");
		assertEquals(1, set.elements("dataset").get(0).elements("field").size());
		assertFalse(set.asXML().contains("note"));
	}
}
