/*
 * Checks four engine rules without starting the engine: disabling the component when ServerIp is
 * "0", filling the static user and group maps from SettingsUserAccessService, reading kcontext
 * variables, and keeping the logger flag. The tests that bind the static configuration service or
 * set a system property undo it in a finally block, so later tests do not inherit it.
 */
package net.pelnono.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import net.pelnono.bpm.utils.BPMUserGroupCallbackImpl;

import org.drools.runtime.process.ProcessContext;
import org.eclipse.osbp.system.configuration.api.ConfigurationServiceBinder;
import org.eclipse.osbp.system.configuration.api.IConfigurationService;
import org.junit.Test;
import org.osgi.service.component.ComponentConstants;
import org.osgi.service.component.ComponentContext;

import stubs.platform.SettingsUserAccessService;

/** Rules of the engine that need no running engine. */
public class BPMEngineTest {
	private final BPMEngine engine = new BPMEngine();

	@Test
	public void serverIpZeroDisablesTheComponentByItsName() {
		List<Object> disabled = new ArrayList<>();
		Hashtable<String, Object> properties = new Hashtable<>();
		properties.put(ComponentConstants.COMPONENT_NAME, "bpmEngine");
		// getProperties returns the component name; any other call adds its first argument to the
		// list, so the assertion also proves disableComponent was the only such call and that it
		// received the component's name.
		ComponentContext context = (ComponentContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ComponentContext.class },
				(proxy, method, args) -> "getProperties".equals(method.getName()) ? properties : disabled.add(args[0]));
		// Only the ServerIp key is answered, with "0"; every other key comes back as an empty
		// list.
		IConfigurationService service = (section, key) -> "ServerIp".equals(key) ? Arrays.asList("0") : Collections.emptyList();
		ConfigurationServiceBinder.bindConfigurationService(service);
		try {
			engine.activate(context);
		} finally {
			ConfigurationServiceBinder.unbindConfigurationService(service);
		}
		assertEquals(Arrays.asList("bpmEngine"), disabled);
	}

	@Test
	public void usersAndGroupsAreKeptOnceWithoutSpacesAndAnsweredByTheCallback() {
		// The persistence lambda answers every JNDI name with null, since only the user maps are
		// read here.
		engine.bindPersistenceService(jndiName -> null);
		engine.bindUserAccessService(new SettingsUserAccessService());
		engine.initBPMUsers();
		engine.addOrganizationalResource("anna", "Users");
		// anna's groups are listed once each, and no group name contains a space, even though
		// "Users" was added to her after initBPMUsers.
		assertEquals(Arrays.asList("SalesTeam", "Users"), BPMEngine.getGroupsByUser().get("anna"));
		assertEquals(Arrays.asList("anna"), BPMEngine.getUsersByGroup().get("Users"));

		BPMUserGroupCallbackImpl callback = new BPMUserGroupCallbackImpl();
		assertTrue(callback.existsUser("anna") && callback.existsGroup("SalesTeam"));
		// Unknown ids answer false, and a group is known only in its space-free form, so "Sales
		// Team" is not found.
		assertFalse(callback.existsUser("nobody") || callback.existsGroup("Sales Team"));
		assertEquals(Arrays.asList("SalesTeam", "Users"), callback.getGroupsForUser("anna", null, null));
		List<String> groupIds = Arrays.asList("Guests");
		// For an unknown user the callback returns the group ids it was given, or an empty list
		// when those are null, never null.
		assertEquals(groupIds, callback.getGroupsForUser("nobody", groupIds, null));
		assertEquals(Collections.emptyList(), callback.getGroupsForUser("nobody", null, null));
	}

	@Test
	public void kcontextVariablesNeedANameAndAProcessContext() {
		// Every method of this kcontext returns "value of " plus its first argument, so the result
		// shows which variable name was asked for.
		ProcessContext kcontext = (ProcessContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ProcessContext.class }, (proxy, method, args) -> "value of " + args[0]);
		assertEquals("value of x", engine.getVariable(kcontext, "x", "default"));
		// An empty name, a null context or an object that is not a ProcessContext each give the
		// default without calling the context.
		assertEquals("default", engine.getVariable(kcontext, "", "default"));
		assertEquals("default", engine.getVariable(null, "x", "default"));
		assertEquals("default", engine.getVariable("not a context", "x", "default"));
	}

	@Test
	public void loggerFlagIsKeptWhenLogbackHasNoFileAppender() {
		// Logback reads the test configuration only while the setter runs; the property is cleared
		// afterwards so other tests load their usual configuration.
		System.setProperty("logback.configurationFile", "src/test/resources/logback-test.xml");
		try {
			engine.setLoggerUsed(true);
		} finally {
			System.clearProperty("logback.configurationFile");
		}
		assertTrue(engine.isLoggerUsed());
	}
}
