package layout.routing;

/**
 * Keys of the data providers that the layered layout's group handler reads.
 */
public interface RoutingKeys {
    /** Per node, the distance that an edge leaving a group keeps from the group's border. */
    Object SOURCE_DISTANCE_KEY = "layout.routing.RoutingKeys.SOURCE_DISTANCE_KEY";

    /** Per node, the distance that an edge entering a group keeps from the group's border. */
    Object TARGET_DISTANCE_KEY = "layout.routing.RoutingKeys.TARGET_DISTANCE_KEY";
}
