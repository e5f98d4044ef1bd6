package collection;

// Lock for ArrayMap's shared cache of recycled arrays.
public final class CacheLock {
}
