package app.store;

public final class Node {

	public short symbol;
	public final int hash;
	public short[] table;
	public Node next;

	public Node(int hash, short[] table) {
		this.hash = hash;
		this.table = table;
	}

}
