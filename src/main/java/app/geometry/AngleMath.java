package app.geometry;

public class AngleMath
{
	/**
	 * Both inputs are assumed to lie in [0, 2π). One correction in either direction then brings
	 * the sum back into that range.
	 */
	public static double addAngles
			( final double a1, final double a2 )
	{
		double a = a1 + a2;

		// if a1 + a2 is greater than or equal to 2PI
		// subtract out 2PI
		if ( a >= 2 * Math.PI )
		{
			a -= 2 * Math.PI;
		}

		// Just incase
		if ( a < 0 )
		{
			a += 2 * Math.PI;
		}

		return a;
	}

	public static double normalize( double angle )
	{
		// Maps any angle into [0, 2π); for example, -π/2 becomes 3π/2.
		angle -= 2 * Math.PI * Math.floor( angle / ( 2 * Math.PI ) );
		return angle;
	}
}
