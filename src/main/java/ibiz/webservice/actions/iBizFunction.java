/*
 * Builds one dom4j "function" element with a type and an id attribute, to which named "argument"
 * child elements are appended; iBizAction later adds it to an action.
 */
package ibiz.webservice.actions;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class iBizFunction {

	private final Element function;

	public iBizFunction(String type)
	{
		function = DocumentHelper.createElement("function");
		function.addAttribute("type", type);
		// The id is the current time in milliseconds, written as decimal text.
		function.addAttribute("id", System.currentTimeMillis()+"");
	}
	
	public void addArgument(String name, String value)
	{
		addArgumentInternal(function, name, value);
	}
	
	private void addArgumentInternal(Element root, String name, String text)
	{
		Element attr = root.addElement("argument");
		attr.addAttribute("name", name);
		attr.addText(text);
	}
	
	public Element getFunction()
	{
		return function;
	}
	
}
