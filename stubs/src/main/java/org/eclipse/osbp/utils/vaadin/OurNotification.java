// Stand-in for the platform's UI notification (org.eclipse.osbp.utils.vaadin.OurNotification): logs the message.
package org.eclipse.osbp.utils.vaadin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OurNotification {
	private static final Logger LOGGER = LoggerFactory.getLogger(OurNotification.class);

	public enum Type {
		EXCEPTION
	}

	public static void show(String message, Type type) {
		LOGGER.warn("{}: {}", type, message);
	}
}
