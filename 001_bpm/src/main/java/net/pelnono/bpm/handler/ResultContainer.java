/*
 * Mutable holder through which one Runnable passes a result to another.
 */
package net.pelnono.bpm.handler;

public class ResultContainer {
	public Object result;
}
