/*
 * Derives a service task's name from an XML element's "name" attribute or a task's blip id,
 * passing it through NamingConvention's recommended-name rule and appending "-Task".
 */
package net.pelnono.bpm.handler;

import org.eclipse.osbp.bpm.NamingConvention;
import org.eclipse.osbp.bpm.api.IBPMServiceTask;
import org.w3c.dom.Element;

public class ServiceTaskHandlerUtitlities {
	
	public static String getTaskName(Element element) {
		return getTaskName(element.getAttribute("name"));
	}
	
	public static String getTaskName(IBPMServiceTask bpmItem) {
		return getTaskName(bpmItem.getBlipId());
	}
	
	private static String getTaskName(String name) {
		return NamingConvention.getBpmItemRecommendedName(name)+"-Task";		
	}
	
}
