// Stand-in for the androidx array map's storage: keys and values interleaved in array, size entries.
package collection;

public final class ArrayMapStorage {
    public Object[] array = new Object[0];
    public int size;

    public void removeAt(int index) {
        System.arraycopy(array, (index + 1) << 1, array, index << 1, (size - index - 1) << 1);
        size--;
        array[size << 1] = null;
        array[(size << 1) + 1] = null;
    }
}
