package com.cyvazo.sdk.wireframe;

import android.util.SparseArray;

/**
 * Pool for reusing ColorGrid instances to reduce allocations.
 * Uses a simple map keyed by dimensions to cache grids for different sizes.
 */
public final class ColorGridPool {

    /**
     * One grid per size key is handed out again on every request, so the next obtainGrid of that
     * size clears a grid still in use.
     */
    public final SparseArray<ColorGrid> grids = new SparseArray<>();

    /**
     * Gets or creates a ColorGrid with the specified dimensions.
     * If a grid with these dimensions exists, it is reset and returned.
     * Otherwise, a new grid is created.
     *
     * @param width  Number of columns
     * @param height Number of rows
     * @return ColorGrid ready to use
     */
    public final ColorGrid obtainGrid(int width, int height) {
        // Width 20 and height 3 give key 3020; keys stay distinct while width is below 1000.
        int key = height * 1000 + width; // Simple key combining width and height
        ColorGrid grid = grids.get(key);

        if (grid == null) {
            grid = new ColorGrid(width, height);
            grids.put(key, grid);
        } else {
            // Reset all cells for reuse
            for (int i = 0; i < grid.getWidth() * grid.getHeight(); i++) {
                ColorGrid.ColorAccumulator cell = grid.getCell(i);
                cell.alphaSum = 0;
                cell.redSum = 0;
                cell.greenSum = 0;
                cell.blueSum = 0;
                cell.sampleCount = 0;
            }
        }

        return grid;
    }
}
