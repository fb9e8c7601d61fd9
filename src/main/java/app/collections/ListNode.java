/*
 * A node linked through next and child pointers; setNext and setChild also point the target's prev
 * back here, so prev leads to either a predecessor or a parent.
 */
package app.collections;

class ListNode
{
	ListNode prev;
	ListNode next;

	ListNode child;
	Object value;
	byte flag;

	public ListNode( final Object value )
	{
		this.value = value;
	}

	void setNext( final ListNode next )
	{
		this.next = next;

		if ( next != null )
		{
			next.prev = this;
		}
	}

	void setChild( final ListNode child )
	{
		this.child = child;

		if ( child != null )
		{
			child.prev = this;
		}
	}

	public ListNode getNext()
	{
		return next;
	}

	public ListNode getChild()
	{
		return child;
	}

	public String toString()
	{
		return new StringBuffer().append( value.toString() ).append( " / " ).append( flag ).toString();
	}
}
