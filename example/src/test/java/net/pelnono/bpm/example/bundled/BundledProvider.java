package net.pelnono.bpm.example.bundled;

import java.util.Collections;
import java.util.Map;

import org.eclipse.osbp.bpm.BlipBPMStartInfo;
import org.eclipse.osbp.bpm.api.IBlipBPMFunctionProvider;
import org.eclipse.osbp.bpm.api.IBlipBPMStartInfo;

/** A function provider that the job test installs in a bundle of its own, as the platform holds its providers. */
public class BundledProvider implements IBlipBPMFunctionProvider {
	@Override
	public Map<String, IBlipBPMStartInfo> getBpmns() {
		// The test expects this path under the installed bundle, as
		// platform:/plugin/example.provider/bpmn/Bundled.bpmn2.
		return Collections.singletonMap("bundled.Process", new BlipBPMStartInfo("bpmn/Bundled.bpmn2", null, null));
	}
}
