/*
 * Prints each ContextStartedEvent to standard output; Spring publishes this event only on an
 * explicit start() of the context, not on refresh.
 */
package net.garvolor.y9sso.config;

import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextStartedEvent;
import org.springframework.stereotype.Component;

@Component
public class Y9SpringEventListener implements ApplicationListener<ContextStartedEvent> {
	@Override
	public void onApplicationEvent(ContextStartedEvent event) {

		System.out.println("Received spring ContextStartedEvent - " + event);
	}
}
