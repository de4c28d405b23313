/*
 * Stand-in for the workflow platform's event: only the members that the library reads. The host,
 * the example or a test makes one with the builder.
 */
package com.fluentretail.rubix.event;

import lombok.Builder;
import lombok.Value;

@Builder
@Value
public class Event {
  String id;
  String rootEntityType;
  String rootEntityRef;
  String entityRef;
}
