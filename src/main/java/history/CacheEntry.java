package history;

/**
 * One stored sample kept for undo and redo: the node it went to and its barcode.
 */
public final class CacheEntry {
    public String barcode;
    public long node;

    public CacheEntry(long node, String barcode) {
        this.node = node;
        this.barcode = barcode;
    }
}
