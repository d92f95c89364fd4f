/*
 * Draws a grid of sample positions for a rack box and keeps one selected cell marked by a cursor
 * cross. The BoxList in table supplies the barcode, node id and colour for each flat position.
 * setGridSize and setShelfType size the grid and set dirty, and onDraw draws only when dirty is
 * set and the view size is positive; it stores the grid size, draws lines, labels and coloured
 * ovals with wrapped barcode text, then turns row and col into cursor offsets from the grid centre
 * through updateCellPosition. The navigation methods walk cells row by row in mode 1 or column by
 * column otherwise, keeping currentPos at row * colCount + col, and locateCellByCoords maps a
 * cursor point back to a cell. Two shelf types split each column into halves used on alternating
 * rows, and reversed mirrors the columns.
 */
package app.barcode.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import model.BoxList;

import java.util.ArrayList;

/**
 * Most state lives in public fields: some are inputs read while drawing (sizes, names, bitmaps,
 * mode, reversed, table), others are layout results that onDraw writes each time it draws (grid
 * size and origin, icon, label and drag positions) and the navigation methods then read.
 */
public final class BarcodeView extends View {
    /**
     * Top edge of the drawn grid in view pixels: gridTop plus the vertical centring offset onDraw
     * computes.
     */
    public int gridY;

    public String rackName;
    public String boxName;
    /**
     * Icons are drawn at their own size, centred on the top and bottom icon points; a null or
     * recycled bitmap is skipped.
     */
    public Bitmap byRowGrayBitmap;
    public Bitmap byColBitmap;
    /**
     * Size of the bottom icon as last drawn; it keeps its old value when that bitmap is null or
     * recycled.
     */
    public int markerWidth;
    public int markerHeight;
    public String containerName;
    /**
     * Cell held before the latest change, written by locateCellByCoords and setToPosByNode.
     */
    public int lastRow;
    /**
     * True for the two double-row shelf types; onDraw then lays out twice as many sub-columns as
     * colCount and uses one half of each column per row.
     */
    public boolean doubleRow;
    /**
     * Logical column count; the navigation methods raise 0 to 1 before dividing by it, setcurPos
     * does not.
     */
    public int colCount;
    /**
     * Mirrors the columns left to right in the number labels, the samples, the cursor and
     * locateCellByCoords.
     */
    public boolean reversed;
    public int lastCol;
    public int rowCount;
    /**
     * onDraw draws nothing of its own while this is false; setShelfType and setGridSize set it.
     */
    public boolean dirty;
    /**
     * Cell under the cursor; the moving methods keep currentPos at row * colCount + col, so with
     * 12 columns row 2, col 6 is position 30.
     */
    public int row;
    /**
     * onDraw skips its drawing while viewWidth or viewHeight is not positive; viewWidth also
     * centres the drag region.
     */
    public int viewWidth;
    public int gridLeft;
    public int bottomIconX;
    public int viewHeight;
    public Bitmap byColGrayBitmap;
    public int col;
    /**
     * hLines[r][i] and vLines[r][i] hold the y and x of the point where row line r meets column
     * line i, filled by onDraw; setGridSize sizes them for rowCount + 1 row lines and up to 2 *
     * colCount + 1 column lines.
     */
    public int[][] hLines;
    public int[][] vLines;
    /**
     * Offset of the cursor cross from the grid centre in pixels, computed by updateCellPosition
     * and read back by locateCellByCoords.
     */
    public int cursorX;
    public int iconWidth;
    /**
     * Square region computed by onDraw; its side is dragHeight and it is centred horizontally in
     * the view.
     */
    public int dragLeft;
    public int dragTop;
    /**
     * Origin of the text column right of the grid, where onDraw writes the container, size, type
     * and selection lines textLineGap apart.
     */
    public int labelX;
    public int bottomIconY;
    public int labelY;
    /**
     * Node id of the table entry at currentPos, read again from table after each move.
     */
    public long currentNode;
    public int gridTop;
    public int gridX;
    public int dragWidth;
    public int dragHeight;
    public int cursorY;
    public Bitmap byRowBitmap;
    public int gridWidth;
    public int textSize;
    public String shelfType;
    public int gridHeight;
    /**
     * Flat row-major index into table for the selected cell.
     */
    public int currentPos;
    public int textLineGap;
    /**
     * In the navigation methods 1 walks cells row by row and any other value column by column; it
     * also picks which icon pair onDraw shows.
     */
    public int mode;
    public int iconHeight;
    public int topIconX;
    public int topIconY;
    /**
     * Gives the barcode text, node id and red, green and blue values for each flat position; it
     * must be set before drawing or navigating, since it is dereferenced without a check.
     */
    public BoxList table;
    /**
     * Margin in pixels that onDraw uses for the grid height and the icon and drag positions; set
     * by setOffset.
     */
    public int offset;

    /**
     * Divides {@code length} by the sum 1 + r + r^2 + ... + r^(steps-1), where r is the
     * steps-th root of the ratio of {@code end} to {@code start}.
     *
     * @param start    start value
     * @param end      end value
     * @param steps    number of steps
     * @param divisor  divisor applied to start and end
     * @param length   length to divide
     * @return scaled length
     */
    public static double computeCellScale(int start, int end, int steps, int divisor, int length) {
        // Dividing both values by divisor cancels out, so r is just (end / start)^(1 / steps);
        // holding divisor as a double keeps the divisions in floating point.
        double scale = divisor;
        double r = Math.pow(end / scale / (start / scale), 1.0 / steps);

        // compute the sum 1 + r + r^2 + ... + r^(steps-1)
        double total = 0.0;
        // The loop sums a geometric series, so the result is the first term of steps terms with
        // ratio r that add up to length: start 1, end 8, steps 3 gives r 2, sum 7 and 70 / 7 = 10.
        for (int i = 0; i < steps; i++)
            total += Math.pow(r, i);

        // onDraw passes start equal to end, so r is 1, the sum equals steps and the result is one
        // row height: a 540 pixel grid with 8 rows gives 67.5.
        return length / total;
    }

    /**
     * Reverses the column index for display based on orientation.
     *
     * @param cols column size
     * @param pos  base position
     * @param rev  is reverse mode
     * @return adjusted position
     */
    public static int mirrorIndex(int cols, int pos, boolean rev) {
        // Keeps the row part of pos and mirrors the column part: with 4 columns pos 5 is row 1,
        // col 1, which becomes col 2, giving 6; without rev, pos is returned unchanged.
        return rev ? cols * (pos / cols) + (cols - pos % cols - 1) : pos;
    }

    /**
     * Computes the growth ratio along one axis of the grid layout; the result is not used.
     *
     * @param start   start value
     * @param end     end value
     * @param steps   number of steps
     * @param divisor divisor applied to start and end
     */
    public static void computeGrowthRatio(int start, int end, int steps, int divisor) {
        double scale = divisor;
        Math.pow(end / scale / (start / scale), 1.0 / steps);
    }

    /**
     * Draws text across multiple wrapped lines when the bounds cannot fit on a single
     * line.
     *
     * @param canvas canvas instance
     * @param paint  paint instance
     * @param text   text content
     * @param bounds target bounds
     */
    public static void drawWrappedText(Canvas canvas, Paint paint, String text, RectF bounds) {
        // Null or empty text draws nothing.
        if (text == null || text.length() == 0)
            return;
        // Width of the whole text on one line, and a line height taken from the font's top to
        // bottom metrics.
        float textWidth = paint.measureText(text);
        float textHeight = Math.abs(paint.getFontMetrics().top - paint.getFontMetrics().bottom);
        // Lines needed if the text were cut at the bounds width: text 2.5 widths long needs 3.
        int lineCount = (int) Math.ceil(textWidth / (bounds.right - bounds.left));
        // number of lines that are drawn
        int maxLines = (int) Math.floor((bounds.bottom - bounds.top) / textHeight);
        // Even when no full line fits vertically, one line is still drawn.
        if (maxLines == 0)
            maxLines = 1;
        // Capped at lineCount, so short text is not spread over spare lines.
        maxLines = lineCount > maxLines ? maxLines : lineCount;
        if (maxLines == 0)
            maxLines = 1;
        // Characters per line are the ceiling of length / lineCount, so the text is cut by
        // character count, not by measured width or word breaks: 10 characters over 3 lines give 4
        // per line.
        int charPerLineCount = text.length() / lineCount + ((text.length() % lineCount != 0) ? 1 : 0);
        if (charPerLineCount == 0)
            charPerLineCount = 1;
        ArrayList<String> lineTexts = new ArrayList<String>();
        // Only maxLines pieces are taken; with 10 characters, 4 per line and room for 2 lines, the
        // last 2 characters are not drawn.
        for (int i = 0; i < maxLines; i++) {
            String lineText = text.substring(i * charPerLineCount, Math.min((i + 1) * charPerLineCount, text.length()));
            lineTexts.add(lineText);
        }
        // Starts the block so the drawn lines sit centred vertically in bounds.
        float topY = bounds.top + (bounds.bottom - bounds.top - maxLines
                * textHeight) / 2;
        for (int i = 0; i < maxLines && i < lineTexts.size(); i++) {
            int top = (int) (topY + i * textHeight);
            int bottom = (int) (top + textHeight);
            String line = lineTexts.get(i);
            Rect rect = new Rect((int) bounds.left, top, (int) bounds.right, bottom);
            Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
            // Baseline that centres the glyph box between rect.top and rect.bottom, using the
            // integer metrics where top is negative and bottom positive.
            int baseline = rect.top
                    + (rect.bottom - rect.top - fontMetrics.bottom + fontMetrics.top)
                    / 2
                    - fontMetrics.top;
            // Centre alignment makes the x passed to drawText the horizontal middle of the line.
            paint.setTextAlign(Paint.Align.CENTER);

            canvas.drawText(line, rect.centerX(), baseline, paint);
        }
        // Restores left alignment, which the other drawText calls in onDraw rely on, since they
        // share this paint.
        paint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Calculates cursorX and cursorY of the sample cursor from row and col.
     *
     * 根据row和col值，计算/调整cursorX和cursorY值
     */
    public final void updateCellPosition() {
        // Must > 0
        if (colCount == 0) {
            colCount = 1;
        }
        if (rowCount == 0) {
            rowCount = 1;
        }
        // Uses the gridWidth and gridHeight stored by the last onDraw; before any draw both are 0
        // and the cursor stays at the grid centre.
        float cellW = (float) gridWidth / this.colCount;
        float cellH = (float) gridHeight / this.rowCount;
        // gridWidth and gridHeight hold the grid size set by onDraw, so cellW is one column. The
        // result is measured from the grid centre, which onDraw adds back. With gridWidth 400
        // and 4 columns, col 1 gives 100 - 200 = -100 before the half-cell shift.
        double cellCenterX = (col * cellW - gridWidth / 2.0);
        double cellCenterY = (row * cellH - gridHeight / 2.0);

        double halfCellWidth;
        // Double-row shelves split each column into two halves and put the cursor at a quarter or
        // three quarters of the column, alternating with row parity. These parities match the
        // halves onDraw draws for each shelf type when not reversed; reversed mode mirrors the
        // whole result about the grid centre, as onDraw mirrors the samples. shelfType must be set
        // first, since it is dereferenced here.
        if (shelfType.equals("sqs_sampleshelfcw"))
            halfCellWidth = (row % 2 != 0) ? (cellW / 2.0) - (cellW / 4) : (cellW / 2.0) + (cellW / 4);
        else if (shelfType.equals("sqs_shelfcwf"))
            halfCellWidth = (row % 2 != 1) ? (cellW / 2.0) - (cellW / 4) : (cellW / 2.0) + (cellW / 4);
        else
            halfCellWidth = cellW / 2;

        // Each part is truncated to int on its own; with cellW 100 and col 1 on a plain shelf,
        // -100 + 50 gives -50, and on sqs_sampleshelfcw an even row gives -100 + 75 = -25.
        cursorX = (int) cellCenterX + (int) halfCellWidth;
        cursorY = (int) cellCenterY + (int) (cellH / 2);
        // Negation mirrors about the grid centre: -50 becomes 50, the middle of column 2 of 4.
        if (reversed)
            cursorX = -cursorX;
    }

    /**
     * Moves the cursor to the first empty (no barcode) position.
     * <p>
     * 跳转到码盘中的首个空（无条形码）的位置
     * </p>
     */
    public final void moveToFirstEmptyCell() {
        // Must > 0
        if (colCount == 0) {
            colCount = 1;
        }
        if (rowCount == 0) {
            rowCount = 1;
        }
        BoxList table = this.table;
        // goto first node
        String node = table.getBarcode(0);
        // A cell counts as empty when its barcode is "" or a single space; getBarcode must not
        // return null here.
        if (node.length() == 0 || node.compareTo(" ") == 0) {
            this.currentPos = 0;
            this.currentNode = table.getNode(this.currentPos);
            this.row = 0;
            this.col = 0;
            this.updateCellPosition();
        } else {
            // The walk uses locals starting at cell 0, already known to hold a barcode, so its
            // first step goes to the next cell.
            int row = 0;
            int col = 0;
            // At most 484 steps; in mode 1 the column advances first and wraps to the next row,
            // otherwise the row advances first and wraps to the next column.
            for (int i = 0; i < 484; i++) {
                if (mode == 1) {
                    if (col >= colCount - 1) {
                        if (row >= rowCount - 1) {
                            // After checking the last cell without finding an empty one the method
                            // returns at once: currentPos, row, col and the cursor keep their
                            // previous values and no redraw is requested.
                            return;
                        } else
                            row++;
                        col = 0;
                    } else {
                        col++;
                    }
                } else {
                    if (row >= rowCount - 1) {
                        if (col >= colCount - 1) {
                            return;
                        } else
                            col++;
                        row = 0;
                    } else {
                        row++;
                    }
                }
                // The flat index is row-major in both walk orders, so column order on a 2 by 3
                // grid visits positions 3, 1, 4, 2, 5.
                int pos = row * this.colCount + col;
                node = table.getBarcode(pos);
                if (node.length() == 0 || node.compareTo(" ") == 0) {
                    this.currentPos = pos;
                    this.row = row;
                    this.col = col;
                    break;
                }
            }
            // update cursorX, cursorY
            this.updateCellPosition();
            this.currentNode = table.getNode(this.currentPos);
        }
        invalidate();
    }

    /**
     * Moves the cursor to the next empty position; returns 0 if one exists,
     * else -1.
     * <p>
     * 跳转到码盘中的下一个空（无条形码）的位置, 如果存在返回0，否则-1
     * </p>
     */
    public final int moveToNextEmptyCell() {
        // Must > 0
        if (colCount == 0) {
            colCount = 1;
        }
        if (rowCount == 0) {
            rowCount = 1;
        }
        BoxList table = this.table;
        // Kept so a failed search can put the selection back; row and col must already match
        // currentPos, since the walk starts from them.
        int start = this.currentPos;
        // This walk moves the row and col fields and currentPos directly, starting one step past
        // the current cell, so the current cell itself is not checked.
        for (int i = 0; i < 484; i++) {
            if (mode == 1) {
                if (col >= colCount - 1) {
                    if (row >= rowCount - 1) {
                        // No empty cell ahead: the selection goes back to the cell the walk
                        // started from.
                        setcurPos(start);
                        return -1;
                    } else
                        row++;
                    col = 0;
                } else {
                    col++;
                }
            } else {
                if (row >= rowCount - 1) {
                    if (col >= colCount - 1) {
                        setcurPos(start);
                        return -1;
                    } else
                        col++;
                    row = 0;
                } else {
                    row++;
                }
            }
            this.currentPos = row * this.colCount + col;
            String node = table.getBarcode(this.currentPos);
            // Same emptiness test as moveToFirstEmptyCell: "" or a single space.
            if (node.length() <= 0 || node.compareTo(" ") == 0) {
                break;
            }
        }
        // update cursorX, cursorY
        this.updateCellPosition();
        this.currentNode = table.getNode(this.currentPos);
        invalidate();
        return 0;
    }

    /**
     * Logical column count, not the doubled sub-column count onDraw uses on double-row shelves.
     */
    public int getCols() {
        return this.colCount;
    }

    /**
     * Barcode of the selected cell; table must be set.
     */
    public String getCurrentBarcode() {
        BoxList table = this.table;
        return table.getBarcode(this.currentPos);
    }

    public long getCurrentNode() {
        return this.currentNode;
    }

    public int getCurrentPos() {
        return this.currentPos;
    }

    public int getOffset() {
        return offset;
    }

    public int getRows() {
        return this.rowCount;
    }

    /**
     * If the current cell holds a barcode, move to the next empty barcode position.
     * 如获得当前采样点的条形码信息，跳转到下一个空的条码位置
     */
    public final void refreshCurrentCell() {
        // Must > 0
        if (colCount == 0) {
            colCount = 1;
        }
        if (rowCount == 0) {
            rowCount = 1;
        }
        BoxList table = this.table;
        String node = table.getBarcode(this.currentPos);
        if (node.length() == 0 || node.compareTo(" ") == 0) {
            // current position is empty, stay here
            return;
        }
        // The -1 result for no empty cell ahead is dropped; in that case setcurPos has put the
        // selection back on the starting cell.
        moveToNextEmptyCell();
    }

    /**
     * Steps backwards from the current cell until a cell holding the given node
     * is found and makes it the current position.
     */
    public final void moveToPreviousNode(long n) {
        // Must > 0
        if (colCount == 0) {
            colCount = 1;
        }
        if (rowCount == 0) {
            rowCount = 1;
        }
        BoxList table = this.table;
        // Walks backward in the reverse of moveToNextEmptyCell's order, moving the row and col
        // fields one cell before each comparison, so the current cell is not compared but cell 0
        // is; in mode 1 col falls first and wraps to the last column of the row above, otherwise
        // row falls first and wraps to the last row of the previous column.
        for (int i = 0; i < 484; i++) {
            if (mode == 1) {
                if (col <= 0) {
                    if (row <= 0) {
                        // Reached cell 0 without a match: row and col go back to the selected
                        // cell (currentPos), which stays with the cursor and currentNode; nothing
                        // is redrawn.
                        row = currentPos / colCount;
                        col = currentPos % colCount;
                        return;
                    } else
                        row--;
                    col = colCount - 1;
                } else {
                    col--;
                }
            } else {
                if (row <= 0) {
                    if (col <= 0) {
                        row = currentPos / colCount;
                        col = currentPos % colCount;
                        return;
                    } else
                        col--;
                    row = rowCount - 1;
                } else {
                    row--;
                }
            }
            int pos = row * this.colCount + col;
            long node = table.getNode(pos);
            // Matches by node id, not by barcode, and the first match going backward wins.
            if (n == node) {
                this.currentPos = pos;
                break;
            }
        }
        // update cursorX, cursorY
        this.updateCellPosition();
        this.currentNode = table.getNode(this.currentPos);
        invalidate();
    }

    /**
     * Calculates row and col from cursorX and cursorY and makes that cell the
     * current position.
     * <p>
     * 根据cursorX和cursorY值，计算/调整行列位置（row， col）
     * </p>
     */
    public final void locateCellByCoords() {
        // Must > 0
        if (colCount == 0) {
            colCount = 1;
        }
        if (rowCount == 0) {
            rowCount = 1;
        }
        final int rowC = this.rowCount;
        final int colC = colCount;
        float cellW = (float) this.gridWidth / colCount;
        float cellH = (float) this.gridHeight / rowC;
        // The grid is drawn mirrored in reversed mode, so the cursor is mirrored back first.
        int cursorX = reversed ? -this.cursorX : this.cursorX;
        int row, col;
        // Double-row shelves measure x in half-column units (gridWidth / (2 * colC)), drop the
        // offset on rows whose cursor sits in the right half, and then halve. With gridWidth 400,
        // 4 columns and cursorX -150, the half index is 1; on an even row it becomes 0, giving
        // column 0. Java integer division truncates toward zero, so -1 / 2 is 0.
        if (shelfType.equals("sqs_sampleshelfcw")) {
            // Shifting by half the grid measures from the top edge: with gridHeight 400, 8 rows
            // and cursorY -175 the row is 25 / 50 = 0.5, truncated to 0.
            row = (int) ((this.cursorY + (double) this.gridHeight / 2) / cellH);
            col = (int) ((cursorX + ((double) this.gridWidth / 2)) / ((float) this.gridWidth / (2 * colC)));
            col = row % 2 == 0 ? col - 1 : col;
            col /= 2;
        } else if (shelfType.equals("sqs_shelfcwf")) {
            row = (int) ((this.cursorY + (double) this.gridHeight / 2) / cellH);
            col = (int) ((cursorX + ((double) this.gridWidth / 2)) / ((float) this.gridWidth / (2 * colC)));
            col = row % 2 != 0 ? col - 1 : col;
            col /= 2;
        } else {
            // The cursor point must lie inside the grid, as the row and col found here are not
            // clamped to rowCount and colCount.
            row = (int) ((this.cursorY + (double) this.gridHeight / 2) / cellH);
            col = (int) ((cursorX + (double) this.gridWidth / 2) / cellW);
        }
        this.row = row;
        this.col = col;
        // sync
        updateCellPosition();
        // Flat index from the row and col just found, e.g. row 2, col 3 with 4 columns gives 11.
        this.currentPos = this.colCount * row + col;
        // lastRow and lastCol keep the last row and col. They are written only when the cell
        // changed.
        if (this.row != this.lastRow
                || this.col != this.lastCol) {
            this.lastRow = this.row;
            this.lastCol = this.col;
        }
        this.row = row;
        this.col = col;
        // table must be set; currentNode follows the new position before the redraw.
        this.currentNode = table.getNode(this.currentPos);
        invalidate();
    }

    /**
     * Sets the shelf type
     * <p>
     * 设定绘图样式
     * </p>
     *
     * @param htype shelf type
     */
    public final void setShelfType(String htype) {
        // htype must not be null, as equals is called on it.
        this.shelfType = htype;
        // currently only two types have double rows
        if (htype.equals("sqs_shelfcwf") || htype.equals("sqs_sampleshelfcw"))
            this.doubleRow = true;
        else
            this.doubleRow = false;
        // doubleRow sets onDraw's sub-column count, and dirty lets onDraw draw at all.
        this.dirty = true;
        invalidate();
    }

    /**
     * Sets the row and column count of the barcode grid
     *
     * @param row row count
     * @param col column count
     */
    public final void setGridSize(int row, int col) {
        this.rowCount = row;
        this.colCount = col;
        // The second size, 2 * col + 1, leaves room for the column lines of double-row shelves,
        // where onDraw draws 2 * col sub-columns; onDraw writes into these arrays, so this must
        // run before the first draw.
        this.vLines = new int[this.rowCount + 1][this.colCount * 2 + 1];
        this.hLines = new int[this.rowCount + 1][this.colCount * 2 + 1];
        this.dirty = true;
        invalidate();

    }

    /**
     * Draws the grid, labels, samples and cursor of the barcode view
     */
    @Override
    public final void onDraw(Canvas canvas) {
        Bitmap bi;
        // One paint serves every line, text and oval; its colour and alpha are set again before
        // each group, and drawWrappedText changes its alignment and restores it.
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.YELLOW);
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        paint.setAlpha(0xCC);
        paint.setColor(Color.GREEN);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(3);
        int rowCount = this.rowCount;
        // On double-row shelves each logical column becomes two sub-columns, so from here on the
        // local colCount counts sub-columns while this.colCount still counts logical columns.
        int colCount = this.doubleRow == true ? 2 * this.colCount : this.colCount;
        // Without a positive size or with dirty false only the base View draws.
        if (viewWidth <= 0 || viewHeight <= 0 || this.dirty == false) {
            super.onDraw(canvas);
            return;
        }
        int gridOffset = offset;
        // The width follows from the height through the row-to-column ratio, so cells come out
        // about square: with viewHeight 1000, offset 50, 8 rows and 16 sub-columns the height is
        // 810 and the width 1620.
        float grRatio = (float) rowCount / colCount;
        int gridHeight = (int) ((viewHeight - gridOffset * 2) * 0.9);
        int gridWidth = (int) ((viewHeight - gridOffset * 2) / grRatio);
        gridWidth *= 0.9;

        // Wide grids, with a ratio under 0.8, shrink on both sides to two thirds and keep their
        // shape, here to 1080 by 540.
        if (grRatio < 0.8) {
            gridWidth = (int) ((float) gridWidth * 0.8 / 1.2);
            gridHeight = (int) ((float) gridHeight * 0.8 / 1.2);
        }

        // Replaces the margin with the spacing that centres the grid vertically in the view: (1000
        // - 540) / 2 = 230.
        gridOffset = (viewHeight - gridHeight) / 2;
        int centX = gridLeft + (gridWidth / 2);
        int centY = gridTop + (gridHeight / 2) + gridOffset;
        int iRight = centX + (gridWidth / 2);
        int iLeft = centX - (gridWidth / 2);
        labelX = iRight + 10;
        labelY = 30;
        // Length of the corner mark: 30 percent of one row height, with the row height truncated
        // first.
        int txHeight = (int) ((gridHeight / rowCount) * 0.3);
        gridX = gridLeft;
        gridY = gridTop + gridOffset;
        // Stored for updateCellPosition and locateCellByCoords, which divide them by the logical
        // colCount and rowCount.
        this.gridWidth = gridWidth;
        this.gridHeight = gridHeight;

        // draw icons
        topIconX = offset + gridWidth / 18 + gridWidth / 2;
        topIconY = gridOffset - gridY / 3;
        bottomIconX = gridLeft / 3;
        bottomIconY = offset + gridHeight / 18 + gridHeight / 2 + gridOffset;

        // mode 1 uses byRowBitmap and byColGrayBitmap; any other mode uses byRowGrayBitmap and
        // byColBitmap.
        if (this.mode == 1) {
            if (this.byRowBitmap != null && this.byRowBitmap.isRecycled() == false) {
                iconWidth = this.byRowBitmap.getWidth();
                iconHeight = this.byRowBitmap.getHeight();
                bi = this.byRowBitmap;
                canvas.drawBitmap(bi, new Rect(0, 0, iconWidth, iconHeight),
                        new Rect(this.topIconX - iconWidth / 2, this.topIconY - iconHeight / 2,
                                this.topIconX + iconWidth / 2, this.topIconY + iconHeight / 2),
                        paint);
            }
            if (this.byColGrayBitmap != null && this.byColGrayBitmap.isRecycled() == false) {
                markerWidth = this.byColGrayBitmap.getWidth();
                markerHeight = this.byColGrayBitmap.getHeight();
                bi = this.byColGrayBitmap;
                canvas.drawBitmap(bi, new Rect(0, 0, markerWidth, markerHeight),
                        new Rect(this.bottomIconX - markerWidth / 2, this.bottomIconY - markerHeight / 2,
                                this.bottomIconX + markerWidth / 2, this.bottomIconY + markerHeight / 2),
                        paint);
            }
        } else {
            if (this.byRowGrayBitmap != null && this.byRowGrayBitmap.isRecycled() == false) {
                iconWidth = this.byRowGrayBitmap.getWidth();
                iconHeight = this.byRowGrayBitmap.getHeight();
                bi = this.byRowGrayBitmap;
                canvas.drawBitmap(bi, new Rect(0, 0, iconWidth, iconHeight),
                        new Rect(this.topIconX - iconWidth / 2, this.topIconY - iconHeight / 2,
                                this.topIconX + iconWidth / 2, this.topIconY + iconHeight / 2),
                        paint);
            }
            if (this.byColBitmap != null && this.byColBitmap.isRecycled() == false) {
                markerWidth = this.byColBitmap.getWidth();
                markerHeight = this.byColBitmap.getHeight();
                bi = this.byColBitmap;
                canvas.drawBitmap(bi, new Rect(0, 0, markerWidth, markerHeight),
                        new Rect(this.bottomIconX - markerWidth / 2, this.bottomIconY - markerHeight / 2,
                                this.bottomIconX + markerWidth / 2, this.bottomIconY + markerHeight / 2),
                        paint);
            }

        }

        // the square region where a drag moves the cursor
        paint.setColor(Color.GREEN);
        // The region starts three eighths of the grid height below the grid top and runs down to
        // offset above the view bottom.
        dragTop = gridY + (gridHeight / 2) * 3 / 4;
        dragHeight = viewHeight - dragTop - offset;
        dragWidth = dragHeight;
        dragLeft = viewWidth / 2 - dragHeight / 2;

        // Container, rack and box lines appear only when all three names are set; the size line
        // shows the logical row and column counts.
        if (this.containerName != null && this.rackName != null && this.boxName != null) {
            canvas.drawText(String.format("Container:%s", containerName), labelX, labelY, paint);
            canvas.drawText(String.format("Rack:%s", rackName), labelX, labelY + textLineGap, paint);
            canvas.drawText(String.format("Box:%s", boxName), labelX, labelY + 2 * textLineGap, paint);
        }
        canvas.drawText(String.format("RXC:%dX%d", this.rowCount, this.colCount), labelX, labelY + 3 * textLineGap,
                paint);
        canvas.drawText(String.format("Type:%s", shelfType), labelX, labelY + 4 * textLineGap,
                paint);

        paint.setAlpha(0xCC);

        // draw grid
        paint.setAlpha(0xCC);
        paint.setColor(Color.GREEN);
        canvas.drawLine(centX - gridWidth / 2, centY - gridHeight / 2, centX + gridWidth / 2, centY - gridHeight / 2,
                paint);
        canvas.drawLine(centX - gridWidth / 2, centY + gridHeight / 2, centX + gridWidth / 2, centY + gridHeight / 2,
                paint);
        // ddd works out to 0, so the mark is a short diagonal across the top-left corner, or the
        // top-right when reversed, from txHeight along the top edge to the side edge txHeight
        // below it.
        int ddd = (gridWidth - gridWidth) * txHeight / gridHeight / 2;
        int d1, d2;
        // draw the diag line
        if (reversed) {
            d1 = iRight - txHeight;
            d2 = iRight + ddd;
        } else {
            d1 = iLeft + txHeight;
            d2 = iLeft - ddd;
        }
        canvas.drawLine(d1, centY - gridHeight / 2, d2, centY - gridHeight / 2 + txHeight, paint);

        canvas.drawLine(centX - gridWidth / 2, centY - gridHeight / 2, centX - gridWidth / 2, centY + gridHeight / 2,
                paint);
        canvas.drawLine(centX + gridWidth / 2, centY - gridHeight / 2, centX + gridWidth / 2, centY + gridHeight / 2,
                paint);

        for (int i = 0; i <= colCount; i++) {
            vLines[0][i] = (int) (centX - gridWidth / 2 + (double) (i) * (gridWidth - 0) / (colCount));
            hLines[0][i] = centY - gridHeight / 2;
            vLines[rowCount][i] = vLines[0][i];
            hLines[rowCount][i] = centY + gridHeight / 2;
        }
        //     draw vertical grid line
        paint.setColor(Color.GREEN);
        paint.setStrokeWidth(2);
        // Interior vertical lines only; the two outer ones were drawn above.
        for (int i = 0; i < colCount - 1; i++) {
            d1 = (centX - gridWidth / 2 + (i + 1) * (gridWidth - 0) / (colCount));
            canvas.drawLine(d1, centY - gridHeight / 2, d1, centY + gridHeight / 2, paint);
        }
        // size of the cursor cross
        computeGrowthRatio(gridWidth, gridWidth, rowCount, colCount);
        // With start equal to end this returns gridHeight / rowCount, one row height, which sizes
        // the cross: 540 / 8 = 67.5.
        double g2 = computeCellScale(gridWidth, gridWidth, rowCount, colCount, gridHeight / 2 + gridHeight / 2);
        //     draw horizontal grid lines
        for (int j = 0; j < rowCount - 1; j++) {
            d1 = (centY - gridHeight / 2 + (j + 1) * gridHeight / rowCount);
            canvas.drawLine(centX - gridWidth / 2, d1, centX + gridWidth / 2, d1, paint);
            for (int i = 0; i <= colCount; i++) {
                vLines[j + 1][i] = (int) ((double) (i) * (iRight - iLeft) / (colCount) + iLeft);
                hLines[j + 1][i] = d1;
            }
        }

        // draw column numbers
        paint.setColor(Color.YELLOW);
        paint.setAlpha(0xB0);
        final int charWidth = textSize;
        final String shelfType = this.shelfType;
        // Loops over sub-columns; on double-row shelves only one half of each pair is labelled,
        // with the logical column number placed over that half.
        for (int j = 0; j < colCount; j++) {
            if (this.reversed == false) {
                if (this.doubleRow == false) {
                    // d1 serves both as the label and as the index of the column line on the
                    // right.
                    d1 = j + 1;
                    canvas.drawText(String.valueOf(d1), (vLines[0][j] + vLines[0][d1]) / 2,
                            hLines[0][j] - 10, paint);
                } else {
                    if (shelfType.equals("sqs_sampleshelfcw")) {
                        if (j % 2 == 0)
                            continue;
                        // sqs_sampleshelfcw labels odd sub-columns: j 3 shows (3 - 1) / 2 + 1 = 2.
                        canvas.drawText(String.valueOf((j - j % 2) / 2 + 1), (vLines[0][j] + vLines[0][j + 1]) / 2,
                                hLines[0][j] - 10, paint);
                    } else {
                        if (j % 2 != 0)
                            continue;
                        canvas.drawText(String.valueOf((j - j % 2) / 2 + 1), (vLines[0][j] + vLines[0][j + 1]) / 2,
                                hLines[0][j] - 10, paint);
                    }
                }
            } else {
                // reversed
                if (this.doubleRow == false) {
                    // Reversed numbering counts from the right: with 4 columns sub-column 0 shows
                    // 4.
                    canvas.drawText(String.valueOf(colCount - j), (vLines[0][j] + vLines[0][j + 1]) / 2,
                            hLines[0][j] - 10, paint);
                } else {
                    if (shelfType.equals("sqs_sampleshelfcw")) {
                        if (j % 2 != 0)
                            continue;
                        // Here colCount / 2 is the logical count; with 4 logical columns even
                        // sub-column 6 shows 4 - 3 = 1, and the other type labels odd sub-columns,
                        // 7 also giving 1.
                        canvas.drawText(String.valueOf(colCount / 2 - j / 2), (vLines[0][j] + vLines[0][j + 1]) / 2,
                                hLines[0][j] - 10, paint);
                    } else {
                        if (j % 2 == 0)
                            continue;
                        canvas.drawText(String.valueOf(colCount / 2 - j / 2), (vLines[0][j] + vLines[0][j + 1]) / 2,
                                hLines[0][j] - 10, paint);
                    }
                }
            }
        }
        paint.setTextSize(textSize);
        //     draw row letters
        for (int j = 0; j < rowCount; j++) {
            // Row labels are letters from 'A'; past 26 rows they run on beyond 'Z' into other
            // characters.
            canvas.drawText(String.valueOf((char) ('A' + j)),
                    vLines[j + 1][0] - charWidth, (hLines[j + 1][0] + hLines[j][0]) / 2,
                    paint);
        }

        paint.setColor(Color.rgb(192, 192, 192));
        paint.setAlpha(0x50);
        int itemW = gridWidth / this.colCount / 8;
        int itemH = gridHeight / this.rowCount;
        int numberOffset = itemH / 2;
        // draw samples

        for (int j = 0; j < rowCount; j++) {
            for (int i = 0; i < colCount; i++) {
                paint.setStyle(Paint.Style.FILL);
                paint.setAlpha(0xB0);
                if (this.doubleRow == false) {
                    BoxList table = this.table;
                    int r, g, b;
                    // Without double rows the local colCount equals this.colCount, so the index is
                    // j * colCount + i, mirrored when reversed.
                    r = table.getRed(mirrorIndex(this.colCount, j * this.colCount + i,
                            this.reversed));
                    g = table.getGreen(mirrorIndex(this.colCount, j * this.colCount + i,
                            this.reversed));
                    b = table.getBlue(mirrorIndex(this.colCount, j * this.colCount + i,
                            this.reversed));

                    paint.setColor(Color.rgb(r, g, b));
                    paint.setAlpha(0xB0);

                    // Both branches draw an oval inset 6 px on each side of the cell; they take x
                    // bounds from different rows of vLines, which hold the same positions.
                    if (i < colCount / 2) {
                        canvas.drawOval(new RectF(vLines[j + 1][i] + 3 + 3, hLines[j][i] + 3 + 3, vLines[j][i + 1] - 3 - 3,
                                hLines[j + 1][i + 1] - 3 - 3), paint);
                    } else {
                        canvas.drawOval(new RectF(vLines[j][i] + 3 + 3, hLines[j][i] + 3 + 3, vLines[j + 1][i + 1] - 3 - 3,
                                hLines[j + 1][i + 1] - 3 - 3), paint);
                    }
                    // inverse color for text
                    r = 255 - table.getRed(mirrorIndex(this.colCount, j * this.colCount + i, this.reversed));
                    g = 255 - table.getGreen(mirrorIndex(this.colCount, j * this.colCount + i, this.reversed));
                    b = 255 - table.getBlue(mirrorIndex(this.colCount, j * this.colCount + i, this.reversed));
                    paint.setColor(Color.rgb(r, g, b));
                    paint.setAlpha(0xB0);

                    String tmpStr = table.getBarcode(mirrorIndex(
                            this.colCount, j * this.colCount + i, this.reversed));

                    // The barcode is wrapped into the full cell, not the inset oval.
                    drawWrappedText(canvas, paint, tmpStr, new RectF(vLines[j][i], hLines[j][i], vLines[j + 1][i + 1],
                            hLines[j + 1][i + 1]));
                } else {
                    // double rows
                    int logicalCol = i / 2;
                    BoxList table = this.table;
                    int r, g, b;
                    r = table.getRed(mirrorIndex(this.colCount, j * this.colCount + logicalCol, this.reversed));
                    g = table.getGreen(mirrorIndex(this.colCount, j * this.colCount + logicalCol, this.reversed));
                    b = table.getBlue(mirrorIndex(this.colCount, j * this.colCount + logicalCol, this.reversed));
                    paint.setColor(Color.rgb(r, g, b));
                    paint.setAlpha(0xB0);
                    // Not reversed, sqs_sampleshelfcw puts even rows in the right half (odd i) and
                    // odd rows in the left half, matching updateCellPosition; (i - 1) / 2 and i /
                    // 2 both give the logical column, since colCount / 2 here is this.colCount.
                    if (shelfType.equals("sqs_sampleshelfcw")) {
                        String tmpStr;
                        if (this.reversed == false) {
                            if (j % 2 == 0) {
                                if (i % 2 != 0) {
                                    RectF ovalRect = new RectF(vLines[j + 1][i] + 3 + 3, hLines[j][i] + 3 + 3,
                                            vLines[j][i + 1] - 3 - 3, hLines[j + 1][i + 1] - 3 - 3);
                                    canvas.drawOval(ovalRect, paint);
                                    // inverse color for text
                                    paint.setColor(Color.rgb(
                                            255 - table
                                                    .getRed(mirrorIndex(this.colCount, j * colCount / 2 + (i - 1) / 2, this.reversed)),
                                            255 - table
                                                    .getGreen(mirrorIndex(this.colCount, j * colCount / 2 + (i - 1) / 2, this.reversed)),
                                            255 - table
                                                    .getBlue(mirrorIndex(this.colCount, j * colCount / 2 + (i - 1) / 2, this.reversed))));

                                    paint.setAlpha(0xB0);

                                    tmpStr = table.getBarcode(mirrorIndex(
                                            this.colCount, j * colCount / 2 + (i - 1) / 2, this.reversed));

                                    // For this type the text is wrapped into the oval's inset
                                    // rectangle.
                                    drawWrappedText(canvas, paint, tmpStr, ovalRect);
                                }
                            } else {
                                if (i % 2 == 0) {
                                    RectF ovalRect = new RectF(vLines[j + 1][i] + 3 + 3, hLines[j][i] + 3 + 3,
                                            vLines[j][i + 1] - 3 - 3,
                                            hLines[j + 1][i + 1] - 3 - 3);
                                    canvas.drawOval(ovalRect, paint);
                                    // inverse color for text
                                    paint.setColor(Color.rgb(255
                                                    - table
                                                            .getRed(mirrorIndex(this.colCount, j * colCount / 2 + i / 2, this.reversed)),
                                            255 - table
                                                    .getGreen(mirrorIndex(this.colCount, j * colCount / 2 + i / 2, this.reversed)),
                                            255 - table
                                                    .getBlue(mirrorIndex(this.colCount, j * colCount / 2 + i / 2, this.reversed))));
                                    paint.setAlpha(0xB0);

                                    tmpStr = table.getBarcode(mirrorIndex(
                                            this.colCount, j * colCount / 2 + i / 2, this.reversed));

                                    drawWrappedText(canvas, paint, tmpStr, ovalRect);
                                }
                            }
                        } else { // reversed
                            // When reversed the halves swap, odd rows on odd i and even rows on
                            // even i, because mirrorIndex and the negated cursor also mirror each
                            // column's halves.
                            if (j % 2 != 0) {
                                if (i % 2 != 0) {
                                    RectF ovalRect = new RectF(vLines[j + 1][i] + 3 + 3, hLines[j][i] + 3 + 3,
                                            vLines[j][i + 1] - 3 - 3,
                                            hLines[j + 1][i + 1] - 3 - 3);
                                    canvas.drawOval(ovalRect, paint);
                                    // inverse color for text
                                    paint.setColor(Color.rgb(255
                                                    - table
                                                            .getRed(mirrorIndex(this.colCount, j * colCount / 2 + (i - 1) / 2, this.reversed)),
                                            255 - table
                                                    .getGreen(mirrorIndex(this.colCount, j * colCount / 2 + (i - 1) / 2, this.reversed)),
                                            255 - table
                                                    .getBlue(mirrorIndex(this.colCount, j * colCount / 2 + (i - 1) / 2, this.reversed))));
                                    paint.setAlpha(0xB0);

                                    tmpStr = table.getBarcode(mirrorIndex(
                                            this.colCount, j * colCount / 2 + (i - 1) / 2, this.reversed));

                                    drawWrappedText(canvas, paint, tmpStr, ovalRect);

                                }
                            } else {
                                if (i % 2 == 0) {
                                    RectF ovalRect = new RectF(vLines[j + 1][i] + 3 + 3, hLines[j][i] + 3 + 3,
                                            vLines[j][i + 1] - 3 - 3,
                                            hLines[j + 1][i + 1] - 3 - 3);
                                    canvas.drawOval(ovalRect, paint);
                                    // inverse color for text
                                    paint.setColor(Color.rgb(255
                                                    - table
                                                            .getRed(mirrorIndex(this.colCount, j * colCount / 2 + i / 2, this.reversed)),
                                            255 - table
                                                    .getGreen(mirrorIndex(this.colCount, j * colCount / 2 + i / 2, this.reversed)),
                                            255 - table
                                                    .getBlue(mirrorIndex(this.colCount, j * colCount / 2 + i / 2, this.reversed))));
                                    paint.setAlpha(0xB0);

                                    tmpStr = table.getBarcode(mirrorIndex(
                                            this.colCount, j * colCount / 2 + i / 2, this.reversed));

                                    drawWrappedText(canvas, paint, tmpStr, ovalRect);
                                }
                            }
                        }
                    } else if (shelfType.equals("sqs_shelfcwf")) {
                        // sqs_shelfcwf uses the other halves: not reversed, even rows on even i
                        // and odd rows on odd i, swapped when reversed; its text fills the whole
                        // sub-cell rather than the oval.
                        String tmpStr;
                        if (this.reversed == false) {
                            if (j % 2 == 0) {
                                if (i % 2 == 0) {
                                    canvas.drawOval(new RectF(vLines[j + 1][i] + 3 + 3, hLines[j][i] + 3 + 3,
                                            vLines[j][i + 1] - 3 - 3, hLines[j + 1][i + 1] - 3 - 3), paint);
                                    // inverse color for text
                                    paint.setColor(Color.rgb(255
                                                    - table
                                                            .getRed(mirrorIndex(this.colCount, j * colCount / 2 + i / 2, this.reversed)),
                                            255 - table
                                                    .getGreen(mirrorIndex(this.colCount, j * colCount / 2 + i / 2, this.reversed)),
                                            255 - table
                                                    .getBlue(mirrorIndex(this.colCount, j * colCount / 2 + i / 2, this.reversed))));

                                    paint.setAlpha(0xB0);

                                    tmpStr = table.getBarcode(mirrorIndex(
                                            this.colCount, j * colCount / 2 + i / 2, this.reversed));

                                    drawWrappedText(canvas, paint, tmpStr, new RectF(vLines[j + 1][i],
                                            hLines[j][i], vLines[j][i + 1], hLines[j + 1][i + 1]));

                                }
                            } else {
                                if (i % 2 != 0) {
                                    canvas.drawOval(new RectF(vLines[j + 1][i] + 3 + 3, hLines[j][i] + 3 + 3,
                                            vLines[j][i + 1] - 3 - 3, hLines[j + 1][i + 1] - 3 - 3), paint);

                                    // inverse color for text
                                    paint.setColor(Color.rgb(255
                                                    - table
                                                            .getRed(mirrorIndex(this.colCount, j * colCount / 2 + (i - 1) / 2, this.reversed)),
                                            255 - table
                                                    .getGreen(mirrorIndex(this.colCount, j * colCount / 2 + (i - 1) / 2, this.reversed)),
                                            255 - table
                                                    .getBlue(mirrorIndex(this.colCount, j * colCount / 2 + (i - 1) / 2, this.reversed))));
                                    paint.setAlpha(0xB0);

                                    tmpStr = table.getBarcode(mirrorIndex(
                                            this.colCount, j * colCount / 2 + (i - 1) / 2, this.reversed));

                                    drawWrappedText(canvas, paint, tmpStr, new RectF(vLines[j + 1][i],
                                            hLines[j][i], vLines[j][i + 1], hLines[j + 1][i + 1]));
                                }
                            }
                        } else {
                            if (j % 2 == 0) {
                                if (i % 2 != 0) {
                                    canvas.drawOval(new RectF(vLines[j + 1][i] + 3 + 3, hLines[j][i] + 3 + 3,
                                            vLines[j][i + 1] - 3 - 3, hLines[j + 1][i + 1] - 3 - 3), paint);
                                    // inverse color for text
                                    paint.setColor(Color.rgb(255
                                                    - table
                                                            .getRed(mirrorIndex(this.colCount, j * colCount / 2 + (i - 1) / 2, this.reversed)),
                                            255 - table
                                                    .getGreen(mirrorIndex(this.colCount, j * colCount / 2 + (i - 1) / 2, this.reversed)),
                                            255 - table
                                                    .getBlue(mirrorIndex(this.colCount, j * colCount / 2 + (i - 1) / 2, this.reversed))));
                                    paint.setAlpha(0xB0);

                                    tmpStr = table.getBarcode(mirrorIndex(
                                            this.colCount, j * colCount / 2 + (i - 1) / 2, this.reversed));

                                    drawWrappedText(canvas, paint, tmpStr, new RectF(vLines[j + 1][i],
                                            hLines[j][i], vLines[j][i + 1], hLines[j + 1][i + 1]));

                                }
                            } else {
                                if (i % 2 == 0) {
                                    canvas.drawOval(new RectF(vLines[j + 1][i] + 3 + 3, hLines[j][i] + 3 + 3,
                                            vLines[j][i + 1] - 3 - 3, hLines[j + 1][i + 1] - 3 - 3), paint);
                                    // inverse color for text
                                    paint.setColor(Color.rgb(255
                                                    - table
                                                            .getRed(mirrorIndex(this.colCount, j * colCount / 2 + i / 2, this.reversed)),
                                            255 - table
                                                    .getGreen(mirrorIndex(this.colCount, j * colCount / 2 + i / 2, this.reversed)),
                                            255 - table
                                                    .getBlue(mirrorIndex(this.colCount, j * colCount / 2 + i / 2, this.reversed))));
                                    paint.setAlpha(0xB0);

                                    tmpStr = table.getBarcode(mirrorIndex(
                                            this.colCount, j * colCount / 2 + i / 2, this.reversed));

                                    drawWrappedText(canvas, paint, tmpStr, new RectF(vLines[j + 1][i],
                                            hLines[j][i], vLines[j][i + 1], hLines[j + 1][i + 1]));
                                }
                            }
                        }
                    }
                }

                paint.setAlpha(0xB0);
                canvas.drawText("", vLines[j][i], hLines[j][i] + numberOffset + charWidth / 2,
                        paint);

            }
        }

        paint.setColor(Color.GREEN);
        // Selection lines sit below the info block, text rows 5 to 7; getCurrentBarcode reads
        // table.
        canvas.drawText(String.format("Pos :%d", currentPos),
                labelX, labelY + 5 * textLineGap, paint);
        canvas.drawText(String.format("Node:%d", currentNode),
                labelX, labelY + 6 * textLineGap, paint);
        canvas.drawText(String.format("Code:%s", getCurrentBarcode()),
                labelX, labelY + 7 * textLineGap, paint);

        // Recomputes the cursor from row and col with the gridWidth and gridHeight just set, so
        // the cross matches this frame's grid.
        updateCellPosition();

        paint.setColor(Color.BLUE);
        // The cross is two blue strokes each g2 / 2 long, centred on the cursor, so with g2 67.5
        // each arm reaches about 16.9 px from the centre.
        canvas.drawLine(centX + this.cursorX, (float) (centY + this.cursorY - g2 / 4), centX + this.cursorX,
                (float) (centY + this.cursorY + g2 / 4), paint);
        canvas.drawLine((float) (centX + this.cursorX - g2 / 4), centY + this.cursorY,
                (float) (centX + this.cursorX + g2 / 4), centY + this.cursorY, paint);

        super.onDraw(canvas);

    }

    /**
     * Sets the grid offset
     *
     * @param dn offset
     */
    public void setOffset(int dn) {
        // Only stores the value; no redraw is requested here, so it takes effect at the next
        // onDraw.
        offset = dn;

    }

    /**
     * Sets the barcode position based on the node
     *
     * @param node node to look for
     */
    public void setToPosByNode(long node) {
        BoxList table = this.table;
        // Linear search of table.items for the first entry whose node equals the argument.
        int count = table.count;
        int i;
        for (i = 0; i < count; i++) {
            if (node == table.items[i].node)
                break;
        }
        // A missing node maps to -1 and then to position 0; a match at index 0 also ends at 0.
        if (i == count)
            i = -1;

        if (i > 0)
            this.currentPos = i;
        else
            this.currentPos = 0;

        this.currentNode = table.getNode(this.currentPos);

        // Must > 0
        if (this.colCount == 0) {
            this.colCount = 1;
        }
        if (this.rowCount == 0) {
            this.rowCount = 1;
        }
        int pos = currentPos;
        int colCount = this.colCount;
        int row = pos / colCount;
        int col = pos % colCount;
        // This runs while the row and col fields still hold the former cell; onDraw recomputes the
        // cursor from the new row and col before drawing the cross.
        updateCellPosition();
        // lastRow and lastCol are written from the fields before row and col are overwritten
        // below, so they keep the former cell.
        if (row != this.lastRow || col != this.lastCol) {
            this.lastRow = this.row;
            this.lastCol = this.col;
        }
        // With 12 columns position 30 gives row 2, col 6.
        this.row = row;
        this.col = col;
        invalidate();
    }

    /**
     * Sets the cursor position on the barcode view to the given sample position.
     *
     * @param apos sample position
     */
    public void setcurPos(int apos) {
        // row and col follow, so the cursor cross drawn by onDraw moves to the new cell.
        this.currentPos = apos;
        // Divides by colCount without the clamp the other methods apply, so colCount must be
        // non-zero; cursorX and cursorY are left for onDraw to recompute.
        this.row = apos / colCount;
        this.col = apos % colCount;
        this.currentNode = table.getNode(apos);
        invalidate();
    }

    /**
     * Only the context is passed; table, shelfType and the grid arrays start null and must be set
     * through the fields, setShelfType and setGridSize before drawing.
     */
    public BarcodeView(Context context) {
        super(context);
    }
}
