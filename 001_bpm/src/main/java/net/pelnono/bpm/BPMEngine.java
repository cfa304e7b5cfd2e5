/*
 * Runs an embedded jBPM/Drools process engine as an OSGi component. It builds a knowledge builder
 * and knowledge base from the class loaders of the bound providers, and sets up a Bitronix JTA
 * transaction manager that it publishes as OSGi JNDI services. It also creates JPA entity manager
 * factories for process and task persistence, starts a Mina human-task server and connects a work
 * item handler to it. Activation checks the configured server IP, then a background thread waits
 * for the configuration service and calls initialize, which must finish before processes are
 * registered, started or signalled. Processes come from bound function providers keyed by process
 * id: registerProcess compiles them with their subprocesses and moves the packages into the
 * knowledge base unless errors arise, and getKnowledgeBuilderErrors reports those errors and rolls
 * the registration back. Users and groups from the user access service are mirrored into static
 * maps that every instance shares.
 */
package net.pelnono.bpm;

import bitronix.tm.BitronixTransactionManager;
import bitronix.tm.BitronixTransactionSynchronizationRegistry;
import bitronix.tm.Configuration;
import bitronix.tm.TransactionManagerServices;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.InitialContext;
import javax.persistence.EntityManagerFactory;
import javax.sql.CommonDataSource;
import javax.transaction.SystemException;
import javax.transaction.TransactionManager;
import javax.transaction.TransactionSynchronizationRegistry;
import javax.transaction.UserTransaction;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.pelnono.bpm.handler.BPMProcessEnhancer;
import net.pelnono.bpm.handler.BlipBPMProcessProtocolCache;
import net.pelnono.bpm.handler.ServiceTaskExecuteHandler;
import net.pelnono.bpm.handler.ServiceTaskLoadHandler;
import net.pelnono.bpm.utils.BPMUserGroupCallbackImpl;
import net.pelnono.bpm.utils.OrganizationalUserInfo;

import org.drools.KnowledgeBase;
import org.drools.KnowledgeBaseConfiguration;
import org.drools.KnowledgeBaseFactory;
import org.drools.KnowledgeBaseFactoryService;
import org.drools.SystemEventListenerFactory;
import org.drools.base.MapGlobalResolver;
import org.drools.builder.KnowledgeBuilder;
import org.drools.builder.KnowledgeBuilderConfiguration;
import org.drools.builder.KnowledgeBuilderError;
import org.drools.builder.KnowledgeBuilderFactoryService;
import org.drools.builder.ResourceType;
import org.drools.builder.impl.KnowledgeBuilderImpl;
import org.drools.command.CommandService;
import org.drools.command.Context;
import org.drools.command.impl.CommandBasedStatefulKnowledgeSession;
import org.drools.command.impl.GenericCommand;
import org.drools.command.impl.KnowledgeCommandContext;
import org.drools.common.InternalKnowledgeRuntime;
import org.drools.compiler.BPMN2ProcessFactory;
import org.drools.compiler.PackageBuilder;
import org.drools.compiler.PackageBuilderConfiguration;
import org.drools.compiler.ParserError;
import org.drools.definition.process.Node;
import org.drools.event.process.ProcessEventListener;
import org.drools.io.Resource;
import org.drools.io.ResourceFactoryService;
import org.drools.logger.KnowledgeRuntimeLogger;
import org.drools.logger.KnowledgeRuntimeLoggerFactory;
import org.drools.persistence.SingleSessionCommandService;
import org.drools.persistence.jpa.JPAKnowledgeService;
import org.drools.runtime.Environment;
import org.drools.runtime.EnvironmentName;
import org.drools.runtime.KnowledgeSessionConfiguration;
import org.drools.runtime.StatefulKnowledgeSession;
import org.drools.runtime.process.ProcessContext;
import org.drools.util.ClassLoaderUtil;
import org.drools.xml.SemanticModule;
import org.eclipse.core.runtime.Path;
import org.eclipse.osbp.bpm.BlipBaseFunctionGroup;
import org.eclipse.osbp.bpm.NamingConvention;
import org.eclipse.osbp.bpm.api.IBPMServiceTask;
import org.eclipse.osbp.bpm.api.BPMTaskSummary;
import org.eclipse.osbp.bpm.api.IBPMEngine;
import org.eclipse.osbp.bpm.api.IBlipBPMFunctionProvider;
import org.eclipse.osbp.bpm.api.IBlipBPMItem;
import org.eclipse.osbp.bpm.api.IBlipBPMStartInfo;
import org.eclipse.osbp.bpmn2.common.WebServiceUtilities;
import org.eclipse.osbp.core.api.persistence.IPersistenceService;
import org.eclipse.osbp.dsl.dto.lib.IMapper;
import org.eclipse.osbp.preferences.ProductConfiguration;
import org.eclipse.osbp.system.configuration.api.ConfigurationServiceBinder;
import org.eclipse.osbp.system.monitoring.api.IMonitoringService;
import org.eclipse.osbp.system.monitoring.api.MonitoringServiceBinder;
import org.eclipse.osbp.ui.api.complexdatacontainer.IComplexDataContainerChangedListener;
import org.eclipse.osbp.ui.api.functionlibrary.IFunctionLibraryPackage;
import org.eclipse.osbp.ui.api.useraccess.IBlipProcessPermissions;
import org.eclipse.osbp.ui.api.useraccess.IUserAccessService;
import org.hibernate.jpa.HibernatePersistenceProvider;
import org.jbpm.process.core.context.variable.VariableScope;
import org.jbpm.process.instance.ProcessInstance;
import org.jbpm.process.instance.context.variable.VariableScopeInstance;
import org.jbpm.process.workitem.wsht.MinaHTWorkItemHandler;
import org.jbpm.task.Group;
import org.jbpm.task.User;
import org.jbpm.task.event.TaskEventListener;
import org.jbpm.task.identity.UserGroupCallbackManager;
import org.jbpm.task.service.TaskService;
import org.jbpm.task.service.mina.MinaTaskServer;
import org.jbpm.workflow.core.impl.WorkflowProcessImpl;
import org.jbpm.workflow.core.node.SubProcessNode;
import org.jbpm.workflow.core.node.WorkItemNode;
import org.jbpm.workflow.instance.WorkflowProcessInstance;
import org.jbpm.workflow.instance.impl.WorkflowProcessInstanceImpl;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentConstants;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * BPMEngine gives access to the capabilities of the JBPM Engine. It handles
 * all communication with the JBPM Engine.
 */
@Component(service = IBPMEngine.class)
public class BPMEngine implements IBPMEngine, IComplexDataContainerChangedListener {

	/**
	 * Published under this osgi.jndi.service.name and looked up as "osgi:service/" followed by
	 * this name, for example "osgi:service/UserTransaction"; the other two names below are built
	 * the same way.
	 */
	private static final String TRANSACTION_SYNCHRONIZATION_REGISTRY = "TransactionSynchronizationRegistry";

	private static final String TRANSACTION_MANAGER = "TransactionManager";

	private static final String USER_TRANSACTION = "UserTransaction";

	/** The Constant LOGGER for {@link BPMEngine}. */
	private static final Logger LOGGER = LoggerFactory.getLogger(BPMEngine.class);

	/**
	 * Replaced by a fresh builder whenever getKnowledgeBuilderErrors finds errors; packageBuilder
	 * is reset at the same time so that the two always belong to the same builder.
	 */
	private KnowledgeBuilder knowledgeBuilder;

	/**
	 * Kept after initialize so that getKnowledgeBuilderErrors can create a replacement builder
	 * from the same factory and configuration.
	 */
	private KnowledgeBuilderFactoryService knowledgeBuilderFactoryService;

	private KnowledgeBuilderConfiguration knowledgeBuilderConfiguration;

	/** Errors raised while adding or walking a process, which the builder does not hold. */
	private final List<KnowledgeBuilderError> registrationErrors = new ArrayList<KnowledgeBuilderError>();

	/**
	 * Keyed by process id. It records every resource handed to the builder; reading the errors
	 * drops the ids that did not reach the knowledge base.
	 */
	Map<String, Resource> resourcesLoaded = new HashMap<String, Resource>();

	/**
	 * Created by createKnowledgeSessionConfiguration; if it is null, initialize stops before any
	 * entity manager factory or session exists.
	 */
	private KnowledgeSessionConfiguration knowledgeSessionConfiguration;

	/**
	 * Filled by createKnowledgeSessionConfiguration and passed both to the session configuration
	 * and to both entity manager factories, so all of them see the same data source, dialect and
	 * JTA settings.
	 */
	private Properties properties;

	private ResourceFactoryService resourceFactoryService;

	/**
	 * The single running session created in initialize. Process starts, signals and work item
	 * handler registrations all go through it, and deactivate disposes of it.
	 */
	private StatefulKnowledgeSession knowledgeSession;

	/**
	 * Receives compiled packages only from registerProcessRecursive, and only when no builder or
	 * registration errors are pending.
	 */
	private KnowledgeBase knowledgeBase;

	private TaskService taskService;

	/**
	 * Uses the process persistence unit and backs the environment of every session. emfTask below
	 * uses the task persistence unit for TaskService, and deactivate closes both.
	 */
	private EntityManagerFactory emf;

	private EntityManagerFactory emfTask;

	private MinaTaskServer taskServer;

	private MinaHTWorkItemHandler taskHandler;

	/**
	 * Environment of the running session. Sessions loaded by id get a separate environment from
	 * createEnvironment, which uses the same factory.
	 */
	private Environment environment;

	private BlipBPMProcessProtocolCache processProtocolCache;

	private ProcessAndTaskEventLogger processAndTaskEventLogger;

	/**
	 * Maps each user to its groups, while usersByGroup maps each group to its users. Both are
	 * static, rebuilt by initBPMUsers and read by the static getters.
	 */
	private static final Map<String, ArrayList<String>> groupsByUser = new HashMap<String, ArrayList<String>>();

	private static final Map<String, ArrayList<String>> usersByGroup = new HashMap<String, ArrayList<String>>();

	/**
	 * User and Group objects by name, created once per name by addOrganizationalResourceInternal;
	 * getUsers and getGroups return their key sets.
	 */
	private static final Map<String, User> users = new HashMap<String, User>();

	private static final Map<String, Group> groups = new HashMap<String, Group>();

	private BitronixTransactionManager transactionManager;

	/**
	 * Kept so that deactivate can withdraw the three transaction services published in initialize.
	 */
	private ServiceRegistration<UserTransaction> utRegistration;
	private ServiceRegistration<TransactionManager> tmRegistration;
	private ServiceRegistration<TransactionSynchronizationRegistry> tsRegistration;

	/**
	 * The package builder inside knowledgeBuilder; registerProcess and registerProcessRecursive
	 * scan its packages to find compiled processes by id.
	 */
	private PackageBuilder packageBuilder;

	/**
	 * Combines every collected class loader; each ServiceTaskExecuteHandler receives it.
	 */
	private ClassLoader knowledgeBaseClassLoader;

	public static final String PERSISTENCE_PROVIDER = "javax.persistence.spi.PersistenceProvider";
	/**
	 * Service property that gives a registered service its JNDI name; with OSGI_JNDI_URL_PREFIX it
	 * yields the lookup URL.
	 */
	public static final String OSGI_JNDI_SERVICE_NAME = "osgi.jndi.service.name";
	public static final String OSGI_JNDI_URL_PREFIX = "osgi:service/";

	/**
	 * Static and applied when a session is created or re-created in reCreateKnowledgeSession;
	 * addProcessEventListener also hands a listener to the running session.
	 */
	private static Set<ProcessEventListener> processEventListeners = new HashSet<ProcessEventListener>();

	/**
	 * Static, so it is shared by all instances. createKnowledgeSessionConfiguration waits for it
	 * and initBPMUsers requires it.
	 */
	private static IPersistenceService persistenceService;

	/**
	 * Optional and dynamic. While it is bound, its container changes reach
	 * complexDataContainerChanged, and registerProcess reads the process permissions from it.
	 */
	private static IUserAccessService userAccessService;

	/**
	 * The class loaders of these libraries, of the DTO mappers and of the function providers below
	 * are gathered once by collectClassloaders during initialize.
	 */
	private static Set<IFunctionLibraryPackage> functionLibraryPackages = new HashSet<>();

	private static Set<IMapper<?, ?>> dtoMappers = new HashSet<IMapper<?, ?>>();

	private static Set<IBlipBPMFunctionProvider> blipFunctionProviders = new HashSet<IBlipBPMFunctionProvider>();

	/**
	 * Mirrors whether knowledgeLogger should run; setLoggerUsed acts only when the requested value
	 * differs from this one.
	 */
	private boolean loggerUsed;

	private KnowledgeRuntimeLogger knowledgeLogger;

	/**
	 * A mandatory static reference, so the component is activated only while a persistence service
	 * is bound; the service is stored in the static field read during initialization.
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.STATIC)
	public synchronized void bindPersistenceService(IPersistenceService persistenceService) {
		BPMEngine.persistenceService = persistenceService;
		LOGGER.debug("PersistenceService bound");
	}

	public synchronized void unbindPersistenceService(IPersistenceService persistenceService) {
		BPMEngine.persistenceService = null;
		LOGGER.debug("PersistenceService unbound");
	}

	/**
	 * Registering this engine as a listener makes changes to user accounts call
	 * complexDataContainerChanged, which rebuilds the user and group maps.
	 */
	@Reference(cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC)
	public synchronized void bindUserAccessService(IUserAccessService userAccessService) {
		BPMEngine.userAccessService = userAccessService;
		LOGGER.debug("UserAccessService bound");
		BPMEngine.userAccessService.addComplexDataContainerChangedListener(this);
	}

	/**
	 * Removes the listener from the service being unbound, not from the field, which may already
	 * have been replaced.
	 */
	public synchronized void unbindUserAccessService(IUserAccessService userAccessService) {
		if (userAccessService != null) {
			userAccessService.removeComplexDataContainerChangedListener(this);
		}
		BPMEngine.userAccessService = null;
		LOGGER.debug("UserAccessService unbound");
	}

	/**
	 * Providers bound after initialize are still found by process id, but their class loaders are
	 * not in the knowledge base or builder configuration, because collectClassloaders runs only
	 * once.
	 */
	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC)
	public synchronized void bindBlipFunctionProvider(IBlipBPMFunctionProvider blip) {
		if (blipFunctionProviders != null) {
			blipFunctionProviders.add(blip);
		}
	}

	public synchronized void unbindBlipFunctionProvider(IBlipBPMFunctionProvider blip) {
		if (blipFunctionProviders != null) {
			blipFunctionProviders.remove(blip);
		}
	}

	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC)
	public synchronized void bindFunctionLibraryPackage(IFunctionLibraryPackage functionLibraryPackage) {
		if (functionLibraryPackages != null) {
			functionLibraryPackages.add(functionLibraryPackage);
			LOGGER.debug("IFunctionLibraryPackage {} bound", functionLibraryPackage.getClass().getCanonicalName());
		}
	}

	public synchronized void unbindFunctionLibraryPackage(IFunctionLibraryPackage functionLibraryPackage) {
		if (functionLibraryPackages != null) {
			functionLibraryPackages.remove(functionLibraryPackage);
			LOGGER.debug("IFunctionLibraryPackage {} unbound", functionLibraryPackage.getClass().getCanonicalName());
		}
	}

	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC)
	public synchronized void bindDtoMapper(IMapper<?, ?> dtoMapper) {
		if (dtoMappers != null) {
			dtoMappers.add(dtoMapper);
			LOGGER.debug("IMapper {} bound", dtoMapper.getClass().getCanonicalName());
		}
	}

	public synchronized void unbindDtoMapper(IMapper<?, ?> dtoMapper) {
		if (dtoMappers != null) {
			dtoMappers.remove(dtoMapper);
			LOGGER.debug("IMapper {} unbound", dtoMapper.getClass().getCanonicalName());
		}
	}

	/**
	 * Activates this instance.
	 * 
	 * @param context
	 *            the component context
	 */
	protected void activate(ComponentContext context) {
		// A null, empty or "0" server IP disables the component by its own name, so the engine
		// never starts; any other value starts initialization in the background.
		if (useBPMEngine()) {
			callDelayedInitialize(context);
		} else {
			String reason = new StringBuilder("BPMEngine deactivated due to 'bpmEngine/serverIp='")
					.append(ServiceBinder.getBpmServerIp())
					.append("' in preferences! Use 'bpmEngine/serverIp=127.0.0.1' or another valid IP-address to activate it.")
					.toString();
			LOGGER.error(reason);
			context.disableComponent((String) context.getProperties().get(ComponentConstants.COMPONENT_NAME));
		}
	}

	/**
	 * Delays the initialisation of the BPM Engine in a separate thread until
	 * the configuration service is available.
	 * 
	 * @param context
	 *            the component context
	 */
	private void callDelayedInitialize(final ComponentContext context) {
		// Polls every 10 seconds until the configuration service is bound, ignoring interrupts, so
		// activate returns at once and initialize runs on this thread rather than on the
		// activating one.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				LOGGER.info("going to activate BPMEngine ...");
				do {
					LOGGER.info("wait for configurationService ...");
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
					}
				} while (ConfigurationServiceBinder.getConfigurationService() == null);
				if (context.getBundleContext() == null) {
					LOGGER.error("bundleContext is null - bpm engine not initialized");
					return;
				}
				BPMEngine.this.initialize(context.getBundleContext());
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info("BPMEngine activated on {}:{}", ServiceBinder.getBpmServerIp(),
							ServiceBinder.getBpmServerPort());
				}
			}
		});
		thread.start();
	}

	/**
	 * Tells whether to activate the bpm engine or not depending on the
	 * bpmEngine/serverIp preference.
	 * 
	 * @return true if a server ip is configured
	 */
	protected boolean useBPMEngine() {
		if (ServiceBinder.getBpmServerIp() == null || ServiceBinder.getBpmServerIp().equals("") || ServiceBinder.getBpmServerIp().equals("0")) {
			return false;
		}
		return true;
	}

	/**
	 * Deactivates this instance.
	 * 
	 * @param context
	 *            the component context
	 */
	protected void deactivate(ComponentContext context) {
		// Cleanup order: runtime logger, then the three JNDI service registrations, then the
		// transaction manager, the knowledge session, the task handler, the task server, and the
		// entity manager factories last.
		if (loggerUsed && knowledgeLogger != null) {
			// Closing the runtime logger first lets it write out its buffered events before the
			// session it observes is disposed.
			knowledgeLogger.close();
			knowledgeLogger = null;

		}
		if (this.utRegistration != null) {
			this.utRegistration.unregister(); // Unregister it.
		}
		if (this.tmRegistration != null) {
			this.tmRegistration.unregister(); // Unregister it.
		}
		if (this.tsRegistration != null) {
			this.tsRegistration.unregister(); // Unregister it.
		}
		if (transactionManager != null) {
			transactionManager.shutdown();
			transactionManager = null;
		}
		if (knowledgeSession != null) {
			knowledgeSession.dispose();
			knowledgeSession = null;
		}
		if (taskHandler != null) {
			try {
				// A failure here is only logged, so the task server and the entity manager
				// factories are still shut down.
				taskHandler.dispose();
			} catch (Exception e) {
				LOGGER.error("exception while disposing the task handler", e);
			}
			taskHandler = null;
		}
		if (taskServer != null) {
			taskServer.stop();
			taskServer = null;
		}
		if (emf != null) {
			emf.close();
			emf = null;
		}
		if (emfTask != null) {
			emfTask.close();
			emfTask = null;
		}
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("BPMEngine on '{}:{}'ss deactivated.", ServiceBinder.getBpmServerIp(),
					ServiceBinder.getBpmServerPort());
		}
	}

	/**
	 * Setup order matters: the drools services and class loaders come first, then the builder and
	 * knowledge base, then the transaction manager and its JNDI services, then the session
	 * configuration and entity manager factories, then the task service and server, then the
	 * session and human-task handler, and finally users, logging and the initial processes. If the
	 * session configuration fails, the method returns with the transaction services still
	 * published.
	 */
	public void initialize(final BundleContext bundleContext) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("initializing BPMEngine");
		}
		processProtocolCache = new BlipBPMProcessProtocolCache();
		// The cache is handed to BlipBaseFunctionGroup statically, so process function code writes
		// to the same protocol that ProcessAndTaskEventLogger and the service task handlers use.
		BlipBaseFunctionGroup.setProtocolCache(processProtocolCache);

		knowledgeBuilderFactoryService = (KnowledgeBuilderFactoryService) bundleContext
				.getService(bundleContext.getServiceReference(KnowledgeBuilderFactoryService.class.getName()));

		KnowledgeBaseFactoryService knowledgeBaseFactoryService = (KnowledgeBaseFactoryService) bundleContext
				.getService(bundleContext.getServiceReference(KnowledgeBaseFactoryService.class.getName()));
		resourceFactoryService = (ResourceFactoryService) bundleContext
				.getService(bundleContext.getServiceReference(ResourceFactoryService.class.getName()));

		// Collected once here; the same set is also passed to Hibernate through the session
		// properties.
		Set<ClassLoader> classLoaders = collectClassloaders();
		ClassLoader[] classLoaderArray = classLoaders.toArray(new ClassLoader[]{});

		KnowledgeBaseConfiguration kbaseConf = knowledgeBaseFactoryService.newKnowledgeBaseConfiguration(null,
				classLoaderArray);
		knowledgeBuilderConfiguration = knowledgeBuilderFactoryService
				.newKnowledgeBuilderConfiguration(null, classLoaderArray);

		knowledgeBaseClassLoader = ClassLoaderUtil.getClassLoader(classLoaderArray, getClass(), true);

		knowledgeBuilder = knowledgeBuilderFactoryService.newKnowledgeBuilder(knowledgeBuilderConfiguration);
		// The cast exposes the package builder so that BPMN2 support and the semantic handler
		// below can be set on it directly.
		packageBuilder = ((KnowledgeBuilderImpl) knowledgeBuilder).getPackageBuilder();
		BPMN2ProcessFactory.configurePackageBuilder(packageBuilder);

		PackageBuilderConfiguration pbconf = packageBuilder.getPackageBuilderConfiguration();
		// The service task handler of the BPMN 2.0 model namespace is replaced, so every
		// serviceTask element in loaded resources is parsed by ServiceTaskLoadHandler.
		SemanticModule module = pbconf.getSemanticModules()
				.getSemanticModule("http://www.omg.org/spec/BPMN/20100524/MODEL");
		module.addHandler("serviceTask", new ServiceTaskLoadHandler());

		knowledgeBase = knowledgeBaseFactoryService.newKnowledgeBase(kbaseConf);

		Configuration conf = TransactionManagerServices.getConfiguration();
		if (System.getProperty("bitronixPart1Filename") != null) {
			conf.setLogPart1Filename(System.getProperty("bitronixPart1Filename"));
		}
		if (System.getProperty("bitronixPart2Filename") != null) {
			conf.setLogPart2Filename(System.getProperty("bitronixPart2Filename"));
		}
		conf.setServerId(ServiceBinder.getBpmServerIp() + ":" + ServiceBinder.getBpmServerPort());
		transactionManager = TransactionManagerServices.getTransactionManager();
		try {
			// The response timeout is in milliseconds and is converted to whole seconds by integer
			// division: 90000 becomes 90, 1500 becomes 1, and anything below 1000 becomes 0.
			transactionManager.setTransactionTimeout(ServiceBinder.getBpmResponseTimeout() / 1000);
		} catch (SystemException e) {
			LOGGER.error("{}", e);
		}
		BitronixTransactionSynchronizationRegistry btsr = TransactionManagerServices
				.getTransactionSynchronizationRegistry();

		// The same Bitronix manager is published as both UserTransaction and TransactionManager.
		// The JNDI names make the "osgi:service/..." lookups in beginTransaction and in the JTA
		// settings resolve to these objects.
		Dictionary<String, String> htut = new Hashtable<String, String>();
		htut.put(OSGI_JNDI_SERVICE_NAME, USER_TRANSACTION);
		utRegistration = bundleContext.registerService(UserTransaction.class, transactionManager, htut);
		Dictionary<String, String> httm = new Hashtable<String, String>();
		httm.put(OSGI_JNDI_SERVICE_NAME, TRANSACTION_MANAGER);
		tmRegistration = bundleContext.registerService(TransactionManager.class, transactionManager, httm);
		Dictionary<String, String> httsr = new Hashtable<String, String>();
		httsr.put(OSGI_JNDI_SERVICE_NAME, TRANSACTION_SYNCHRONIZATION_REGISTRY);
		tsRegistration = bundleContext.registerService(TransactionSynchronizationRegistry.class, btsr, httsr);

		HibernatePersistenceProvider persistenceProvider = new HibernatePersistenceProvider();

		// May block for up to about two minutes waiting for the persistence service. The JNDI
		// names it writes into the properties and system properties refer to the services
		// registered just above.
		knowledgeSessionConfiguration = createKnowledgeSessionConfiguration(bundleContext, classLoaders);
		if (knowledgeSessionConfiguration == null) {
			LOGGER.error("createKnowledgeSessionConfiguration failed! - abort initialize()");
			return;
		}


		emf = persistenceProvider.createEntityManagerFactory("org.jbpm.persistence.jpa",
				properties);
		environment = createEnvironment(emf);
		emfTask = persistenceProvider.createEntityManagerFactory("org.jbpm.task", properties);
		try {
			// On failure taskService stays null, so neither the task server nor the user group
			// callback is started, but the session and the human-task handler below are still
			// created.
			taskService = new TaskService(emfTask, SystemEventListenerFactory.getSystemEventListener());
		} catch (Exception e) {
			LOGGER.error("exception while creating TaskService {}", e);
		}
		if (taskService == null) {
			LOGGER.error("taskservice could not be initialized");
		} else {

			OrganizationalUserInfo userInfo = new OrganizationalUserInfo();
			taskService.setUserinfo(userInfo);
			LOGGER.debug("starting MinaTaskServer");
			// The server listens on the configured IP and port; the handler created below connects
			// to the same address.
			taskServer = new MinaTaskServer(taskService, ServiceBinder.getBpmServerPort(),
					ServiceBinder.getBpmServerIp());

			// The Mina task server runs on its own thread until deactivate stops it.
			Thread thread = new Thread(taskServer);
			thread.start();

			LOGGER.info("BPM TaskServer started on {}:{}", ServiceBinder.getBpmServerIp(),
					ServiceBinder.getBpmServerPort());

			// The callback is set globally on the jBPM manager and resolves task users and groups.
			UserGroupCallbackManager.getInstance().setCallback(new BPMUserGroupCallbackImpl());
			LOGGER.debug("UserGroupCallback started");
		}

		// A null argument makes reCreateKnowledgeSession create a new persistent session instead
		// of loading a stored one.
		knowledgeSession = reCreateKnowledgeSession(null);
		taskHandler = new MinaHTWorkItemHandler(knowledgeSession);
		String bpmServerIp = ServiceBinder.getBpmServerIp();
		taskHandler.setIpAddress(bpmServerIp);
		int bpmServerPort = ServiceBinder.getBpmServerPort();
		taskHandler.setPort(bpmServerPort);
		// jBPM sends user tasks to the handler registered under the work item name "Human Task",
		// so every human task of this session goes to the Mina task server.
		knowledgeSession.getWorkItemManager().registerWorkItemHandler("Human Task", taskHandler);

		taskHandler.connect();

		LOGGER.info("TaskHandler started on {}:{}", bpmServerIp, bpmServerPort);
		// May wait up to 12 times 10 seconds for user roles before giving up with an error log.
		initBPMUsers();

		// loggerUsed starts false, so only a true setting does anything here: it opens the file
		// logger on the session just created.
		setLoggerUsed(ServiceBinder.isBpmEngineLogging());

		List<String> bpmInitialProcessList = ServiceBinder.getBPMInitialProcesses();

		if (bpmInitialProcessList != null && !bpmInitialProcessList.isEmpty()) {
			for (String bpmInitialProcess : bpmInitialProcessList) {
				if (bpmServerIp.equals("not set")) {
					// no server configured
					continue;
				}
				try {
					registerProcess(bpmInitialProcess);
					// Reports the errors of this registration: those of an earlier one were read,
					// and so rolled back, below.
					if (!processHasErrors()) {
						// startProcess returns at once; the process itself starts about 15 seconds
						// later on its own thread.
						LOGGER.info("going to start {} in 15sec", bpmInitialProcess);
						startProcess(bpmInitialProcess);
						List<String> values = new ArrayList<String>();
						values.add("Starting process " + bpmInitialProcess);
						MonitoringServiceBinder.updateMonitor("BPM", "Initialisation", "Process", "Execution",
								IMonitoringService.MonitorStatus.STARTING, values);
					} else {
						// Reading the errors here also rolls this registration back, see
						// getKnowledgeBuilderErrors.
						String errors = getKnowledgeBuilderErrors().toString();
						List<String> values = new ArrayList<String>();
						values.add("Starting process " + bpmInitialProcess);
						values.add("Problem during start");
						values.add(errors);
						MonitoringServiceBinder.updateMonitor("BPM", "Initialisation", "Process", "Execution",
								IMonitoringService.MonitorStatus.ERROR, values);
						LOGGER.error("Problem during start of {}", errors);
					}

				} catch (Exception e) {
					List<String> values = new ArrayList<String>();
					values.add("Starting process " + bpmInitialProcess);
					values.add("Exception (check log for details):");
					values.add(e.getMessage());
					MonitoringServiceBinder.updateMonitor("BPM", "Initialisation", "Process", "Execution",
							IMonitoringService.MonitorStatus.ERROR, values);
					LOGGER.error("Exception during start of {}", bpmInitialProcess, e);
				}
			}
		}

		LOGGER.debug("BPMEngine initialized");
	}

	private Environment createEnvironment(EntityManagerFactory emf) {

		// Each call creates a new globals resolver, so globals are not shared between the running
		// session and sessions loaded by id.
		Environment env = KnowledgeBaseFactory.newEnvironment();
		env.set(EnvironmentName.ENTITY_MANAGER_FACTORY, emf);
		env.set(EnvironmentName.TRANSACTION_MANAGER, transactionManager);
		env.set(EnvironmentName.GLOBALS, new MapGlobalResolver());
		return env;
	}

	private KnowledgeSessionConfiguration createKnowledgeSessionConfiguration(BundleContext bundleContext,
			Set<ClassLoader> classLoaders) {
		// Besides building the configuration, this fills the shared properties used by both entity
		// manager factories and sets JVM-wide system properties that name the transaction
		// services.
		String persistenceUnitName = ServiceBinder.getBpmEnginePersistenceUnit();

		properties = new Properties();
		String jndiName = ProductConfiguration.getPersistenceUnitJndiName(persistenceUnitName);
		try {
			int cnt = 0;
			// Sleeps one second per pass while the service is missing; with cnt starting at 0, at
			// most 120 passes run.
			while (persistenceService == null && cnt++ < 120) {
				Thread.sleep(1000);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		CommonDataSource ds = persistenceService.getDataSource(jndiName);
		// Returns null when no data source exists for the unit's JNDI name, which makes initialize
		// abort.
		if (ds == null) {
			return null;
		}
		properties.put("javax.persistence.jtaDataSource", ds);
		properties.put("drools.processInstanceManagerFactory",
				"org.jbpm.persistence.processinstance.JPAProcessInstanceManagerFactory");
		properties.put("drools.processSignalManagerFactory",
				"org.jbpm.persistence.processinstance.JPASignalManagerFactory");
		// Hands the collected bundle class loaders to Hibernate so that it can load entity classes
		// from those bundles.
		properties.put("hibernate.classLoaders", classLoaders);

		String dialect = ProductConfiguration.getPersistenceUnitHibernateDialect(persistenceUnitName);
		properties.put("hibernate.dialect", dialect);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("using dialect {}",
					ProductConfiguration.getPersistenceUnitHibernateDialect(persistenceUnitName));
		}

		String schemaName = ProductConfiguration.getBpmEngineHibernateSchemaName(persistenceUnitName);
		if (schemaName != null && !schemaName.isEmpty()) {
			properties.put("hibernate.default_schema", schemaName);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("using schema {}", schemaName);
			}
		} else {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("using NO schema");
			}
		}

		String ddlAuto = ProductConfiguration.getPersistenceUnitEffectiveHibernateDdlGeneration(persistenceUnitName);
		properties.put("hibernate.hbm2ddl.auto", ddlAuto);
		// One flag drives both logging and formatting of SQL.
		properties.put("hibernate.show_sql", ServiceBinder.isBpmEngineHibernateShowSql());
		properties.put("hibernate.format_sql", ServiceBinder.isBpmEngineHibernateShowSql());
		properties.put("datasource.classname", "bitronix.tm.resource.jdbc.lrc.LrcXADataSource");

		/* framework related properties */
		properties.put("hibernate.transaction.jta.platform",
				"org.hibernate.service.jta.platform.internal.BitronixJtaPlatform");

		properties.put("jta.UserTransaction", OSGI_JNDI_URL_PREFIX + USER_TRANSACTION);

		// System properties are global to the JVM; jBPM reads these lookup names to find the user
		// transaction, transaction manager and synchronization registry through JNDI.
		System.setProperty("jta.UserTransaction", OSGI_JNDI_URL_PREFIX + USER_TRANSACTION);
		System.setProperty("jbpm.ut.jndi.lookup", OSGI_JNDI_URL_PREFIX + USER_TRANSACTION);
		System.setProperty("jbpm.tm.jndi.lookup", OSGI_JNDI_URL_PREFIX + TRANSACTION_MANAGER);
		System.setProperty("jbpm.tsr.jndi.lookup", OSGI_JNDI_URL_PREFIX + TRANSACTION_SYNCHRONIZATION_REGISTRY);

		return KnowledgeBaseFactory.newKnowledgeSessionConfiguration(properties);
	}

	private Set<ClassLoader> collectClassloaders() {
		// A set, so bundles that share a class loader contribute it only once; this engine's
		// loader and the one of WebServiceUtilities are always included.
		Set<ClassLoader> classLoaders = new HashSet<ClassLoader>();
		classLoaders.add(this.getClass().getClassLoader());
		classLoaders.add(WebServiceUtilities.class.getClassLoader());
		for (IBlipBPMFunctionProvider blipFunctionProvider : blipFunctionProviders) {
			try {
				ClassLoader classLoader = blipFunctionProvider.getClass().getClassLoader();
				// Excludes a null class loader, which getClassLoader can return; an exception from
				// one entry is logged and the remaining entries are still processed.
				if (classLoader instanceof ClassLoader) {
					classLoaders.add(classLoader);
				}
			} catch (Exception e) {
				LOGGER.error("exception while collecting classloaders {}", e);
			}
		}

		for (IFunctionLibraryPackage functionLibraryPackage : functionLibraryPackages) {
			try {
				ClassLoader classLoader = functionLibraryPackage.getClass().getClassLoader();
				if (classLoader instanceof ClassLoader) {
					classLoaders.add(classLoader);
				}
			} catch (Exception e) {
				LOGGER.error("exception while collecting classloaders {}", e);
			}
		}

		for (IMapper<?, ?> dtoMapper : dtoMappers) {
			try {
				ClassLoader classLoader = dtoMapper.getClass().getClassLoader();
				if (classLoader instanceof ClassLoader) {
					classLoaders.add(classLoader);
				}
			} catch (Exception e) {
				LOGGER.error("exception while collecting classloaders {}", e);
			}
		}

		return classLoaders;
	}

	public BlipBPMProcessProtocolCache getProcessProtocolCache() {
		return processProtocolCache;
	}

	protected ProcessAndTaskEventLogger getProcessAndTaskEventLogger() {
		// Created lazily and then reused, so every session built by reCreateKnowledgeSession
		// reports to the same logger instance.
		if (processAndTaskEventLogger == null) {
			processAndTaskEventLogger = new ProcessAndTaskEventLogger(this, processProtocolCache);
		}
		return processAndTaskEventLogger;
	}

	protected IBlipBPMStartInfo getStartInfo(String processId) {
		// Returns the start info of the first provider, in set iteration order, whose bpmns
		// contain the id, or null if no provider does.
		for (IBlipBPMFunctionProvider blipFunctionProvider : blipFunctionProviders) {
			if (blipFunctionProvider.getBpmns().containsKey(processId)) {
				return blipFunctionProvider.getBpmns().get(processId);
			}
		}

		return null;
	}

	protected IBlipBPMFunctionProvider getBlipFunctionProvider(String processId) {
		// Used by registerProcess and getResourceName; null means that no bound provider defines
		// the process id.
		for (IBlipBPMFunctionProvider blipFunctionProvider : blipFunctionProviders) {
			if (blipFunctionProvider.getBpmns().containsKey(processId)) {
				return blipFunctionProvider;
			}
		}

		return null;
	}

	public static Map<String, ArrayList<String>> getGroupsByUser() {
		// Returns the live static map rather than a copy, so callers see later rebuilds by
		// initBPMUsers.
		return groupsByUser;
	}

	public static Map<String, ArrayList<String>> getUsersByGroup() {
		return usersByGroup;
	}

	public ResourceFactoryService getResourceFactoryService() {
		return resourceFactoryService;
	}

	public Set<String> getUsers() {
		// A live key set view of the static map; it is empty until initBPMUsers has added users,
		// or after a rebuild that found none.
		return users.keySet();
	}

	public Set<String> getGroups() {
		return groups.keySet();
	}

	public StatefulKnowledgeSession reCreateKnowledgeSession(Object taskInformationObject) {

		StatefulKnowledgeSession ksession = null;
		int sessionId = 0;
		// A Long id is narrowed with intValue, and a BPMTaskSummary supplies its process session
		// id.
		if (taskInformationObject instanceof Long) {
			sessionId = ((Long) taskInformationObject).intValue();
		} else if (taskInformationObject instanceof Integer) {
			sessionId = ((Integer) taskInformationObject).intValue();
		} else if (taskInformationObject instanceof BPMTaskSummary) {
			sessionId = ((BPMTaskSummary) taskInformationObject).getProcessSessionId();
		}

		// A session id of 0, a null argument, or any other argument type means a new persistent
		// session is created instead of a stored one being loaded.
		// A stored session is loaded with an environment of its own: loading puts the loaded
		// session's persistence context into the environment, and the running session's open
		// command must keep its own.
		if (sessionId != 0) {
			// The stored session gets its own environment built from the same entity manager
			// factory as the running one.
			ksession = JPAKnowledgeService.loadStatefulKnowledgeSession(sessionId, knowledgeBase,
					knowledgeSessionConfiguration,
					createEnvironment((EntityManagerFactory) environment.get(EnvironmentName.ENTITY_MANAGER_FACTORY)));

		}
		if (ksession == null) {
			ksession = JPAKnowledgeService.newStatefulKnowledgeSession(knowledgeBase, knowledgeSessionConfiguration,
					environment);
		}
		InternalKnowledgeRuntime runtime = getKnowledgeRuntime(ksession);
		if (runtime != null) {
			// Every call registers the protocol logger and all static process listeners on the
			// returned session. Listeners added later reach the running session and sessions
			// created after that.
			runtime.addEventListener(getProcessAndTaskEventLogger());
			for (ProcessEventListener listener : processEventListeners) {
				runtime.addEventListener(listener);
			}
		}

		return ksession;
	}

	private InternalKnowledgeRuntime getKnowledgeRuntime(StatefulKnowledgeSession ksession) {
		// Unwraps a command-based session through its single-session command service context to
		// reach the internal runtime. If any step does not match, it runs a command inside the
		// session and reads the runtime from the command context instead. The result can still be
		// null when both routes fail, and reCreateKnowledgeSession then adds no listeners.
		InternalKnowledgeRuntime runtime = null;
		CommandService commandService = null;
		Context context = null;
		try {
			if (ksession instanceof CommandBasedStatefulKnowledgeSession) {
				commandService = ((CommandBasedStatefulKnowledgeSession) ksession).getCommandService();
			}
			if (commandService instanceof SingleSessionCommandService) {
				context = ((SingleSessionCommandService) commandService).getContext();
			}
			if (context instanceof KnowledgeCommandContext) {
				runtime = (InternalKnowledgeRuntime) ((KnowledgeCommandContext) context).getStatefulKnowledgesession();
			}
		} catch (Exception e) {
			LOGGER.error("getKnowledgeRuntime exception ", e);
		}
		if(runtime == null) {
			runtime = ksession.execute(new GenericCommand<InternalKnowledgeRuntime>() {
				private static final long serialVersionUID = -3446376519747731297L;
	
				public InternalKnowledgeRuntime execute(Context context) {
					InternalKnowledgeRuntime ksession = null;
					try {
						ksession = (InternalKnowledgeRuntime)((KnowledgeCommandContext) context)
							.getStatefulKnowledgesession();
					} catch (Exception e) {
						LOGGER.error("getStatefulKnowledgesession exception ", e);
					}
					return ksession;
				}
			});
		}
		return runtime;
	}

	public Object beginTransaction() {
		// Looks up the user transaction through the JNDI name registered in initialize. Failures
		// are logged, not thrown: a failed lookup returns null, while a failed begin returns the
		// transaction object even though no transaction was started.
		UserTransaction ut = null;
		try {
			ut = (UserTransaction) new InitialContext().lookup(OSGI_JNDI_URL_PREFIX + USER_TRANSACTION);
			ut.begin();
		} catch (Exception e) {
			LOGGER.error("beginTransaction exception", e);
		}
		return ut;
	}

	public boolean commitTransaction(Object userTransaction) {
		// Returns true only when commit completed; a null argument or any exception, which is
		// logged, gives false.
		boolean success = false;
		if (userTransaction != null) {
			try {
				((UserTransaction) userTransaction).commit();
				success = true;
			} catch (Exception e) {
				LOGGER.error("commitTransaction exception", e);
			}
		}
		return success;
	}

	public boolean rollbackTransaction(Object userTransaction) {
		// Returns true only when rollback completed; a null argument or a logged exception gives
		// false.
		boolean success = false;
		if (userTransaction != null) {
			try {
				((UserTransaction) userTransaction).rollback();
				success = true;
			} catch (Exception e) {
				LOGGER.error("rollbacktTransaction ", e);
			}
		}
		return success;
	}

	public void startProcess(final String processId) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean hadException = false;
				// The transaction begins before the 15-second wait, so it stays open through the
				// delay; an interrupt rolls it back and nothing is started.
				Object ut = beginTransaction(); 
				try {
					LOGGER.debug("starting Process {} in 15sec", processId);
					Thread.sleep(15000);
				} catch (InterruptedException e) {
					LOGGER.error("exception occured in startProcess({})", processId, e);
					rollbackTransaction(ut);
					return;
				}
				// The one session has one persistence context, which this thread's transaction
				// holds from the start to the commit. Its command service runs every command under
				// its own lock, so holding that lock until the commit keeps other starts and the
				// task server's callbacks out of the context until then.
				synchronized (((CommandBasedStatefulKnowledgeSession) knowledgeSession).getCommandService()) {
					try {
						knowledgeSession.startProcess(processId);
						knowledgeSession.fireAllRules();
						LOGGER.info("Process {} started", processId);
					} catch (Exception e) {
						LOGGER.error("exception occured in startProcess({})", processId, e);
						hadException = true;
					} finally {
						// Any exception from starting the process or firing rules rolls the whole
						// transaction back; otherwise it is committed while the command service
						// lock is still held.
						if(hadException) {
							rollbackTransaction(ut);
						} else {
							commitTransaction(ut);
						}
					}
				}
				LOGGER.debug("all rules were fired for {}", processId);
			}
		});
		// The thread name holds the process id and the local time, which tells apart concurrent
		// starts in thread dumps.
		t.setName("BPM-"+processId+"-"+(new Date().toLocaleString()));
		t.start();
	}

	public void signalEvent(String type, Object event) {
		LOGGER.debug("signal event type {}", type);
		// Runs on the current thread against the running session, outside the transaction and lock
		// used by startProcess.
		knowledgeSession.signalEvent(type, event);
	}

	public void signalEvent(String type, Object event, long processInstanceId) {
		LOGGER.debug("signal event type {} for id {}", type, processInstanceId);
		knowledgeSession.signalEvent(type, event, processInstanceId);
	}

	public void addOrganizationalResource(String user, String group) {
		// Adds the pair to the static maps without clearing them; the next initBPMUsers rebuild
		// discards it.
		addOrganizationalResourceInternal(user, group);
	}

	public void initBPMUsers() {
		// Runs only when both services are bound. The maps are cleared before the roles are
		// fetched, so if no roles arrive after all retries they stay empty and errors are logged.
		Map<String, List<String>> authenticatableUserRoles = null;
		LOGGER.debug("adding users and groups");
		if (userAccessService != null && persistenceService != null) {
			clearOrganizationalResources();
			int retry = 0;
			// retry++ < 12 allows at most 12 calls; setting retry to 12 after a successful call
			// ends the loop at once.
			while (authenticatableUserRoles == null && retry++ < 12) {
				try {
					authenticatableUserRoles = userAccessService.getAllUserAccountRoles();
					if (authenticatableUserRoles != null) {
						retry = 12;
					} else {
						LOGGER.info("wait for BPMEnging to return user account roles ...");
						Thread.sleep(10000);
					}
				} catch (Exception e) {
					LOGGER.info("wait for BPMEnging to return user account roles ...");
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e1) {
					}
				}
			}
			if (authenticatableUserRoles != null) {
				for (Map.Entry<String, List<String>> entry : authenticatableUserRoles.entrySet()) {
					if (entry.getKey() != null) {
						for (String group : entry.getValue()) {
							// Spaces are removed from group names, so "Sales Team" becomes
							// "SalesTeam". Entries whose user key is null are skipped.
							addOrganizationalResourceInternal(entry.getKey(), group.replace(" ", ""));
						}
					}
				}
				LOGGER.debug("users and groups added");
				return;
			}
		}
		LOGGER.error("unable to sync users and groups with BPM!");
		if (authenticatableUserRoles == null) {
			LOGGER.error("   NO users and groups found!");
		}
		if (userAccessService == null) {
			LOGGER.error("   BPMEngine.userAccessService not available!");
		}
		if (persistenceService == null) {
			LOGGER.error("   BPMEngine.persistenceService not available!");
		}
	}

	private void clearOrganizationalResources() {
		// Clears all four static maps, which every instance shares.
		usersByGroup.clear();
		groupsByUser.clear();
		users.clear();
		groups.clear();
	}

	private void addOrganizationalResourceInternal(String user, String group) {
		// Links both directions without duplicates. For example, user "clerk" with groups "Sales"
		// and "Audit" gives groupsByUser {clerk: [Sales, Audit]} and adds "clerk" to both group
		// lists. The check runs after both names are added, so a user and group with the same name
		// "x" logs both warnings.
		LOGGER.debug("addOrganizationalResourceInternal: user '{}', group '{}'", user, group);
		if (!usersByGroup.containsKey(group)) {
			usersByGroup.put(group, new ArrayList<String>());
		}
		ArrayList<String> usersByGroupArrayList = usersByGroup.get(group);
		if (usersByGroupArrayList != null && !usersByGroupArrayList.contains(user)) {
			usersByGroupArrayList.add(user);
		}

		if (!groupsByUser.containsKey(user)) {
			groupsByUser.put(user, new ArrayList<String>());
		}
		ArrayList<String> groupsByUserArrayList = groupsByUser.get(user);
		if (groupsByUserArrayList != null && !groupsByUserArrayList.contains(group)) {
			groupsByUserArrayList.add(group);
		}

		if (!users.containsKey(user)) {
			users.put(user, new User(user));
		}
		if (!groups.containsKey(group)) {
			groups.put(group, new Group(group));
		}
		
		if (groups.containsKey(user)) {
			LOGGER.error("\nATTENTION! a group with username '{}' exists!\nPlease ensure distinct user and group names!\nBPM will not work properly!\n", user);
		}
		if (users.containsKey(group)) {
			LOGGER.error("\nATTENTION! a user with groupname '{}' exists!\nPlease ensure distinct user and group names!\nBPM will not work properly!\n", group);
		}
	}

	public String getResourceName(String processId) {
		String resourceName = null;

		IBlipBPMFunctionProvider blip = getBlipFunctionProvider(processId);
		if (blip == null) {
			LOGGER.error("no such process id {} found", processId);
		} else {
			// For a provider in bundle "my.bundle" whose resource is "Order.bpmn", the result is
			// "platform:/plugin/my.bundle/Order.bpmn"; an unknown id returns null.
			resourceName = "platform:/plugin/" + FrameworkUtil.getBundle(blip.getClass()).getSymbolicName() + "/"
					+ blip.getBpmns().get(processId).getResourceName();
		}
		return resourceName;
	}

	/**
	 * Rebuilds the user and group maps on the caller's thread, which can block while user roles
	 * are unavailable.
	 */
	@Override
	public void complexDataContainerChanged() {
		initBPMUsers();
	}

	/**
	 * Does nothing before initialize or when TaskService creation failed; an object that is not a
	 * TaskEventListener causes a ClassCastException.
	 */
	@Override
	public void addTaskEventListener(Object listener) {
		if (taskService != null) {
			taskService.addEventListener((TaskEventListener) listener);
		}
	}

	@Override
	public void removeTaskEventListener(Object listener) {
		if (taskService != null) {
			taskService.removeEventListener((TaskEventListener) listener);
		}
	}

	/**
	 * The static set makes the listener reach sessions created later by reCreateKnowledgeSession,
	 * and the running session gets it at once when it exists.
	 */
	@Override
	public void addProcessEventListener(Object listener) {
		processEventListeners.add((ProcessEventListener) listener);
		if (knowledgeSession != null) {
			knowledgeSession.addEventListener((ProcessEventListener) listener);
		}
	}

	@Override
	public void removeProcessEventListener(Object listener) {
		// Removes the listener from the static set and from the running session; sessions already
		// created by reCreateKnowledgeSession keep it.
		processEventListeners.remove(listener);
		if (knowledgeSession != null) {
			knowledgeSession.removeEventListener((ProcessEventListener) listener);
		}
	}

	@Override
	public Object getProcessInstance(Object taskInformationObject) {
		// The argument must be a BPMTaskSummary: its session id selects which session is loaded,
		// and its process instance id selects the instance.
		StatefulKnowledgeSession ksession = reCreateKnowledgeSession(taskInformationObject);
		ProcessInstance processInstance = (ProcessInstance) ksession.getProcessInstance(((BPMTaskSummary) taskInformationObject).getProcessInstanceId());
		// The session disconnects the instance when its command ends; joining it to the session's
		// runtime again lets its variables be read and set.
		if (processInstance != null) {
			processInstance.setKnowledgeRuntime(getKnowledgeRuntime(ksession));
		}
		return processInstance;
	}

	/**
	 * Requires a WorkflowProcessInstanceImpl and stores the value in the instance's metadata map
	 * rather than among its process variables.
	 */
	@Override
	public void setProcessMetadata(Object processInstanceObject, String variable, Object value) {
		((WorkflowProcessInstanceImpl) processInstanceObject).setMetaData(variable, value);
	}

	@Override
	public Object getProcessMetadata(Object processInstanceObject, String variable) {
		return ((WorkflowProcessInstanceImpl) processInstanceObject).getMetaData().get(variable);
	}

	@Override
	public void setProcessVariable(Object processInstanceObject, String variable, Object value) {
		((WorkflowProcessInstance) processInstanceObject).setVariable(variable, value);
	}

	@Override
	public Object getProcessVariable(Object processInstanceObject, String variable) {
		return ((WorkflowProcessInstance) processInstanceObject).getVariable(variable);
	}

	@Override
	public Map<String, Object> getProcessVariables(Object processInstanceObject) {
		if (processInstanceObject != null) {
			// Returns the instance's own variable map from its variable scope. A null argument or
			// a failure gives a new empty map, so callers cannot tell an error from an instance
			// without variables.
			try {
				VariableScopeInstance variableScope = (VariableScopeInstance) ((ProcessInstance) processInstanceObject)
						.getContextInstance(VariableScope.VARIABLE_SCOPE);
				return variableScope.getVariables();
			} catch (Exception e) {
				LOGGER.error("getProcessVariables failed: ", e);
			}
		}
		return new HashMap<>();
	}

	@Override
	public Object getVariable(Object kcontext, String variable, Object defaultValue) {
		Object value = defaultValue;
		// The instanceof test also rejects a null name. defaultValue is returned only when the
		// name is null or empty, the context is not a ProcessContext, or the lookup throws; a
		// variable that is missing yields whatever the context returns.
		if (variable instanceof String && kcontext instanceof ProcessContext && !variable.isEmpty()) {
			try {
				value = ((ProcessContext) kcontext).getVariable(variable);
			} catch (Exception e) {
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				String exceptionDetails = sw.toString();
				LOGGER.error("{}", exceptionDetails);
			}
		} else if (kcontext == null) {
			LOGGER.error("getVariable {} kcontext must be instance of ProcessContext, but is <null>", variable);
		} else if (!(kcontext instanceof ProcessContext)) {
			LOGGER.error("getVariable {} kcontext must be instance of ProcessContext, but is {}", variable,
					kcontext.getClass().getCanonicalName());
		}
		return value;
	}

	@Override
	public void setVariable(Object kcontext, String variable, Object value) {
		// Uses the same guard as getVariable; a rejected call or a failure is only logged, and the
		// variable is left unchanged.
		if (variable instanceof String && kcontext instanceof ProcessContext && !variable.isEmpty()) {
			try {
				((ProcessContext) kcontext).setVariable(variable, value);
			} catch (Exception e) {
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				String exceptionDetails = sw.toString();
				LOGGER.error("{}", exceptionDetails);
			}
		} else if (kcontext == null) {
			LOGGER.error("getVariable {} kcontext must be instance of ProcessContext, but is <null>", variable);
		} else if (!(kcontext instanceof ProcessContext)) {
			LOGGER.error("getVariable {} kcontext must be instance of ProcessContext, but is {}", variable,
					kcontext.getClass().getCanonicalName());
		}
	}

	public void registerProcess(String processId) {
		// Does nothing when the id is already a compiled process in the current package builder.
		// After a rollback the new builder has no packages, so the process is added again unless
		// resourcesLoaded still holds its id.
		boolean processFound = false;
		IBlipBPMFunctionProvider blip = getBlipFunctionProvider(processId);
		if (blip == null) {
			LOGGER.error("no such process id {} found", processId);
		} else {
			for (org.drools.rule.Package pkg : packageBuilder.getPackages()) {
				for (Map.Entry<String, org.drools.definition.process.Process> ruleFlow : pkg.getRuleFlows().entrySet()) {
					org.drools.definition.process.Process process = ruleFlow.getValue();
					if (process.getId().equals(processId)) {
						processFound = true;
						break;
					}
				}
				if (processFound) {
					break;
				}
			}
			if (!processFound) {
				// Processes are enhanced with the permissions current at registration time; without a
				// user access service the enhancer applies its defaults.
				registerProcessRecursive(processId, blip, userAccessService == null ? null : userAccessService.getBlipProcessPermissions(), resourcesLoaded);
			}
		}

	}

	private void registerProcessRecursive(String processId, IBlipBPMFunctionProvider blip, IBlipProcessPermissions processPermissions, Map<String, Resource> resourcesLoaded) {
		// The id is recorded before the resource is added, so a subprocess that refers back to a
		// process already on the path stops here instead of recursing without end.
		if (resourcesLoaded.containsKey(processId)) {
			LOGGER.debug("registerProcessRecursive({},...) - process already loaded. skip it.", processId);
			return;
		}

		// Both the enhancer and the resource read the BPMN definition from the given provider;
		// subprocesses are also looked up in this same provider.
		BPMProcessEnhancer enhancer = new BPMProcessEnhancer(blip.getBpmns().get(processId), processPermissions);
		Resource resource = new CustomClassPathEnhancedResource(blip.getBpmns().get(processId), blip.getClass(),
				enhancer);
		try {
			resourcesLoaded.put(processId, resource);
			// Compile problems do not throw here; they collect in the builder and show up through
			// processHasErrors.
			knowledgeBuilder.add(resource, ResourceType.BPMN2);

			for (org.drools.rule.Package pkg : packageBuilder.getPackages()) {
				for (Map.Entry<String, org.drools.definition.process.Process> ruleFlow : pkg.getRuleFlows().entrySet()) {
					org.drools.definition.process.Process process = ruleFlow.getValue();
					if (process.getId().equals(processId)) {
						int numNodes = ((WorkflowProcessImpl) process).getNodes().length;
						for (int nodeIndex = 0; nodeIndex < numNodes; nodeIndex++) {
							Node node = ((WorkflowProcessImpl) process).getNodes()[nodeIndex];
							if (node instanceof SubProcessNode) {
								String sourceId = ((SubProcessNode) node).getProcessId();
								registerProcessRecursive(sourceId, blip, processPermissions, resourcesLoaded);
							}
							// The node name is converted by NamingConvention and used to find the
							// provider's item. Each work item node whose item is a service task
							// gets its own handler on the running session under the handler's task
							// name.
							IBlipBPMItem item = blip.getBpmns().get(processId).getBpmItemForBpmId(NamingConvention.getBpmItemRecommendedName(node.getName()));
							if (node instanceof WorkItemNode && item instanceof IBPMServiceTask) {
								ServiceTaskExecuteHandler handler = new ServiceTaskExecuteHandler(knowledgeSession, processProtocolCache, knowledgeBaseClassLoader, (IBPMServiceTask) item);
								knowledgeSession.getWorkItemManager().registerWorkItemHandler(handler.getTaskName(), handler);
							}
						}
						break;
					}
				}
			}
		} catch (Exception e) {
			// Any exception while adding or walking the process is logged and becomes a ParserError
			// at line 0, column 0. processHasErrors then reports it and the packages below are not added.
			LOGGER.error("exception while registering {}", processId, e);
			registrationErrors.add(new ParserError(e.toString(), 0, 0));
		}
		// Runs at every recursion level, including the nested ones, and each time hands all of the
		// builder's packages to the knowledge base.
		if (!processHasErrors()) {
			knowledgeBase.addKnowledgePackages(knowledgeBuilder.getKnowledgePackages());
		}

	}

	public boolean processHasErrors() {
		// Stays true until getKnowledgeBuilderErrors replaces the builder and clears the
		// registration errors.
		return knowledgeBuilder.hasErrors() || !registrationErrors.isEmpty();
	}

	public List<BPMError> getKnowledgeBuilderErrors() {
		String errResource;
		List<IBPMEngine.BPMError> bpmErrors = new ArrayList<>();
		List<KnowledgeBuilderError> errors = new ArrayList<KnowledgeBuilderError>(knowledgeBuilder.getErrors());
		errors.addAll(registrationErrors);
		for (KnowledgeBuilderError error : errors) {
			errResource = "<null>";
			if (error.getResource() != null) {
				// The resource name is the text between the first two single quotes of the
				// resource's string form; for example, "res 'a.bpmn' x" gives "a.bpmn". Errors
				// without a resource, such as the registration errors, get "<null>".
				errResource = error.getResource().toString().split("'")[1];
			}
			BPMError bpmError = new IBPMEngine.BPMError(errResource, error.getLines(), error.getSeverity().ordinal(),
					error.getMessage());
			bpmErrors.add(bpmError);

		}
		if (!bpmErrors.isEmpty()) {
			// Reading the errors rolls the failed registration back: a new builder keeps none of
			// its errors or packages (the old one's compiler would report them again), and the ids
			// that did not reach the knowledge base can be registered again.
			knowledgeBuilder = knowledgeBuilderFactoryService.newKnowledgeBuilder(knowledgeBuilderConfiguration);
			packageBuilder = ((KnowledgeBuilderImpl) knowledgeBuilder).getPackageBuilder();
			registrationErrors.clear();
			// Keeps only the ids whose process already reached the knowledge base. For example, if
			// subprocess "B" was added by its nested call before parent "A" failed, "B" stays
			// recorded and "A" can be registered again.
			resourcesLoaded.keySet().removeIf(processId -> knowledgeBase.getProcess(processId) == null);
		}
		return bpmErrors;
	}

	public boolean isLoggerUsed() {
		return loggerUsed;
	}

	public void setLoggerUsed(boolean loggerUsed) {
		// Turning the logger on derives the log path from the FILE appender in the logback
		// configuration. The flag is stored even when no logger could be opened because the
		// property or the appender is missing.
		if (this.loggerUsed != loggerUsed ) {
			if (loggerUsed) {
				String logbackConfig = System.getProperty("logback.configurationFile");
				if (logbackConfig != null) {
					String logfilePath = getLogbackFile(logbackConfig);
					if (logfilePath != null) {
						String last = Path.forWindows(logfilePath).lastSegment();
						// Replaces the last path segment, so "C:\logs\app.log" becomes
						// "C:\logs\bpmEngine"; Path.forWindows accepts both slash styles. The
						// logger flushes on a background thread with an interval of 1000.
						logfilePath = logfilePath.replace(last, "bpmEngine");
						knowledgeLogger = KnowledgeRuntimeLoggerFactory
								.newThreadedFileLogger(knowledgeSession, logfilePath, 1000);
					}
				}
			} else if (knowledgeLogger != null) {
				knowledgeLogger.close();
				knowledgeLogger = null;

			}
		}
		this.loggerUsed = loggerUsed;
	}

	private String getLogbackFile(String logbackConfig) {
		
		// External general and parameter entities and external DTD loading are switched off before
		// the logback configuration is parsed.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The property value is parsed as a URI. The method returns the text of the first file
			// child of the first appender named "FILE", case-insensitive, or null when there is no
			// such element or parsing fails.
			Document doc = builder.parse(logbackConfig);
			NodeList appenderNodes = doc.getElementsByTagName("appender");
			for (int i = 0; i < appenderNodes.getLength(); i++) {
				org.w3c.dom.Node appenderNode = appenderNodes.item(i);
				if (appenderNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE && appenderNode.hasAttributes()) {
					NamedNodeMap nodeMap = appenderNode.getAttributes();
					for (int j = 0; j < nodeMap.getLength(); j++) {
						org.w3c.dom.Node node = nodeMap.item(j);
						if ("name".equalsIgnoreCase(node.getNodeName())) {
							if ("FILE".equalsIgnoreCase(node.getNodeValue())) {
								NodeList fileNodes = appenderNode.getChildNodes();
								for (int k = 0; k < fileNodes.getLength(); k++) {
									org.w3c.dom.Node fileNode = fileNodes.item(k);
									if (fileNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
										if ("file".equalsIgnoreCase(fileNode.getNodeName())) {
											if (fileNode.hasChildNodes()) {
												return fileNode.getChildNodes().item(0).getNodeValue();
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (ParserConfigurationException | SAXException | IOException e) {
			LOGGER.error("error reading logback configuration file from {}", logbackConfig);
		}
		return null;
	}

}
