package net.pelnono.bpm.taskclient;

import org.apache.commons.beanutils.PropertyUtilsBean;

/**
 * Copies the properties of jBPM's TaskSummary that BPMTaskSummary also has.
 */
public class BPMPropertyUtilsBean extends PropertyUtilsBean {
}
