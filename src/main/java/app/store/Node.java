/*
 * Holds an int key, short positions, a count and a next-node link.
 */
package app.store;

public final class Node {

	public short count;
	public final int key;
	public short[] positions;
	public Node next;

	public Node(int key, short[] positions) {
		this.key = key;
		this.positions = positions;
	}

}
