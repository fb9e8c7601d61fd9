/*
 * Describable type that also supplies a LabelModel through getLabelModel.
 */
package app.layout;

public interface PortSource extends Describable {
    LabelModel getLabelModel();
}
