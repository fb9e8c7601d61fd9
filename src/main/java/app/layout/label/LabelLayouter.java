/*
 * Wraps a HierarchicLayouter as the core layout and maps its own label-named settings onto that
 * model's options, plus an optional label-layout stage. doLayout hides self-loops at group nodes
 * when the inherited self-loop handling is off, and configures a GridTranslator stage if one is
 * set. It then runs the inherited layout, restores the hidden loops and lays them out with
 * SelfLoopLayouter. When edge labels are being placed, it also hands those loops' labels to a
 * PriorityLabelSequencer. doLayoutCore takes separate paths for graphs with no edges and for a
 * single node.
 */
package app.layout.label;

import y.util.DataProviders;
import y.util.Maps;
import app.cursor.GraphEditor;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import app.layout.AbstractLayouter;
import app.layout.ChainedLayouter;
import app.layout.GridTranslator;
import layout.orthogonal.OrthogonalLayouter;
import app.layout.LayoutGraph;
import app.layout.PartitionOrientation;
import app.layout.PortLayoutSpec;
import app.layout.SelfLoopLayouter;
import layout.grouping.ContainmentMap;
import app.tree.view.HierarchicLayouter;
import app.layout.conflict.PriorityLabelSequencer;

public class LabelLayouter extends AbstractLayouter {
  public static final Object KEY = OrthogonalLayouter.EDGE_LAYOUT_DESCRIPTOR_KEY;
  private HierarchicLayouter layoutModel;
  private ChainedLayouter layoutTranslator;
  private double labelRatio;
  private LayoutSpacing labelModel;
  private boolean interiorPlacement;
  private boolean labelAutoPlacement = false;
  private boolean labelTranslatorRequired = false;

  /**
   * Self-loop handling and labeling start off, while the stage and component settings are copied
   * from the model. setLabelRatio(1.0) turns on both the compact and straight preferences.
   */
  public LabelLayouter() {
    this.layoutModel = new HierarchicLayouter();
    this.layoutTranslator = new app.layout.LabelLayouter();

    setSelfLoopLayouterEnabled(false);
    setLabelingEnabled(false);

    setStageEnabled(this.layoutModel.isStageEnabled());
    setLayoutStage(this.layoutModel.getLayoutStage());
    setComponentLayouterEnabled(this.layoutModel.isComponentLayouterEnabled());
    setLabelRatio(1.0D);
    PartitionOrientation orientation = new PartitionOrientation();
    setOrientationLayouter(orientation);

    orientation.setIncludeLabels(false);
  }

  public boolean isInteriorPlacement() {
    return this.interiorPlacement;
  }

  public void setInteriorPlacement(boolean interiorPlacement) {
    this.interiorPlacement = interiorPlacement;
  }

  /**
   * No field backs this value; it is read from and written to the model's balanceLayers flag.
   */
  public boolean isLabelsFixed() {
    return this.layoutModel.getBalanceLayers();
  }

  public void setLabelsFixed(boolean labelsFixed) {
    this.layoutModel.setBalanceLayers(labelsFixed);
  }

  public boolean isLabelsFlipped() {
    return this.layoutModel.getOrthogonalRouting();
  }

  public void setLabelsFlipped(boolean labelsFlipped) {
    this.layoutModel.setOrthogonalRouting(labelsFlipped);
  }

  protected LayoutSpacing createLabelModel() {
    return new LayoutSpacing();
  }

  /**
   * The model is created lazily through the overridable createLabelModel. Since setLabelModel
   * rejects null, it stays non-null once set.
   */
  public LayoutSpacing getLabelModel() {
    if (this.labelModel == null)
      this.labelModel = createLabelModel();
    return this.labelModel;
  }

  public void setLabelModel(LayoutSpacing labelModel) {
    if (labelModel == null) throw new NullPointerException();
    this.labelModel = labelModel;
  }

  public void setLabelTranslatorRequired(boolean labelTranslatorRequired) {
    this.labelTranslatorRequired = labelTranslatorRequired;
    // Reapplying the current auto-placement value installs or removes the translator to match the
    // new requirement.
    setLabelAutoPlacement(this.labelAutoPlacement);
  }

  public boolean isLabelLayoutEnabled() {
    ChainedLayouter labelLayouter = getLabelLayouter();
    if ((labelLayouter instanceof app.layout.LabelLayouter)) {
      return ((app.layout.LabelLayouter)labelLayouter).getLabelNodes();
    }if (this.labelTranslatorRequired) throw new IllegalStateException("No LabelLayoutTranslator registered");

    return false;
  }

  public void setLabelAutoPlacement(boolean labelAutoPlacement) {
    this.labelAutoPlacement = labelAutoPlacement;
    // Either flag installs the translator. Edge labeling follows auto placement, and node labeling
    // follows the requirement. With testMode 0 the method returns here with labeling on; otherwise
    // control falls through and labeling ends up off.
    if (this.labelAutoPlacement || this.labelTranslatorRequired) {
      setLabelLayouter(this.layoutTranslator);
      ChainedLayouter labelLayouter = getLabelLayouter();
      if ((labelLayouter instanceof app.layout.LabelLayouter)) {
        ((app.layout.LabelLayouter)labelLayouter).setLabelEdges(this.labelAutoPlacement);
        ((app.layout.LabelLayouter)labelLayouter).setPlaceEdgeLabels(this.labelAutoPlacement);
        ((app.layout.LabelLayouter)labelLayouter).setLabelNodes(this.labelTranslatorRequired);
      }
      setLabelingEnabled(true);
      if (LayoutSpacing.testMode == 0) {
        return;
      }
    }
    setLabelingEnabled(false);
  }

  public boolean isLabelAutoPlacementActive() {
    ChainedLayouter labelLayouter = getLabelLayouter();
    if ((labelLayouter instanceof app.layout.LabelLayouter))
      return (((app.layout.LabelLayouter)labelLayouter).getLabelEdges()) && (((app.layout.LabelLayouter)labelLayouter).getPlaceEdgeLabels());
    if (this.labelAutoPlacement) throw new IllegalStateException("No LabelLayoutTranslator registered");

    return false;
  }

  public void setLabelRatio(double labelRatio) {
    // For example, ratio 0.3 keeps straight on (not below 0.2) but turns compact off (below 0.5),
    // and 0.1 turns both off.
    this.layoutModel.setPreferCompact(!(labelRatio < 0.5D));
    this.layoutModel.setPreferStraight(!(labelRatio < 0.2D));
    this.labelRatio = labelRatio;
  }

  public double getLabelRatio() {
    return this.labelRatio;
  }

  public void setPlacementMode(int placementMode) {
    // The mode is stored as the model's layer spacing. getLabelCount reads it back, and the layout
    // uses it as grid size and spacing.
    this.layoutModel.setLayerSpacing(placementMode);
  }

  public void setLayoutStage(ChainedLayouter translator) {
    super.setLayoutStage(translator);
  }

  public int getLabelCount() {
    return this.layoutModel.getLayerSpacing();
  }

  protected boolean canLayoutCore(LayoutGraph graph) {
    return this.layoutModel.canLayout(graph);
  }

  protected void doLayoutCore(LayoutGraph graph) {
    int i = LayoutSpacing.testMode;

    if (graph.edgeCount() == 0) {
      // Only the first node from the cursor is moved, to the origin.
      graph.setCenterCoords(graph.nodes().node(), 0.0D, 0.0D);

      if (i == 0) {
        return;
      }
    }
    // With testMode 0 this is reached only when edges exist, for example a single node carrying
    // self-loops.
    if (graph.nodeCount() == 1) {
      OrthogonalLayouter orthogonalLayouter = new OrthogonalLayouter();
      orthogonalLayouter.setLabelLayoutEnabled(isLabelAutoPlacementActive());
      orthogonalLayouter.setGridSize(getLabelCount());
      orthogonalLayouter.setPlaceNodesOnGrid(isLabelsFlipped());
      orthogonalLayouter.setAlignEdges(isLabelsFixed());
      orthogonalLayouter.setCompactLayout(isInteriorPlacement());
      // isLabelLayoutEnabled can throw if a translator is required but not registered.
      orthogonalLayouter.setLabelLayoutRequired(isLabelLayoutEnabled());
      orthogonalLayouter.doLayout(graph);

      if (i == 0) {
        return;
      }
    }
    // Settings are pushed into the model just before it runs, so setter calls made on this object
    // after construction take effect.
    this.layoutModel.setDefaultEdgeInfo(getLabelModel());
    this.layoutModel.setLayoutStage(getLayoutStage());

    this.layoutModel.setEnableFlip(isInteriorPlacement());
    this.layoutModel.doLayout(graph);
  }

  public void doLayout(LayoutGraph graph) {
    int i = LayoutSpacing.testMode;
    EdgeList selfLoops = new EdgeList();
    EdgeSet selfLoopSet = Maps.createEdgeSet();
    GraphEditor graphEditor = new GraphEditor(graph);
    boolean matches;
    collect: {
      if (!isSelfLoopLayouterEnabled()) {
        // hide the self-loops so they can be laid out separately afterwards
        ContainmentMap containmentMap = new ContainmentMap(graph);
        EdgeCursor edgeCursor = graph.edges();
        while (edgeCursor.ok()) {
          Edge edge = edgeCursor.edge();
          matches = edge.isSelfLoop();
          // With a nonzero testMode, the labeled block is left after the first edge, and matches
          // keeps that edge's self-loop result.
          if (i != 0) {
            break collect;
          }
          // Only self-loops at group nodes are hidden. Each one is also marked in selfLoopSet for
          // the later SelfLoopLayouter pass.
          if (matches && (containmentMap.isGroupNode(edge.source()))) {
            selfLoops.add(edge);
            selfLoopSet.setBool(edge, true);
            graphEditor.hide(edge);
          }
          edgeCursor.next();
        }
        // The containment map is disposed once the scan ends.
        containmentMap.dispose();
      }
      matches = getLayoutStage() instanceof GridTranslator;
    }
    if (matches) {
      GridTranslator translator = (GridTranslator)getLayoutStage();
      // Both spacings take the model's layer spacing. Labels are considered if either label option
      // is active.
      translator.setHorizontalSpacing(getLabelCount());
      translator.setVerticalSpacing(getLabelCount());
      translator.setConsiderLabels((isLabelLayoutEnabled()) || (isLabelAutoPlacementActive()));
    }

    super.doLayout(graph);

    if (!selfLoops.isEmpty()) {
      // The hidden loops must be visible again before SelfLoopLayouter runs on the graph.
      graphEditor.unhideAll();
      // Any map the caller already stored under the key is saved and put back afterwards. During
      // the pass, the key maps to selfLoopSet, which marks the hidden loops.
      DataMap previousMap = graph.getDataMap(SelfLoopLayouter.keepSelfLoopLayoutKey);
      graph.setDataMap(SelfLoopLayouter.keepSelfLoopLayoutKey, DataProviders.fromMap(selfLoopSet));
      new SelfLoopLayouter().doLayout(graph);
      graph.removeDataMap(SelfLoopLayouter.keepSelfLoopLayoutKey);
      if (previousMap != null)
        graph.setDataMap(SelfLoopLayouter.keepSelfLoopLayoutKey, previousMap);
      // Only when labeling is on and the stage places edge labels are these loops' labels
      // gathered, since the loops were hidden while the inherited layout ran.
      if ((isLabelingEnabled()) && (((getLabelLayouter() instanceof app.layout.LabelLayouter)) && (((app.layout.LabelLayouter)getLabelLayouter()).getPlaceEdgeLabels()))) {
        Config labelLayouts = new Config();
        EdgeCursor edgeCursor = selfLoops.edges();
        while (edgeCursor.ok()) {
          PortLayoutSpec[] specs = graph.getEdgeLabels(edgeCursor.edge());
          // With a nonzero testMode, the method returns after reading the first loop's labels, so
          // the sequencer does not run.
          if (i != 0) {
            return;
          }
          int j = 0;
          while (j < specs.length) {
            labelLayouts.add(specs[j]);
            j++;
          }
          edgeCursor.next();
        }
        new PriorityLabelSequencer().applyToFiltered(graph, new Config(), labelLayouts);
      }
    }
  }
}
