/*
 * Checks the XML request parsers from the outside. DataRequestParser must turn an ibiz request
 * into an iBizMethodParameter with its header fields and one iBizFoundset per data element.
 * UserInformationParser must turn a login element into an iBizUserObject that keeps defaults for
 * absent elements. Both take the request as bytes, and broken input must fail with IOException.
 */
package ibiz.webservice.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weptun.appconkit.jee.data.entities.interfaces.DataMode;

import ibiz.webservice.data.iBizFoundset;
import ibiz.webservice.data.iBizMethodParameter;
import ibiz.webservice.data.iBizUserObject;

import java.io.IOException;
import java.util.Date;

import org.junit.jupiter.api.Test;

class RequestParserTest {

	@Test
	void dataRequestsGiveTheMethodItsTypedParametersAndFoundsets() throws Exception {
		// There are two data elements: the first carries every foundset field and the second only
		// a datasource, so the count below shows that a sparse data element still yields a
		// foundset.
		String xml = "<ibiz id=\"17\"><method>contacts.saveContact</method><formname>contacts</formname>"
				+ "<multirecords>true</multirecords><latitude>48.5</latitude><lastupdate>2000-01-02T03:04:05.000+0000</lastupdate>"
				+ "<urlparameter>a=b</urlparameter>"
				+ "<data><datasource>db:contacts</datasource><foundsetname>all</foundsetname><selectedindex>1</selectedindex>"
				+ "<datamode>replace</datamode><variable name=\"filter\">A</variable><rows>2</rows>"
				+ "<dataset id=\"1\"><uniquekey><key dataprovider=\"id\">1</key></uniquekey><field dataprovider=\"name\">Anna</field></dataset>"
				+ "<dataset id=\"2\"><uniquekey><key dataprovider=\"id\">2</key></uniquekey><field dataprovider=\"name\">Ben</field></dataset>"
				+ "</data><data><datasource>db:other</datasource></data></ibiz>";
		iBizMethodParameter parameter = new DataRequestParser().parse(xml.getBytes("UTF-8"));
		assertEquals("17", parameter.getID());
		assertEquals("contacts.saveContact", parameter.getMethod());
		assertEquals("contacts", parameter.getFormName());
		assertTrue(parameter.isMultiRecords());
		assertEquals(48.5, parameter.getLatitude());
		// The lastupdate text with offset +0000 is UTC: 946684800 s for 2000-01-01, plus one day,
		// three hours, four minutes and five seconds, gives 946782245 s, written here in
		// milliseconds.
		assertEquals(new Date(946782245000L), parameter.getLastupdate());
		assertEquals("a=b", parameter.getUrlParameter());

		assertEquals(2, parameter.getDatasets().size());
		iBizFoundset foundset = parameter.getDatasets().get(0);
		assertEquals("db:contacts", foundset.getDatasource());
		assertEquals("all", foundset.getName());
		assertEquals(DataMode.REPLACE, foundset.getDataMode());
		assertEquals("A", foundset.getDatasetVariables().get("filter"));
		assertEquals(2, foundset.getRecords().size());
		// selectedindex 1 counts from zero, so the second dataset, Ben with key 2, is the selected
		// record.
		assertEquals("Ben", foundset.getSelectedRecord().valueForDataprovider("name"));
		assertEquals("2", foundset.getSelectedRecord().getKeys().get(0).getValue());
	}

	@Test
	void loginRequestsKeepTheDefaultsOfMissingElements() throws Exception {
		iBizUserObject user = new UserInformationParser().parse("<ibiz><login><username>anna</username><appversion>2.3</appversion></login></ibiz>".getBytes("UTF-8"));
		assertEquals("anna", user.getUsername());
		assertEquals("2.3", user.getAppVersion());
		// No version element was sent, so the default 1.0 remains, and the absent password stays
		// null.
		assertEquals("1.0", user.getVersion());
		assertNull(user.getPassword());
	}

	@Test
	void malformedRequestsAreRefusedAndExternalEntitiesNotRead() throws Exception {
		assertThrows(IOException.class, () -> new DataRequestParser().parse("<ibiz><method>x</ibiz>".getBytes("UTF-8")));
		assertThrows(IOException.class, () -> new UserInformationParser().parse(new byte[0]));
		String entity = "<!DOCTYPE ibiz [<!ENTITY e SYSTEM \"file:///etc/passwd\">]><ibiz><method>&e;</method></ibiz>";
		// The method element references an external entity, yet parse must still return with a
		// non-null method, because contains would otherwise throw, and that text must not hold
		// content read from the named file.
		assertFalse(new DataRequestParser().parse(entity.getBytes("UTF-8")).getMethod().contains("root"));
	}
}
