/*
 * Defines control rules that change a Position's status or quantity, and the matching that decides
 * which positions a control covers. Each ControlFunction pairs an applicability predicate and a
 * transform with an ordering index. buildControlFunctions merges the built-in functions with
 * caller-supplied ones and sorts them by that index. A control applies when every entry in its
 * context attribute matches, reading a property path either from the position's own node or from a
 * sub-node of its related data chosen by context type. Control attributes are read through
 * PositionTypes.getAttribute, with defaults used when an attribute is absent.
 */
package com.peltenor.util.controls;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.peltenor.util.controls.PositionTypes.Attribute;
import com.peltenor.util.controls.PositionTypes.Control;
import com.peltenor.util.controls.PositionTypes.Position;
import com.peltenor.util.controls.internal.JsonUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.stream.StreamSupport;

import lombok.Builder;
import lombok.Value;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class ControlTypes {

  /**
   * Types
   */
  public static final String INCLUSION_TYPE = "INCLUSION";
  public static final String EXCLUSION_TYPE = "EXCLUSION";
  public static final String BUFFER_TYPE = "BUFFER";
  public static final String LIMIT_TYPE = "LIMIT";
  public static final String THRESHOLD_TYPE = "THRESHOLD";

  /**
   * Status values
   */
  public static final String STATUS_ACTIVE = "ACTIVE";
  public static final String STATUS_INACTIVE = "INACTIVE";


  /**
   * Context types
   */
  public static final String CONTEXT_TYPE_CATALOGUE = "CATALOGUE";
  public static final String CONTEXT_TYPE_POSITION = "POSITION";
  public static final String CONTEXT_TYPE_PRODUCT = "PRODUCT";
  public static final String CONTEXT_TYPE_VARIANT = "VARIANT";
  public static final String CONTEXT_TYPE_LOCATION = "LOCATION";
  public static final String CONTEXT_TYPE_CATEGORY = "CATEGORY";
  public static final String CONTEXT_TYPE_NETWORK = "NETWORK";

  /**
   * Commonly used attribute names
   */
  public static final String ATTR_CONTEXT = "context";
  public static final String ATTR_STATUS = "status";
  public static final String ATTR_QUANTITY = "quantity";
  public static final String ATTR_PERCENTAGE = "percentage";
  public static final String ATTR_MIN = "min";
  public static final String ATTR_MAX = "max";
  public static final String ATTR_THRESHOLD = "threshold";
  public static final String ATTR_CONTROL_GROUPS = "controlGroups";

  public static final String ATTR_TYPE_STRING = "STRING";
  public static final String ATTR_TYPE_CONTEXT = "CONTEXT";

  /**
   * Default Control
   */
  public static final String DEFAULT_CONTROL_REF = "DEFAULT_CONTROL_REF";
  private final static String PROPERTY_REF = "ref";
  /**
   * Its single CATALOGUE context makes appliesToPosition match any position, and it has no
   * threshold attribute, so its predicate holds whenever the type matches. It then sets status
   * ACTIVE, and its execution order is the largest int.
   */
  public static final Control DEFAULT_THRESHOLD_CONTROL_ACTIVE = Control.builder()
    .ref(DEFAULT_CONTROL_REF)
    .type(THRESHOLD_TYPE)
    .values(ImmutableList.of(
      new Attribute(
        ATTR_CONTEXT,
        ATTR_TYPE_CONTEXT,
        JsonNodeFactory.instance.pojoNode(
          ImmutableList.of(
            ContextTypeAndProperty.builder().type(CONTEXT_TYPE_CATALOGUE).property(PROPERTY_REF).build()
          )
        )
      ),
      new Attribute(ATTR_STATUS, ATTR_TYPE_STRING, JsonUtils.stringToNode(STATUS_ACTIVE))
    ))
    .executionOrder(Integer.MAX_VALUE)
    .build();

  private ControlTypes() {
  }

  /**
   * Index fixes this function's place in the list returned by buildControlFunctions.
   */
  @Value
  public static class ControlFunction {
    private int index;
    public BiFunction<Position, Control, Boolean> isApplicable;
    public BiFunction<Position, Control, Position> fn;

    public ControlFunction(int index, BiFunction<Position, Control, Boolean> isApplicable,
        BiFunction<Position, Control, Position> fn) {
      this.index = index;
      this.isApplicable = isApplicable;
      this.fn = fn;
    }
  }

  @Builder
  @Value
  public static class ControlContext {
    private String type;
    private String property;
    private JsonNode value;
  }

  /**
   * Concrete list class, so the context attribute can be requested from getAttribute with a class
   * token.
   */
  public static class ControlContextList extends ArrayList<ControlContext> {
    private static final long serialVersionUID = 1L;
  }

  @Builder
  @Value
  public static class ContextTypeAndProperty {
    private String type;
    private String property;
  }

  /**
   * Returns true only when the control has at least one context entry and every entry matches. A
   * missing or empty context attribute yields false, so such a control never applies.
   */
  public static boolean appliesToPosition(Position pos, Control control) {
    ControlContextList contexts =
      PositionTypes.<ControlContextList>getAttribute(control.getValues(), ATTR_CONTEXT, ControlContextList.class)
      .orElse(new ControlContextList());

    if (contexts.isEmpty())
      return false;

    return contexts
      .stream()
      .allMatch(e -> {
        // A CATALOGUE entry matches every position without reading its value.
        if (CONTEXT_TYPE_CATALOGUE.equals(e.getType()))
          return true;
        // An array value matches when any element matches; for example, PRODUCT values [a, b]
        // accept a position whose product property equals either one.
        if (e.getValue().isArray()) {
          return StreamSupport
            .stream(e.getValue().spliterator(), false)
            .anyMatch(vi ->
              contextMatches(pos, e.getType(), e.getProperty(), vi.asText()));
        } else {
          return contextMatches(pos, e.getType(), e.getProperty(), e.getValue().asText());
        }
      });
  }

  /**
   * POSITION contexts read the position's own node, and other types read a sub-node of the related
   * data. When that node is an array, as the edge lists for CATEGORY and NETWORK are, one matching
   * element is enough.
   */
  private static boolean contextMatches(Position pos, String type, String property, String value) {
    JsonNode node = CONTEXT_TYPE_POSITION.equals(type) ? pos.getNode() : getNodeForType(pos, type);
    if (node.isArray()) {
      // A one-element array lets the lambda record a match, because a lambda can only capture
      // effectively final locals; the loop still visits every element.
      boolean[] anyMatch = new boolean[] {false};
      node
        .forEach(subNode -> {
          if (JsonUtils.marshallAndEquals(value, JsonUtils.getPath(subNode, property))) {
            anyMatch[0] = true;
          }
        });
      return anyMatch[0];
    } else {
      return JsonUtils.marshallAndEquals(value, JsonUtils.getPath(node, property));
    }
  }

  /**
   * Paths into the position's related data for each context type other than POSITION and
   * CATALOGUE.
   */
  private static final Map<String, String> contextTypeToNodePath =
    ImmutableMap.of(
      CONTEXT_TYPE_PRODUCT, "product.product",
      CONTEXT_TYPE_VARIANT, "product",
      CONTEXT_TYPE_LOCATION, "location",
      CONTEXT_TYPE_CATEGORY, "product.categories.edges",
      CONTEXT_TYPE_NETWORK, "location.networks.edges"
    );

  private static JsonNode getNodeForType(Position pos, String type) {
    if (contextTypeToNodePath.containsKey(type)) {
      return JsonUtils.getPath(pos.getRelated(), contextTypeToNodePath.get(type));
    }

    // An unknown type falls back to the whole related node instead of failing, so the property
    // path is resolved from its root.
    log.warn("ControlUtils: Unknown control context type {}", type);

    return pos.getRelated();
  }

  public static ImmutableList<ControlFunction> buildControlFunctions() {
    return buildControlFunctions(ImmutableList.of());
  }

  /**
   * Custom functions join the five built-ins, and the list is ordered by index. List.sort is
   * stable, so equal indexes keep insertion order: BUFFER and LIMIT both use 30 and BUFFER comes
   * first, and a custom function with the same index follows the built-ins.
   */
  public static ImmutableList<ControlFunction> buildControlFunctions(ImmutableList<ControlFunction> customControlTypes) {
    List<ControlFunction> controls = new ArrayList<>();

    controls.add(CONTROL_FUNCTION_INCLUSION);
    controls.add(CONTROL_FUNCTION_EXCLUSION);
    controls.add(CONTROL_FUNCTION_BUFFER);
    controls.add(CONTROL_FUNCTION_LIMIT);
    controls.add(CONTROL_FUNCTION_THRESHOLD);
    controls.addAll(customControlTypes);

    controls.sort(Comparator.comparingInt(ControlFunction::getIndex));

    return ImmutableList.copyOf(controls);
  }

  /**
   * Matching is on the type's suffix, so any type ending in INCLUSION qualifies.
   */
  public static final ControlFunction CONTROL_FUNCTION_INCLUSION =
    new ControlFunction(
      10,
      (position, control) ->
        control.getType().endsWith(INCLUSION_TYPE) && appliesToPosition(position, control),
      (position, control) ->
        position.update(STATUS_ACTIVE)
    );

  public static final ControlFunction CONTROL_FUNCTION_EXCLUSION =
    new ControlFunction(
      20,
      (position, control) ->
        control.getType().endsWith(EXCLUSION_TYPE) && appliesToPosition(position, control),
      (position, control) ->
        position.update(STATUS_INACTIVE)
    );

  public static final ControlFunction CONTROL_FUNCTION_BUFFER =
    new ControlFunction(
      30,
      (position, control) ->
        control.getType().endsWith(BUFFER_TYPE) && appliesToPosition(position, control),
      (position, control) -> {
        Optional<Integer> quantity =
          PositionTypes.<Integer>getAttribute(control.getValues(), ATTR_QUANTITY, Integer.class);
        // A fixed quantity attribute takes precedence, and percentage, min and max are then
        // ignored.
        if (quantity.isPresent()) {
          return position.update(position.getQuantity() + quantity.get());
        } else {
          int percentage =
            PositionTypes.<Integer>getAttribute(control.getValues(), ATTR_PERCENTAGE, Integer.class)
              .orElse(0);
          Integer min = PositionTypes.<Integer>getAttribute(control.getValues(), ATTR_MIN, Integer.class)
            .orElse(Integer.MIN_VALUE);
          Integer max = PositionTypes.<Integer>getAttribute(control.getValues(), ATTR_MAX, Integer.class)
            .orElse(Integer.MAX_VALUE);
  
          // The percentage of the current quantity is truncated by the int cast and clamped to
          // [min, max]. For example, quantity 200 with percentage 25 gives 50, and with max 40 the
          // position becomes 240. With no percentage the buffer is 0 unless min raises it.
          int percentQuantity = (int) (position.getQuantity() * (percentage / (float) 100));
          percentQuantity = Math.min(max, Math.max(min, percentQuantity));

          return position.update(position.getQuantity() + percentQuantity);
        }
      }
    );

  public static final ControlFunction CONTROL_FUNCTION_LIMIT =
    new ControlFunction(
      30,
      (position, control) ->
        control.getType().endsWith(LIMIT_TYPE) && appliesToPosition(position, control),
      (position, control) -> {
        Integer min = PositionTypes.<Integer>getAttribute(control.getValues(), ATTR_MIN, Integer.class)
          .orElse(Integer.MIN_VALUE);
        Integer max = PositionTypes.<Integer>getAttribute(control.getValues(), ATTR_MAX, Integer.class)
          .orElse(Integer.MAX_VALUE);

        // Clamps the quantity into [min, max]; for example, 120 with max 100 becomes 100. An
        // absent bound defaults to the int extreme, leaving that side open.
        return position.update(Math.min(Math.max(position.getQuantity(), min), max));
      }
    );

  public static final ControlFunction CONTROL_FUNCTION_THRESHOLD =
    new ControlFunction(
      40,
      (position, control) -> {
        Optional<Integer> threshold =
          PositionTypes.<Integer>getAttribute(control.getValues(), ATTR_THRESHOLD, Integer.class);
        // With a threshold set, the control fires only when the quantity is at or below it, so
        // threshold 5 matches quantity 5 but not 6. Without one, it fires whenever the type and
        // context match.
        if (threshold.isPresent()) {
          return control.getType().endsWith(THRESHOLD_TYPE)
            && appliesToPosition(position, control)
            && (position.getQuantity() <= threshold.get());
        } else {
          return control.getType().endsWith(THRESHOLD_TYPE)
            && appliesToPosition(position, control);
        }
      },
      (position, control) -> {
        // Applies whatever status the control names, or ACTIVE when it names none.
        String status = PositionTypes.<String>getAttribute(control.getValues(), ATTR_STATUS, String.class)
          .orElse(STATUS_ACTIVE);

        return position.update(status);
      }
    );
}
