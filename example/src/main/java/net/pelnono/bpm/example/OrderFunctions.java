/*
 * Static functions named by OrderFunctionProvider: prepare puts a fresh OrderDto and its class
 * name into the process variables, the two tests choose the check gateway's path from that
 * workload, and approved writes it to the protocol.
 */
package net.pelnono.bpm.example;

import org.drools.runtime.process.ProcessContext;
import org.eclipse.osbp.bpm.BlipBaseFunctionGroup;

/** The function group of the example processes: actions and gateway tests called with kcontext. */
public class OrderFunctions extends BlipBaseFunctionGroup {

	public static void prepare(ProcessContext kcontext) {
		kcontext.setVariable("processWorkloadDtoFQN", OrderDto.class.getName());
		kcontext.setVariable("processWorkloadDto", new OrderDto("new order"));
		addToProtocol(kcontext, "order prepared");
	}

	public static boolean isCancelled(ProcessContext kcontext) {
		OrderDto dto = (OrderDto) kcontext.getVariable("processWorkloadDto");
		// A missing workload counts as not cancelled, so isOpen is then true; only the exact text
		// "cancel" cancels.
		return dto != null && "cancel".equals(dto.getText());
	}

	public static boolean isOpen(ProcessContext kcontext) {
		return !isCancelled(kcontext);
	}

	public static void approved(ProcessContext kcontext) {
		addToProtocol(kcontext, "approved with " + kcontext.getVariable("processWorkloadDto"));
	}
}
