/*
 * List helpers that leave the caller's collection unsorted: sorted copies, and insertion into a
 * list that is already sorted.
 */
package talvatra;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    /**
     * Returns a new list of the elements in the comparator's order.
     */
    public static <T> List<T> sorted(Collection<T> elements, Comparator<? super T> comparator) {
        List<T> result = new ArrayList<>(elements);
        result.sort(comparator);
        return result;
    }

    /**
     * Inserts the element into the sorted list, after the elements that compare equal to it; with
     * replaceEqual, an element that compares equal is replaced instead.
     */
    public static <T> void insertSorted(List<T> list, T element, Comparator<? super T> comparator, boolean replaceEqual) {
        // Linear scan, so each insert costs O(n), and the list must already be sorted by the same
        // comparator. Example: inserting 3 into [1, 3, 3, 5] stops here at index 1; replaceEqual
        // sets index 1, otherwise the next loop moves past both 3s and adds at index 3.
        int index = 0;
        while (index < list.size() && comparator.compare(list.get(index), element) < 0) {
            index++;
        }
        if (replaceEqual && index < list.size() && comparator.compare(list.get(index), element) == 0) {
            list.set(index, element);
            return;
        }
        while (index < list.size() && comparator.compare(list.get(index), element) == 0) {
            index++;
        }
        list.add(index, element);
    }
}
