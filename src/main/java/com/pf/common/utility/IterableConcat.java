/*
 * Builds lazy sequences that walk several iterables one after another, plus a filtered view that
 * skips null elements. Every concat variant ends in ConcatIterable, which copies the outer list of
 * iterables once. Each inner iterable is read afresh whenever iterator() is called, so later
 * changes to the inner collections show up. ConcatIterator keeps a cursor on the first inner
 * iterator that still has elements and moves past empty ones eagerly, so hasNext needs no
 * lookahead. NonNullIterator instead prefetches the next non-null item.
 */
package com.pf.common.utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Utilities for concatenating {@link Iterator}s and {@link Iterable}s. Also contains utilities
 * for filtering out nulls.
 */
public final class IterableConcat
{
    /**
     * Arrays.asList wraps the varargs array without copying, and ConcatIterable then copies its
     * entries into its own list.
     */
    @SafeVarargs
    public static <E> ConcatIterable<E> concat(Iterable<? extends E>... iterables) {
        return concat(Arrays.asList(iterables));
    }

    /**
     * Create an iterable that concatenates the given two iterables.
     */
    public static <E> ConcatIterable<E> concat(Iterable<? extends E> iterable1, Iterable<? extends E> iterable2)
    {
        return concat(Arrays.asList(iterable1, iterable2));
    }

    /**
     * Create a concatenate iterable that contains all the elements of the iterable plus an element.
     */
    public static <E> ConcatIterable<E> concatElement(Iterable<? extends E> iterable, E element)
    {
        // A null element is kept, since Collections.singleton accepts null; the result is not
        // filtered.
        return concat(iterable, Collections.singleton(element));
    }

    /**
     * Create a concatenate iterable that contains all the elements of the iterable with an element prepended.
     */
    public static <E> ConcatIterable<E> prependElement(E element, Iterable<? extends E> iterable){
        return concat(Collections.singleton(element), iterable);
    }

    public static <E> ConcatIterable<E> concat(Iterable<? extends Iterable<? extends E>> iterables){
        return new ConcatIterable<E>(iterables);
    }

    /**
     * Returns a view of the data in {@code iterable} that is guaranteed
     * to contain no {@code null} values.
     */
    public static <E> Iterable<E> nonNull(Iterable<E> iterable)
    {
        // Skips rewrapping a view that already filters nulls, so nonNull(nonNull(x)) returns the
        // same object as nonNull(x).
        if (iterable instanceof NonNullIterable){
            return iterable;
        }
        return new NonNullIterable<E>(iterable);
    }

    public static <E> void addAll(Collection<? super E> collection, Iterable<? extends E> iterable)
    {
        // Collections go through Collection.addAll; any other iterable is walked element by
        // element.
        if (iterable instanceof Collection)
        {
            collection.addAll((Collection<? extends E>) iterable);
        }
        else
        {
            for (E item : iterable)
            {
                collection.add(item);
            }
        }
    }

    /**
     * Invariant: currentIterator is either null, meaning the sequence is exhausted, or an inner
     * iterator with at least one element left. Example with [1,2], [], [3]: after 2 is returned
     * the first iterator is drained, and advance skips the empty list and lands on [3].
     */
    static class ConcatIterator<E> implements Iterator<E>
    {
        private final Iterator<? extends Iterable<? extends E>> outerIterator;
        private Iterator<? extends E> currentIterator;
        private Iterator<? extends E> lastIterator;

        ConcatIterator(Iterable<? extends Iterable<? extends E>> metaIterable)
        {
            outerIterator = metaIterable.iterator();
            advance();
        }

        @Override
        public boolean hasNext()
        {
            return currentIterator != null && currentIterator.hasNext();
        }

        @Override
        public E next()
        {
            if (currentIterator == null)
            {
                throw new NoSuchElementException();
            }
            E value = currentIterator.next();
            // Remembered so that remove acts on the iterator that produced this value, even after
            // the cursor has moved on to the next inner iterable.
            lastIterator = currentIterator;
            if (!currentIterator.hasNext()){
                advance();
            }
            return value;
        }

        @Override
        public void remove()
        {
            if (lastIterator == null){
                throw new IllegalStateException();
            }
            // After the removal the current inner iterator may have run dry, so the cursor is
            // moved on to keep the invariant.
            lastIterator.remove();
            if (currentIterator != null && !currentIterator.hasNext()){
                advance();
            }
        }

        private void advance()
        {
            while (outerIterator.hasNext())
            {
                currentIterator = outerIterator.next().iterator();
                if (currentIterator.hasNext()){
                    break;
                }
            }
            // Reached when the outer iterator ended on an empty or drained inner iterator; null
            // marks the end.
            if (currentIterator != null && !currentIterator.hasNext()){
                currentIterator = null;
            }
        }
    }

    public static class ConcatIterable<E> implements Iterable<E>
    {
        private final List<Iterable<? extends E>> iterables = new ArrayList<>();

        /**
         * Private, so instances come only from concat. The outer iterable is read once, here.
         */
        private ConcatIterable(Iterable<? extends Iterable<? extends E>> ies)
        {
            addAll(iterables, ies);
        }

        @Override
        public Iterator<E> iterator()
        {
            return new ConcatIterator<E>(iterables);
        }
    }

    private static class NonNullIterable<E> implements Iterable<E>
    {
        private final Iterable<? extends E> source;

        public NonNullIterable(Iterable<? extends E> source)
        {
            this.source = source;
        }

        @Override
        public Iterator<E> iterator()
        {
            return new NonNullIterator<E>(source.iterator());
        }
    }

    private static class NonNullIterator<E> implements Iterator<E>
    {
        /**
         * Holds the prefetched element; null means that no further non-null element exists.
         */
        private E nextItem;
        private final Iterator<? extends E> source;

        public NonNullIterator(Iterator<? extends E> source)
        {
            this.source = source;
            advance();
        }

        public boolean hasNext()
        {
            return nextItem != null;
        }

        public E next()
        {
            E item = nextItem;
            if (item == null){
                throw new NoSuchElementException();
            }
            // Cleared before advance so that, if the source holds only nulls from here on,
            // nextItem stays null and hasNext turns false.
            this.nextItem = null;
            advance();
            return item;
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        private void advance()
        {
            while (source.hasNext())
            {
                nextItem = source.next();
                if (nextItem != null)
                {
                    break; // non-null item
                }
            }
        }
    }
}
