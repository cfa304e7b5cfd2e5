/*
 * Checks how the protocol cache keys protocols by process instance id: lookup, eviction, a
 * subprocess writing into its parent's protocol, refusing ids that cannot be tied to a protocol,
 * merging one protocol into another, and picking a free millisecond key for each new line.
 * Contexts are built from java.lang.reflect.Proxy objects, so a real process instance with a name,
 * an id and a parent id can be passed without a running engine.
 */
package net.pelnono.bpm.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;

import org.drools.runtime.process.NodeInstance;
import org.drools.runtime.process.ProcessContext;
import org.eclipse.osbp.bpm.api.IBlipBPMProcessProtocol;
import org.jbpm.ruleflow.core.RuleFlowProcess;
import org.jbpm.ruleflow.instance.RuleFlowProcessInstance;
import org.junit.Test;

public class BlipBPMProcessProtocolCacheTest {
	private final BlipBPMProcessProtocolCache cache = new BlipBPMProcessProtocolCache();

	/** The context of a node "Ship" in process instance id, called from the instance parentId. */
	private static ProcessContext context(long id, long parentId) {
		RuleFlowProcess process = new RuleFlowProcess();
		process.setName("Shipping");
		RuleFlowProcessInstance instance = new RuleFlowProcessInstance();
		instance.setId(id);
		instance.setProcess(process);
		// The parent id goes into the instance metadata under ParentProcessInstanceId, and the
		// cache uses it to reach the parent's protocol.
		instance.getMetaData().put("ParentProcessInstanceId", parentId);
		// The node instance answers getNodeName with "Ship" and every other method with the
		// process instance; the context answers every method with the node instance.
		NodeInstance nodeInstance = (NodeInstance) Proxy.newProxyInstance(NodeInstance.class.getClassLoader(),
				new Class<?>[] { NodeInstance.class }, (proxy, method, args) -> "getNodeName".equals(method.getName()) ? "Ship" : instance);
		return (ProcessContext) Proxy.newProxyInstance(ProcessContext.class.getClassLoader(),
				new Class<?>[] { ProcessContext.class }, (proxy, method, args) -> nodeInstance);
	}

	@Test
	public void removeFromCacheEvictsTheProtocolOfThatProcessOnly() {
		IBlipBPMProcessProtocol first = cache.addToProtocol(1L, "one");
		IBlipBPMProcessProtocol second = cache.addToProtocol(2L, "two");
		// Removing id 1 leaves only the second protocol, and a later lookup of id 1 yields a new
		// protocol rather than the evicted one.
		cache.removeFromCache(1L);
		assertEquals(1, cache.size());
		assertSame(second, cache.iterator().next());
		assertNotSame(first, cache.getProtocol(1L));
	}

	@Test
	public void subprocessWritesIntoItsParentsProtocolUnderItsOwnId() {
		IBlipBPMProcessProtocol parent = cache.addToProtocol(1L, "parent");
		IBlipBPMProcessProtocol child = cache.addToProtocol(context(5, 1), "child");
		// The context for instance 5 with parent 1 gets the parent's protocol. The protocol then
		// holds both ids, and the child's line is prefixed with its own id followed by process
		// name and node name.
		assertSame(parent, child);
		assertEquals("1|5", parent.processIdsAsString());
		assertTrue(parent.containsValue("#5: Shipping - Ship - child"));
		// Id 5 now finds the parent's protocol as well.
		assertSame(parent, cache.getProtocol(5L));
	}

	@Test
	public void processIdsThatCanNotBeTiedToTheProtocolAreRefused() {
		// This protocol ignores updateProcessId, so an id such as 5 can never be recorded in it.
		cache.add(new BlipBPMProcessProtocol(1) {
			private static final long serialVersionUID = 1L;

			@Override
			public void updateProcessId(long processId) {
			}
		});
		// An id the protocol does not take is refused with "Wrong process id", and an argument
		// that is not a ProcessContext with "Given context".
		for (Object context : new Object[] { context(5, 1), "no process" }) {
			try {
				cache.getProtocol(context);
				fail("no protocol for " + context);
			} catch (IllegalArgumentException e) {
				assertTrue(e.getMessage().startsWith(context instanceof String ? "Given context" : "Wrong process id"));
			}
		}
	}

	@Test
	public void mergeSkipsAnIdenticalProtocolAndTakesTheLinesAndIdsOfAnother() {
		BlipBPMProcessProtocol protocol = new BlipBPMProcessProtocol(1);
		BlipBPMProcessProtocol identical = new BlipBPMProcessProtocol(2);
		BlipBPMProcessProtocol other = new BlipBPMProcessProtocol(3);
		protocol.put(10L, "a");
		identical.put(10L, "a");
		other.put(20L, "b");
		// a line that both hold at the same time is not taken again
		other.put(10L, "a");
		// The identical protocol holds the same line under the same key, so it is skipped and its
		// id 2 is not taken.
		protocol.addToProtocol(1, null, identical);
		assertFalse(protocol.containsProcessId(2));
		// From the other protocol, id 3 and the line at key 20 are taken; its line at key 10
		// matches the one already there, so the size stays two.
		protocol.addToProtocol(1, null, other);
		assertEquals("1|3", protocol.processIdsAsString());
		assertEquals("b", protocol.get(20L));
		assertEquals(2, protocol.size());
	}

	@Test
	public void aLineTakesTheNextFreeMillisecondWithinFiftyAndIsRefusedBeyond() {
		BlipBPMProcessProtocol protocol = new BlipBPMProcessProtocol(1);
		// Keys now to now+9 are taken. If the call runs at now, now+10 is the first free key; the
		// test expects a free key within fifty milliseconds.
		long now = System.currentTimeMillis();
		for (long millis = now; millis < now + 10; millis++) {
			protocol.put(millis, "taken");
		}
		protocol.addToProtocol(1, "fits");
		assertTrue(protocol.containsValue("#1: fits"));
		// A hundred thousand taken milliseconds reach far past fifty after the call, so no key is
		// free and the line is refused with an IllegalArgumentException.
		for (long millis = now; millis < now + 100000; millis++) {
			protocol.put(millis, "taken");
		}
		try {
			protocol.addToProtocol(1, "too late");
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().startsWith("Could not insert protocol line for 1"));
		}
	}
}
