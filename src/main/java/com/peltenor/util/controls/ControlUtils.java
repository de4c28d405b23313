/*
 * Runs a chain of control functions over an inventory position and records each change. A supplier
 * builds the position: either one stored position with its product and location, or the summed
 * on-hand of many positions. applyControls then gathers the position's own controls and the
 * catalogue's bulk controls, adds any default controls the catalogue does not already cover, and
 * passes the position through each control function in turn, so each function sees the previous
 * result. Control group refs per catalogue and bulk controls per catalogue are held in two static
 * Guava caches that every caller in the JVM shares. Each backend read goes through
 * context.api().query.
 */
package com.peltenor.util.controls;

import com.peltenor.graphql.queries.inventory.ControlsQuery;
import com.peltenor.graphql.queries.inventory.ICatalogueQuery;
import com.peltenor.graphql.queries.inventory.IPosQuery;
import com.peltenor.graphql.queries.inventory.IPositionsQuery;
import com.peltenor.graphql.queries.inventory.VCatalogueQuery;
import com.peltenor.graphql.queries.inventory.VPosProductAndLocationQuery;
import com.peltenor.graphql.queries.locations.LocationsByNetworkQuery;
import com.peltenor.util.controls.internal.JsonUtils;
import com.fluentretail.rubix.event.Event;
import com.fluentretail.rubix.v2.context.Context;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.Value;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ControlUtils {

    /**
     * Root entity type that makes catalogueType return INVENTORY; any other value counts as
     * VIRTUAL.
     */
    public static final String ROOT_ENTITY_TYPE_INVENTORY_CATALOGUE = "INVENTORY_CATALOGUE";
    /**
     * Placeholder location ref sent to the product-and-location query when no real location is
     * known, so the query still gets a value.
     */
    private static final String NO_GROUP_REF = "NO_GROUP_REF";

    @Value
    public static class PositionUpdate {
        PositionTypes.Position before;
        PositionTypes.Position after;
        PositionTypes.Control control;
    }

    /**
     * Outcome of applyControls: a count message, the final position, the ordered audit steps and
     * the position as first loaded.
     */
    @Value
    public static class PositionUpdateResult {
        String message;
        PositionTypes.Position position;
        ImmutableList<PositionUpdate> audit;
        /**
         * Built as a new Position from the loaded position's fields, so it still shows the
         * starting state after control functions have produced new positions.
         */
        PositionTypes.Position positionBefore;
    }

    private static final int CATALOG_CACHE_MINUTES = 10;
    private static final int CATALOG_CACHE_MAX_ENTRIES = 100;
    /**
     * Keyed by catalogue ref plus catalogue type, so the same ref asked for as VIRTUAL and as
     * INVENTORY is loaded and cached separately. Entries expire ten minutes after being written,
     * and at most 100 are kept.
     */
    private static final Cache<Map.Entry<String, PositionTypes.CatalogueType>, ImmutableList<String>> catalogueCache = CacheBuilder.newBuilder()
        .expireAfterWrite(CATALOG_CACHE_MINUTES, TimeUnit.MINUTES)
        .maximumSize(CATALOG_CACHE_MAX_ENTRIES)
        .build();

    private static final int BULK_CONTROL_CACHE_MINUTES = 10;
    private static final int BULK_CONTROL_MAX_ENTRIES = 100;
    /**
     * Control type filter passed unchanged to ControlsQuery when bulk controls are loaded.
     */
    private static final String BULK_CONTROL_TYPE_PATTERN = "BULK_%";
    /**
     * Keyed by catalogue ref alone. Soft values let the garbage collector drop entries under
     * memory pressure, and the next call then reloads them.
     */
    private static final Cache<String, ImmutableList<PositionTypes.Control>> bulkControls = CacheBuilder.newBuilder()
        .softValues()
        .expireAfterWrite(BULK_CONTROL_CACHE_MINUTES, TimeUnit.MINUTES)
        .maximumSize(BULK_CONTROL_MAX_ENTRIES)
        .build();

    /**
     * Same as the four-argument form with no default controls, so a position with no matching bulk
     * or position control yields an empty audit.
     */
    public static PositionUpdateResult applyControls(
            Context context,
            Supplier<PositionTypes.Position> positionSupplier,
            ImmutableList<ControlTypes.ControlFunction> controlFunctions) {
        return applyControls(
            context, 
            positionSupplier, 
            controlFunctions, 
            Collections.emptyList()    // Normal Behaviour to not get default controls when there is no BULK and POS controls in the Control Group
        );
    }

    /**
     * Same as the four-argument form with the default threshold control as a fallback. It is added
     * only when no bulk or position control type ends with its type.
     */
    public static PositionUpdateResult applyControlsWithDefaultBehavior(
            Context context,
            Supplier<PositionTypes.Position> positionSupplier,
            ImmutableList<ControlTypes.ControlFunction> controlFunctions) {
        return applyControls(
                context,
                positionSupplier,
                controlFunctions,
                Collections.singletonList(ControlTypes.DEFAULT_THRESHOLD_CONTROL_ACTIVE)   // Default Threshold control will be run when there is no BULK and POS controls in the Control Group
        );
    }

    public static PositionUpdateResult applyControls(
            Context context,
            Supplier<PositionTypes.Position> positionSupplier,
            ImmutableList<ControlTypes.ControlFunction> controlFunctions,
            List<PositionTypes.Control> defaultControls) {
        // Fails with IllegalArgumentException before any query when the event lacks a root entity
        // type or ref.
        validateRootEntity(context.getEvent());
        // The supplier is called once here, and every control function works from this single
        // load.
        PositionTypes.Position pos = positionSupplier.get();
        PositionTypes.Position positionBefore = new PositionTypes.Position(
                pos.getCatalogueRef(),
                pos.getRef(),
                pos.getStatus(),
                pos.getQuantity(),
                pos.getAttributes(),
                pos.getRelated()
        );

        // Bulk controls come from the cache and are already sorted by execution order, ascending.
        ImmutableList<PositionTypes.Control> loadedBulkControls = loadBulkControls(context, pos.getCatalogueRef());
        ImmutableList<PositionTypes.Control> positionControls = pos.getProductAndPositionControls(context);

        // A default control is kept only when neither list has a control whose type ends with its
        // type. For example, a default of type T is dropped if a bulk control has type BULK_T.
        List<PositionTypes.Control> tmpList = new ArrayList<>();
        for(PositionTypes.Control control : defaultControls) {
            if(loadedBulkControls.stream().noneMatch(item -> item.getType().endsWith(control.getType())) &&
                    positionControls.stream().noneMatch(item -> item.getType().endsWith(control.getType()))) {
                tmpList.add(control);
            }
        }
        if(!tmpList.isEmpty()){
            // appendElements builds a new list, so the cached bulk list is left untouched.
            // Defaults go after all bulk controls, so applyControl reaches them only if no earlier
            // control is applicable.
            loadedBulkControls = appendElements(loadedBulkControls, tmpList);
        }

        // Effectively final copy so that the lambda below can capture it.
        ImmutableList<PositionTypes.Control> bulkControls = loadedBulkControls;
        // Holds the running position inside the stream lambda. Each control function receives the
        // output of the last one that applied. For example, with functions A, B and C where B
        // finds no control, C sees A's output.
        AtomicReference<PositionTypes.Position> updatedPosition = new AtomicReference<>(pos);
        List<PositionUpdate> audits = controlFunctions
                .stream()
                .map(controlFunction -> {
                    // A null result means no control was applicable for this function. The
                    // position is left as it is, and the filter drops the step.
                    PositionUpdate audit = applyControl(updatedPosition.get(), bulkControls, positionControls, controlFunction);
                    if (audit != null) updatedPosition.set(audit.getAfter());
                    return audit;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        // For example, 0 audits give "No applicable controls were found", 1 gives "1 control was
        // applied" and 3 give "3 controls were applied".
        String resultMessage = audits.isEmpty() ? "No applicable controls were found" :
                audits.size() == 1 ? "1 control was applied" : audits.size() + " controls were applied";
        // The final position is the after value of the last audit; with no audits it is the loaded
        // position itself.
        return !audits.isEmpty() ?
                new PositionUpdateResult(resultMessage, audits.get(audits.size() - 1).after, ImmutableList.copyOf(audits), positionBefore) :
                new PositionUpdateResult(resultMessage, pos, ImmutableList.of(), positionBefore);
    }

    /**
     * Convenience entry point that loads one position by the given refs and runs every function
     * from ControlTypes.buildControlFunctions, with no default controls.
     */
    public static PositionUpdateResult applyControls(Context context, String inventoryCatalogueRef, String inventoryPositionRef) {
        return applyControls(
                context,
                ControlUtils.defaultPositionSupplier(context, inventoryCatalogueRef, inventoryPositionRef),
                ControlTypes.buildControlFunctions()
        );
    }

    /**
     * Returns a PositionUpdate for the first control the function accepts, or null when none is
     * applicable.
     */
    public static PositionUpdate applyControl(
            PositionTypes.Position position,
            ImmutableList<PositionTypes.Control> bulkControls,
            ImmutableList<PositionTypes.Control> positionControls,
            ControlTypes.ControlFunction controlFunction) {
        // Position controls are tried first and win over bulk controls. Within each list the order
        // decides, so among bulk controls the applicable one with the lowest execution order is
        // chosen.
        Optional<PositionTypes.Control> mostSpecificControl = positionControls.stream()
            .filter(control -> controlFunction.isApplicable.apply(position, control))
            .findFirst();
        if (!mostSpecificControl.isPresent()) {
            mostSpecificControl = bulkControls.stream()
                .filter(control -> controlFunction.isApplicable.apply(position, control))
                .findFirst();
        }
        // fn runs only for the chosen control, and before is the position that was passed in.
        return mostSpecificControl
            .map(control -> new PositionUpdate(
                position,
                controlFunction.fn.apply(position, control),
                control))
            .orElse(null);
    }

    /**
     * SneakyThrows lets the checked ExecutionException from Cache.get escape without a throws
     * clause. A failure inside the loader surfaces this way and nothing is cached for that key.
     */
    @SneakyThrows
    @SuppressWarnings({"ConstantConditions","UnstableApiUsage"})
    public static ImmutableList<String> findControlGroupsForCatalogue(
            Context context,
            String catalogueRef,
            PositionTypes.CatalogueType catalogueType) {
        // The loader runs only on a cache miss. A hit returns the list as it was built up to ten
        // minutes earlier, even if the catalogue has changed since.
        return catalogueCache.get(
                new AbstractMap.SimpleImmutableEntry<>(catalogueRef, catalogueType),
                () -> {
                    ImmutableList.Builder<String> controlGroupBuilder = ImmutableList.builder();
                    // A virtual catalogue contributes its controlGroupRef, when set, followed by
                    // the refs in its control-groups attribute. An inventory catalogue contributes
                    // only the attribute. Duplicates are kept.
                    if (catalogueType == PositionTypes.CatalogueType.VIRTUAL) {
                        VCatalogueQuery.Data result = context.api().query(VCatalogueQuery.builder().ref(catalogueRef).build());
                        VCatalogueQuery.VirtualCatalogue catalogue = result.virtualCatalogue();
                        assert catalogue != null;
                        if (catalogue.controlGroupRef() != null) controlGroupBuilder.add(catalogue.controlGroupRef());
                        // Each attribute value is read through toString and parsed back into a
                        // node, so that getAttribute can map it to a StringList.
                        List<PositionTypes.Attribute> attributes = JsonUtils.<VCatalogueQuery.Attribute>stream(catalogue.attributes())
                                .map(a -> new PositionTypes.Attribute(a.name(), a.type(), JsonUtils.stringToNode(a.value().toString())))
                                .collect(Collectors.toList());
                        PositionTypes.<PositionTypes.StringList>getAttribute(attributes, ControlTypes.ATTR_CONTROL_GROUPS, PositionTypes.StringList.class)
                                .ifPresent(controlGroupBuilder::addAll);
                    } else {
                        ICatalogueQuery.Data result = context.api().query(ICatalogueQuery.builder().ref(catalogueRef).build());
                        ICatalogueQuery.InventoryCatalogue catalogue = result.inventoryCatalogue();
                        List<PositionTypes.Attribute> attributes = JsonUtils.<ICatalogueQuery.Attribute>stream(catalogue.attributes())
                                .map(a -> new PositionTypes.Attribute(a.name(), a.type(), JsonUtils.stringToNode(a.value().toString())))
                                .collect(Collectors.toList());
                        PositionTypes.<PositionTypes.StringList>getAttribute(attributes, ControlTypes.ATTR_CONTROL_GROUPS, PositionTypes.StringList.class)
                                .ifPresent(controlGroupBuilder::addAll);
                    }
                    // The list is empty when the catalogue has neither a group ref nor the
                    // attribute, and the empty list is cached like any other.
                    return controlGroupBuilder.build();
                });
    }

    @SneakyThrows
    @SuppressWarnings({"ConstantConditions","UnstableApiUsage"})
    public static ImmutableList<PositionTypes.Control> loadBulkControls(Context context, String catalogueRef) {
        // Groups are resolved before the bulk cache is checked, using the event's root entity
        // type. This call therefore goes through the catalogue cache even when the bulk controls
        // are already cached.
        ImmutableList<String> groups = findControlGroupsForCatalogue(context, catalogueRef, catalogueType(context));
        // The key is the catalogue ref only, so an entry is reused for that ref whatever catalogue
        // type later calls resolve, until it expires.
        return bulkControls.get(catalogueRef, () -> {
            // With no groups, no query is sent, and an empty list is cached for ten minutes.
            if (groups.isEmpty()) return ImmutableList.of();
            ControlsQuery.Data controls = context.api().query(
                ControlsQuery.builder()
                    .controlGroupRefs(groups)
                    .controlType(ImmutableList.of(BULK_CONTROL_TYPE_PATTERN))
                    .build());
            return ImmutableList.copyOf(
                convertAndSortControls(
                    controls,
                    Comparator.comparingInt(PositionTypes.Control::getExecutionOrder)));
        });
    }

    /**
     * The type of the event's root catalogue: INVENTORY for an inventory catalogue, else VIRTUAL.
     */
    static PositionTypes.CatalogueType catalogueType(Context context) {
        return ROOT_ENTITY_TYPE_INVENTORY_CATALOGUE.equals(context.getEvent().getRootEntityType())
                ? PositionTypes.CatalogueType.INVENTORY : PositionTypes.CatalogueType.VIRTUAL;
    }

    /**
     * Flattens the controls of every returned control group into one list in query order, then
     * sorts it. List.sort is stable, so controls with equal keys keep their query order.
     */
    public static ImmutableList<PositionTypes.Control> convertAndSortControls(
            ControlsQuery.Data controls,
            Comparator<PositionTypes.Control> sortBy) {
        List<PositionTypes.Control> convertedControls = new ArrayList<>();
        JsonUtils.stream(controls.controlGroups().edges())
                .forEach(cg -> JsonUtils.stream(cg.node().controls().edges())
                        .forEach(c -> {
                            ControlsQuery.Node1 control = c.node();
                            // executionOrder defaults to 0 when absent. Under the comparator used
                            // by loadBulkControls, such controls therefore sort before any control
                            // with a positive order.
                            convertedControls.add(new PositionTypes.Control(
                                    control.ref(),
                                    control.type(),
                                    JsonUtils.<ControlsQuery.Value>stream(control.values())
                                            .map(attr -> new PositionTypes.Attribute(attr.name(), attr.type(), JsonUtils.stringToNode(attr.value().toString())))
                                            .collect(Collectors.collectingAndThen(Collectors.toList(), ImmutableList::copyOf)),
                                    JsonUtils.<ControlsQuery.Attribute>stream(control.attributes())
                                            .map(attr -> new PositionTypes.Attribute(attr.name(), attr.type(), JsonUtils.stringToNode(attr.value().toString())))
                                            .collect(Collectors.collectingAndThen(Collectors.toList(), ImmutableList::copyOf)),
                                    Optional.ofNullable(control.executionOrder()).orElse(0)));
                        }));
        convertedControls.sort(sortBy);
        return ImmutableList.copyOf(convertedControls);
    }

    /**
     * Queries the position by the given catalogue and position refs, but the Position it builds
     * carries the event's root entity ref and entity ref.
     */
    public static Supplier<PositionTypes.Position> defaultPositionSupplier(Context context, String inventoryCatalogueRef, String inventoryPositionRef) {
        // These refs are read when the supplier is created, not when it runs.
        String catalogueRef = context.getEvent().getRootEntityRef();
        String positionRef = context.getEvent().getEntityRef();
        // Each call of the supplier queries again; nothing is cached.
        return () -> {
            IPosQuery.InventoryPosition pos = context.api().query(IPosQuery.builder()
                            .catalogueRef(inventoryCatalogueRef)
                            .ref(inventoryPositionRef)
                            .build())
                    .inventoryPosition();
            // A missing position raises a RuntimeException naming both refs rather than returning
            // null.
            if (pos == null)
                throw new RuntimeException("ControlUtils PositionSupplier failed to load position " + inventoryCatalogueRef + " => " + inventoryPositionRef);
            // A null onHand counts as 0.
            int qty = Optional.ofNullable(pos.onHand()).orElse(0);
            return addProductAndLocation(
                    context,
                    catalogueRef,
                    positionRef,
                    pos.status(),
                    qty,
                    pos.productRef(),
                    pos.locationRef(),
                    JsonUtils.<IPosQuery.Attribute>stream(pos.attributes())
                        .map(attr -> new PositionTypes.Attribute(attr.name(), attr.type(), JsonUtils.stringToNode(attr.value().toString())))
                        .collect(Collectors.collectingAndThen(Collectors.toList(), ImmutableList::copyOf)));
        };
    }

    /**
     * Fetches product and location in one query and wraps them into the position's related node.
     * Throws IllegalStateException when no variant product matches.
     */
    public static PositionTypes.Position addProductAndLocation(
            Context context,
            String catRef,
            String posRef,
            String status,
            int qty,
            String product,
            String location,
            ImmutableList<PositionTypes.Attribute> attributes) {
        // A null location is sent as NO_GROUP_REF, and whatever location the query returns for it
        // is passed on unchanged.
        VPosProductAndLocationQuery.Data productAndLocation = context.api().query(
                VPosProductAndLocationQuery.builder()
                        .locationRef(location != null ? location : NO_GROUP_REF)
                        .productRef(product).build());
        VPosProductAndLocationQuery.Location loc = productAndLocation.location();
        if (productAndLocation.variantProducts().edges().isEmpty())
            throw new IllegalStateException("ControlUtils failed to load variant product " + product);
        // Only the first matching variant product is used.
        VPosProductAndLocationQuery.Node prod = productAndLocation.variantProducts().edges().get(0).node();
        return new PositionTypes.Position(catRef, posRef, status, qty, attributes,
                new PositionTypes.ProductAndLocation(prod, loc).toNode());
    }

    /**
     * Aggregates over the network's locations, which locationsByNetworkSupplier reads lazily each
     * time the returned supplier runs.
     */
    public static Supplier<PositionTypes.Position> aggregatePositionSupplier(
            Context context,
            String inventoryCatalogueRef,
            String productRef,
            String networkRef,
            List<String> activeStatuses) {
        return aggregatePositionSupplier(
                context,
                inventoryCatalogueRef,
                productRef,
                ControlUtils.locationsByNetworkSupplier(context, networkRef), // pass the LocationSupplier
                activeStatuses);
    }

    /**
     * Passes a supplier of an empty list, so the positions query receives an empty locationRefs
     * list.
     */
    public static Supplier<PositionTypes.Position> aggregatePositionSupplier(
            Context context, String inventoryCatalogueRef, String productRef, List<String> activeStatuses) {
        return aggregatePositionSupplier(
                context,
                inventoryCatalogueRef,
                productRef,
                ImmutableList::of, // pass empty LocationSupplier
                activeStatuses);
    }


    /**
     * Builds a synthetic position whose quantity is the summed onHand of the product's positions
     * in the catalogue that have an active status.
     */
    public static Supplier<PositionTypes.Position> aggregatePositionSupplier(
            Context context,
            String inventoryCatalogueRef,
            String productRef,
            Supplier<List<PositionTypes.LocationReference>> locationSupplier,
            List<String> activeStatuses) {
        // The event refs are captured here and become the aggregate's catalogue and position refs.
        String catalogueRef = context.getEvent().getRootEntityRef();
        String positionRef = context.getEvent().getEntityRef();
        return () -> {
            // The location supplier is called here, once per call of the position supplier, so a
            // network-based supplier queries locations every time.
            IPositionsQuery.InventoryPositions positions = context.api().query(IPositionsQuery.builder()
                            .catalogueRef(inventoryCatalogueRef)
                            .productRef(ImmutableList.of(productRef))
                            .locationRefs(locationSupplier.get().stream()  // call the Supplier to populate this param
                                                  .map(PositionTypes.LocationReference::getRef).collect(Collectors.toList()))
                            .build())
                    .inventoryPositions();
            // The product is looked up with the NO_GROUP_REF placeholder location, and the
            // location half of the related node is left null.
            VPosProductAndLocationQuery.Data productAndLocation = context.api().query(
                    VPosProductAndLocationQuery.builder()
                            .locationRef(NO_GROUP_REF)
                            .productRef(productRef).build());
            if (productAndLocation.variantProducts().edges().isEmpty())
                throw new IllegalStateException("ControlUtils failed to load variant product " + productRef);
            VPosProductAndLocationQuery.Node prod = productAndLocation.variantProducts().edges().get(0).node();
            // Only positions whose status matches an active status, ignoring case, are counted.
            // For example, with ["ACTIVE"] and positions ACTIVE 5, active 3 and INACTIVE 7, onHand
            // is 8. A null onHand counts as 0.
            int onHand = positions.edges().stream()
                    .filter(edge -> activeStatuses.stream().anyMatch(status -> status.equalsIgnoreCase(edge.node().status())))
                    .reduce(
                            0,
                            (acc, edge) -> acc + Optional.ofNullable(edge.node().onHand()).orElse(0),
                            (a, b) -> a + b
                    );
            // The aggregate always has STATUS_ACTIVE and no attributes, whatever the statuses of
            // the summed positions.
            return new PositionTypes.Position(
                    catalogueRef,
                    positionRef,
                    ControlTypes.STATUS_ACTIVE, onHand,
                    ImmutableList.of(),
                    new PositionTypes.ProductAndLocation(prod, null).toNode());
        };
    }

    /**
     * Returns a Supplier for a List of LocationReferences (populated by a backend query),
     * based on the networkRef
     */
    public static Supplier<List<PositionTypes.LocationReference>> locationsByNetworkSupplier(Context context, String networkRef) {
        // The query runs each time the supplier is called, not when the supplier is created.
        return () -> {
            LocationsByNetworkQuery.Data data = context.api().query(
                    LocationsByNetworkQuery.builder()
                            .networkRef(networkRef)
                            .build()
            );
            // Each location becomes a LocationReference made of its ref and status; no status is
            // filtered out here.
            return data.network().locations().edges().stream()
                    .map(edge -> new PositionTypes.LocationReference(edge.node().ref(), edge.node().status()))
                    .collect(Collectors.toList());
        };
    }

    /**
     * Puts the event id in the message so the failure can be traced to the event that caused it.
     */
    private static void validateRootEntity(Event event) {
        if (event.getRootEntityType() == null || event.getRootEntityRef() == null)
            throw new IllegalArgumentException("Missing Root Entity Type or Root Entity Ref for received Event with id " + event.getId());
    }

    /**
     * Copies both lists into a new ImmutableList, original elements first and then the new ones,
     * leaving both inputs unchanged.
     */
    private static <T> ImmutableList<T> appendElements(List<T> immutableList, List<T> elements ) {
        List<T> tmpList = new ArrayList<>(immutableList);
        tmpList.addAll(elements);
        return ImmutableList.copyOf(tmpList);
    }
}
