package orthogonal.general;

//=============================================================

/**
 * The Direction class stores directional information about the edges and nodes
 * in the graph.
 */
public class Direction
{
  /** Direction is pointing north */
  public static final Direction UP    = new Direction (0);
  /** Direction is pointing east */
  public static final Direction RIGHT = new Direction (1);
  /** Direction is pointing south */
  public static final Direction DOWN  = new Direction (2);
  /** Direction is pointing west */
  public static final Direction LEFT  = new Direction (3);
  /** The direction is undefined */
  public static final Direction NONE  = new Direction (1000);

  /**
   * The string symbols of the directions.
   */
  private static final String[] SYMBOLS =
  // UP , RIGHT, DOWN, LEFT
  { "^", ">", "_", "<" };

  private static final char[] CHARS =
  // UP , RIGHT, DOWN, LEFT
  { '^', '>', '_', '<' };

  ///////////////////////////////////
  // fields
  ///////////////////////////////////
  private int index;


  /**
   * The epsilon value for double precision
   */
  private static double epsilon = 0.0001;


  ///////////////////////////////////////
  // constructors
  ///////////////////////////////////////
  Direction (int i) {
    // Any index is wrapped into 0..3 by steps of 4, for example -1 becomes 3 and 5 becomes 1; only
    // 1000 is kept unchanged as the NONE marker.
    if (i != 1000) {
      while (i < 0)
        i += 4;
      while (i > 3)
        i -= 4;
    }
    this.index = i;
  }


  public static Direction fromDouble (double d) {
    // Epsilon is added before flooring so that a value just under a whole number, such as 0.99995,
    // yields 1 (RIGHT) instead of 0. The result is then wrapped, so 4.99995 gives RIGHT.
    return fromIndex ((int) Math.floor (d+epsilon));
  }

  /**
   * Always returns one of the shared constants, which is why the class can test for NONE with ==.
   * It wraps indices the same way as the constructor.
   */
  public static Direction fromIndex (int i) {
    if (i != 1000) {
      while (i < 0) {
        i += 4;
      }
      while (i > 3) {
        i -= 4;
      }
    }
    switch (i) {
      case 0:
        return UP;
      case 1:
        return RIGHT;
      case 2:
        return DOWN;
      case 3:
        return LEFT;
      case 1000:
        return NONE;
      default:
        throw new RuntimeException ("Invalid number in direction construction: "+i);
    }
  }

  /** Construct direction object out of character symbol */
  public static Direction fromChar (char c) {
    switch (c) {
      case '^': {
        return fromIndex (0);
      }
      case '>': {
        return fromIndex (1);
      }
      case '_': {
        return fromIndex (2);
      }
      case '<': {
        return fromIndex (3);
      }
      case '+': {
        return fromIndex (1000);
      }
      default: {
        throw new RuntimeException ("Direction Constructor: Invalid character: " + c);
      }
    }
  }

  //-------------------------------------
  // operations
  //-------------------------------------

  /**
   * Returns the next direction to the right (clockwise).
   * @return  : the right direction
   */
  public Direction next () {
    // NONE turns into NONE.
    if (this == NONE )
      return fromIndex (index);
    int i = index + 1;
    if (i > 3)
      i = 0;
    return fromIndex (i);
  }

  /**
   * Returns the direction obtained after <i>steps</i> steps to the right.
   */
  public Direction nextSteps (int steps)
  {
    if ( this == NONE )
      return fromIndex (index);

    Direction d = this;
    // Steps are applied one at a time, so UP with 5 steps gives RIGHT. Zero or negative steps
    // return this direction unchanged.
    for ( int i = 0; i < steps; i++ )
      d = d.next ();
    return d;
  }

  /**
   * Returns the next direction to the left (counterclockwise).
   * @return  : the left direction
   */
  public Direction previous () {
    if (this == NONE)
      return fromIndex (index);
    int i = index - 1;
    if (i < 0)
      i = 3;
    return fromIndex (i);
  }

  /**
   * Returns the direction obtained after <i>steps</i> steps to the left.
   */
  public Direction previousSteps (int steps)
  {
    if ( this == NONE )
      return fromIndex (index);

    Direction d = this;
    for ( int i = 0; i < steps; i++ )
      d = d.previous ();

    return d;
  }

  /**
   * Returns the opposite direction.
   */
  public Direction opposite () {
    if (this == NONE)
      return NONE;
    int i = index + 2;
    if (i > 3)
      i -= 4;
    return fromIndex (i);
  }

  /**
   * Checks whether this is a horizontal direction (left or right).
   * @return  : true if its horizontal, false otherwise
   */
  public boolean isHorizontal () {
    // NONE is neither horizontal nor vertical.
    int i = getIndex ();
    return (i == 1 || i == 3);
  }

  /**
   * Checks whether this is a vertical direction (up or down).
   * @return  : true if it's vertical, false otherwise
   */
  public boolean isVertical () {
    int i = getIndex ();
    return (i == 0 || i == 2);
  }

  /**
   * Checks whether this is parallel to the passed <code>Direction
   * </code> object.
   */
  public boolean isParallel (Direction d) {
    // confine to the cases 0, 2 and 1, 3
    int i = index + d.index;
    // An even sum means both directions are vertical (0, 2) or both horizontal (1, 3), for example
    // UP+DOWN=2. Equal directions also count as parallel. A sum of 1000 or more means NONE is
    // involved, which gives false.
    return (i < 1000) ? (i % 2 == 0) : false;
  }

  /**
   * Checks whether this is the same as the passed <code>Direction</code>
   * object.
   * @param dir  the Direction object to check with
   * @return  true if its the same direction, false otherwise
   */
  public boolean isSameAs (Direction dir) {
    // NONE never matches anything, including NONE itself.
    if ((this == NONE) || (dir == NONE))
      return false;
    return (index == dir.getIndex ());
  }
  //-------------------------------------
  // query methods
  //-------------------------------------
  /**
   * Returns an int that describes this direction:<br>
   * 0 := NORTH<br>
   * 1 := EAST<br>
   * 2 := SOUTH<br>
   * 3 := WEST<br>
   * 1000 := NONE<br>
   * @return  : the index of the direction
   */
  public int getIndex () {
    return index;
  }


  public int getOrdinal () {
    return index;
  }

  /** Get character representation of object */
  public char toChar ()
  {
    // NONE has no entry in CHARS and is mapped to '+', which fromChar reads back as NONE.
    if ( this == NONE )
      return '+';
    else
      return CHARS[index];
  }


  public String toString () {
    if ( this == NONE )
      return "+";
    else
      return SYMBOLS[index];
  }


  /**
   * Counts clockwise quarter turns from this direction to the given one, for example LEFT to UP
   * gives -3+4=1. Equal directions give 2, the same as opposite ones, so for defined directions
   * the result is always 1..3.
   */
  int rotationTo (Direction direction) {
    int v = direction.index - index;
    if (  (v == 4) || (v == 0))
    {
      return 2;
    }


    if (v < 0)
      v += 4;
    return v;
  }

}
