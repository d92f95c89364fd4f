package history;

/**
 * The undo history: count entries recorded, cursor one past the newest one still applied.
 */
public final class RecentNodeBuffer {
    public CacheEntry[] entries;
    public int capacity;
    public int count;
    public int cursor;

    public int size() {
        return count;
    }

    /**
     * Returns 1 while an undone entry waits at entries[cursor], else 0.
     */
    public int canRedo() {
        return cursor < count && entries[cursor] != null ? 1 : 0;
    }
}
