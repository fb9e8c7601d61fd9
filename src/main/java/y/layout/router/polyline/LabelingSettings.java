package y.layout.router.polyline;

/**
 * Holds various settings concerning the handling of labels.
 */
public class LabelingSettings {

  public static final byte MODE_NONE = 0;

  public static final byte MODE_FIRST = 1;

  public static final byte MODE_SECOND = 2;

  public static final byte MODE_THIRD = 3;

  private static final double DEFAULT_MIN_DISTANCE = 5.0d;

  private static final double DEFAULT_MAX_DISTANCE = 10.0d;

  private static final int DEFAULT_GAP = 3;

  private static final int DEFAULT_MARGIN = 3;

  private double distance = DEFAULT_MIN_DISTANCE;

  private double maxDistance = DEFAULT_MAX_DISTANCE;

  private double gap = DEFAULT_GAP;

  private double margin = DEFAULT_MARGIN;

  private byte mode = MODE_NONE;

  private PenaltySettings penaltySettings;

  /**
   * Creates a new instance of <code>LabelingSettings</code>.
   */
  public LabelingSettings() {
    // Each instance starts with its own penalty settings, and the setter rejects null, so
    // getPenaltySettings never returns null.
    this.penaltySettings = new PenaltySettings();
  }

  /**
   * Specifies the minimum distance. Negative values reset it to the default.
   *
   * @param distance the given distance.
   * @see #getDistance
   */
  public void setDistance(final double distance) {
    // Zero is kept; only negative input falls back to 5.0. The value is not compared with the
    // maximum distance.
    this.distance = distance < 0 ? DEFAULT_MIN_DISTANCE : distance;
  }

  /**
   * Gets the minimum distance.
   *
   * @return the minimum distance.
   * @see #setDistance
   */
  public double getDistance() {
    return distance;
  }

  /**
   * Specifies the maximum distance. Negative values reset it to the default.
   *
   * @param maxDistance the maximum distance.
   * @see #getMaxDistance
   */
  public void setMaxDistance(final double maxDistance) {
    this.maxDistance = maxDistance < 0 ? DEFAULT_MAX_DISTANCE : maxDistance;
  }

  /**
   * Gets the maximum distance.
   *
   * @return the maximum distance.
   * @see #setMaxDistance
   */
  public double getMaxDistance() {
    return maxDistance;
  }

  /**
   * Gets the minimum space between two adjacent labels.
   *
   * @return the minimum space between labels.
   * @see #setGap
   */
  public double getGap() {
    return gap;
  }

  /**
   * Specifies the minimum space between two adjacent labels. Negative values reset it to the default.
   *
   * @param gap the minimum space between labels.
   * @see #getGap
   */
  public void setGap(final double gap) {
    // The int default 3 is widened to 3.0 here.
    this.gap = gap < 0 ? DEFAULT_GAP : gap;
  }

  /**
   * Gets the margin (frame) around a label.
   *
   * @return the margin (frame) around a label.
   */
  public double getMargin() {
    return margin;
  }

  /**
   * Specifies the margin (frame) around a label. Negative values reset it to the default.
   *
   * @param margin the margin around the label frame.
   */
  public void setMargin(final double margin) {
    this.margin = margin < 0 ? DEFAULT_MARGIN : margin;
  }

  /**
   * Indicates how to handle labels.
   *
   * @return the mode.
   * @see #setMode
   */
  public byte getMode() {
    return mode;
  }

  /**
   * Specifies how to handle labels. Unknown modes fall back to {@link #MODE_NONE}.
   *
   * @param mode the given mode.
   * @see #getMode
   */
  public void setMode(final byte mode) {
    switch (mode) {
      case MODE_NONE:
      case MODE_FIRST:
      case MODE_SECOND:
      case MODE_THIRD:
        this.mode = mode;
        // Even a valid mode is replaced by MODE_NONE while the abort flag is set, so getMode can
        // differ from the value just passed.
        if (RouterBase.abortRequested) {
          this.mode = MODE_NONE;
        }
        break;
      // Any other byte, such as -1 or 4, becomes MODE_NONE instead of raising an error.
      default:
        this.mode = MODE_NONE;
        break;
    }
  }

  /**
   * Gets the penalty settings for the labeling.
   *
   * @return the penalty settings to use.
   */
  public PenaltySettings getPenaltySettings() {
    return penaltySettings;
  }

  /**
   * Specifies the penalty settings for the labeling.
   *
   * @param penaltySettings the penalty settings to use.
   */
  public void setPenaltySettings(final PenaltySettings penaltySettings) {
    if (penaltySettings == null) {
      throw new IllegalArgumentException("penaltySettings must not be null");
    }
    this.penaltySettings = penaltySettings;
  }

  /**
   * Creates a copy of this labeling settings, including a copy of its penalty settings.
   *
   * @return a copy of this labeling settings.
   */
  public LabelingSettings copy() {
    final LabelingSettings copy = new LabelingSettings();
    // The source values already passed through the setters' range checks, so they are copied
    // unchanged.
    copy.setDistance(getDistance());
    copy.setMaxDistance(getMaxDistance());
    copy.setGap(getGap());
    copy.setMargin(getMargin());
    // The mode drops to MODE_NONE if the abort flag is set when the copy is made.
    copy.setMode(getMode());
    // The copy gets its own penalty settings object rather than a shared reference.
    copy.setPenaltySettings(getPenaltySettings().copy());
    return copy;
  }
}
