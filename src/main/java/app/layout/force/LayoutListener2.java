package app.layout.force;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Models an object that is listening for events from a force-based layout.
 * Classes that want to listen for
 * directed layout events must implement this interface and register with
 * the force algorithm via {@link app.layout.force.ForceLayout#addListener}.
 */
public interface LayoutListener2 extends EventListener
{

	/**
	 * Invoked when a node of the layout has moved.
	 */
	void layoutChanged(LayoutEvent e);

	/**
	 * Transports information about node movements  through the graph.
	 */
	public static class LayoutEvent extends EventObject
	{
		/**
		 * Kept besides the event source so it can be returned as a ForceContext without a cast.
		 */
		private final ForceContext layout;

		private final NodeContext node;

		/**
		 * Coordinates before the move.
		 */
		private final double oldX;

		private final double oldY;

		private final double oldZ;

		/**
		 * Coordinates the node was moved to.
		 */
		private final double newX;

		private final double newY;

		private final double newZ;


		/**
		 * Constructs the event.
		 */
		public LayoutEvent(ForceLayout layout, NodeContext node, double oldX, double oldY, double oldZ, double newX, double newY, double newZ)
		{
			super(layout);
			this.layout = layout;
			this.node = node;
			this.oldX = oldX;
			this.oldY = oldY;
			this.oldZ = oldZ;
			this.newX = newX;
			this.newY = newY;
			this.newZ = newZ;
		}


		/**
		 * Returns the layout that fired this event.
		 */
		public ForceContext getLayout()
		{
			return layout;
		}


		/**
		 * Returns the node that moved.
		 */
		public NodeContext getNode()
		{
			return node;
		}


		/**
		 * Returns the new X coordinate.
		 */
		public double getNewX()
		{
			return newX;
		}


		/**
		 * Returns the new Y coordinate.
		 */
		public double getNewY()
		{
			return newY;
		}


		/**
		 * Returns the new Z coordinate.
		 */
		public double getNewZ()
		{
			return newZ;
		}


		/**
		 * Returns the old X coordinate.
		 */
		public double getOldX()
		{
			return oldX;
		}


		/**
		 * The Z value after the move, which the node grid reads as the node's size.
		 */
		public double getNewSize()
		{
			return newZ;
		}

		/**
		 * Returns the old Y coordinate.
		 */
		public double getOldY()
		{
			return oldY;
		}


		/**
		 * Returns the old Z coordinate.
		 */
		public double getOldZ()
		{
			return oldZ;
		}

	}
}
