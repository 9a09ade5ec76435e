/**
 * Growable list of object slots. removeAt leaves a null hole, and add fills the highest-index hole
 * before appending. size counts slots used so far, including freed ones, not live items, and the
 * array grows by one slot at a time.
 */
public final class ObjectList {

  private Object[] items=new Object[1];
  public int size;

  public ObjectList() {
    items[0]=null;
    size=0;
  }

  public final void add(Object o) {
    int i=0;
    for(i=items.length;--i>=0;) if(items[i]==null) {
      items[i]=o;
      if(i>=size) size++;
      return;
    }
    if(size==items.length) {
      Object[] map=new Object[items.length+1];
      System.arraycopy(items,0,map,0,items.length);
      items=map;
    }
    items[size]=o;
    size++;
  }

  public final Object get(int i) {
    return items[i];
  }

  public final void removeAt(int i) {
    items[i]=null;
  }

  public final void clear() {
    if(null==items) return;
    for(int i=0;i<items.length;i++) items[i]=null;
    items=new Object[1];
    size=0;
  }
  
}
