// Stand-in for the platform's task operations (org.eclipse.osbp.bpm.api.BPMOperation).
package org.eclipse.osbp.bpm.api;

public enum BPMOperation {
	Claim, Start, Stop, Release, Suspend, Resume, Skip, Delegate, Forward, Complete, Fail, Register, Remove, Activate, Exit
}
