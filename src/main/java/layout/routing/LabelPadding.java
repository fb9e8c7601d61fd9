package layout.routing;

import app.layout.LabelBox;

/**
 * The room a label keeps between itself and its edge: the distance its flags ask for, or none
 * when they leave the distance to the layouter.
 */
class LabelPadding {

    static double size(LabelBox label) {
        return Math.max(0, label.getFlags().getDistance());
    }
}
