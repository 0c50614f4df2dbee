/*
 * Builds a dom4j "action" element holding a trigger and an attached view element, to which
 * "function" elements built by iBizFunction are appended as children.
 */
package ibiz.webservice.actions;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class iBizAction {

	private Element action;
	
	public iBizAction(String trigger, String attachedViewElement)
	{
		action = DocumentHelper.createElement("action");
		action.addElement("trigger").setText(trigger);
		action.addElement("attachedviewelement").setText(attachedViewElement);
	}
	
	public void addFunction(iBizFunction func)
	{
		action.add(func.getFunction());
	}
	
	public Element getAction()
	{
		return action;
	}
	
}
