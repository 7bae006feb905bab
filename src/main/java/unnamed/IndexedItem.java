/*
 * Binary payload with a public index, which getId returns as its identifier.
 */
package unnamed;

public final class IndexedItem extends BinaryPayload
{
	public int index;
	
	public final int getId()
	{
		return index;
	}
}
