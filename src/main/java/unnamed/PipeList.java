/*
 * A Node array starting at 16 slots, with a count and a flag.
 */
package unnamed;

import app.store.Node;

public final class PipeList {

	public Node[] records;
	public int size;
	public boolean powerOfTwo;

	public PipeList() {
		records = new Node[16];
		powerOfTwo = true;
	}

}
