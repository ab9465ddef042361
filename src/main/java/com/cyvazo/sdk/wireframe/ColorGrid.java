package com.cyvazo.sdk.wireframe;

import android.graphics.Color;

/**
 * A reusable 2D grid of color accumulators, used to average colors per cell.
 */
public final class ColorGrid {

    /**
     * Represents a single grid cell that accumulates color samples and computes the average.
     */
    public static final class ColorAccumulator {

        /**
         * Running totals per channel; average() divides each one by sampleCount.
         */
        public int alphaSum;
        public int redSum;
        public int greenSum;
        public int blueSum;
        public int sampleCount;

        /**
         * @return The average ARGB color for the cell or 0 if no samples.
         */
        public final int average() {
            // An empty cell averages to 0, which is fully transparent black.
            if (sampleCount == 0) {
                return 0;
            }

            // Integer division truncates: alpha samples 255 and 254 sum to 509 and average to 254.
            int a = alphaSum / sampleCount;
            int r = redSum / sampleCount;
            int g = greenSum / sampleCount;
            int b = blueSum / sampleCount;
            return Color.argb(a, r, g, b);
        }

        /**
         * Accumulate a color sample.
         */
        public final void accumulate(int a, int r, int g, int b) {
            // With channels in 0 to 255, as Color.argb takes, the averages stay in that range.
            alphaSum += a;
            redSum += r;
            greenSum += g;
            blueSum += b;
            sampleCount++;
        }
    }

    public final int width;
    public final int height;
    public final ColorAccumulator[] cells;

    /**
     * @param width Number of columns in the grid.
     * @param height Number of rows in the grid.
     */
    public ColorGrid(int width, int height) {
        this.width = width;
        this.height = height;
        // Cells are stored row-major; a 4 by 3 grid holds 12 accumulators.
        int total = width * height;
        this.cells = new ColorAccumulator[total];
        // Every cell is allocated up front, so getCell never returns null for an index below width
        // * height.
        for (int i = 0; i < total; i++) {
            cells[i] = new ColorAccumulator();
        }
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /**
     * Access a cell accumulator by linear index (y * width + x).
     */
    public final ColorAccumulator getCell(int index) {
        return cells[index];
    }

    /**
     * Access a cell accumulator by (x, y) coordinates.
     */
    public final ColorAccumulator getCellAt(int x, int y) {
        // Row-major: in a 4-wide grid, (1, 2) maps to 2 * 4 + 1 = 9; x must be below width.
        return cells[y * width + x];
    }
}
