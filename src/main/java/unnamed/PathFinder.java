/*
 * Builds a path by greedy recursion: from (x, y) it steps to the neighbour with the largest grid
 * value, read as grid[row][column], until it reaches the target, so the grid must hold values that
 * rise toward the target.
 */
package unnamed;

import java.util.Vector;

/**
 * Traces a path back from a cell by repeatedly stepping to the neighbour with the highest grid value.
 */
public final class PathFinder {
   private byte width;
   private byte height;

   public PathFinder(byte width, byte height, byte[][] grid, FrameTimer timer) {
      this.width = width;
      this.height = height;
   }

   public final Vector findPath(byte[][] grid, byte targetX, byte targetY, byte x, byte y) {
      byte[] step = new byte[]{x, y};
      if (targetX == x && targetY == y) {
         Vector path = new Vector();
         path.addElement(step);
         return path;
      } else {
         byte left = 0;
         byte right = 0;
         byte up = 0;
         byte down = 0;
         if (y > 0) {
            up = grid[y - 1][x];
         }

         if (y < this.height - 1) {
            down = grid[y + 1][x];
         }

         if (x > 0) {
            left = grid[y][x - 1];
         }

         if (x < this.width - 1) {
            right = grid[y][x + 1];
         }

         // Neighbours outside the grid count as 0, and ties go up, then down, then left, then
         // right; for example up 3, left 5, right 5 picks left.
         int max = Math.max(left > right ? left : right, up > down ? up : down);
         Vector path;
         if (max == up) {
            path = this.findPath(grid, targetX, targetY, x, (byte)(y - 1));
         } else if (max == down) {
            path = this.findPath(grid, targetX, targetY, x, (byte)(y + 1));
         } else if (max == left) {
            path = this.findPath(grid, targetX, targetY, (byte)(x - 1), y);
         } else {
            path = this.findPath(grid, targetX, targetY, (byte)(x + 1), y);
         }

         // Steps are added as the recursion unwinds, so the vector starts at the target and ends
         // at the starting cell.
         path.addElement(step);
         return path;
      }
   }
}
