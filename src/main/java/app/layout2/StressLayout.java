package app.layout2;

import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import app.layout.SelfLoopLayouter;
import y.graph.Edge;
import y.graph.Node;

/**
 * Stress majorization: moves the nodes so that the distance of every two nodes comes close to
 * their graph distance times the edge length, measured between the node borders: adjacent nodes
 * should be one edge length apart, and every node between two others adds the mean node size. The pair weights are the graph distance to the power
 * of minus the layout mode, so mode 2 is the classic stress. Without preserveLayout the start is
 * the spectral placement of {@link StressLayouter}; with it, the current node centers.
 */
public class StressLayout implements LayouterKeys {
	private double edgeLength = 40.0;
	private boolean adaptive = true;
	private boolean preserveLayout;
	private byte layoutMode = 2;
	private int maxIterations = 200;

	public void setEdgeLength(double edgeLength) {
		this.edgeLength = edgeLength;
	}

	public double getEdgeLength() {
		return edgeLength;
	}

	/**
	 * Adaptive runs iterate until the stress stops falling (at most maxIterations rounds);
	 * otherwise a fixed number of rounds runs.
	 */
	public void setAdaptive(boolean adaptive) {
		this.adaptive = adaptive;
	}

	public void setPreserveLayout(boolean preserveLayout) {
		this.preserveLayout = preserveLayout;
	}

	public void setLayoutMode(byte layoutMode) {
		this.layoutMode = layoutMode;
	}

	public boolean canLayout(LayoutGraph graph) {
		return graph != null;
	}

	public void doLayout(LayoutGraph graph) {
		Node[] nodes = graph.getNodeArray();
		int n = nodes.length;
		if (n < 2)
			return;
		if (!preserveLayout) {
			StressLayouter spectral = new StressLayouter();
			spectral.setEdgeLength(edgeLength);
			spectral.doLayout(graph);
		}
		int[] index = new int[graph.maxNodeIndex() + 1];
		double[] x = new double[n];
		double[] y = new double[n];
		double[] size = new double[n];
		double meanSize = 0;
		for (int i = 0; i < n; i++) {
			index[nodes[i].index()] = i;
			x[i] = graph.getCenterX(nodes[i]);
			y[i] = graph.getCenterY(nodes[i]);
			size[i] = Math.max(graph.getWidth(nodes[i]), graph.getHeight(nodes[i]));
			meanSize += size[i] / n;
		}
		int[][] hops = distances(nodes, index);
		double[][] dist = new double[n][n];
		double[][] w = new double[n][n];
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n; j++)
				if (i != j) {
					dist[i][j] = hops[i][j] * (edgeLength + meanSize) - meanSize + (size[i] + size[j]) / 2;
					w[i][j] = Math.pow(dist[i][j], -layoutMode);
				}
		separateCoincident(x, y);
		int rounds = adaptive ? maxIterations : 50;
		double last = stress(x, y, dist, w);
		for (int r = 0; r < rounds; r++) {
			for (int i = 0; i < n; i++) {
				double sx = 0, sy = 0, sw = 0;
				for (int j = 0; j < n; j++) {
					if (i == j)
						continue;
					double dx = x[i] - x[j], dy = y[i] - y[j];
					double len = Math.sqrt(dx * dx + dy * dy);
					double target = dist[i][j];
					double f = len > 1e-9 ? target / len : 0.0;
					sx += w[i][j] * (x[j] + f * dx);
					sy += w[i][j] * (y[j] + f * dy);
					sw += w[i][j];
				}
				x[i] = sx / sw;
				y[i] = sy / sw;
			}
			if (adaptive) {
				double s = stress(x, y, dist, w);
				if (last - s < 1e-4 * last)
					break;
				last = s;
			}
		}
		for (int i = 0; i < n; i++)
			graph.setCenterCoords(nodes[i], x[i], y[i]);
		// the self-loops are routed around their nodes where they stand now
		new SelfLoopLayouter().doLayout(graph);
	}

	/**
	 * Breadth-first graph distances, edges taken undirected. Nodes of other components count as
	 * one step further than the longest distance found.
	 */
	private static int[][] distances(Node[] nodes, int[] index) {
		int n = nodes.length;
		int[][] dist = new int[n][n];
		int[] queue = new int[n];
		int longest = 1;
		for (int s = 0; s < n; s++) {
			int[] d = dist[s];
			java.util.Arrays.fill(d, -1);
			d[s] = 0;
			int head = 0, tail = 0;
			queue[tail++] = s;
			while (head < tail) {
				int u = queue[head++];
				for (Edge e = nodes[u].firstOutEdge(); e != null; e = e.nextOutEdge())
					tail = visit(d, queue, tail, u, index[e.target().index()]);
				for (Edge e = nodes[u].firstInEdge(); e != null; e = e.nextInEdge())
					tail = visit(d, queue, tail, u, index[e.source().index()]);
			}
			longest = Math.max(longest, d[queue[tail - 1]]);
		}
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n; j++)
				if (dist[i][j] < 0)
					dist[i][j] = longest + 1;
		return dist;
	}

	private static int visit(int[] d, int[] queue, int tail, int from, int to) {
		if (d[to] < 0) {
			d[to] = d[from] + 1;
			queue[tail++] = to;
		}
		return tail;
	}

	private double stress(double[] x, double[] y, double[][] dist, double[][] w) {
		double s = 0;
		for (int i = 0; i < x.length; i++)
			for (int j = i + 1; j < x.length; j++) {
				double len = Math.hypot(x[i] - x[j], y[i] - y[j]) - dist[i][j];
				s += w[i][j] * len * len;
			}
		return s;
	}

	/** Nodes on one spot would never separate: they are spread on a small circle. */
	private void separateCoincident(double[] x, double[] y) {
		for (int i = 0; i < x.length; i++)
			for (int j = 0; j < i; j++)
				if (x[i] == x[j] && y[i] == y[j]) {
					x[i] += Math.cos(i) * edgeLength * 0.1;
					y[i] += Math.sin(i) * edgeLength * 0.1;
				}
	}
}
