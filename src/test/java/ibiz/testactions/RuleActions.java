/*
 * Test actions whose replies carry a status message naming which action ran, so tests can tell
 * them apart.
 */
package ibiz.testactions;

import ibiz.webservice.annotations.CallableAction;
import ibiz.webservice.data.iBizQuery;
import ibiz.webservice.data.iBizStatusMessage;

/** Actions used to test the action lookup. */
public class RuleActions {

	static iBizQuery answer(String message) {
		iBizQuery query = new iBizQuery();
		query.addStatusMessage(new iBizStatusMessage(message, 1));
		return query;
	}

	/**
	 * Shares its method name with globalAction but is bound to the notes view.
	 */
	@CallableAction(method = "whoAnswers", view = "notes")
	public iBizQuery viewAction() {
		return answer("view notes");
	}

	@CallableAction(method = "whoAnswers")
	public iBizQuery globalAction() {
		return answer("global");
	}

	/**
	 * Runs only when the request supplies data from which a Note can be built.
	 */
	@CallableAction(method = "takesNote")
	public iBizQuery takesNote(Note note) {
		return answer("note " + note.getText());
	}

	@CallableAction(method = "fails")
	public iBizQuery fails() {
		throw new IllegalStateException("broken action");
	}
}
