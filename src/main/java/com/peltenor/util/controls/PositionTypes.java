package com.peltenor.util.controls;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.fluentretail.rubix.v2.context.Context;
import com.google.common.collect.ImmutableList;
import com.peltenor.graphql.queries.inventory.ControlsQuery;
import com.peltenor.graphql.queries.inventory.VPosProductAndLocationQuery;
import com.peltenor.util.controls.internal.JsonUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import lombok.Builder;
import lombok.Value;

/**
 * The model that controls work on: positions, controls and their attributes, and the product and
 * location data that control contexts match against.
 */
public final class PositionTypes {

  private static final String POSITION_CONTROL_TYPE_PATTERN = "POS_%";

  private PositionTypes() {
  }

  public enum CatalogueType {
    INVENTORY,
    VIRTUAL
  }

  @Value
  public static class Attribute {
    private String name;
    private String type;
    private JsonNode value;
  }

  @Builder
  @Value
  public static class Control {
    private String ref;
    private String type;
    private ImmutableList<Attribute> values;
    private ImmutableList<Attribute> attributes;
    private int executionOrder;
  }

  @Value
  public static class Position {
    private String catalogueRef;
    private String ref;
    private String status;
    private int quantity;
    private ImmutableList<Attribute> attributes;
    private JsonNode related;

    /**
     * A copy of this position with the given status.
     */
    public Position update(String status) {
      return new Position(catalogueRef, ref, status, quantity, attributes, related);
    }

    /**
     * A copy of this position with the given quantity.
     */
    public Position update(int quantity) {
      return new Position(catalogueRef, ref, status, quantity, attributes, related);
    }

    /**
     * The position as a JSON tree, which POSITION contexts match against.
     */
    @JsonIgnore
    public JsonNode getNode() {
      return JsonUtils.objectToNode(this);
    }

    /**
     * The position controls (types POS_%) of the catalogue's control groups, sorted by execution
     * order; none when the catalogue has no control group.
     */
    public ImmutableList<Control> getProductAndPositionControls(Context context) {
      ImmutableList<String> groups =
        ControlUtils.findControlGroupsForCatalogue(context, catalogueRef, ControlUtils.catalogueType(context));
      if (groups.isEmpty()) {
        return ImmutableList.of();
      }
      ControlsQuery.Data controls = context.api().query(
        ControlsQuery.builder()
          .controlGroupRefs(groups)
          .controlType(ImmutableList.of(POSITION_CONTROL_TYPE_PATTERN))
          .build());
      return ControlUtils.convertAndSortControls(controls, Comparator.comparingInt(Control::getExecutionOrder));
    }
  }

  public static class StringList extends ArrayList<String> {
    private static final long serialVersionUID = 1L;
  }

  @Value
  public static class LocationReference {
    private String ref;
    private String status;
  }

  /**
   * The related data of a position: its variant product and its location, which may be null.
   */
  @Value
  public static class ProductAndLocation {
    private VPosProductAndLocationQuery.Node product;
    private VPosProductAndLocationQuery.Location location;

    public JsonNode toNode() {
      return JsonUtils.objectToNode(this);
    }
  }

  /**
   * The value of the first attribute with the given name, converted to the given type.
   */
  public static <T> Optional<T> getAttribute(List<Attribute> attributes, String name, Class<T> type) {
    return JsonUtils.stream(attributes)
      .filter(attribute -> name.equals(attribute.getName()))
      .findFirst()
      .map(attribute -> JsonUtils.convertToPojo(attribute.getValue(), type));
  }
}
