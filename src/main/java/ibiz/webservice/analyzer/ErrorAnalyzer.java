/*
 * Builds dom4j error documents shaped as ibiz/error, holding an errorcode, an errormessage and,
 * when an exception is given, an errorstack. The four overloads differ in where the code and
 * message come from. Two of them fix the code at "123", and two take a code that defaults to "999"
 * when null. Messages default to "Unknown error" where the code checks for null.
 */
package ibiz.webservice.analyzer;

import ibiz.webservice.iBizLogger;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ErrorAnalyzer {

	private Logger LOGGER = iBizLogger.getLogger(ErrorAnalyzer.class);
	
	public Document buildXML(String customText, Exception ex)
	{
		// The exception must be non-null; its localized message is logged at info level before the
		// document is built.
		LOGGER.info(ex.getLocalizedMessage());
		// Building XML
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement("ibiz");
		Element errorRootElement = root.addElement("error");
		errorRootElement.addElement("errorcode").addText("123");
		errorRootElement.addElement("errormessage").addText(customText);
		StackTraceElement[] stack = ex.getStackTrace();
		String stackStr = ex.getMessage();
		for(int i = 0; i < stack.length; i++)
		{
			stackStr += "\n"+ stack[i].getClassName()+"("+ stack[i].getMethodName()+":"+ stack[i].getLineNumber() +")";
		}
		errorRootElement.addElement("errorstack").addText(stackStr);
		return document;
	}
	
	public Document buildXML(Exception ex)
	{
		LOGGER.info(ex.getLocalizedMessage());
		// Building XML
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement("ibiz");
		Element errorRootElement = root.addElement("error");
		errorRootElement.addElement("errorcode").addText("123");
		// The exception's localized message is used as the errormessage, with "Unknown error" used
		// when it is null.
		if(ex.getLocalizedMessage() != null)
		{
			errorRootElement.addElement("errormessage").addText(ex.getLocalizedMessage());
		}
		else
		{
			errorRootElement.addElement("errormessage").addText("Unknown error");
		}
		StackTraceElement[] stack = ex.getStackTrace();
		String stackStr = ex.getMessage();
		for(int i = 0; i < stack.length; i++)
		{
			stackStr += "\n"+ stack[i].getClassName()+"("+ stack[i].getMethodName()+":"+ stack[i].getLineNumber() +")";
		}
		errorRootElement.addElement("errorstack").addText(stackStr);
		return document;
	}

	/**
	 * Unlike the first two overloads, this one does not log, and it takes the code and message
	 * from the caller.
	 */
	public Document buildXML(String errormessage, String errorcode,
			Exception ex) {
		// Building XML
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement("ibiz");
		Element errorRootElement = root.addElement("error");
		if(errorcode != null)
		{
			errorRootElement.addElement("errorcode").addText(errorcode);
		}
		else
		{
			errorRootElement.addElement("errorcode").addText("999");
		}
		if(errormessage != null)
		{
			errorRootElement.addElement("errormessage").addText(errormessage);
		}
		else
		{
			errorRootElement.addElement("errormessage").addText("Unknown error");
		}
		StackTraceElement[] stack = ex.getStackTrace();
		String stackStr = ex.getMessage();
		for(int i = 0; i < stack.length; i++)
		{
			stackStr += "\n"+ stack[i].getClassName()+"("+ stack[i].getMethodName()+":"+ stack[i].getLineNumber() +")";
		}
		errorRootElement.addElement("errorstack").addText(stackStr);
		return document;
	}

	/**
	 * This overload adds no errorstack element because there is no exception.
	 */
	public Document buildXML(String errormessage, String errorcode) {
		// Building XML
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement("ibiz");
		Element errorRootElement = root.addElement("error");
		if(errorcode != null)
		{
			errorRootElement.addElement("errorcode").addText(errorcode);
		}
		else
		{
			errorRootElement.addElement("errorcode").addText("999");
		}
		if(errormessage != null)
		{
			errorRootElement.addElement("errormessage").addText(errormessage);
		}
		else
		{
			errorRootElement.addElement("errormessage").addText("Unknown error");
		}
		return document;
	}
	
}
