// Stand-in for the platform's binder of the BPM engine service (org.eclipse.osbp.bpm.api.BPMServiceBinder).
package org.eclipse.osbp.bpm.api;

public class BPMServiceBinder {
	private static IBPMEngine bpmEngine;

	public static IBPMEngine getBpmEngine() {
		return bpmEngine;
	}

	public static void bindBpmEngine(IBPMEngine engine) {
		bpmEngine = engine;
	}

	public static void unbindBpmEngine(IBPMEngine engine) {
		bpmEngine = null;
	}
}
