package net.pelnono.bpm.taskclient;

import org.eclipse.osbp.bpm.api.BPMTaskEventType;
import org.eclipse.osbp.bpm.api.BPMTaskUserEvent;
import org.eclipse.osbp.bpm.api.IBPMTaskEventNotification;

/**
 * A task event held back while an operation on the same task runs, delivered when it ends.
 */
public class PostponeNotification {
	private final IBPMTaskEventNotification notification;
	private final BPMTaskEventType type;
	private final BPMTaskUserEvent event;

	/**
	 * The subscriber is kept with the type and event, so the delayed delivery reaches the one it
	 * was meant for.
	 */
	public PostponeNotification(IBPMTaskEventNotification notification, BPMTaskEventType type, BPMTaskUserEvent event) {
		this.notification = notification;
		this.type = type;
		this.event = event;
	}

	public IBPMTaskEventNotification getNotification() {
		return notification;
	}

	public BPMTaskEventType getType() {
		return type;
	}

	public BPMTaskUserEvent getEvent() {
		return event;
	}
}
