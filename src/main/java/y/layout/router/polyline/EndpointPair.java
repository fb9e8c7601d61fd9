/*
 * Serves as a value key for an ordered pair of PathGroup objects: (a, b) equals (a, b) but not (b,
 * a).
 */
package y.layout.router.polyline;

class EndpointPair
{
	private PathGroup first;
	private PathGroup second;
	
	EndpointPair( PathGroup first, PathGroup second )
	{
		this.first = first;
		this.second = second;
	}
	
	public boolean equals( Object obj )
	{
		if( this == obj ) return true;
		if( !( obj instanceof EndpointPair ) ) return false;
		
		EndpointPair pair = (EndpointPair) obj;
		return
		first != null &&
		second != null &&
		pair.first != null &&
		pair.second != null &&
		first.equals( pair.first ) &&
		second.equals( pair.second );
	}
	
	public int hashCode()
	{
		// A null member falls back to the identity hash, which fits equals: a pair with a null
		// member equals only itself.
		return 31 * ( first != null ? first.hashCode() : super.hashCode() ) + 
		( second != null ? second.hashCode() : super.hashCode() );
	}
}
