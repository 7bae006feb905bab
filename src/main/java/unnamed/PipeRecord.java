/*
 * Splits a pipe-separated line into an id, a label and two integers, then returns one of the
 * integers depending on a boolean mode.
 */
package unnamed;

public final class PipeRecord
{
	public int id;
	public String label;
	public int normalValue;
	public int altValue;
	
	public PipeRecord(String s)
	{
		// For "7|ab|3|9", id is 7, label is "ab", normalValue is 3 and altValue is 9.
		int codeIndex = s.indexOf("|");
    	id = Integer.parseInt(s.substring(0, codeIndex));
    	int normalIndex = s.indexOf("|", codeIndex+1);
    	label = s.substring(codeIndex+1, normalIndex);
    	int altIndex = s.indexOf("|", normalIndex+1);
    	normalValue = Integer.parseInt(s.substring(normalIndex+1, altIndex));
    	altValue = Integer.parseInt(s.substring(altIndex+1));
	}
	
	public final int valueFor(boolean mode)
	{
   		if (mode == false)
    	{
    		return normalValue;
    	}
    	return altValue;
	}
}
