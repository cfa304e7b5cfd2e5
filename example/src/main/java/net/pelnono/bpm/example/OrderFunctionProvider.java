/*
 * Builds, once per instance, the map from process id to start info that the engine reads through
 * getBpmns. Each entry ties a BPMN resource to the workload class, the function group class and
 * the items that name functions. example.Order lists the prepare script, the check gateway with
 * its isOpen and isCancelled tests, the Approve user task naming approved, a synchronous record
 * task, the ship call activity and the done end event. example.Shipping lists notify, run one-way,
 * and deliver, run asynchronously with a 1-second timeout.
 */
package net.pelnono.bpm.example;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.osbp.bpm.BPMCallActivity;
import org.eclipse.osbp.bpm.BPMEndEvent;
import org.eclipse.osbp.bpm.BPMOutgoing;
import org.eclipse.osbp.bpm.BPMScriptTask;
import org.eclipse.osbp.bpm.BPMServiceTask;
import org.eclipse.osbp.bpm.BPMSplitGateway;
import org.eclipse.osbp.bpm.BPMUserTask;
import org.eclipse.osbp.bpm.BlipBPMStartInfo;
import org.eclipse.osbp.bpm.api.IBlipBPMFunctionProvider;
import org.eclipse.osbp.bpm.api.IBlipBPMStartInfo;
import org.eclipse.osbp.bpm.api.ServiceExecutionMode;
import org.eclipse.osbp.bpm.api.ServiceImplementation;

/** The example's processes: an order process and the shipping subprocess it calls. */
public class OrderFunctionProvider implements IBlipBPMFunctionProvider {
	/**
	 * Class names are taken from the classes themselves, so a rename keeps these strings in step.
	 */
	private static final String DTO = OrderDto.class.getName();
	private static final String FUNCTIONS = OrderFunctions.class.getName();
	private static final String LIBRARY = OrderLibrary.class.getName();

	/**
	 * Filled only in the constructor; getBpmns returns this map itself, not a copy.
	 */
	private final Map<String, IBlipBPMStartInfo> bpmns = new HashMap<>();

	public OrderFunctionProvider() {
		bpmns.put("example.Order", new BlipBPMStartInfo("bpmn/Order.bpmn2", DTO, FUNCTIONS,
				new BPMScriptTask("prepare", "Prepare", "prepare"),
				new BPMSplitGateway("check", "Check", new BPMOutgoing("open", "Open", 1, "isOpen"),
						new BPMOutgoing("cancelled", "Cancelled", 2, "isCancelled")),
				new BPMUserTask("Approve", "Approve", null, "approved"),
				new BPMServiceTask("Record", "Record", null, null, ServiceImplementation.FUNCTION_LIBRARY,
						ServiceExecutionMode.SYNC, 0, LIBRARY, "record"),
				new BPMCallActivity("ship", "Ship", null, null),
				new BPMEndEvent("done", "Done", true)));
		// deliver's timeout of 1 s is shorter than the 2 s that OrderLibrary.deliver sleeps.
		bpmns.put("example.Shipping", new BlipBPMStartInfo("bpmn/Shipping.bpmn2", DTO, FUNCTIONS,
				new BPMServiceTask("Notify", "Notify", null, null, ServiceImplementation.FUNCTION_LIBRARY,
						ServiceExecutionMode.ONEWAY, 0, LIBRARY, "notify"),
				new BPMServiceTask("Deliver", "Deliver", null, null, ServiceImplementation.FUNCTION_LIBRARY,
						ServiceExecutionMode.ASYNCHRON, 1, LIBRARY, "deliver")));
	}

	@Override
	public Map<String, IBlipBPMStartInfo> getBpmns() {
		return bpmns;
	}
}
