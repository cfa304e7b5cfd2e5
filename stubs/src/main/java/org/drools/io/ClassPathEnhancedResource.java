// Stand-in for the engine build's class-path resource that carries a process enhancer (org.drools.io.ClassPathEnhancedResource), which Drools 5.5 lacks.
package org.drools.io;

import org.drools.io.impl.ClassPathResource;
import org.jbpm.compiler.IProcessEnhancer;

public class ClassPathEnhancedResource extends ClassPathResource {
	private static final long serialVersionUID = 1L;

	private final transient IProcessEnhancer enhancer;

	public ClassPathEnhancedResource(String path, Class<?> clazz, IProcessEnhancer enhancer) {
		super(path, clazz);
		this.enhancer = enhancer;
	}

	public IProcessEnhancer getProcessEnhancer() {
		return enhancer;
	}
}
