package unnamed;

/**
 * Rotates each byte left by an amount chosen by its position in the array. The amount comes from
 * rotationTable, whose entries are 0 to 7.
 */
final public class BitRotator {
	// Per-position rotation amounts (0 to 7 bits)
	private final static byte rotationTable[] = new byte[] {
		  5,7,6,5,1,4,3,1,6,4,2,0,
		  3,5,6,5,4,1,6,0,7,2,6,1,
		  2,7,4,1,3,5,3,5,7,1,3,7,
		  1,2,1,7,4,1,2,3,5,7,3,4,
		  1,5,6,4,2,1,3,4,2,7,5,7,
		  2,5,6,1,1,7,3,7,2,7,0,3,
		  4,3,5,3,1,7,4,1,0,4,6,5,
		  6,5,6,0,2,3,7,6,7,3,2,3,
		  0,3,2,4,6,3,0,1,6,5,6,5,
		  1,5,4,1,0,7,6,3,2,1,6,4,
		  6,2,0,4,6,5,7,4,4,0,6,5,
		  2,3,7,2,5,0,5,3,4,5,3,6,
		  0,2,4,6,4,3,4,0,2,0,6,1,
		  5,6,0,5,4,1,7,4,3,0,6,4,
		  3,7,3,7,2,7,5,4,5,2,5,1,
		  2,1,6,2,6,3,6,0,4,1,7,2,
		  7,0,4,6,3,4,2,3,4,5,6,4,
		  5,3,1,2,1,0,2,1,0,1,5,5,
		  0,4,2,7,4,2,5,1,3,6,1,2,
		  7,6,7,3
	};

	/**
	 * Works in place and returns the same array. Byte i uses table entry i mod the table length,
	 * so unrotate only undoes rotate when both start from the same first byte.
	 */
	final public byte [] rotate(byte [] bytes) {
		for (int i = 0; i < bytes.length; i++) {
			int rotation = rotationTable[i % rotationTable.length];
			byte b = bytes[i];
			byte rotated = rotateByte(b, rotation);
			bytes[i] = rotated;
		}
		return bytes; // rotated in place
	}
	final public byte [] unrotate(byte [] bytes) {
		for (int i = 0; i < bytes.length; i++) {
			int rotation = rotationTable[i % rotationTable.length];
			byte b = bytes[i];
			byte rotated = unrotateByte(b, rotation);
			bytes[i] = rotated;
		}
		return bytes; // rotated in place
	}
	
	private static byte rotateByte(byte b, int rotation) {
		if (rotation == 0) { return b; }
		// A shift of at most 7 fits in 15 bits, so every wrapped bit lands in the 0xFF00 byte.
		int i = (b&0xFF) << rotation; // shift left; the high byte holds the bits that wrapped
		// Example: 0x81 rotated by 1 gives 0x102; low byte 0x02 OR high byte 0x01 gives 0x03.
		i = (i & 0xFF) | ((i & 0xFF00) >> 8);
		return (byte)i;
	}
	private static byte unrotateByte(byte b, int rotation) {
		if (rotation == 0) { return b; }
		// A left rotation by 8 - r undoes a rotation by r. For example, 3 is undone by 5.
		rotation = 8 - rotation; // rotating by the rest of 8 bits
		// The unrotation is effectively another rotation
		// in the opposite direction
		return rotateByte(b, rotation);
	}
}
