// Stand-in for the engine build's process enhancer hook (org.jbpm.compiler.IProcessEnhancer), which jBPM 5.4 lacks.
package org.jbpm.compiler;

import org.drools.definition.process.Process;

public interface IProcessEnhancer {
	/** Changes a process read from a resource before it is built. */
	void enhanceProcess(Process process);
}
