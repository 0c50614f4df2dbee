/*
 * Serves four actions on contacts: reading them from the database or from the test data, saving
 * one in a transaction, and pushing a text to devices. Every contact result goes through answer,
 * which wraps the list as one foundset of db:contacts inside a query. pushMessage returns only a
 * status message. The managers are read from the fields, so they must be set before any action
 * runs.
 */
package ibiz.example;

import ibiz.webservice.annotations.CallableAction;
import ibiz.webservice.data.TestDataManager;
import ibiz.webservice.data.TestDataManager.TestDataException;
import ibiz.webservice.data.iBizDataRecord;
import ibiz.webservice.data.iBizFoundset;
import ibiz.webservice.data.iBizMethodParameter;
import ibiz.webservice.data.iBizQuery;
import ibiz.webservice.data.iBizStatusMessage;
import ibiz.webservice.push.PushManager;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;

/**
 * The example's actions. The framework injects the fields before each call.
 */
public class ContactActions {

	private EntityManager entityManager;
	private PushManager pushManager;
	private TestDataManager testDataManager;

	/** All contacts from the database. */
	@CallableAction(method = "loadContacts")
	public iBizQuery loadContacts() {
		// The query is ordered by id so the client gets a stable order; an empty table gives an
		// empty foundset that is still added to the query.
		return answer(entityManager.createQuery("SELECT c FROM Contact c ORDER BY c.id", Contact.class).getResultList());
	}

	/** Saves the selected contact of the form "contacts" and names the action that confirms it. */
	@CallableAction(method = "saveContact", view = "contacts")
	public iBizQuery saveContact(Contact contact) {
		// Begin, merge and commit must run in this order. The answer is built from the passed
		// contact, not from the instance that merge returns.
		entityManager.getTransaction().begin();
		entityManager.merge(contact);
		entityManager.getTransaction().commit();
		iBizQuery query = answer(Collections.singletonList(contact));
		// The message reads, for example, "Saved Anna"; a null name gives "Saved null".
		query.addStatusMessage(new iBizStatusMessage("Saved " + contact.getName(), 200, "contactSaved"));
		return query;
	}

	/** The contacts of WEB-INF/testdata.xml. */
	@CallableAction(method = "loadTestContacts")
	public iBizQuery loadTestContacts() throws TestDataException {
		return answer(testDataManager.getTestDataForDatasource("db:contacts"));
	}

	/** Pushes the parameter "message" to every known device. */
	@CallableAction(method = "pushMessage")
	public iBizQuery pushMessage(iBizMethodParameter parameter) throws IOException {
		// A missing "message" parameter passes null; a false result gives status 500.
		boolean sent = pushManager.sendPushMessageToAllKnownDevices((String) parameter.getParams().get("message"));
		iBizQuery query = new iBizQuery();
		query.addStatusMessage(sent ? new iBizStatusMessage("Message sent", 200)
				: new iBizStatusMessage("Message not sent to every device", 500));
		return query;
	}

	private static iBizQuery answer(List<?> contacts) {
		iBizFoundset foundset = new iBizFoundset();
		foundset.setDatasource("db:contacts");
		for (Object contact : contacts) {
			foundset.addDatarecord(new iBizDataRecord(contact));
		}
		iBizQuery query = new iBizQuery();
		query.addFoundset(foundset);
		return query;
	}
}
