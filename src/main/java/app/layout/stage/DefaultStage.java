package app.layout.stage;

/**
 * The edge style step with no settings: the pipeline keeps the edges as it routed them.
 */
public class DefaultStage extends SequentialStage {
}
