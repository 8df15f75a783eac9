/*
 * Builds an ownership map from a grid of living stones. A row-major scan copies each stone's
 * value, and each empty point not yet seen starts a flood fill over its connected empty region.
 * That region is then scored either wholly by its one bordering colour or point by point through
 * influence. The seen grid, shared by the scan and the fills, makes each empty point visited
 * exactly once.
 */
package cn.garlavik.aq.util;

import java.util.ArrayList;
import java.util.List;

public class MatrixUtils {

    private static final int REACH = 4;

    /**
     * Turns a map of living stones (1 black, -1 white, 0 empty or dead) into an ownership map
     * from -1 (white) to 1 (black). Stones keep their value. An empty region bordered by one
     * colour only belongs to it; the other empty points get the stones' influence within 4
     * points, weighted by 1 / distance², as (black - white) / (black + white).
     */
    public static float[][] toFloatMatrix(int[][] stones) {
        int rows = stones.length;
        // An empty outer array gives 0 columns, so stones[0] is never read; every row is taken to
        // have the length of the first.
        int cols = rows == 0 ? 0 : stones[0].length;
        float[][] result = new float[rows][cols];
        boolean[][] seen = new boolean[rows][cols];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                if (stones[r][c] != 0) {
                    result[r][c] = stones[r][c];
                } else if (!seen[r][c]) {
                    fillRegion(stones, result, seen, r, c);
                }
            }
        }
        return result;
    }

    private static void fillRegion(int[][] stones, float[][] result, boolean[][] seen, int r0, int c0) {
        int rows = stones.length;
        int cols = stones[0].length;
        List<int[]> region = new ArrayList<>();
        boolean black = false;
        boolean white = false;
        List<int[]> todo = new ArrayList<>();
        todo.add(new int[]{r0, c0});
        seen[r0][c0] = true;
        int[][] steps = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
        while (!todo.isEmpty()) {
            int[] p = todo.remove(todo.size() - 1);
            region.add(p);
            for (int[] d : steps) {
                int r = p[0] + d[0];
                int c = p[1] + d[1];
                if (r < 0 || c < 0 || r >= rows || c >= cols) {
                    continue;
                }
                // Neighbouring stones are only recorded as borders and never pushed, so the fill
                // stays inside the empty region.
                if (stones[r][c] > 0) {
                    black = true;
                } else if (stones[r][c] < 0) {
                    white = true;
                } else if (!seen[r][c]) {
                    seen[r][c] = true;
                    todo.add(new int[]{r, c});
                }
            }
        }
        for (int[] p : region) {
            // A region touching only black, such as a corner closed off by black stones, gets 1 at
            // every point; a region touching both colours or neither (an empty board) falls back
            // to influence.
            if (black != white) {
                result[p[0]][p[1]] = black ? 1 : -1;
            } else {
                result[p[0]][p[1]] = influence(stones, p[0], p[1]);
            }
        }
    }

    private static float influence(int[][] stones, int r0, int c0) {
        float black = 0;
        float white = 0;
        for (int r = Math.max(0, r0 - REACH); r <= Math.min(stones.length - 1, r0 + REACH); r++) {
            for (int c = Math.max(0, c0 - REACH); c <= Math.min(stones[0].length - 1, c0 + REACH); c++) {
                // Manhattan distance cuts the square window down to a diamond of radius 4; the
                // centre itself is empty, so d is at least 1 wherever a weight is added.
                int d = Math.abs(r - r0) + Math.abs(c - c0);
                if (stones[r][c] == 0 || d > REACH) {
                    continue;
                }
                if (stones[r][c] > 0) {
                    black += 1f / (d * d);
                } else {
                    white += 1f / (d * d);
                }
            }
        }
        // Example: one black stone at distance 1 (weight 1) and one white at distance 2 (weight
        // 0.25) give (1 - 0.25) / 1.25 = 0.6; with no stones in reach the point gets 0.
        return black + white == 0 ? 0 : (black - white) / (black + white);
    }
}
