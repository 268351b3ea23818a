/**
 * Static helpers for orientation codes 0-7: lookupTransform reads a fixed 8 by 8 byte table built
 * once in the static block, and transformPoint moves a rectangle's corner offset under one of the
 * eight codes. Both work on shared static arrays rather than per-call ones.
 */
public final class SpriteTransform {
	public static int defaultSize = 25;

	public static boolean flipped = false;
	/**
	 * Rows and columns are indexed 0-7; entries never assigned stay 0, and row 0 returns its
	 * column index unchanged.
	 */
	private static byte[][] rotationTable = new byte[8][];
	private static int[] resultBuffer;

	static {	
		rotationTable[0] = new byte[8];
		rotationTable[0][1] = 1;
		rotationTable[0][2] = 2;
		rotationTable[0][3] = 3;
		rotationTable[0][4] = 4;
		rotationTable[0][5] = 5;
		rotationTable[0][6] = 6;
		rotationTable[0][7] = 7;
		{
			rotationTable[1] = new byte[8];
			rotationTable[1][0] = 1;
			rotationTable[1][2] = 3;
			rotationTable[1][3] = 2;
			rotationTable[1][4] = 5;
			rotationTable[1][5] = 4;
			rotationTable[1][6] = 7;
			rotationTable[1][7] = 6;
			rotationTable[2] = new byte[8];
			rotationTable[2][0] = 2;
			rotationTable[2][1] = 3;
			rotationTable[2][3] = 1;
			rotationTable[2][4] = 6;
			rotationTable[2][5] = 7;
			rotationTable[2][6] = 4;
			rotationTable[2][7] = 5;
			rotationTable[3] = new byte[8];
			rotationTable[3][0] = 3;
			rotationTable[3][1] = 2;
			rotationTable[3][2] = 1;
			rotationTable[3][4] = 7;
			rotationTable[3][5] = 6;
			rotationTable[3][6] = 5;
			rotationTable[3][7] = 4;
			rotationTable[4] = new byte[8];
			rotationTable[4][0] = 4;
			rotationTable[4][1] = 6;
			rotationTable[4][2] = 5;
			rotationTable[4][3] = 7;
			rotationTable[4][5] = 2;
			rotationTable[4][6] = 1;
			rotationTable[4][7] = 3;
			rotationTable[5] = new byte[8];
			rotationTable[5][0] = 5;
			rotationTable[5][1] = 7;
			rotationTable[5][2] = 4;
			rotationTable[5][3] = 6;
			rotationTable[5][4] = 1;
			rotationTable[5][5] = 3;
			rotationTable[5][7] = 2;
			rotationTable[6] = new byte[8];
			rotationTable[6][0] = 6;
			rotationTable[6][1] = 4;
			rotationTable[6][2] = 7;
			rotationTable[6][3] = 5;
			rotationTable[6][4] = 2;
			rotationTable[6][6] = 3;
			rotationTable[6][7] = 1;
			rotationTable[7] = new byte[8];
			rotationTable[7][0] = 7;
			rotationTable[7][1] = 5;
			rotationTable[7][2] = 6;
			rotationTable[7][3] = 4;
			rotationTable[7][4] = 3;
			rotationTable[7][5] = 1;
			rotationTable[7][6] = 2;
			
			resultBuffer = new int[2];
		}
	}

	public static byte lookupTransform(byte []input) {
		// Both bytes must lie in 0-7, or the lookup throws ArrayIndexOutOfBoundsException.
		return rotationTable[input[0]][input[1]];
	}
	
	public static int[] transformPoint(int trans, int x0, int y0, int width,
			int height) {
		// Every call overwrites and returns this one shared array, so callers must copy the pair
		// before the next call; an unknown code leaves x0 and y0 unchanged.
		resultBuffer[0] = x0;
		resultBuffer[1] = y0;
		switch (trans) {
		case 0:
			break;
		case 1:
			resultBuffer[0] = x0;
			resultBuffer[1] = 0 - y0 - height;
			break;
		case 2:
			// Example: x0 3 with width 10 spans 3-13, and its reflection spans -13 to -3, so the
			// result is -13.
			resultBuffer[0] = 0 - x0 - width;
			resultBuffer[1] = y0;
			break;
		case 3:
			resultBuffer[0] = 0 - x0 - width;
			resultBuffer[1] = 0 - y0 - height;
			break;
		case 4:
			// Codes 4-7 swap the axes, and the height goes with y0 and the width with x0 when
			// subtracted.
			resultBuffer[0] = y0;
			resultBuffer[1] = x0;
			break;
		case 5:
			resultBuffer[0] = 0 - y0 - height;
			resultBuffer[1] = x0;
			break;
		case 6:
			resultBuffer[0] = y0;
			resultBuffer[1] = 0 - x0 - width;
			break;
		case 7:
			resultBuffer[0] = 0 - y0 - height;
			resultBuffer[1] = 0 - x0 - width;
		}

		return resultBuffer;
	}
}
