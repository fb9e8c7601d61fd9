package layout.orthogonal.mixed;

/**
 * Data-provider keys of the mixed orthogonal layout.
 */
public class MixedKeys {

	/**
	 * Key of the node map that gives a node a side; the embedding keeps the incoming and the
	 * outgoing edges of such a node apart.
	 */
	public static final Object sideKey = "layout.orthogonal.mixed.MixedKeys.sideKey";

	private MixedKeys() {
	}
}
