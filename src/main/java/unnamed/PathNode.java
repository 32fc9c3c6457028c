/*
 * One tile in a path search: cost, estimate, their sum as total, and parent.
 */
package unnamed;

final class PathNode {
	int x;
	int y;
	int cost;
	int estimate;
	int total;
	PathNode parent;

	PathNode(int x, int y, int cost, int estimate) {
		this.x = x;
		this.y = y;
		this.cost = cost;
		this.estimate = estimate;
		this.total = cost + estimate;
	}
}
