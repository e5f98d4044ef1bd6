/*
 * Keeps a map in two parallel arrays: an int array of key hash codes sorted ascending, and an
 * object array holding each entry's key at index 2i and value at 2i+1. Lookups binary-search the
 * hash array and then scan the run of equal hashes for an equal key. Inserts and removals shift
 * both arrays together, growing or shrinking them as needed. Arrays of capacity 4 and 8 are pooled
 * in two static caches shared by all instances under one lock. Size is checked again after each
 * reallocation, and a mismatch throws ConcurrentModificationException.
 */
package collection;

import java.util.ConcurrentModificationException;
import java.util.Map;

// Array-backed map: keys are kept sorted by hash code in parallel arrays,
// with a small shared cache of recycled arrays of size 4 and 8.
public class ArrayMap<K, V> {
  /**
   * Head of a linked list of recycled capacity-4 arrays; see recycleArrays for the slot layout.
   */
  public static Object[] smallArrayCache;

  /**
   * Count of arrays in the small cache, capped at 10 by recycleArrays.
   */
  public static int smallArrayCacheSize;

  /**
   * Head of the linked list of recycled capacity-8 arrays.
   */
  public static Object[] largeArrayCache;

  public static int largeArrayCacheSize;

  /**
   * Sorted ascending and parallel to keysAndValues; only the first size slots are meaningful, and
   * both start as the shared EmptyArrays placeholders.
   */
  public int[] hashes = EmptyArrays.hashes;

  /**
   * Twice the capacity of hashes: key of entry i at 2i, its value at 2i+1.
   */
  public Object[] keysAndValues = EmptyArrays.keysAndValues;

  public int size = 0;

  /**
   * Binary search over the first size slots that returns the match index, or the bitwise
   * complement of the insertion point when absent; e.g. in [3,7,9], looking for 8 moves lo to 2
   * and returns ~2 = -3.
   */
  public static int binarySearch(int[] a, int size, int hash) {
    int lo = 0;
    int hi = size - 1;
    while (lo <= hi) {
      // Addition binds tighter than >>>, so this is (lo + hi) >>> 1, which stays correct even if
      // the sum overflows.
      int mid = lo + hi >>> 1;
      int midVal;
      try {
        // An index past the array end means the arrays were swapped under us, so this is rethrown
        // as ConcurrentModificationException.
        midVal = a[mid];
      } catch (ArrayIndexOutOfBoundsException ex) {
        throw new ConcurrentModificationException();
      } 
      if (midVal < hash) {
        lo = mid + 1;
        continue;
      } 
      if (midVal > hash) {
        hi = mid - 1;
        continue;
      } 
      return mid;
    } 
    return lo ^ 0xFFFFFFFF;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object)
      return true; 
    // A null value needs containsKey so that a missing key and a key mapped to null are told
    // apart; the exceptions come from the other map rejecting the key.
    if (object instanceof ArrayMap) {
      ArrayMap<K, V> map = (ArrayMap<K, V>)object;
      if (this.size != map.size)
        return false; 
      int i = 0;
      try {
        while (i < this.size) {
          K key = keyAt(i);
          V mine = valueAt(i);
          Object theirs = map.get(key);
          if (mine == null) {
            if (theirs != null || 
              !map.containsKey(key))
              return false; 
          } else if (!mine.equals(theirs)) {
            return false;
          } 
          i++;
        } 
      } catch (NullPointerException ignored) {
        return false;
      } catch (ClassCastException ignored) {
        return false;
      } 
      return true;
    } 
    // Same entry-by-entry check against any java.util.Map, so an ArrayMap can equal a standard map
    // with the same entries.
    if (object instanceof Map) {
      Map<?, ?> map = (Map<?, ?>)object;
      if (this.size != map.size())
        return false; 
      int i = 0;
      try {
        while (i < this.size) {
          K key = keyAt(i);
          V mine = valueAt(i);
          Object theirs = map.get(key);
          if (mine == null) {
            if (theirs != null || 
              !map.containsKey(key))
              return false; 
          } else if (!mine.equals(theirs)) {
            return false;
          } 
          i++;
        } 
      } catch (NullPointerException ignored) {
        return false;
      } catch (ClassCastException ignored) {
        return false;
      } 
      return true;
    } 
    return false;
  }

  // Cached arrays form a linked list: slot 0 points to the next cached array,
  // slot 1 holds the matching hash array.
  public static void recycleArrays(int[] hashes, Object[] keysAndValues, int size) {
    // Only capacities 4 and 8 are pooled, each list holding at most 10 arrays; other sizes are
    // left for garbage collection. Slots 2 and up are nulled so the pooled array holds no stale
    // keys or values.
    if (hashes.length == 8) {
      synchronized (CacheLock.class) {
        if (largeArrayCacheSize < 10) {
          keysAndValues[0] = largeArrayCache;
          keysAndValues[1] = hashes;
          for (int i = (size << 1) - 1; i >= 2; i--)
            keysAndValues[i] = null; 
          largeArrayCache = keysAndValues;
          largeArrayCacheSize++;
        } 
      } 
    } else if (hashes.length == 4) {
      synchronized (CacheLock.class) {
        if (smallArrayCacheSize < 10) {
          keysAndValues[0] = smallArrayCache;
          keysAndValues[1] = hashes;
          for (int i = (size << 1) - 1; i >= 2; i--)
            keysAndValues[i] = null; 
          smallArrayCache = keysAndValues;
          smallArrayCacheSize++;
        } 
      } 
    } 
  }

  /**
   * Takes the head of the matching cache when one is available, unlinks it and clears the two link
   * slots; otherwise it allocates fresh arrays. It replaces the instance arrays without copying,
   * so callers must keep the old ones.
   */
  public final void allocArrays(int size) {
    if (size == 8) {
      synchronized (CacheLock.class) {
        if (largeArrayCache != null) {
          this.keysAndValues = largeArrayCache;
          largeArrayCache = (Object[])this.keysAndValues[0];
          this.hashes = (int[])this.keysAndValues[1];
          this.keysAndValues[1] = this.keysAndValues[0] = null;
          largeArrayCacheSize--;
          return;
        } 
      } 
    } else if (size == 4) {
      synchronized (CacheLock.class) {
        if (smallArrayCache != null) {
          this.keysAndValues = smallArrayCache;
          smallArrayCache = (Object[])this.keysAndValues[0];
          this.hashes = (int[])this.keysAndValues[1];
          this.keysAndValues[1] = this.keysAndValues[0] = null;
          smallArrayCacheSize--;
          return;
        } 
      } 
    } 
    this.hashes = new int[size];
    this.keysAndValues = new Object[size << 1];
  }

  /**
   * Swaps in the empty arrays before recycling, so the map is empty before the old arrays go back
   * to the pool; a size seen again afterwards signals a concurrent put.
   */
  public void clear() {
    if (size > 0) {
      int[] ohashes = hashes;
      Object[] okeys = keysAndValues;
      int osize = size;
      hashes = EmptyArrays.hashes;
      keysAndValues = EmptyArrays.keysAndValues;
      size = 0;
      recycleArrays(ohashes, okeys, osize);
    } 
    if (size > 0)
      throw new ConcurrentModificationException(); 
  }

  public boolean containsKey(Object key) {
    return (indexOfKey(key) >= 0);
  }

  public boolean containsValue(Object value) {
    return (indexOfValue(value) >= 0);
  }

  /**
   * Returns ~end when the key is absent, where end is one past the run of equal hashes. For hashes
   * [2,5,5,9] and a new key hashing to 5, the search hits one 5, both scans fail, end becomes 3,
   * and the result is ~3, so put appends after the run.
   */
  public int indexOfKeyHash(Object key, int hash) {
    if (size == 0)
      return -1; 
    int index = binarySearch(hashes, size, hash);
    if (index < 0)
      return index; 
    if (key.equals(keysAndValues[index << 1]))
      return index; 
    int end;
    for (end = index + 1; end < size && 
      hashes[end] == hash; end++) {
      if (key.equals(keysAndValues[end << 1]))
        return end; 
    } 
    for (int i = index - 1; i >= 0; i--) {
      if (hashes[i] != hash)
        break; 
      if (key.equals(keysAndValues[i << 1]))
        return i; 
    } 
    return end ^ 0xFFFFFFFF;
  }

  public int indexOfKey(Object key) {
    // Null keys are stored under hash 0, so they get their own search that compares by identity
    // with null.
    return (key == null) ? indexOfNull() : indexOfKeyHash(key, key.hashCode());
  }

  public int indexOfNull() {
    if (size == 0)
      return -1; 
    int index = binarySearch(hashes, size, 0);
    if (index < 0)
      return index; 
    if (null == keysAndValues[index << 1])
      return index; 
    int end;
    for (end = index + 1; end < size && 
      hashes[end] == 0; end++) {
      if (null == keysAndValues[end << 1])
        return end; 
    } 
    for (int i = index - 1; i >= 0; i--) {
      if (hashes[i] != 0)
        break; 
      if (null == keysAndValues[i << 1])
        return i; 
    } 
    return end ^ 0xFFFFFFFF;
  }

  public int indexOfValue(Object value) {
    // Linear scan over the value slots only; the odd array index is halved back to the entry
    // index.
    int n = size * 2;
    Object[] kvals = keysAndValues;
    if (value == null) {
      for (int i = 1; i < n; i += 2) {
        if (kvals[i] == null)
          return i >> 1; 
      } 
    } else {
      for (int i = 1; i < n; i += 2) {
        if (value.equals(kvals[i]))
          return i >> 1; 
      } 
    } 
    return -1;
  }

  public V get(Object key) {
    int index = indexOfKey(key);
    return (index >= 0) ? (V)this.keysAndValues[(index << 1) + 1] : null;
  }

  public K keyAt(int index) {
    return (K)this.keysAndValues[index << 1];
  }

  @Override
  public int hashCode() {
    int[] hashes = this.hashes;
    Object[] array = this.keysAndValues;
    int s = size;
    int result = 0;
    // Sums key hash XOR value hash over all entries, the same formula java.util.Map uses, so equal
    // maps hash alike regardless of order.
    for (int i = 0, v = 1; i < s; i++, v += 2) {
      Object val = array[v];
      result += hashes[i] ^ ((val == null) ? 0 : val.hashCode());
    } 
    return result;
  }

  public V removeAt(int index) {
    Object[] ovalues = this.keysAndValues;
    Object old = ovalues[1 + (index << 1)];
    int osize = this.size;
    int n = 0;
    if (osize <= 1) {
      recycleArrays(this.hashes, ovalues, osize);
      this.hashes = EmptyArrays.hashes;
      this.keysAndValues = EmptyArrays.keysAndValues;
    } else {
      n = osize - 1;
      int[] ohashes = this.hashes;
      // Shrinks only when capacity exceeds 8 and fewer than a third of the slots are used. E.g.
      // capacity 18 with 5 entries gives 5 < 6, so the map reallocates to 8; with 12 entries it
      // would be 18.
      if (ohashes.length > 8 && osize < ohashes.length / 3) {
        allocArrays((osize > 8) ? (osize + (osize >> 1)) : 8);
        // allocArrays may block on the cache lock, so the size is rechecked before copying from
        // the old arrays.
        if (osize != this.size)
          throw new ConcurrentModificationException(); 
        if (index > 0) {
          System.arraycopy(ohashes, 0, this.hashes, 0, index);
          System.arraycopy(ovalues, 0, this.keysAndValues, 0, index << 1);
        } 
        if (index < n) {
          System.arraycopy(ohashes, index + 1, this.hashes, index, n - index);
          System.arraycopy(ovalues, index + 1 << 1, this.keysAndValues, index << 1, n - index << 1);
        } 
      } else {
        if (index < n) {
          System.arraycopy(ohashes, index + 1, ohashes, index, n - index);
          System.arraycopy(this.keysAndValues, index + 1 << 1, this.keysAndValues, index << 1, n - index << 1);
        } 
        // The vacated last pair is nulled so removed keys and values are not retained.
        this.keysAndValues[n << 1] = null;
        this.keysAndValues[(n << 1) + 1] = null;
      } 
    } 
    if (osize != this.size)
      throw new ConcurrentModificationException(); 
    this.size = n;
    return (V)old;
  }

  public boolean isEmpty() {
    return (this.size <= 0);
  }

  public V valueAt(int index) {
    return (V)this.keysAndValues[(index << 1) + 1];
  }

  public V put(K key, V value) {
    int hash;
    int index;
    int n = this.size;
    if (key == null) {
      hash = 0;
      index = indexOfNull();
    } else {
      hash = key.hashCode();
      index = indexOfKeyHash(key, hash);
    } 
    if (index >= 0) {
      index = (index << 1) + 1;
      Object old = this.keysAndValues[index];
      this.keysAndValues[index] = value;
      return (V)old;
    } 
    // Turns the complemented insertion point back into the index where the new entry goes.
    index ^= 0xFFFFFFFF;
    if (this.size >= this.hashes.length) {
      // Growth steps: 0 to 4, 4 to 8, then by half each time, e.g. 8 to 12 and 12 to 18.
      int n2 = (this.size >= 8) ? (this.size + (this.size >> 1)) : ((this.size >= 4) ? 8 : 4);
      int[] ohashes = this.hashes;
      Object[] ovalues = this.keysAndValues;
      allocArrays(n2);
      if (this.size != n)
        throw new ConcurrentModificationException(); 
      if (this.hashes.length > 0) {
        System.arraycopy(ohashes, 0, this.hashes, 0, ohashes.length);
        System.arraycopy(ovalues, 0, this.keysAndValues, 0, ovalues.length);
      } 
      // The old arrays are returned to the pool only after their contents are copied into the new
      // ones.
      recycleArrays(ohashes, ovalues, n);
    } 
    // Shifts entries at and after the insertion point one slot right in both arrays to keep hashes
    // sorted.
    if (index < n) {
      System.arraycopy(this.hashes, index, this.hashes, index + 1, n - index);
      System.arraycopy(this.keysAndValues, index << 1, this.keysAndValues, index + 1 << 1, this.size - index << 1);
    } 
    if (n != this.size || index >= this.hashes.length)
      throw new ConcurrentModificationException(); 
    this.hashes[index] = hash;
    this.keysAndValues[index << 1] = key;
    this.keysAndValues[(index << 1) + 1] = value;
    this.size++;
    return null;
  }

  public V remove(Object key) {
    int index = indexOfKey(key);
    if (index >= 0)
      return removeAt(index); 
    return null;
  }

  public int size() {
    return this.size;
  }

  @Override
  public String toString() {
    if (isEmpty())
      return "{}"; 
    // Pre-sizes the builder at 28 chars per entry; a key or value that is this map prints as a
    // placeholder to avoid endless recursion.
    StringBuilder buffer = new StringBuilder(this.size * 28);
    buffer.append('{');
    for (int i = 0; i < this.size; i++) {
      if (i > 0)
        buffer.append(", "); 
      K key = keyAt(i);
      if (key != this) {
        buffer.append(key);
      } else {
        buffer.append("(this Map)");
      } 
      buffer.append('=');
      V value = valueAt(i);
      if (value != this) {
        buffer.append(value);
      } else {
        buffer.append("(this Map)");
      } 
    } 
    buffer.append('}');
    return buffer.toString();
  }
}
