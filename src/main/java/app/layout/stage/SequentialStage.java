package app.layout.stage;

/**
 * The edge style step of a grid layout pipeline. The pipeline runs it after placing the nodes;
 * the subclasses carry the settings the pipeline reads.
 */
public class SequentialStage {
}
