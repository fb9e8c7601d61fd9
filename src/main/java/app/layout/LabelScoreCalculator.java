package app.layout;

/**
 * Determines the "fitness" score of a potential edge label by comparing its
 * position along the edge with the preferred placement. Node labels always
 * score 1.0.
 */
public class LabelScoreCalculator implements LabelPlacer2 {

  /*
   * Computes the "fitness" of a potential label position: the higher the value the "better" the fit.
   */
  public double place(EdgeLabelLayout elw) {
    double score;
    double pos;
    double dist;
    Describable model = elw.getModel();
    // Node label models score 1.0 without further checks.
    if (model instanceof PortSource) {return 1.0;
    }
    PortLayoutSpec portPlacement = (PortLayoutSpec) model;
    byte lpos = portPlacement.getPortLookup().getPosition();
    LabelModelProvider lcp = portPlacement.createPortCalculator();
    pos = 0.5; dist = 0.0;
    // preferred relative position along the edge; other values keep the middle
    switch (lpos) {
      case 1:
        pos = 0.0;
        break;
      case 2:
        pos = 1.0;
        break;
    }

    if (lcp instanceof EdgeLabelModel) dist = ((EdgeLabelModel.ModelParameters) elw.getObject()).getDistance();
    // Maps alignment keys to a relative distance; keys not listed leave dist at 0.0. A null key
    // throws NullPointerException on unboxing.
    if (lcp instanceof LabelAlignmentModel) switch ((Integer) elw.getObject()) {
      case 1:
      case 8:
      case 64:
        dist = 0.05;
        break;
      case 2:
      case 16:
      case 128:
        dist = 0.50;
        break;
      case 4:
      case 32:
      case 256:
        dist = 0.95;
    }
    // Example: pos 0.5 and dist 0.05 give 1 - 0.9 = 0.1. Scores below 0 are possible: pos 0.0 and
    // dist 0.95 give -0.9.
    score = 1.0 - Math.abs((pos - dist) * 2.0);
    return score;
  }
}
