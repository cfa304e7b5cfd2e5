/*
 * Checks that ServiceBinder reads the BPM port and initial processes from a bound configuration
 * service and returns to its defaults once the service is unbound.
 */
package net.pelnono.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.osbp.system.configuration.api.ConfigurationServiceBinder;
import org.eclipse.osbp.system.configuration.api.IConfigurationService;
import org.junit.Test;

public class ServiceBinderTest {

	@Test
	public void theBpmSectionWinsWhileAConfigurationServiceIsBound() {
		// With no service bound, the port is 9123 and there are no initial processes.
		assertEquals(9123, ServiceBinder.getBpmServerPort());
		assertNull(ServiceBinder.getBPMInitialProcesses());

		Map<String, List<String>> section = new HashMap<>();
		section.put("BPM/ServerPort", Arrays.asList("9200"));
		section.put("BPM/InitialProcess", Arrays.asList("first", "second"));
		// Map keys join section and key with a slash, so section "BPM" with key "ServerPort" finds
		// "9200"; any other pair gets an empty list.
		IConfigurationService service = (name, key) -> section.getOrDefault(name + "/" + key, Collections.emptyList());
		ServiceBinder serviceBinder = new ServiceBinder();
		// The service is bound both to the platform binder and to a ServiceBinder instance, and is
		// unbound from both in reverse order.
		ConfigurationServiceBinder.bindConfigurationService(service);
		serviceBinder.bindConfigurationService(service);
		try {
			assertEquals(9200, ServiceBinder.getBpmServerPort());
			assertEquals(Arrays.asList("first", "second"), ServiceBinder.getBPMInitialProcesses());
		} finally {
			serviceBinder.unbindConfigurationService(service);
			ConfigurationServiceBinder.unbindConfigurationService(service);
		}
		// Once the service is unbound, the default port comes back.
		assertEquals(9123, ServiceBinder.getBpmServerPort());
	}
}
