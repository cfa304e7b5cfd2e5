/*
 * Wraps a classpath process resource so that the start information and process enhancer used to
 * load it can still be read after construction. The resource name is taken from the start info and
 * passed, with the class and enhancer, to the superclass.
 */
package net.pelnono.bpm;

import org.drools.io.ClassPathEnhancedResource;
import org.eclipse.osbp.bpm.api.IBlipBPMStartInfo;
import org.jbpm.compiler.IProcessEnhancer;

public class CustomClassPathEnhancedResource extends ClassPathEnhancedResource {
	private IProcessEnhancer processEnhancer;
	private IBlipBPMStartInfo startInfo;
	/**
	 * @param startInfo
	 * @param clazz
	 * @param processEnhancer
	 */
	public CustomClassPathEnhancedResource(IBlipBPMStartInfo startInfo, Class<?> clazz, IProcessEnhancer processEnhancer) {
		// startInfo must not be null, because its resource name is read before any field is
		// assigned.
		super(startInfo.getResourceName(), clazz, processEnhancer);
		this.startInfo = startInfo;
		this.processEnhancer = processEnhancer;		
	}
	/**
	 * @return the processEnhancer
	 */
	public IProcessEnhancer getProcessEnhancer() {
		return processEnhancer;
	}
	/**
	 * @return the startInfo
	 */
	public IBlipBPMStartInfo getStartInfo() {
		return startInfo;
	}
}
