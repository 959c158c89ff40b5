package com.pf.common.utility;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * ChunkIterator splits a range limited collection into a given chunk size. This can be used for functions which can be
 * better implemented using indices rather than using an iterator.
 */
public final class ChunkIterator implements Iterator<ChunkIterator.Chunk> {

    private final int chunkSize;
    private final int size;
    private int remaining;
    private int offset;

    /**
     * Creates {@code ChunkIterator}.
     *
     * @param size size of collection
     * @param chunkSize size of each chunk
     */
    public ChunkIterator(int size, int chunkSize) {
        this.size = size;
        this.chunkSize = chunkSize;
        // Number of chunks is ceil(size / chunkSize). For example, size 10 and chunkSize 4 give 3
        // chunks: [0,4), [4,8) and [8,10). Size 0 gives none.
        this.remaining = (int) Math.ceil((double) size / chunkSize);
    }

    private boolean hasChunks() {
        return remaining > 0;
    }

    @Override
    public boolean hasNext() {
        return hasChunks();
    }

    @Override
    public Chunk next() {
        return nextChunk();
    }

    public Chunk nextChunk() {
        if (!hasChunks()) {
            throw new NoSuchElementException();
        }

        final int start = offset;
        // End is clamped to size, so only the last chunk may be shorter.
        int end = offset + chunkSize;
        if (end > size) {
            end = size;
        }
        offset = end;
        --remaining;

        return new Chunk(start, end);
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Half-open index range: start is inclusive, end is exclusive.
     */
    public static final class Chunk {
        public final int start;
        public final int end;

        Chunk(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }
}
