/*
 * Stand-in for the workflow platform's rule context: the event that a rule runs for and the API
 * client that it queries.
 */
package com.fluentretail.rubix.v2.context;

import com.fluentretail.rubix.event.Event;

public class Context {
  private final Event event;
  private final ApiClient api;

  public Context(Event event, ApiClient api) {
    this.event = event;
    this.api = api;
  }

  public Event getEvent() {
    return event;
  }

  public ApiClient api() {
    return api;
  }
}
