/*
 * Runs the engine and task client as a console program. start sets JNDI properties, launches a
 * Felix framework on a temporary storage directory, registers the Drools factory services, and
 * binds configuration, persistence, user access and a function provider. It then activates the
 * engine through a Proxy ComponentContext and, once the engine reports users, the task client. run
 * hands each input line to command, prints results or runtime errors to its stream, and calls stop
 * at quit or end of input. The first tasks command subscribes the console to task events and
 * perspective changes.
 */
package net.pelnono.bpm.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import net.pelnono.bpm.BPMEngine;
import net.pelnono.bpm.ServiceBinder;
import net.pelnono.bpm.taskclient.BPMTaskClient;

import org.apache.felix.framework.FrameworkFactory;
import org.drools.KnowledgeBaseFactoryService;
import org.drools.builder.KnowledgeBuilderFactoryService;
import org.drools.builder.impl.KnowledgeBuilderFactoryServiceImpl;
import org.drools.compiler.ProcessBuilderFactory;
import org.drools.impl.KnowledgeBaseFactoryServiceImpl;
import org.drools.io.ResourceFactoryService;
import org.drools.io.impl.ResourceFactoryServiceImpl;
import org.eclipse.osbp.bpm.api.BPMOperation;
import org.eclipse.osbp.bpm.api.BPMServiceBinder;
import org.eclipse.osbp.bpm.api.BPMTaskClientPerspectiveListener;
import org.eclipse.osbp.bpm.api.BPMTaskEventType;
import org.eclipse.osbp.bpm.api.BPMTaskSummary;
import org.eclipse.osbp.bpm.api.BPMTaskUserEvent;
import org.eclipse.osbp.bpm.api.IBPMTaskEventNotification;
import org.eclipse.osbp.system.configuration.api.ConfigurationServiceBinder;
import org.eclipse.osbp.ui.api.user.IUser;
import org.jbpm.compiler.EnhancingProcessBuilderFactoryService;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.service.component.ComponentConstants;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stubs.osgi.osgiURLContextFactory;
import stubs.platform.SettingsConfigurationService;
import stubs.platform.SettingsPersistenceService;
import stubs.platform.SettingsUserAccessService;

/**
 * Does the host platform's part: starts an OSGi framework, binds the services of the engine and
 * the task client, activates both, and then reads one command a line from standard input.
 */
public class Main {
	private static final Logger LOGGER = LoggerFactory.getLogger(Main.class);

	public final BPMEngine engine = new BPMEngine();
	public final BPMTaskClient taskClient = new BPMTaskClient();
	public final SettingsUserAccessService userAccessService = new SettingsUserAccessService();
	public Framework framework;
	/**
	 * The stream that command and the listeners print to; run sets it, so events also appear
	 * there.
	 */
	private PrintStream out = System.out;
	/**
	 * Set by the first tasks command, so the listeners are registered only once.
	 */
	private boolean subscribed;

	public static void main(String[] args) throws Exception {
		Main main = new Main();
		// start returns false when the engine disabled itself; the framework is then stopped
		// without deactivating the components.
		if (main.start()) {
			main.run(new BufferedReader(new InputStreamReader(System.in)), System.out);
		} else {
			System.out.println("the engine is disabled: bpmEngine/serverIp in the settings names no address");
			main.framework.stop();
		}
		// The host ends here: the idle worker threads that jBPM's task client connections leave
		// behind for a minute after they are closed are not waited for.
		System.exit(0);
	}

	/**
	 * Starts the framework and both components; returns when the engine is initialized, or false at
	 * once when the engine disabled itself.
	 */
	public boolean start() throws Exception {
		// JNDI uses Bitronix's initial context factory. URL schemes resolve through the package
		// prefix "stubs", so "osgi:" names go to stubs.osgi.osgiURLContextFactory, which receives
		// the bundle context below.
		System.setProperty("java.naming.factory.initial", "bitronix.tm.jndi.BitronixInitialContextFactory");
		System.setProperty("java.naming.factory.url.pkgs", "stubs");
		Map<String, String> config = new HashMap<>();
		// A new temporary directory for each run, cleaned on first init, so no bundle state from
		// an earlier run is loaded.
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// the platform's API packages, for the bundles that hold function providers
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.eclipse.osbp.bpm,org.eclipse.osbp.bpm.api");
		framework = new FrameworkFactory().newFramework(config);
		framework.start();
		BundleContext bundleContext = framework.getBundleContext();
		// Puts the Drools builder, base and resource factory services into the framework's
		// registry and sets jBPM's enhancing process builder factory statically.
		bundleContext.registerService(KnowledgeBuilderFactoryService.class.getName(), new KnowledgeBuilderFactoryServiceImpl(), null);
		bundleContext.registerService(KnowledgeBaseFactoryService.class.getName(), new KnowledgeBaseFactoryServiceImpl(), null);
		bundleContext.registerService(ResourceFactoryService.class.getName(), new ResourceFactoryServiceImpl(), null);
		ProcessBuilderFactory.setProcessBuilderFactoryService(new EnhancingProcessBuilderFactoryService());
		osgiURLContextFactory.setBundleContext(bundleContext);

		// The same configuration service is bound to the platform binder and to ServiceBinder. All
		// bindings come before activation, because activation reads ServerIp from the
		// configuration.
		SettingsConfigurationService configurationService = new SettingsConfigurationService();
		ConfigurationServiceBinder.bindConfigurationService(configurationService);
		new ServiceBinder().bindConfigurationService(configurationService);
		engine.bindPersistenceService(new SettingsPersistenceService());
		engine.bindUserAccessService(userAccessService);
		engine.bindBlipFunctionProvider(new OrderFunctionProvider());
		// Registers the engine with the platform's static BPM binder.
		BPMServiceBinder.bindBpmEngine(engine);

		// Activation may call disableComponent, for example when ServerIp is "0"; start then stops
		// here.
		if (!activate(engine, bundleContext)) {
			return false;
		}
		// Polls up to 600 times at 200 ms, about two minutes, until the engine reports users; the
		// task client is activated after that either way.
		for (int i = 0; i < 600 && engine.getUsers().isEmpty(); i++) {
			Thread.sleep(200);
		}
		// Whether the task client disabled itself is not checked.
		activate(taskClient, bundleContext);
		return true;
	}

	/** Returns false when the component disabled itself. */
	private static boolean activate(Object component, BundleContext bundleContext) throws Exception {
		// A one-element array, so the proxy's lambda can set the flag.
		boolean[] disabled = { false };
		Hashtable<String, Object> properties = new Hashtable<>();
		// The component name is the full class name, and it is what the engine passes to
		// disableComponent.
		properties.put(ComponentConstants.COMPONENT_NAME, component.getClass().getName());
		ComponentContext context = (ComponentContext) Proxy.newProxyInstance(Main.class.getClassLoader(),
				new Class<?>[] { ComponentContext.class }, (proxy, method, args) -> {
					// getBundleContext and getProperties are answered, disableComponent is logged
					// and recorded, and every other method returns null.
					switch (method.getName()) {
					case "getBundleContext":
						return bundleContext;
					case "getProperties":
						return properties;
					case "disableComponent":
						LOGGER.warn("component {} disabled", args[0]);
						disabled[0] = true;
						return null;
					default:
						return null;
					}
				});
		// getDeclaredMethod finds activate only on the component's own class, not on a superclass;
		// setAccessible allows calling it whatever its visibility.
		Method activate = component.getClass().getDeclaredMethod("activate", ComponentContext.class);
		activate.setAccessible(true);
		activate.invoke(component, context);
		return !disabled[0];
	}

	/** Deactivates both components and stops the framework. */
	public void stop() throws Exception {
		// The client is deactivated before the engine, the reverse of activation, and each
		// deactivate gets a null context.
		for (Object component : new Object[] { taskClient, engine }) {
			Method deactivate = component.getClass().getDeclaredMethod("deactivate", ComponentContext.class);
			deactivate.setAccessible(true);
			deactivate.invoke(component, (Object) null);
		}
		framework.stop();
		// Waits at most ten seconds for the framework to stop.
		framework.waitForStop(10000);
	}

	public void run(BufferedReader in, PrintStream out) throws Exception {
		this.out = out;
		out.println("commands: register|start PROCESS, signal TYPE EVENT [INSTANCE], tasks USER [owned], "
				+ "OPERATION TASK USER [ALTERNATE], dto TASK USER [TEXT], users, log on|off, quit");
		String line;
		while ((line = in.readLine()) != null) {
			// The trimmed line is split on runs of whitespace; an empty line gives one empty word,
			// which command ignores.
			String[] words = line.trim().split("\\s+");
			// quit leaves the loop just as end of input does, and both go on to stop.
			if ("quit".equals(words[0])) {
				break;
			}
			try {
				command(words);
			} catch (RuntimeException e) {
				out.println("error: " + e);
			}
		}
		stop();
	}

	void command(String[] words) {
		switch (words[0]) {
		case "":
			break;
		case "register":
			engine.registerProcess(words[1]);
			// When the builder reports errors, its messages are printed instead of the
			// confirmation.
			out.println(engine.processHasErrors() ? "errors: " + engine.getKnowledgeBuilderErrors() : "registered " + words[1]);
			break;
		case "start":
			engine.startProcess(words[1]);
			out.println("starting " + words[1] + " in 15 s");
			break;
		case "signal":
			// A fourth word names the process instance to signal; without it the overload that
			// takes no instance is used.
			if (words.length > 3) {
				engine.signalEvent(words[1], words[2], Long.parseLong(words[3]));
			} else {
				engine.signalEvent(words[1], words[2]);
			}
			out.println("signalled " + words[1]);
			break;
		case "tasks":
			// Any third word, whatever it says, sets the flag, since it is words.length > 2.
			for (BPMTaskSummary task : taskClient.getUserTaskList(user(words[1]), words.length > 2)) {
				out.println("task " + task.getId() + " process " + task.getProcessId() + " instance "
						+ task.getProcessInstanceId() + " session " + task.getProcessSessionId());
			}
			// Listing tasks is what subscribes the console to events.
			subscribe();
			break;
		case "dto":
			// With a fourth word the task's workload DTO is replaced by an OrderDto; without one,
			// the current class name and DTO are printed.
			BPMTaskSummary task = taskClient.getUserTask(Long.valueOf(words[1]), user(words[2]));
			if (task == null) {
				out.println("no task " + words[1] + " for " + words[2]);
			} else if (words.length > 3) {
				taskClient.setWorkloadDto(task, new OrderDto(words[3]));
				out.println("dto set, sent with the next Complete");
			} else {
				out.println("dto " + taskClient.getWorkloadDtoFqn(task) + " " + taskClient.getWorkloadDto(task));
			}
			break;
		case "users":
			out.println("users " + engine.getUsers() + " groups " + engine.getGroups());
			break;
		case "log":
			engine.setLoggerUsed("on".equals(words[1]));
			out.println("engine log " + (engine.isLoggerUsed() ? "on" : "off"));
			break;
		default:
			// Any other first word must be a BPMOperation name, otherwise valueOf throws and run
			// prints the error; "Claim 42 anna" calls operations(42, anna, null, Claim).
			BPMOperation operation = BPMOperation.valueOf(words[0]);
			boolean done = taskClient.operations(Long.parseLong(words[1]), user(words[2]),
					words.length > 3 ? user(words[3]) : null, operation);
			out.println(operation + " " + words[1] + (done ? " done" : " failed"));
		}
	}

	private void subscribe() {
		if (subscribed) {
			return;
		}
		// Set before the listeners are registered, so a second tasks command adds no second pair.
		subscribed = true;
		taskClient.subscribeTaskEventNotification(new IBPMTaskEventNotification() {
			@Override
			public void notifyTaskEvent(BPMTaskEventType type, BPMTaskUserEvent event) {
				out.println("event " + type + " task " + event.getTaskId() + " user " + event.getUserId());
			}

			@Override
			public void notifyProcessCompletedEvent() {
				out.println("event process completed");
			}
		});
		taskClient.registerPerspectiveListener(new BPMTaskClientPerspectiveListener() {
			@Override
			public void openPerspective(BPMTaskSummary task) {
				out.println("open perspective of task " + (task == null ? null : task.getId()));
			}

			@Override
			public void closePerspective(BPMTaskSummary task) {
				out.println("close perspective of task " + (task == null ? null : task.getId()));
			}
		});
	}

	static IUser user(String name) {
		// The lambda implements IUser's one abstract method by returning the name, so a user here
		// is only its name.
		return () -> name;
	}
}
