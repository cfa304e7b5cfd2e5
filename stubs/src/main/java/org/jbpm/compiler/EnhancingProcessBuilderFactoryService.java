// Stand-in for the engine build's process builder that applies the enhancer a ClassPathEnhancedResource carries
// before the process is built; install it with ProcessBuilderFactory.setProcessBuilderFactoryService before a
// knowledge builder is created.
package org.jbpm.compiler;

import org.drools.compiler.PackageBuilder;
import org.drools.compiler.ProcessBuilder;
import org.drools.compiler.ProcessBuilderFactoryService;
import org.drools.definition.process.Process;
import org.drools.io.ClassPathEnhancedResource;
import org.drools.io.Resource;

public class EnhancingProcessBuilderFactoryService implements ProcessBuilderFactoryService {

	@Override
	public ProcessBuilder newProcessBuilder(PackageBuilder packageBuilder) {
		return new ProcessBuilderImpl(packageBuilder) {
			@Override
			public void buildProcess(Process process, Resource resource) {
				if (resource instanceof ClassPathEnhancedResource
						&& ((ClassPathEnhancedResource) resource).getProcessEnhancer() != null) {
					((ClassPathEnhancedResource) resource).getProcessEnhancer().enhanceProcess(process);
				}
				super.buildProcess(process, resource);
			}
		};
	}
}
