package flow.mincost;

/**
 * Router of the orthogonal layout styles that are not the full ones; it routes like
 * {@link y.c.c.d.CoreChannelRouter}.
 */
public class d extends y.c.c.d.CoreChannelRouter {
}
