/*
 * Checks the built-in control functions of ControlTypes and the matching of control contexts. Most
 * tests call a function's isApplicable and fn directly on positions and controls built in memory,
 * so they need no API. Only the context test loads a position, through ControlUtils and the
 * example store. ControlUtilsTest imports the control and position helpers too, so changing them
 * changes both tests.
 */
package com.peltenor.util.controls;

import static com.peltenor.util.controls.ControlTypes.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.common.collect.ImmutableList;
import com.peltenor.util.controls.PositionTypes.Attribute;
import com.peltenor.util.controls.PositionTypes.Control;
import com.peltenor.util.controls.PositionTypes.Position;
import com.peltenor.util.controls.internal.JsonUtils;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/** The rules of the built-in control functions and of context matching. */
class ControlTypesTest {
  /**
   * A control value holding a single CATALOGUE context; the threshold, inclusion and exclusion
   * checks use it because it matches even a position whose related data is null.
   */
  private static final String CATALOGUE_CONTEXT = "{'context': [{'type': 'CATALOGUE'}]}";

  /** A control whose values are the fields of the given JSON object, written with single quotes. */
  static Control control(String type, String values) {
    // Each top-level field of the JSON becomes one Attribute named after the field, with type
    // JSON; the ref is set to the type, and the attributes and execution order keep the builder
    // defaults (null and 0).
    ImmutableList.Builder<Attribute> attributes = ImmutableList.builder();
    // Single quotes are turned into double quotes before parsing, so a value here cannot itself
    // contain an apostrophe.
    JsonUtils.stringToNode(values.replace('\'', '"')).fields()
      .forEachRemaining(field -> attributes.add(new Attribute(field.getKey(), "JSON", field.getValue())));
    return Control.builder().ref(type).type(type).values(attributes.build()).build();
  }

  /**
   * A position in catalogue IC1 with ref IP, no attributes and null related data; tests that use
   * it give their controls CATALOGUE contexts or call fn directly.
   */
  static Position position(int quantity) {
    return new Position("IC1", "IP", STATUS_ACTIVE, quantity, ImmutableList.of(), null);
  }

  /**
   * Puts the given JSON array in a BULK_X control as its context value and asks appliesToPosition
   * whether that control covers the position.
   */
  private static boolean applies(Position position, String contexts) {
    return appliesToPosition(position, control("BULK_X", "{'context': " + contexts + "}"));
  }

  @Test
  void contextsMatchThePositionAndItsProductAndLocation() throws IOException {
    // Loads IP1 of IC1 from the example store, so the expected refs below (product P1, location
    // L1, category CAT1, network N1) come from that store.
    Position p = ControlUtils.defaultPositionSupplier(
      ControlUtilsTest.context(ControlUtils.ROOT_ENTITY_TYPE_INVENTORY_CATALOGUE, "IC1", "IP1"), "IC1", "IP1").get();
    assertTrue(applies(p, "[{'type': 'PRODUCT', 'property': 'ref', 'value': 'P1'}]"));
    assertFalse(applies(p, "[{'type': 'PRODUCT', 'property': 'ref', 'value': 'V1'}]"));
    // With attributes.byName in the property path, the value is found by attribute name, as
    // JsonUtils.getPath does.
    assertTrue(applies(p, "[{'type': 'VARIANT', 'property': 'attributes.byName.colour', 'value': 'red'}]"));
    // A list value matches when any of its entries does; L1 is in this list.
    assertTrue(applies(p, "[{'type': 'LOCATION', 'property': 'ref', 'value': ['L2', 'L1']}]"));
    assertTrue(applies(p, "[{'type': 'CATEGORY', 'property': 'ref', 'value': 'CAT1'}]"));
    assertFalse(applies(p, "[{'type': 'CATEGORY', 'property': 'ref', 'value': 'CAT2'}]"));
    assertTrue(applies(p, "[{'type': 'NETWORK', 'property': 'ref', 'value': 'N1'}]"));
    // The attribute name safety.stock itself contains a dot; the longest-name lookup checked in
    // JsonUtilsTest finds it.
    assertTrue(applies(p, "[{'type': 'POSITION', 'property': 'attributes.byName.safety.stock', 'value': 3}]"));
    assertTrue(applies(p, "[{'type': 'CATALOGUE'}]"));
    // An unknown type matches against the whole related node.
    assertTrue(applies(p, "[{'type': 'SUPPLIER', 'property': 'ref', 'value': 'V1'}]"));
    // An empty context list applies to nothing.
    assertFalse(applies(p, "[]"));
    // Every context must match: CATALOGUE does, but the location is L1, not L2, so the control
    // does not apply.
    assertFalse(applies(p, "[{'type': 'CATALOGUE'}, {'type': 'LOCATION', 'property': 'ref', 'value': 'L2'}]"));
  }

  /**
   * Runs the buffer function directly, without asking isApplicable, and returns the new quantity.
   */
  private static int buffer(int quantity, String values) {
    return CONTROL_FUNCTION_BUFFER.fn.apply(position(quantity), control("BULK_BUFFER", values)).getQuantity();
  }

  @Test
  void bufferAddsAFixedQuantityOrATruncatedPercentageClampedByMinAndMax() {
    // The fixed quantity 5 is added as it is, so 100 becomes 105: the percentage is ignored and
    // max 1 does not clamp it.
    assertEquals(105, buffer(100, "{'quantity': 5, 'percentage': 50, 'max': 1}"));
    // 10% of 15 is 1.5, truncated to 1, giving 16; -10% gives -1.5, truncated toward zero to -1,
    // giving 14.
    assertEquals(16, buffer(15, "{'percentage': 10}"));
    assertEquals(14, buffer(15, "{'percentage': -10}"));
    // 10% of 100 is 10, raised to the min of 20, giving 120; with max 3 it is cut to 3 instead,
    // giving 103.
    assertEquals(120, buffer(100, "{'percentage': 10, 'min': 20}"));
    assertEquals(103, buffer(100, "{'percentage': 10, 'max': 3}"));
  }

  private static int limit(int quantity, String values) {
    return CONTROL_FUNCTION_LIMIT.fn.apply(position(quantity), control("BULK_LIMIT", values)).getQuantity();
  }

  @Test
  void limitClampsTheQuantityAndMaxWins() {
    // 80 is capped at 50 and 3 is raised to 10; with only a min set, 80 stays as it is.
    assertEquals(50, limit(80, "{'min': 10, 'max': 50}"));
    assertEquals(10, limit(3, "{'min': 10, 'max': 50}"));
    assertEquals(80, limit(80, "{'min': 10}"));
    // When min is above max, max decides: 8 ends at 5, not 10.
    assertEquals(5, limit(8, "{'min': 10, 'max': 5}"));
  }

  @Test
  void thresholdAppliesAtOrBelowItsValueOrAlwaysWithoutOne() {
    // Threshold 10 with status INACTIVE: the control applies at quantity 10 but not at 11, and it
    // sets the position's status to INACTIVE.
    Control withThreshold = control("BULK_THRESHOLD",
      "{'context': [{'type': 'CATALOGUE'}], 'threshold': 10, 'status': 'INACTIVE'}");
    assertTrue(CONTROL_FUNCTION_THRESHOLD.isApplicable.apply(position(10), withThreshold));
    assertFalse(CONTROL_FUNCTION_THRESHOLD.isApplicable.apply(position(11), withThreshold));
    assertEquals(STATUS_INACTIVE, CONTROL_FUNCTION_THRESHOLD.fn.apply(position(10), withThreshold).getStatus());

    // Without a threshold value the control applies even at 1000, and fn turns an inactive
    // position ACTIVE when the control gives no status.
    Control withoutThreshold = control("THRESHOLD", CATALOGUE_CONTEXT);
    assertTrue(CONTROL_FUNCTION_THRESHOLD.isApplicable.apply(position(1000), withoutThreshold));
    assertEquals(STATUS_ACTIVE,
      CONTROL_FUNCTION_THRESHOLD.fn.apply(position(0).update(STATUS_INACTIVE), withoutThreshold).getStatus());
  }

  @Test
  void inclusionAndExclusionSetTheStatusForTheirOwnTypes() {
    // Inclusion applies to a POS_INCLUSION control and exclusion does not, so each function takes
    // only its own control type; inclusion makes an inactive position ACTIVE and exclusion makes
    // an active one INACTIVE.
    Control inclusion = control("POS_INCLUSION", CATALOGUE_CONTEXT);
    assertTrue(CONTROL_FUNCTION_INCLUSION.isApplicable.apply(position(1), inclusion));
    assertFalse(CONTROL_FUNCTION_EXCLUSION.isApplicable.apply(position(1), inclusion));
    assertEquals(STATUS_ACTIVE, CONTROL_FUNCTION_INCLUSION.fn.apply(position(1).update(STATUS_INACTIVE), inclusion).getStatus());
    assertEquals(STATUS_INACTIVE,
      CONTROL_FUNCTION_EXCLUSION.fn.apply(position(1), control("BULK_EXCLUSION", CATALOGUE_CONTEXT)).getStatus());
  }
}
