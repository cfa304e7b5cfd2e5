// Stand-in for the platform's web service utilities (org.eclipse.osbp.bpmn2.common.WebServiceUtilities); only its class loader is used.
package org.eclipse.osbp.bpmn2.common;

public class WebServiceUtilities {
}
