package example;

import com.fluentretail.rubix.event.Event;
import com.fluentretail.rubix.v2.context.ApiClient;
import com.fluentretail.rubix.v2.context.Context;
import com.peltenor.util.controls.ControlUtils;
import com.peltenor.util.controls.ControlUtils.PositionUpdate;
import com.peltenor.util.controls.ControlUtils.PositionUpdateResult;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Does the host's part: makes the event and the context over a store for the stand-in API, applies
 * the controls to one inventory position and prints the result.
 *
 * Arguments: store file, root entity type, root entity ref, entity ref, inventory catalogue ref,
 * inventory position ref.
 */
public class ControlsExample {

  public static void main(String[] args) throws Exception {
    if (args.length != 6) {
      System.err.println("usage: STORE ROOT_ENTITY_TYPE ROOT_ENTITY_REF ENTITY_REF INVENTORY_CATALOGUE_REF INVENTORY_POSITION_REF");
      System.exit(2);
    }
    Event event = Event.builder().id("example").rootEntityType(args[1]).rootEntityRef(args[2]).entityRef(args[3]).build();
    Context context = new Context(event, new ApiClient(Files.readString(Path.of(args[0]))));

    PositionUpdateResult result = ControlUtils.applyControls(context, args[4], args[5]);

    System.out.println(result.getMessage());
    System.out.println("before: " + result.getPositionBefore().getStatus() + " " + result.getPositionBefore().getQuantity());
    for (PositionUpdate step : result.getAudit()) {
      System.out.println("  " + step.getControl().getRef() + " (" + step.getControl().getType() + "): "
        + step.getAfter().getStatus() + " " + step.getAfter().getQuantity());
    }
    System.out.println("after: " + result.getPosition().getStatus() + " " + result.getPosition().getQuantity());
  }
}
