/*
 * Runs ControlUtils end to end with an ApiClient that serves example/store.json, from loading a
 * position and its controls through to the audited result. The expected refs, control refs and
 * quantities all come from that store, so editing the store changes these assertions. Other tests
 * check how custom control functions are ordered, how positions are aggregated, which control
 * groups are found, which control wins, and what fails. Tests that need no store reuse the control
 * and position helpers of ControlTypesTest.
 */
package com.peltenor.util.controls;

import static com.peltenor.util.controls.ControlTypes.*;
import static com.peltenor.util.controls.ControlTypesTest.control;
import static com.peltenor.util.controls.ControlTypesTest.position;
import static com.peltenor.util.controls.ControlUtils.ROOT_ENTITY_TYPE_INVENTORY_CATALOGUE;
import static org.junit.jupiter.api.Assertions.*;

import com.fluentretail.rubix.event.Event;
import com.fluentretail.rubix.v2.context.ApiClient;
import com.fluentretail.rubix.v2.context.Context;
import com.google.common.collect.ImmutableList;
import com.peltenor.util.controls.ControlUtils.PositionUpdate;
import com.peltenor.util.controls.ControlUtils.PositionUpdateResult;
import com.peltenor.util.controls.PositionTypes.CatalogueType;
import com.peltenor.util.controls.PositionTypes.Control;
import com.peltenor.util.controls.PositionTypes.Position;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The library's jobs, run on the stand-in API over the example's store. */
class ControlUtilsTest {

  /**
   * The store path is relative, so the tests must run from the project root; the event's entity
   * ref becomes the ref of the positions that are loaded or aggregated.
   */
  static Context context(String rootEntityType, String rootEntityRef, String entityRef) throws IOException {
    Event event = Event.builder().id("E1").rootEntityType(rootEntityType).rootEntityRef(rootEntityRef).entityRef(entityRef).build();
    return new Context(event, new ApiClient(Files.readString(Path.of("example/store.json"))));
  }

  /**
   * Each audit step becomes "controlRef status quantity" for the position after it, so one list
   * assertion checks both the order and every intermediate value.
   */
  private static List<String> steps(PositionUpdateResult result) {
    return result.getAudit().stream()
      .map(step -> step.getControl().getRef() + " " + step.getAfter().getStatus() + " " + step.getAfter().getQuantity())
      .collect(Collectors.toList());
  }

  @Test
  void appliesBulkAndPositionControlsToTheLoadedPosition() throws IOException {
    Context context = context(ROOT_ENTITY_TYPE_INVENTORY_CATALOGUE, "IC1", "EVENT_POS");
    PositionUpdateResult result = ControlUtils.applyControls(context, "IC1", "IP1");
    // From 100, the buffer BUFFER_10 leaves 90 and the limit LIMIT_P1 then caps it at 50; the
    // result carries the event's entity ref EVENT_POS, not IP1, and the message counts the applied
    // steps.
    assertEquals("2 controls were applied", result.getMessage());
    assertEquals(List.of("BUFFER_10 ACTIVE 90", "LIMIT_P1 ACTIVE 50"), steps(result));
    assertEquals(50, result.getPosition().getQuantity());
    assertEquals("EVENT_POS", result.getPosition().getRef());
    assertEquals(100, result.getPositionBefore().getQuantity());

    // The same position with only the limit function gives one step and the singular message.
    assertEquals("1 control was applied", ControlUtils.applyControls(context,
      ControlUtils.defaultPositionSupplier(context, "IC1", "IP1"), ImmutableList.of(CONTROL_FUNCTION_LIMIT)).getMessage());
    // With only inclusion nothing applies, so the message reports none and the quantity stays 100.
    PositionUpdateResult none = ControlUtils.applyControls(context,
      ControlUtils.defaultPositionSupplier(context, "IC1", "IP1"), ImmutableList.of(CONTROL_FUNCTION_INCLUSION));
    assertEquals("No applicable controls were found", none.getMessage());
    assertEquals(100, none.getPosition().getQuantity());
  }

  @Test
  void defaultThresholdRunsOnlyWhenNoLoadedControlIsAThreshold() throws IOException {
    // For the virtual catalogue VC1, the two loaded controls take 20 to 25, and the default
    // threshold then adds a step under DEFAULT_CONTROL_REF that leaves status and quantity
    // unchanged.
    Context virtual = context("VIRTUAL_CATALOGUE", "VC1", "IP2");
    assertEquals(List.of("INCLUDE_N1 ACTIVE 20", "BUFFER_CAT1 ACTIVE 25", DEFAULT_CONTROL_REF + " ACTIVE 25"),
      steps(ControlUtils.applyControlsWithDefaultBehavior(virtual,
        ControlUtils.defaultPositionSupplier(virtual, "IC1", "IP2"), buildControlFunctions())));

    // For the inventory catalogue IC1 the audit has no default threshold step, only the two loaded
    // controls.
    Context inventory = context(ROOT_ENTITY_TYPE_INVENTORY_CATALOGUE, "IC1", "IP1");
    assertEquals(List.of("BUFFER_10 ACTIVE 90", "LIMIT_P1 ACTIVE 50"),
      steps(ControlUtils.applyControlsWithDefaultBehavior(inventory,
        ControlUtils.defaultPositionSupplier(inventory, "IC1", "IP1"), buildControlFunctions())));
  }

  @Test
  void customFunctionsRunByIndexAfterBuiltInsOnATie() throws IOException {
    // Index 5 puts this function first; it never applies, so it adds no step.
    ControlFunction first = new ControlFunction(5, (position, control) -> false, (position, control) -> position);
    // Index 30 puts this function right after the built-in limit and before threshold; by the
    // test's name, the built-in stays first on a tie. It applies to any control whose type ends
    // with the limit type and doubles the quantity.
    ControlFunction doubleLimited = new ControlFunction(30,
      (position, control) -> control.getType().endsWith(LIMIT_TYPE),
      (position, control) -> position.update(position.getQuantity() * 2));
    // The custom functions are given out of order; buildControlFunctions sorts them in among the
    // built-ins by index.
    ImmutableList<ControlFunction> functions = buildControlFunctions(ImmutableList.of(doubleLimited, first));
    assertEquals(List.of(first, CONTROL_FUNCTION_INCLUSION, CONTROL_FUNCTION_EXCLUSION, CONTROL_FUNCTION_BUFFER,
      CONTROL_FUNCTION_LIMIT, doubleLimited, CONTROL_FUNCTION_THRESHOLD), functions);

    Context context = context(ROOT_ENTITY_TYPE_INVENTORY_CATALOGUE, "IC1", "IP1");
    // LIMIT_P1 appears twice: the built-in limit caps 90 at 50, then doubleLimited, which runs
    // later, doubles 50 to 100.
    assertEquals(List.of("BUFFER_10 ACTIVE 90", "LIMIT_P1 ACTIVE 50", "LIMIT_P1 ACTIVE 100"),
      steps(ControlUtils.applyControls(context, ControlUtils.defaultPositionSupplier(context, "IC1", "IP1"), functions)));
  }

  @Test
  void aggregatesActivePositionsOfTheNetworkLocations() throws IOException {
    Context context = context(ROOT_ENTITY_TYPE_INVENTORY_CATALOGUE, "IC1", "AGGREGATE");
    // Sums the ACTIVE positions of variant V1 over the locations of network N1, giving 105; the
    // result takes the event's entity ref, and its related location is null because it spans
    // several locations.
    Position position = ControlUtils.aggregatePositionSupplier(context, "IC1", "V1", "N1", List.of("ACTIVE")).get();
    assertEquals(105, position.getQuantity());
    assertEquals("ACTIVE", position.getStatus());
    assertEquals("AGGREGATE", position.getRef());
    assertTrue(position.getRelated().get("location").isNull());
  }

  @Test
  void aggregatesActivePositionsOfEveryLocationWithoutANetwork() throws IOException {
    Context context = context(ROOT_ENTITY_TYPE_INVENTORY_CATALOGUE, "IC1", "AGGREGATE");
    // Without a network every location counts, giving 112, so locations outside N1 add 7 to the
    // 105 above.
    assertEquals(112, ControlUtils.aggregatePositionSupplier(context, "IC1", "V1", List.of("ACTIVE")).get().getQuantity());
  }

  @Test
  void findsControlGroupsOfVirtualAndInventoryCatalogues() throws IOException {
    Context context = context(ROOT_ENTITY_TYPE_INVENTORY_CATALOGUE, "IC1", "IP1");
    // Groups come back in the store's order: CG2 and CG3 for VC1, and CG1 for IC1.
    assertEquals(List.of("CG2", "CG3"), ControlUtils.findControlGroupsForCatalogue(context, "VC1", CatalogueType.VIRTUAL));
    assertEquals(List.of("CG1"), ControlUtils.findControlGroupsForCatalogue(context, "IC1", CatalogueType.INVENTORY));
  }

  @Test
  void positionControlWinsOverBulkControl() {
    Control bulk = control("BULK_LIMIT", "{'context': [{'type': 'CATALOGUE'}], 'max': 10}");
    Control positionControl = control("POS_LIMIT", "{'context': [{'type': 'CATALOGUE'}], 'max': 20}");
    // Both controls match position 30; the position control (max 20) is chosen over the bulk one
    // (max 10), the update holds that very instance, and 30 becomes 20.
    PositionUpdate update = ControlUtils.applyControl(position(30), ImmutableList.of(bulk), ImmutableList.of(positionControl),
      CONTROL_FUNCTION_LIMIT);
    assertSame(positionControl, update.getControl());
    assertEquals(20, update.getAfter().getQuantity());
    // With no position control the bulk one applies and caps 30 at 10.
    assertEquals(10, ControlUtils.applyControl(position(30), ImmutableList.of(bulk), ImmutableList.of(),
      CONTROL_FUNCTION_LIMIT).getAfter().getQuantity());
  }

  @Test
  void failsOnAnIncompleteEventOrMissingData() throws IOException {
    // No API: a query would fail with another exception.
    Event noType = Event.builder().id("E2").rootEntityRef("IC1").entityRef("IP1").build();
    // A missing root entity type or ref is rejected with IllegalArgumentException before the null
    // API client is used.
    assertThrows(IllegalArgumentException.class, () -> ControlUtils.applyControls(new Context(noType, null), "IC1", "IP1"));
    Event noRef = Event.builder().id("E3").rootEntityType(ROOT_ENTITY_TYPE_INVENTORY_CATALOGUE).entityRef("IP1").build();
    assertThrows(IllegalArgumentException.class, () -> ControlUtils.applyControls(new Context(noRef, null), "IC1", "IP1"));

    // IP9 and V9 are not in the store: a missing position fails with a message naming the
    // catalogue and the position, and a missing variant product fails with an
    // IllegalStateException naming the variant.
    Context context = context(ROOT_ENTITY_TYPE_INVENTORY_CATALOGUE, "IC1", "IP9");
    RuntimeException missingPosition = assertThrows(RuntimeException.class, () -> ControlUtils.applyControls(context, "IC1", "IP9"));
    assertTrue(missingPosition.getMessage().contains("failed to load position IC1 => IP9"));
    IllegalStateException missingProduct = assertThrows(IllegalStateException.class,
      () -> ControlUtils.aggregatePositionSupplier(context, "IC1", "V9", List.of("ACTIVE")).get());
    assertTrue(missingProduct.getMessage().contains("failed to load variant product V9"));
  }
}
