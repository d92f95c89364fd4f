/*
 * Gives read-only access to the loaded box's cells by position. Every getter goes through get,
 * which answers null for a position below 0 or at or past count. Each getter then falls back to an
 * empty barcode, node 0 or white.
 */
package model;

import android.graphics.Color;

import app.barcode.view.BoxEntry;

/**
 * The cells of the loaded box in row-major order; a position past count reads as an empty white
 * cell.
 */
public final class BoxList {
    public int count;
    public BoxEntry[] items = new BoxEntry[512];

    public BoxList(int size) {
    }

    private BoxEntry get(int pos) {
        return pos >= 0 && pos < count ? items[pos] : null;
    }

    public String getBarcode(int pos) {
        BoxEntry entry = get(pos);
        // A cell that is present but has a null barcode also reads as the empty string.
        return entry == null || entry.barcode == null ? "" : entry.barcode;
    }

    public long getNode(int pos) {
        BoxEntry entry = get(pos);
        return entry == null ? 0L : entry.node;
    }

    private int getColor(int pos) {
        BoxEntry entry = get(pos);
        return entry == null ? Color.WHITE : entry.color;
    }

    public int getRed(int pos) {
        return Color.red(getColor(pos));
    }

    public int getGreen(int pos) {
        return Color.green(getColor(pos));
    }

    public int getBlue(int pos) {
        return Color.blue(getColor(pos));
    }
}
