package net.pelnono.bpm.handler;

import org.jbpm.bpmn2.xml.ServiceTaskHandler;
import org.w3c.dom.Element;

/**
 * Reads BPMN2 service tasks like jBPM's handler, but names each task's work item after the task
 * itself, so that every service task gets its own ServiceTaskExecuteHandler.
 */
public class ServiceTaskLoadHandler extends ServiceTaskHandler {

	/**
	 * The work item name comes from ServiceTaskHandlerUtitlities, not jBPM's rule, so the name is
	 * this task's own.
	 */
	@Override
	protected String getTaskName(Element element) {
		return ServiceTaskHandlerUtitlities.getTaskName(element);
	}
}
