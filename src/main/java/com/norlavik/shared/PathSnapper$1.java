package com.norlavik.shared;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Yields a segment for each pair of adjacent coordinates that both lie on the requested level.
 */
final class PathSnapper$1 implements Iterator {
    private PathSnapper.Segment nextSegment;
    private int index;
    private int level;
    private PathSnapper snapper;

    PathSnapper$1(PathSnapper snapper, int level) {
        this.snapper = snapper;
        this.level = level;

    }

    public final Object next() {
        if (!hasNext()) throw new NoSuchElementException();
        Object o = this.nextSegment;
        this.nextSegment = null;
        return o;
    }

    public final boolean hasNext() {
        // Calling hasNext repeatedly doesn't skip segments. The pending one is kept until next
        // clears it.
        if (this.nextSegment != null) return true;

        while (this.index < this.snapper.coordinates.length) {
            // A coordinate on another level breaks the path, so no segment spans it. With levels
            // 0,0,1,0,0 and level 0, the segments are indices 0-1 and 3-4.
            if (this.snapper.coordinates[this.index++].z != this.level) continue;
            if (this.index >= this.snapper.coordinates.length) break;
            if (this.snapper.coordinates[this.index].z != this.level) continue;

            this.nextSegment = new PathSnapper.Segment();
            this.nextSegment.start = this.snapper.coordinates[this.index - 1];
            this.nextSegment.end = this.snapper.coordinates[this.index];
            return true;
        }
        return false;
    }

    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
