/*
 * Joins several lists into one read-only view without copying: ConcatList maps each index to the
 * right inner list by walking them in order, recomputes its size from the inner lists on every
 * call, and hands iteration to IterableConcat.ConcatIterator.
 */
package com.pf.common.utility;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class Lists2 {

    @SafeVarargs
    public static <E> List<E> concat(List<? extends E>... lists) {
        return concat(Arrays.asList(lists));
    }

    public static <E> List<E> concat(Iterable<? extends List<? extends E>> lists) {
        // Wraps the given lists, so later changes to the inner lists show through the result;
        // AbstractList's default mutators make the view reject add and set.
        return new ConcatList<>(lists);
    }

    private static class ConcatList<E> extends AbstractList<E> {
        private final Iterable<? extends List<? extends E>> lists;

        public ConcatList(Iterable<? extends List<? extends E>> lists) {
            this.lists = lists;
        }

        @Override
        public E get(int location) {
            if (location < 0) {
                throw new IndexOutOfBoundsException("Invalid index " + location);
            }

            // Walks the lists, adding each size to offset: with sizes 2 and 3, index 3 fails the
            // first list (3 < 2 is false), offset becomes 2, then 3 < 5 selects the second list at
            // index 1.
            int offset = 0;
            for (List<? extends E> list : lists) {
                int size = list.size();
                if (location < (offset + size)) {
                    return list.get(location - offset);
                }
                offset += size;
            }
            // Reaching here means the index is at or past the end; offset then equals the total
            // size, which goes into the message.
            throw new IndexOutOfBoundsException("Invalid index " + location + ", size is " + offset);
        }

        @Override
        public int size() {
            // Summed afresh on each call, so size costs time linear in the number of lists.
            int result = 0;
            for (List<? extends E> list : lists) {
                result += list.size();
            }
            return result;
        }

        @Override
        public Iterator<E> iterator() {
            return new IterableConcat.ConcatIterator<>(lists);
        }
    }
}
