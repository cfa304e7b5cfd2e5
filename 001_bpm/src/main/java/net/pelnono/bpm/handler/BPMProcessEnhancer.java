/*
 * Rewrites a jBPM RuleFlowProcess definition so that it calls into a generated function group
 * class, using the model data in the start info. enhanceProcess first adds the process imports,
 * function imports and variables, then visits each node and changes it by node type: split
 * constraints, in/out mappings, work parameters, terminate flags, and entry, exit or script
 * actions of the form "Cls.fn(kcontext);". enhanceProcessVariables fills the three data-type
 * fields, and enhanceWorkItemNode later reads them. This makes the order of steps in
 * enhanceProcess binding, and the fields are overwritten each time a process is enhanced.
 */
package net.pelnono.bpm.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.drools.definition.process.Connection;
import org.drools.definition.process.Node;
import org.drools.process.core.ParameterDefinition;
import org.drools.process.core.Work;
import org.drools.process.core.datatype.DataType;
import org.drools.process.core.datatype.impl.type.ObjectDataType;
import org.drools.process.core.datatype.impl.type.StringDataType;
import org.drools.process.core.impl.ParameterDefinitionImpl;
import org.eclipse.osbp.bpm.BPMCallActivity;
import org.eclipse.osbp.bpm.BPMEndEvent;
import org.eclipse.osbp.bpm.BPMScriptTask;
import org.eclipse.osbp.bpm.BPMSplitGateway;
import org.eclipse.osbp.bpm.NamingConvention;
import org.eclipse.osbp.bpm.api.IBPMServiceTask;
import org.eclipse.osbp.bpm.api.IBlipBPMItem;
import org.eclipse.osbp.bpm.api.IBlipBPMOutgoing;
import org.eclipse.osbp.bpm.api.IBlipBPMProcessProtocol;
import org.eclipse.osbp.bpm.api.IBlipBPMStartInfo;
import org.eclipse.osbp.bpm.api.IBlipBPMUserTask;
import org.eclipse.osbp.ui.api.useraccess.IBlipProcessPermissions;
import org.jbpm.compiler.IProcessEnhancer;
import org.jbpm.process.core.context.variable.Variable;
import org.jbpm.ruleflow.core.RuleFlowProcess;
import org.jbpm.workflow.core.Constraint;
import org.jbpm.workflow.core.DroolsAction;
import org.jbpm.workflow.core.impl.ConstraintImpl;
import org.jbpm.workflow.core.impl.DroolsConsequenceAction;
import org.jbpm.workflow.core.node.ActionNode;
import org.jbpm.workflow.core.node.EndNode;
import org.jbpm.workflow.core.node.HumanTaskNode;
import org.jbpm.workflow.core.node.Join;
import org.jbpm.workflow.core.node.Split;
import org.jbpm.workflow.core.node.StartNode;
import org.jbpm.workflow.core.node.SubProcessNode;
import org.jbpm.workflow.core.node.WorkItemNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process enhancer that copies settings from the model (start info) and from role permissions into
 * a compiled process before it runs.
 */
@SuppressWarnings("restriction")
public class BPMProcessEnhancer implements IProcessEnhancer {
	private static Logger log = LoggerFactory.getLogger(BPMProcessEnhancer.class);
	private final IBlipBPMStartInfo startInfo;
	private final IBlipProcessPermissions blipProcessPermissions;
	/**
	 * These hold the variable data types of the process currently being enhanced; they stay null
	 * until enhanceProcess has run enhanceProcessVariables.
	 */
	private ObjectDataType protocolDataType;
	private StringDataType stringDataType;
	private ObjectDataType workloadDtoDataType;

	/**
	 * When no permissions object is passed, the default instance takes its place, so
	 * enhanceHumanTaskNode can query roles without a null check.
	 */
	public BPMProcessEnhancer(IBlipBPMStartInfo startInfo, IBlipProcessPermissions blipProcessPermissions) {
		this.startInfo = startInfo;
		if (blipProcessPermissions == null) {
			this.blipProcessPermissions = DefaultBlipProcessPermissions.INSTANCE;
		} else {
			this.blipProcessPermissions = blipProcessPermissions;
		}
	}

	@Override
	public void enhanceProcess(org.drools.definition.process.Process basicProcess) {
		if (basicProcess instanceof RuleFlowProcess) {
			RuleFlowProcess process = (RuleFlowProcess) basicProcess;

			String workloadDtoFqn = startInfo.getWorkloadDtoFqn();
			String functionGroupFqn = startInfo.getFunctionGroupFqn();
			// A null function group becomes "", which splits to a single empty token. The class
			// name is then "" and the generated calls start with ".". For "a.b.Fg" the tokens are
			// a, b, Fg, so functionGroupCls is "Fg".
			if (functionGroupFqn == null) {
				functionGroupFqn = "";
			}
			String[] tokens = functionGroupFqn.split("\\.");
			String functionGroupCls = tokens[tokens.length - 1];

			// Variables must be enhanced before the node loop, because enhanceWorkItemNode builds
			// its parameter definitions from the data-type fields set there.
			enhanceProcessImports(process, workloadDtoFqn, functionGroupFqn);
			enhanceProcessFunctionImports(process, functionGroupFqn);
			enhanceProcessVariables(process, workloadDtoFqn);
			for (Node node : process.getNodes()) {
				if (node instanceof HumanTaskNode) {
					enhanceHumanTaskNode(process, (HumanTaskNode) node, functionGroupCls);
					continue;
				}
				if (node instanceof ActionNode) {
					enhanceActionNode(process, (ActionNode) node, functionGroupCls);
					continue;
				}
				if (node instanceof Split) {
					enhanceSplitGateway(process, functionGroupCls, (Split) node);
					continue;
				}
				// Join and StartNode are left as they are, and so is any node type that is not
				// tested here.
				if (node instanceof Join) {
					continue;
				}
				if (node instanceof SubProcessNode) {
					enhanceSubProcessNode(process, functionGroupCls, (SubProcessNode) node);
					continue;
				}
				if (node instanceof StartNode) {
					continue;
				}
				if (node instanceof EndNode) {
					enhanceEndNode(process, (EndNode) node);
					continue;
				}
				if (node instanceof WorkItemNode) {
					enhanceWorkItemNode(process, (WorkItemNode) node, functionGroupCls);
					continue;
				}
			}
		}
	}

	/**
	 * Each outgoing branch of a model split gateway is matched to the DROOLS_DEFAULT connection
	 * whose "UniqueId" metadata equals the branch's bpm id. The matched constraint becomes MVEL
	 * code that returns the branch's test function. For class Fg and test isOk it reads "return
	 * Fg.isOk(kcontext);". An existing constraint is changed in place; a new one has to be
	 * registered with setConstraint.
	 */
	private void enhanceSplitGateway(RuleFlowProcess process, String functionGroupCls, Split split) {
		String name = NamingConvention.getBpmItemRecommendedName(split.getName());
		IBlipBPMItem bpmItem = startInfo.getBpmItemForBpmId(name);
		if (bpmItem instanceof BPMSplitGateway) {
			for (IBlipBPMOutgoing outgoing : ((BPMSplitGateway) bpmItem).getOutgoings()) {
				// The connection list is fetched again for every outgoing branch, and each
				// connection is compared against it.
				List<Connection> connections = split.getOutgoingConnections("DROOLS_DEFAULT");
				for (Connection connection : connections) {
					if (connection.getMetaData("UniqueId").equals(outgoing.getBpmId())) {
						boolean modify = true;
						Constraint constraint = split.getConstraint(connection);
						if (constraint == null) {
							constraint = new ConstraintImpl();
							modify = false;
						}
						constraint.setName(outgoing.getBlipId());
						constraint.setType("code");
						constraint.setDialect("mvel");
						constraint.setDefault(false);
						constraint.setPriority(outgoing.getPriority());
						constraint.setConstraint("return " + functionGroupCls + "." + outgoing.getTestFunction() + "(kcontext);");
						if (modify) {
							log.debug(process.getId() + " " + constraint.getName() + ": modify constraint " + constraint.getPriority() + " " + constraint.getDialect() + " " + constraint.getConstraint());
						} else {
							split.setConstraint(connection, constraint);
							log.debug(process.getId() + " " + constraint.getName() + ": add constraint " + constraint.getPriority() + " " + constraint.getDialect() + " " + constraint.getConstraint());
						}
					}
				}
			}
		}
	}

	/**
	 * Adds the workload DTO and function group names as plain imports when they are non-empty and
	 * not yet listed. The list is written back only if something was added, which covers a process
	 * that started with a null list.
	 */
	private void enhanceProcessImports(RuleFlowProcess process, String workloadDtoFqn, String functionGroupFqn) {
		boolean modified = false;
		List<String> imports = process.getImports();
		if (imports == null) {
			imports = new ArrayList<String>();
		}
		modified |= addItem(process, "imports", imports, workloadDtoFqn, "");
		modified |= addItem(process, "imports", imports, functionGroupFqn, "");
		if (modified) {
			process.setImports(imports);
		}
	}

	/**
	 * Function imports take a ".*" suffix, so "a.b.Fg" is added as "a.b.Fg.*" and its functions
	 * can be called unqualified.
	 */
	private void enhanceProcessFunctionImports(RuleFlowProcess process, String functionGroupFqn) {
		boolean modified = false;
		List<String> functions = process.getFunctionImports();
		if (functions == null) {
			functions = new ArrayList<String>();
		}
		modified |= addItem(process, "function imports", functions, functionGroupFqn, ".*");
		if (modified) {
			process.setFunctionImports(functions);
		}
	}

	/**
	 * The protocol and string types are always created. The DTO type is created only for a
	 * non-empty FQN. processProtocol is always added. With a non-null FQN, processWorkloadDtoFQN
	 * is added too. processWorkloadDto is added only when its type exists, because addVariable
	 * skips a null type, so an empty FQN yields the FQN variable but no DTO variable.
	 */
	private void enhanceProcessVariables(RuleFlowProcess process, String workloadDtoFqn) {
		this.protocolDataType = new ObjectDataType(IBlipBPMProcessProtocol.class.getCanonicalName());
		this.stringDataType = new StringDataType();
		this.workloadDtoDataType = null;
		if (workloadDtoFqn != null && !workloadDtoFqn.isEmpty()) {
			this.workloadDtoDataType = new ObjectDataType(workloadDtoFqn);
		}
		boolean modified = false;
		List<Variable> variables = process.getVariableScope().getVariables();
		modified |= addVariable(process, variables, "processProtocol", this.protocolDataType);
		if (workloadDtoFqn != null) {
			modified |= addVariable(process, variables, "processWorkloadDtoFQN", this.stringDataType);
			modified |= addVariable(process, variables, "processWorkloadDto", this.workloadDtoDataType);
		}
		if (modified) {
			process.getVariableScope().setVariables(variables);
		}
	}

	/**
	 * Process variables mapped under the same name into and out of human task, sub-process and
	 * work item nodes. A mapping already present for a name is kept.
	 */
	static final String[] inOutMappings = { "processProtocol", "processWorkloadDtoFQN", "processWorkloadDto" };

	/**
	 * Sets GroupId to the executable roles joined with commas, so ["a","b"] gives "a,b", and sets
	 * Locale to "en-US". It then adds the same-name mappings and, if the model has a user task,
	 * rebuilds the entry and exit actions.
	 */
	private void enhanceHumanTaskNode(RuleFlowProcess process, HumanTaskNode humantask, String functionGroupCls) {
		String processName = NamingConvention.getBpmItemRecommendedName(process.getId());
		String humanTaskName = NamingConvention.getBpmItemRecommendedName(humantask.getName());
		IBlipBPMUserTask bpmUserTask = startInfo.getBpmHumanTaskForBpmId(humanTaskName);
		List<String> roles = blipProcessPermissions.getHumanTaskExecutableRoles(processName, humanTaskName);
		modifyWorkParameter(process, humantask, "GroupId", String.join(",", roles));
		modifyWorkParameter(process, humantask, "Locale", "en-US");
		for (String variable : inOutMappings) {
			if (!humantask.getInMappings().containsKey(variable)) {
				humantask.addInMapping(variable, variable);
				log.debug(process.getId() + " " + humantask.getName() + ": add in-mapping " + variable);
			}
			if (!humantask.getOutMappings().containsKey(variable)) {
				humantask.addOutMapping(variable, variable);
				log.debug(process.getId() + " " + humantask.getName() + ": add out-mapping " + variable);
			}
		}
		if (bpmUserTask != null) {
			// The entry call is appended to any onEntry actions already present, while the exit
			// branch below clears the list before adding its call.
			List<DroolsAction> actions = humantask.getActions("onEntry");
			if (actions == null) {
				actions = new ArrayList<DroolsAction>();
			}
			String function = bpmUserTask.getOnEntryFunction();
			if (function != null) {
				function = functionGroupCls + "." + function + "(kcontext);";
				actions.add(new DroolsConsequenceAction("java", function));
			} else {
				// With no entry function in the model, the onEntry actions are set to null, which
				// removes all of them.
				actions = null;
			}
			humantask.setActions("onEntry", actions);
			log.debug(process.getId() + " " + humantask.getName() + ": modify on entry " + function);

			function = bpmUserTask.getOnExitFunction();
			if (function != null) {
				function = functionGroupCls + "." + function + "(kcontext);";
				actions = humantask.getActions("onExit");
				if (actions == null) {
					actions = new ArrayList<DroolsAction>();
				} else {
					actions.clear();
				}
				actions.add(new DroolsConsequenceAction("java", function));
			} else {
				actions = null;
			}
			humantask.setActions("onExit", actions);
			log.debug(process.getId() + " " + humantask.getName() + ": modify on exit " + function);
		}
	}

	/**
	 * Adds the same-name mappings to a call activity. When the model item is a BPMCallActivity,
	 * the onEntry and onExit lists are each replaced by a single function call, or set to null if
	 * the model gives no function.
	 */
	private void enhanceSubProcessNode(RuleFlowProcess process, String functionGroupCls, SubProcessNode subProcess) {
		String subProcessName = NamingConvention.getBpmItemRecommendedName(subProcess.getName());
		IBlipBPMItem bpmItem = startInfo.getBpmItemForBpmId(subProcessName);
		BPMCallActivity bpmCallActivity = (bpmItem instanceof BPMCallActivity) ? (BPMCallActivity) bpmItem : null;
		for (String variable : inOutMappings) {
			if (!subProcess.getInMappings().containsKey(variable)) {
				subProcess.addInMapping(variable, variable);
				log.debug(process.getId() + " " + subProcess.getName() + ": add in-mapping " + variable);
			}
			if (!subProcess.getOutMappings().containsKey(variable)) {
				subProcess.addOutMapping(variable, variable);
				log.debug(process.getId() + " " + subProcess.getName() + ": add out-mapping " + variable);
			}
		}
		// Mappings are added even when the model has no call activity for this name, but actions
		// are changed only when it does.
		if (bpmCallActivity != null) {
			String function = bpmCallActivity.getOnEntryFunction();
			List<DroolsAction> actions = null;
			if (function != null) {
				function = functionGroupCls + "." + function + "(kcontext);";
				actions = subProcess.getActions("onEntry");
				if (actions == null) {
					actions = new ArrayList<DroolsAction>();
				} else {
					actions.clear();
				}
				actions.add(new DroolsConsequenceAction("java", function));
			}
			subProcess.setActions("onEntry", actions);
			log.debug(process.getId() + " " + subProcess.getName() + ": modify on entry " + function);

			function = bpmCallActivity.getOnExitFunction();
			if (function != null) {
				function = functionGroupCls + "." + function + "(kcontext);";
				actions = subProcess.getActions("onExit");
				if (actions == null) {
					actions = new ArrayList<DroolsAction>();
				} else {
					actions.clear();
				}
				actions.add(new DroolsConsequenceAction("java", function));
			} else {
				actions = null;
			}
			subProcess.setActions("onExit", actions);
			log.debug(process.getId() + " " + subProcess.getName() + ": modify on exit " + function);
		}
	}

	/**
	 * Adds the same-name mappings, then replaces the work's parameter definitions and parameters
	 * entirely. Protocol and FQN parameters are always defined; the DTO parameter only when a DTO
	 * type exists. All values start as null and are filled through the in-mappings.
	 */
	private void enhanceWorkItemNode(RuleFlowProcess process, WorkItemNode workItem, String functionGroupCls) {
		String workItemName = NamingConvention.getBpmItemRecommendedName(workItem.getName());
		IBlipBPMItem bpmWorkItem = startInfo.getBpmItemForBpmId(workItemName);
		for (String variable : inOutMappings) {
			if (!workItem.getInMappings().containsKey(variable)) {
				workItem.addInMapping(variable, variable);
				log.debug(process.getId() + " " + workItem.getName() + ": add in-mapping " + variable);
			}
			if (!workItem.getOutMappings().containsKey(variable)) {
				workItem.addOutMapping(variable, variable);
				log.debug(process.getId() + " " + workItem.getName() + ": add out-mapping " + variable);
			}
		}
		// New collections replace whatever the work held before, so parameters defined elsewhere
		// are dropped.
		Set<ParameterDefinition> parameterDefinitions = new HashSet<ParameterDefinition>();
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameterDefinitions.add(new ParameterDefinitionImpl("processProtocol", this.protocolDataType));
		parameters.put("processProtocol", null);
		parameterDefinitions.add(new ParameterDefinitionImpl("processWorkloadDtoFQN", this.stringDataType));
		parameters.put("processWorkloadDtoFQN", null);
		if (this.workloadDtoDataType != null) {
			parameterDefinitions.add(new ParameterDefinitionImpl("processWorkloadDto", this.workloadDtoDataType));
			parameters.put("processWorkloadDto", null);
		}
		workItem.getWork().setParameterDefinitions(parameterDefinitions);
		workItem.getWork().setParameters(parameters);
		// Only service tasks from the model get entry and exit actions. Other work items keep
		// theirs.
		if (bpmWorkItem instanceof IBPMServiceTask) {
			String function = ((IBPMServiceTask) bpmWorkItem).getOnEntryFunction();
			List<DroolsAction> actions = null;
			if (function != null) {
				function = functionGroupCls + "." + function + "(kcontext);";
				actions = workItem.getActions("onEntry");
				if (actions == null) {
					actions = new ArrayList<DroolsAction>();
				} else {
					actions.clear();
				}
				actions.add(new DroolsConsequenceAction("java", function));
			}
			workItem.setActions("onEntry", actions);
			log.debug(process.getId() + " " + workItem.getName() + ": modify on entry " + function);

			function = ((IBPMServiceTask) bpmWorkItem).getOnExitFunction();
			if (function != null) {
				function = functionGroupCls + "." + function + "(kcontext);";
				actions = workItem.getActions("onExit");
				if (actions == null) {
					actions = new ArrayList<DroolsAction>();
				} else {
					actions.clear();
				}
				actions.add(new DroolsConsequenceAction("java", function));
			} else {
				actions = null;
			}
			workItem.setActions("onExit", actions);
			log.debug(process.getId() + " " + workItem.getName() + ": modify on exit " + function);
		}
	}

	/**
	 * A script task whose model gives a function has its action replaced by that call. A script
	 * task with no function, or a node with no matching script task, keeps its current action.
	 */
	private void enhanceActionNode(RuleFlowProcess process, ActionNode action, String functionGroupCls) {
		String name = NamingConvention.getBpmItemRecommendedName(action.getName());
		IBlipBPMItem bpmItem = startInfo.getBpmItemForBpmId(name);
		if (bpmItem instanceof BPMScriptTask) {
			BPMScriptTask script = (BPMScriptTask) bpmItem;
			String function = script.getFunction();
			if (function == null) {
				return;
			}
			action.setAction(new DroolsConsequenceAction("java", functionGroupCls + "." + function + "(kcontext);"));
			log.debug(process.getId() + " " + action.getName() + ": modify action " + function);
		}
	}
	
	/**
	 * The terminate flag is copied from the model's end event. End nodes with no matching model
	 * item keep their current setting.
	 */
	private void enhanceEndNode(RuleFlowProcess process, EndNode endNode) {
		String name = NamingConvention.getBpmItemRecommendedName(endNode.getName());
		IBlipBPMItem bpmItem = startInfo.getBpmItemForBpmId(name);
		if (bpmItem instanceof BPMEndEvent) {
			boolean terminateProcess = ((BPMEndEvent) bpmItem).isTerminatesProcess();
			endNode.setTerminate(terminateProcess);
			log.debug(process.getId() + " " + endNode.getName() + ": modify terminate process=" + terminateProcess);
		}		
	}

	/**
	 * The parameter is written, and a log line emitted, only when the new value differs from the
	 * current one. value must be non-null, since equals is called on it.
	 */
	private void modifyWorkParameter(RuleFlowProcess process, HumanTaskNode humantask, String parameter, String value) {
		Work work = humantask.getWork();
		if (!value.equals(work.getParameter(parameter))) {
			work.setParameter(parameter, value);
			log.debug(process.getId() + " " + humantask.getName() + ": set " + parameter + "=" + value);
		}
	}

	/**
	 * Linear search by exact name. It returns the first match, or null if none exists.
	 */
	private Variable findVariable(List<Variable> variables, String name) {
		for (Variable variable : variables) {
			if (variable.getName().equals(name)) {
				return variable;
			}
		}
		return null;
	}

	/**
	 * Returns true only when it actually added a variable. A null data type, or a name already
	 * present, leaves the list unchanged.
	 */
	private boolean addVariable(RuleFlowProcess process, List<Variable> variables, String name, DataType dataType) {
		if (dataType != null && findVariable(variables, name) == null) {
			Variable variable = new Variable();
			variable.setName(name);
			variable.setType(dataType);
			variables.add(variable);
			log.debug(process.getId() + " variables: add " + name);
			return true;
		}
		return false;
	}

	/**
	 * Null or empty items are skipped. The duplicate check compares the item with its postfix, the
	 * same form in which it is stored.
	 */
	private boolean addItem(RuleFlowProcess process, String listname, List<String> items, String item, String postfix) {
		if (item != null && !item.isEmpty()) {
			if (!items.contains(item + postfix)) {
				items.add(item + postfix);
				log.debug(process.getId() + " " + listname + ": add " + item + postfix);
				return true;
			}
		}
		return false;
	}
}
