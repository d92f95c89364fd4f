package app.barcode.view;

import android.graphics.Color;

/**
 * One cell of a box: the barcode stored there, the server's node id and the packed colour it is
 * drawn in.
 */
public final class BoxEntry {
    public String barcode;
    public long node;
    public int color;

    public BoxEntry(String barcode, long node, int r, int g, int b) {
        this.barcode = barcode;
        this.node = node;
        this.color = Color.rgb(r, g, b);
    }
}
