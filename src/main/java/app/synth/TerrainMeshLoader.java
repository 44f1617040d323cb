/*
 * Decodes a bit-packed, block-structured binary resource into ramps added to an Oscillator. It
 * reads a header and bounds, sets up a scaled and optionally rotated mapping into the target's
 * grid, then walks blocks whose 10-bit codes select sections. Each section reads a palette and
 * then records that either change drawing state or move a shared cursor. A straight move adds one
 * ramp, and a curve is split until it is flat. The bit reader, cursor accumulators and current
 * originU/originV are shared by all readers, so everything must be consumed in stream order.
 * `load` must set `heightMap` before `open`, which reads its size.
 */
package app.synth;

import util.Strings;
import java.io.IOException;
import java.io.InputStream;

public class TerrainMeshLoader extends FixedMath {
	static final boolean DEBUG_TRACE = false;

	static final int HIGH_MASK = 0x7000;
	static final int BIT_1 = 1 << 0;
	static final int BIT_2 = 1 << 1;
	static final int BIT_4 = 1 << 2;
	static final int BIT_8 = 1 << 3;
	static final int BIT_16 = 1 << 4;
	static final int FLAG_16 = 1 << 4;
	static final int CODE_FOURTEEN = 14;
	static final int BIT_128 = 1 << 7;
	static final int FLAG_BIT4_MASK = 1 << 4;

	static final int SECTION_HEADER_LEN = 0x12; // 18
	static final int SECTION_CODE_B = 8;
	static final int SECTION_CODE_D = 0x40; // 64
	static final int CODE_ZERO = 0;
	static final int CODE_ONE = 1;
	static final int CODE_TWO = 2;
	static final int CODE_THREE = 3;
	static final int CODE_FOUR = 4;
	static final int CODE_FIVE = 5;
	static final int CODE_SIX = 6;
	static final int CODE_SEVEN = 7;
	static final int CODE_EIGHT = 8;
	static final int CODE_NINE = 9;
	static final int CODE_TEN = 10;
	static final int CODE_ELEVEN = 11;
	static final int CODE_TWELVE = 12;
	static final int CODE_THIRTEEN = 13;
	static final int CODE_FIFTEEN = 15;
	static final int CODE_SEVENTEEN = 17;
	static final int CODE_EIGHTEEN = 18;
	static final int CODE_NINETEEN = 19;
	static final int CODE_TWENTY = 20;
	static final int CODE_TWENTY_ONE = 21;
	static final int CODE_TWENTY_TWO = 22;
	static final int CODE_TWENTY_THREE = 23;
	static final int CODE_TWENTY_FOUR = 24;
	static final int CODE_TWENTY_SIX = 26;
	static final int CODE_TWENTY_EIGHT = 28;
	static final int CODE_THIRTY_TWO = 32;
	static final int CODE_THIRTY_THREE = 33;
	static final int CODE_THIRTY_FOUR = 34;
	static final int CODE_THIRTY_FIVE = 35;
	static final int CODE_THIRTY_SIX = 36;
	static final int CODE_THIRTY_NINE = 39;
	static final int CODE_FORTY = 40;
	static final int CODE_FORTY_THREE = 43;
	static final int CODE_FORTY_FIVE = 45;
	static final int CODE_FORTY_SIX = 46;
	static final int CODE_FORTY_EIGHT = 48;

	/**
	 * Holds the unread low bits of the current byte, and `bitCount` says how many remain.
	 * Byte-aligned readers clear both first.
	 */
	int bitBuffer;
	int bitCount;
	int[] palette = new int[0x10]; // 16
	Oscillator heightMap;
	int bytesRead;
	int originU;
	int originV;
	InputStream input;
	int paletteBits;
	int skipBits;
	int nextOffset;
	int outX;
	int outY;
	int minX;
	int maxX;
	int minY;
	int maxY;
	int centerX;
	int centerY;
	int stepXX;
	int stepXY;
	int stepYX;
	int stepYY;
	int accumX;
	int accumY;
	int savedAccumX;
	int savedAccumY;
	byte[] readBuffer = new byte[0x80]; // 128
	int readPos;
	int readLen;

	// squared distance from (px, py) to its projection on segment a-b;
	// Integer.MAX_VALUE when the projection falls outside the segment
	private final int segmentDistance(int px, int py, int ax, int ay, int bx, int by) {
		if ((px - ax == 0) && (py - ay == 0))
			return 0;
		if ((px == bx) && (py == by))
			return 0;
		bx -= ax;
		by -= ay;
		if ((bx == 0) && (by == 0))
			return Integer.MAX_VALUE;
		// `t` is the projection parameter in 1<<15 units. For p=(5,5), a=(0,0), b=(10,0):
		// t=(50<<15)/100=16384, the projection is (5,0), and the result is 25.
		int t = ((px - ax) * bx + (py - ay) * by << 15) / (bx * bx + by * by);
		if ((t < 0) || (t >= 0x8000)) // 32768
			return Integer.MAX_VALUE;
		ax += t * bx >> 15;
		ay += t * by >> 15;
		bx = ax - px;
		by = ay - py;
		return bx * bx + by * by;
	}

	private final int readAlignedByte() {
		resetBitBuffer();
		return readByte();
	}

	// reads count bits, most significant first
	private final int readBits(int count) {
		int j = 0;
		int k;
		for (;;) {
			// Each pass places the held bits above the `k` bits still needed and loads a byte. For
			// bitCount=3, bitBuffer=0b101, count=5 and next byte 192: j becomes 0b10100, then
			// 192>>6=3 is added, giving 23, with 6 bits left.
			k = count - bitCount;
			if (k <= 0)
				break;
			j |= bitBuffer << k;
			count -= bitCount;
			bitBuffer = readByte();
			bitCount = 8;
		}
		j |= bitBuffer >> -k;
		bitCount -= count;
		// Clears the bits just returned so only unread low bits stay in the buffer.
		bitBuffer &= 255 >> 8 - bitCount;
		return j;
	}

	// three color bytes, plus a fourth byte in the top bits when i == 3
	private final int readColor(int i) {
		int j = readAlignedByte();
		int k = readAlignedByte();
		int l = readAlignedByte();
		int i1 = 0;
		if (i == 3)
			i1 = readAlignedByte();
		return (i1 << 24) | (j << 16) | (k << 8) | l;
	}

	private final int readInt() {
		// Little-endian 32-bit value. `readUShort` realigns to a byte first.
		return readUShort() | readByte() << 16 | readByte() << 24;
	}

	// reads and discards two optional signed pairs and a final signed pair
	private final void skipPrefixed() {
		resetBitBuffer();
		int i, j, l, k = 0x10000;
		// Each present pair is led by a 5-bit width used for both of its signed values.
		if (readBits(1) != 0) {
			j = readBits(5);
			i = readSigned(j);
			k = readSigned(j);
		}
		int i1, j1 = 0, k1 = 0;
		if (readBits(1) != 0) {
			l = readBits(5);
			i1 = readSigned(l);
			j1 = readSigned(l);
		}
		l = readBits(5);
		i = readSigned(l);
		k = readSigned(l);
	}

	private final void readBounds() {
		resetBitBuffer();
		// One 5-bit width is shared by the four signed values, read in the order minX, maxX, minY,
		// maxY.
		int i = readBits(5);
		minX = readSigned(i);
		maxX = readSigned(i);
		minY = readSigned(i);
		maxY = readSigned(i);
	}

	private final int readSigned(int i) {
		int j = readBits(i);
		// Sign-extends from bit i-1. For i=4, bits 1110 (14) become 14 | -16 = -2.
		if ((j & 1 << i - 1) != 0)
			j |= -1 << i;
		return j;
	}

	private final int readUShort() {
		resetBitBuffer();
		return readByte() | readByte() << 8;
	}

	// block headers
	private final int readOpcode() {
		int i = readUShort();
		// The low 6 bits give the payload length and the upper bits the code. A length of 63 means
		// a 32-bit length follows. For 0x0085 the code is 2 and the length is 5.
		int j = i & 63;
		int k = i >> 6;
		if (j == 63)
			j = readInt();
		// The position just past this block's payload, which `decodeStream` uses to skip unknown
		// blocks.
		nextOffset = bytesRead + j;
		return k;
	}

	private final void resetBitBuffer() {
		bitCount = bitBuffer = 0;
	}

	private final void advanceCursor(int i, int j) {
		int k = outX;
		int l = outY;
		accumulate(i, j);
		// Adds a ramp from the point before the move to the new point, with the current
		// originU/originV.
		heightMap.addRamp(k, l, outX, outY, originU, originV);
	}

	/**
	 * import a model
	 */
	public final void load(Oscillator shadow, String string, int originX, int originZ, int mat1, int mat2, int angle) {
		heightMap = shadow;
		shadow.reset(originX, originZ, mat1, mat2);
		if (!open(string, angle)) {
			System.out.println(Strings.get(196));
		}
	}

	public final boolean open(String name, int angle) {
		bytesRead = 0;
		StringBuffer sb = new StringBuffer(Strings.get(212));
		sb.append(name);
		String string = sb.toString();
		input = getClass().getResourceAsStream(string);
		if (input == null)
			return false;
		int version;
		// The first four bytes and the 32-bit value after them are consumed without checks.
		version = readByte();
		version = readByte();
		version = readByte();
		version = readByte();
		version = readInt();
		readBounds();
		int mat1 = maxX - minX;
		int mat2 = maxY - minY;
		// Starts the cursor at minus half the bounds span. A span of 200 gives -100, and each
		// section restarts from this saved point.
		savedAccumX = accumX = -mat1 >> 1;
		savedAccumY = accumY = -mat2 >> 1;
		mat1 = heightMap.getWidth() << 15;
		mat2 = heightMap.getHeight() << 15;
		centerX = mat1 >> 1;
		centerY = mat2 >> 1;
		// Converts to grid units (1<<15 each) per input unit. For a grid width of 256 and a span
		// of 1024: (256<<15)/1024 = 8192.
		mat1 /= maxX - minX;
		// `accumulate` computes outX = cx + ax·s·cos − ay·s·sin and outY = cy + ay·s·cos +
		// ax·s·sin, a rotation by `angle` scaled by s.
		if (angle != 0) {
			int cos = FixedMath.cosFixed(angle);
			int sin = FixedMath.sinFixed(angle);
			stepXX = FixedMath.mulFixed(mat1, cos);
			stepXY = FixedMath.mulFixed(mat1, -sin);
			stepYX = FixedMath.mulFixed(mat1, cos);
			stepYY = FixedMath.mulFixed(mat1, sin);
		} else {
			stepXX = stepYX = mat1;
			stepXY = 0;
			stepYY = 0;
		}
		version = readUShort();
		version = readUShort();
		decodeStream(false, 0);
		// Compacts only after every ramp of every section has been added. Close errors are
		// ignored.
		heightMap.compact();
		try {
			input.close();
		} catch (IOException _ex) {
		}
		input = null;
		return true;
	}

	// one section: bounds, palette, then records until the end record
	private final void decodeSection(int i) {
		// Each section starts from the saved cursor with both origins cleared. `i` only decides
		// whether colours carry a fourth byte.
		originV = originU = 0;
		accumY = savedAccumY;
		accumX = savedAccumX;
		int j = readUShort();
		readBounds();
		boolean flag = false;
		readPalette(i);
		paletteBits = readBits(4);
		skipBits = readBits(4);
		do {
			if (flag)
				break;
			flag = decodeStep(i);
		} while (true);
	}

	// one record; returns true when the section ends
	private final boolean decodeStep(int i) {
		// A leading 0 bit marks a state record with 5 flag bits. Zero ends the section, bit 1
		// moves from the start point, bits 2 and 4 pick palette entries, bit 8 skips a value, and
		// bit 16 loads a new palette.
		if (readBits(1) == 0) {
			int j = readBits(5);
			if (j == 0)
				return true;
			if ((j & 1) != 0) {
				accumX = savedAccumX;
				accumY = savedAccumY;
				stepPosition(readBits(5));
			}
			if ((j & 2) != 0)
				originU = palette[readBits(paletteBits)];
			if ((j & 4) != 0)
				originV = palette[readBits(paletteBits)];
			if ((j & 8) != 0)
				readBits(skipBits);
			if ((j & FLAG_16) != 0) {
				readPalette(i);
				paletteBits = readBits(4);
				skipBits = readBits(4);
			}
			return (j & BIT_128) != 0;
		}
		// A straight move has a width of 2–17 bits, followed by both deltas, only the vertical
		// delta or only the horizontal delta. Otherwise a control point and an end point, each
		// relative to the previous one, define a curve.
		if (readBits(1) != 0) {
			int k = readBits(4) + 2;
			if (readBits(1) != 0)
				advanceCursor(readSigned(k), readSigned(k));
			else if (readBits(1) != 0)
				advanceCursor(0, readSigned(k));
			else
				advanceCursor(readSigned(k), 0);
		} else {
			int l = readBits(4) + 2;
			int i1 = outX;
			int j1 = outY;
			stepPosition(l);
			int k1 = outX;
			int l1 = outY;
			stepPosition(l);
			subdivideTriangle(i1, j1, k1, l1, outX, outY);
		}
		return false;
	}

	private final void readPalette(int i) {
		int k = readAlignedByte();
		// A count of 255 escapes to a 16-bit count. Entries fill slots 1..k, and the array only
		// grows.
		if (k == 255)
			k = readUShort(); // extended count for large palettes
		if (palette.length <= k)
			palette = new int[k + 1];
		for (int l = 1; l <= k; l++) {
			int i1 = readAlignedByte();
			if ((i1 & FLAG_16) != 0) {
				// Entries flagged 16 or 0x40 are consumed but leave their slot unchanged.
				skipPrefixed();
				int j1 = readAlignedByte();
				for (int k1 = 0; k1 < j1; k1++) {
					readAlignedByte();
					readColor(i);
				}
			} else if ((i1 & 0x40) != 0) {
				readUShort(); // bitmap id
				skipPrefixed();
			} else {
				int l1 = readColor(i);
				// Stores the value returned by `internValue`, not the raw colour.
				palette[l] = heightMap.internValue(l1);
			}
		}

		// A second list, read only to advance: a short and a colour per entry.
		int i2 = readAlignedByte();
		if (i2 == 255)
			i2 = readUShort();
		for (int j2 = 1; j2 <= i2; j2++) {
			readUShort();
			readColor(i);
		}

	}

	private final void decodeStream(boolean flag, int i) {
		if (flag) {
			i = readUShort();
			i = readUShort();
		}
		boolean flag1 = false;
		do {
			if (flag1)
				break;
			switch (readOpcode()) {
			// At end of input each byte reads as -1, so the header's code is -1 and the loop
			// stops.
			case -1:
			case CODE_ZERO: // end
				flag1 = true;
				break;
			case CODE_TWO:
				decodeSection(0);
				break;
			case CODE_TWENTY_TWO:
				decodeSection(2);
				break;
			case CODE_THIRTY_TWO:
				decodeSection(3); // palette colors carry a fourth byte
				break;
			default:
				// skip blocks with unhandled codes
				while (bytesRead < nextOffset)
					readByte();

			}
		} while (true);
		
	}

	// splits the curve until it is flat enough, then adds straight pieces
	private final void subdivideTriangle(int i, int j, int k, int l, int m, int n) {
		// (i,j), (k,l) and (m,n) are the start, control and end points of a quadratic curve. i1,
		// j1 and k1 are their whole rows.
		int i1 = j >> 15;
		int j1 = l >> 15;
		int k1 = n >> 15;
		int l1 = i1 - k1;
		// Splits when the end rows differ by more than one, or when the control row matches
		// neither end row. With start row 3, control row 3 and end row 4, one ramp is added.
		if ((l1 < -1) || (l1 > 1) || (i1 != j1) && (k1 != j1)) {
			// Midpoint split: (k2, j3) is the curve point at its middle, and the two halves
			// recurse.
			int i2 = i + k >> 1;
			int j2 = k + m >> 1;
			int k2 = i2 + j2 >> 1;
			int l2 = j + l >> 1;
			int i3 = l + n >> 1;
			int j3 = l2 + i3 >> 1;
			if (segmentDistance(k2 >> 15, j3 >> 15, i >> 15, i1, m >> 15, k1) == 0)
				heightMap.addRamp(i, j, m, n, originU, originV);
			else {
				subdivideTriangle(i, j, i2, l2, k2, j3);
				subdivideTriangle(k2, j3, j2, i3, m, n);
			}
		} else
			heightMap.addRamp(i, j, m, n, originU, originV);
	}

	private final int readByte() {
		try {
			bytesRead++;
			// `bytesRead` counts every call, including those past the end of the stream.
			if (readPos == readLen) {
				readLen = input.read(readBuffer, 0, readBuffer.length);
				readPos = 0;
				if (readLen <= 0)
					return -1;
			}
			return readBuffer[readPos++] & 255;
		} catch (IOException _ex) {
			return -1;
		}
	}

	private final void stepPosition(int i) {
		accumulate(readSigned(i), readSigned(i));
	}

	private final void accumulate(int i, int j) {
		accumX += i;
		accumY += j;
		// Applies the step matrix to the accumulated cursor around the grid centre.
		outX = centerX + accumX * stepXX + accumY * stepXY;
		outY = centerY + accumY * stepYX + accumX * stepYY;
	}

}
