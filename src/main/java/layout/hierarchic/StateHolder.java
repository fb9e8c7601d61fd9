/*
 * Declares access to a cached object, a label and boolean flags set and queried by byte.
 */
package layout.hierarchic;

public interface StateHolder {
  
    public byte MODE_FIRST = 1;
    public byte MODE_SECOND = 2;

    public Object getCache();
    public void setCache(Object obj);

    public Object getLabel();
    public void setFlag(byte flag,boolean value);
    public boolean hasFlag(byte index);
}
