/*
 * Builds a small rule-flow process by hand, one node of each kind, and runs BPMProcessEnhancer
 * over it. The start info carries items named like the nodes, and the human task "Other" has no
 * item, which shows what every human task gets regardless. The tests read back what the enhancer
 * wrote: work parameters, in and out mappings, entry and exit actions that call the simple class
 * name Fg with kcontext, the split constraint, end-node termination, and the process imports and
 * variables. JUnit creates a fresh instance for each test, and the Before method wires the nodes
 * up again.
 */
package net.pelnono.bpm.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.drools.process.core.impl.WorkImpl;
import org.eclipse.osbp.bpm.BPMCallActivity;
import org.eclipse.osbp.bpm.BPMEndEvent;
import org.eclipse.osbp.bpm.BPMOutgoing;
import org.eclipse.osbp.bpm.BPMScriptTask;
import org.eclipse.osbp.bpm.BPMServiceTask;
import org.eclipse.osbp.bpm.BPMSplitGateway;
import org.eclipse.osbp.bpm.BPMUserTask;
import org.eclipse.osbp.bpm.BlipBPMStartInfo;
import org.eclipse.osbp.bpm.api.ServiceExecutionMode;
import org.eclipse.osbp.bpm.api.ServiceImplementation;
import org.jbpm.ruleflow.core.RuleFlowProcess;
import org.jbpm.workflow.core.Constraint;
import org.jbpm.workflow.core.DroolsAction;
import org.jbpm.workflow.core.impl.ConnectionImpl;
import org.jbpm.workflow.core.impl.DroolsConsequenceAction;
import org.jbpm.workflow.core.impl.NodeImpl;
import org.jbpm.workflow.core.node.ActionNode;
import org.jbpm.workflow.core.node.EndNode;
import org.jbpm.workflow.core.node.HumanTaskNode;
import org.jbpm.workflow.core.node.Split;
import org.jbpm.workflow.core.node.SubProcessNode;
import org.jbpm.workflow.core.node.WorkItemNode;
import org.junit.Before;
import org.junit.Test;

public class BPMProcessEnhancerTest {
	/**
	 * The three process variables that the enhancer declares and maps into and out of the nodes.
	 */
	private static final List<String> MAPPED = Arrays.asList("processProtocol", "processWorkloadDtoFQN", "processWorkloadDto");

	private final RuleFlowProcess process = new RuleFlowProcess();
	private final HumanTaskNode approve = new HumanTaskNode();
	private final HumanTaskNode other = new HumanTaskNode();
	private final WorkItemNode record = new WorkItemNode();
	private final Split check = new Split(Split.TYPE_XOR);
	private final SubProcessNode ship = new SubProcessNode();
	private final ActionNode prepare = new ActionNode();
	private final EndNode done = new EndNode();
	/**
	 * The start info names the DTO class a.Dto and the function class a.b.Fg. Each item's function
	 * names (enter and leave, in, isOpen, begin, prepare) become calls on Fg, and the end event
	 * carries terminate = true.
	 */
	private final BPMProcessEnhancer enhancer = new BPMProcessEnhancer(new BlipBPMStartInfo("p.bpmn2", "a.Dto", "a.b.Fg",
			new BPMUserTask("approve", "Approve", "enter", "leave"),
			new BPMServiceTask("record", "Record", "in", null, ServiceImplementation.FUNCTION_LIBRARY,
					ServiceExecutionMode.SYNC, 0, "a.Lib", "record"),
			new BPMSplitGateway("check", "Check", new BPMOutgoing("open", "Open", 3, "isOpen")),
			new BPMCallActivity("ship", "Ship", "begin", null), new BPMScriptTask("prepare", "Prepare", "prepare"),
			new BPMEndEvent("done", "Done", true)), null);

	@Before
	public void buildProcess() {
		process.setId("p");
		long id = 1;
		// Nodes are given ids 1 to 7 in this order, so each node has a distinct id before it is
		// added to the process.
		for (NodeImpl node : new NodeImpl[] { approve, other, record, check, ship, prepare, done }) {
			node.setId(id++);
			process.addNode(node);
		}
		approve.setName("Approve");
		other.setName("Other");
		record.setName("Record");
		check.setName("Check");
		ship.setName("Ship");
		prepare.setName("Prepare");
		done.setName("Done");
		// The three work nodes get empty Work objects for the enhancer to fill with parameters.
		approve.setWork(new WorkImpl());
		other.setWork(new WorkImpl());
		record.setWork(new WorkImpl());
		// Constructing the connection links check to done; its UniqueId "Open" equals the name of
		// the gateway's outgoing item.
		new ConnectionImpl(check, "DROOLS_DEFAULT", done, "DROOLS_DEFAULT").setMetaData("UniqueId", "Open");
		// The script and the subprocess start with an "old();" action, so the tests can see it
		// replaced; the subprocess's old onExit disappears because its call activity names no exit
		// function.
		prepare.setAction(new DroolsConsequenceAction("java", "old();"));
		ship.setActions("onExit", Arrays.asList(new DroolsAction[] { new DroolsConsequenceAction("java", "old();") }));
	}

	/**
	 * Returns the code text of an action, assuming it is a DroolsConsequenceAction.
	 */
	private static String consequence(DroolsAction action) {
		return ((DroolsConsequenceAction) action).getConsequence();
	}

	@Test
	public void humanTasksGetGroupLocaleAndMappingsAndTheActionsOfTheirUserTask() {
		enhancer.enhanceProcess(process);
		for (HumanTaskNode node : new HumanTaskNode[] { approve, other }) {
			// Both human tasks, whether or not an item matches them, get the group "Users", the
			// locale "en-US" and in and out mappings for all three variables.
			assertEquals("Users", node.getWork().getParameter("GroupId"));
			assertEquals("en-US", node.getWork().getParameter("Locale"));
			assertTrue(node.getInMappings().keySet().containsAll(MAPPED) && node.getOutMappings().keySet().containsAll(MAPPED));
		}
		// A function name becomes a static call on the class's simple name with kcontext: "enter"
		// gives "Fg.enter(kcontext);".
		assertEquals("Fg.enter(kcontext);", consequence(approve.getActions("onEntry").get(0)));
		assertEquals("Fg.leave(kcontext);", consequence(approve.getActions("onExit").get(0)));
		// A node without an item gets no entry action list at all.
		assertNull(other.getActions("onEntry"));
	}

	@Test
	public void serviceTasksGetTheMappedParametersAndTheirActions() {
		enhancer.enhanceProcess(process);
		// The work parameters hold exactly the three mapped variables and nothing else.
		assertEquals(MAPPED.size(), record.getWork().getParameters().size());
		assertTrue(record.getWork().getParameters().keySet().containsAll(MAPPED));
		assertEquals("Fg.in(kcontext);", consequence(record.getActions("onEntry").get(0)));
		// A null exit function leaves onExit unset (null), not an empty list.
		assertNull(record.getActions("onExit"));
		assertTrue(record.getInMappings().keySet().containsAll(MAPPED));
	}

	@Test
	public void gatewaysScriptsSubprocessesAndEndEventsFollowTheirItems() {
		enhancer.enhanceProcess(process);
		// The constraint on the check-to-done connection takes the outgoing item's id as its name,
		// the mvel dialect, the item's priority 3, and a return of the item's function call.
		Constraint constraint = check.getConstraint(check.getDefaultOutgoingConnections().get(0));
		assertEquals("open mvel 3 return Fg.isOpen(kcontext);", constraint.getName() + " " + constraint.getDialect() + " "
				+ constraint.getPriority() + " " + constraint.getConstraint());
		assertEquals("Fg.prepare(kcontext);", consequence(prepare.getAction()));
		assertEquals("Fg.begin(kcontext);", consequence(ship.getActions("onEntry").get(0)));
		assertNull(ship.getActions("onExit"));
		// The subprocess maps the three variables back out to the calling process.
		assertTrue(ship.getOutMappings().keySet().containsAll(MAPPED));
		assertTrue(done.isTerminate());
	}

	@Test
	public void importsAndVariablesAreAddedOnce() {
		enhancer.enhanceProcess(process);
		// After enhancing twice there are still two imports, one function import a.b.Fg.* and
		// three variables.
		enhancer.enhanceProcess(process);
		assertEquals(Arrays.asList("a.Dto", "a.b.Fg"), process.getImports());
		assertEquals(Arrays.asList("a.b.Fg.*"), process.getFunctionImports());
		assertEquals(3, process.getVariableScope().getVariables().size());
		assertFalse(process.getVariableScope().findVariable("processWorkloadDto") == null);
	}
}
