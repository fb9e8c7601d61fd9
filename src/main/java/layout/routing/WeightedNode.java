/*
 * A y.graph.Config that carries one extra package-visible double, weight.
 */
package layout.routing;

class WeightedNode extends y.graph.Config {
    double weight;
}
