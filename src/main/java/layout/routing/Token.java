package layout.routing;

class Token implements IndexHolder
{
  public static final byte STATE_ZERO= 0;
  public static final byte STATE_NEG_ONE= -1;
  public static final byte STATE_ONE= 1;
  public static final byte STATE_TWO=2;
  public static final byte STATE_NEG_TWO=-2;

  private Object payload;
  private int count;
  private byte kind;
  private int flags;
  /**
   * The index is at least 1. getIndex returns this limit, not count.
   */
  private int limit=1;

  public int getFlags()
  {
    return flags;
  }

  public int getIndex()
  {
    return limit;
  }

  public void setIndex(int i)
  {
    // Values below 1 become 1, e.g. 0 or -5 give 1.
    limit= (i < 1) ? 1 : i;
  }

  public byte getKind()
  {
    return kind;
  }
  
  /**
   * creates a new token with the given {@code kind}, associated data
   * and count; the flags are 0
   * 
   * @param kind the kind
   * @param associated the data
   * @param count the count
   */
  public Token(byte kind, Object associated, int count)
  {
    this(kind,associated,count,0);
  }

  /**
   * kind is stored without checking it against the STATE constants.
   */
  public Token(byte kind, Object associated, int count, int flags)
  {
    this.payload=associated;
    this.count=count;
    this.kind=kind;
    this.flags=flags;
  }

  public Object getPayload()
  {
    return payload;
  }

  public int getCount()
  {
    return count;
  }
}
