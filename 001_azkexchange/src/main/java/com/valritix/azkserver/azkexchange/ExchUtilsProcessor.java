/*
 * Serves two XML request actions under the processor name EXCH_UTILS_PROCESSOR.
 * get_sys_param_value reads every SYSPARAM child of the request, looks each name up in
 * SysParamDict and writes matching SYSPARAM elements into the response. get_budget_param_value
 * reads a single budget parameter identified by budget ID, form name and parameter name through
 * SysParamBudgetDict and returns it as a PARAM_VALUE attribute. Both report success by returning
 * true, while missing required input in the budget action is signalled by a RuntimeException.
 */
package com.valritix.azkserver.azkexchange;

import com.valritix.server.Context;
import com.valritix.server.configuration.SysParamBudgetDict;
import com.valritix.server.configuration.SysParamDict;
import com.valritix.server.processor.AbstractProcessor;
import com.valritix.util.xml.XMLUtils;

import org.w3c.dom.Element;

public class ExchUtilsProcessor extends AbstractProcessor {

    protected String getProcessorName() {
        return "EXCH_UTILS_PROCESSOR";
    }

    //Тэг запроса: <SYSPARAM NAME="..."/>
    //Тэг ответа: <SYSPARAM NAME="..."><PARAM_VALUE><![CDATA[...]]></PARAM_VALUE></SYSPARAM>
    AbstractProcessor.ProcessorAction ACTION_GET_SYS_PARAM_VALUE = new AbstractProcessor.ProcessorAction("get_sys_param_value", this) {
        protected boolean process(Context context, Element request, String processorName, Element response) {
            SysParamDict sysParamDict = SysParamDict.getInstance();
            for (Element element = XMLUtils.getChildElement(request, "SYSPARAM"); element != null; element = XMLUtils.getNextElement(element, "SYSPARAM")) {
                String name = element.getAttribute("NAME");
                SysParamDict.SysParam param = sysParamDict.getByName(context, name);
                // When the dictionary has no entry for the name, the dictionary's default for that
                // name is used.
                String value = param != null ? param.value : SysParamDict.getDefaultValue(name);
                // Names that have neither a stored nor a default value get no response element, so
                // the response may hold fewer SYSPARAM elements than the request.
                if (value != null) {
                    Element res = XMLUtils.createChildElement(response, "SYSPARAM");
                    res.setAttribute("NAME", name);
                    XMLUtils.setCDATAValue(res, "PARAM_VALUE", value);
                }
            }
            return true;
        }
    };
    

    //Атрибуты запроса: PARAM_NAME="..." BUDGET_ID="..." PAGE_NAME="..."
    //Атрибут ответа: PARAM_VALUE="..."
    AbstractProcessor.ProcessorAction ACTION_GET_BUDGET_PARAM_VALUE = new AbstractProcessor.ProcessorAction("get_budget_param_value", this) {
    	
        protected boolean process(Context context, Element request, String processorName, Element response) {
        	String budgetID = request.getAttribute("BUDGET_ID");
        	// Without a non-empty BUDGET_ID the method falls through to the exception at the end.
        	if ( (budgetID!= null) && (!budgetID.isEmpty()) ) 
        	{
        		String pageName = request.getAttribute("PAGE_NAME"); 
        		// DOM getAttribute returns an empty string for an absent attribute, so the
        		// emptiness check covers a missing PAGE_NAME as well.
        		if ( (pageName.isEmpty()) ) 
        		{
    	    		throw new RuntimeException("Ошибка при получении значения бюджетного параметра: не передано имя формы.");
        		}	
            	String paramName = request.getAttribute("PARAM_NAME"); 
        		if ( (paramName.isEmpty()) ) 
        		{
    	    		throw new RuntimeException("Ошибка при получении значения бюджетного параметра: не передано имя параметра.");
        		}        		        		
	            // A BUDGET_ID that is not a valid long makes parseLong throw a
	            // NumberFormatException.
	            String paramValue = SysParamBudgetDict.getParamValue(context, Long.parseLong(budgetID), pageName, paramName);
	            // A missing value is returned as an empty attribute rather than being left out.
	            response.setAttribute("PARAM_VALUE", (paramValue != null) ? paramValue : "");
	            return true;
        	}
        	throw new RuntimeException("Ошибка при получении значения бюджетного параметра: не передан ID бюджета");
        }
    };
}
