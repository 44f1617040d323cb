package app.synth;

public class Compressor extends FixedMath
{
	public int	lookahead;
	int	bestDistance;
	public boolean	hasMatch;
	
	int matchStart;
	
	Vector3 work  = new Vector3();
	Vector3 work2 = new Vector3();
	
	public Vector3 input       = new Vector3();
	public Vector3 position    = new Vector3();
	public Vector3 offset      = new Vector3();
	
	Vector3 window = new Vector3();
	
	
	Vector3 literals  = new Vector3();
	Vector3 distances = new Vector3();
	
	int enabled = 1;
		
	Vector3 outBuffer = new Vector3();
	
	static int maxLength;
		
	Synthesizer matcher;				
	
	/**
	 * Below the sampled level, this lifts input onto the level and loads both coefficients. It
	 * builds the unit normal (literals) and the unit direction opposite position's in-plane part
	 * (distances). Returns whether contact happened.
	 */
	private final boolean findMatch()
	{
		int x = input.x;
		int y = input.z;
		int bestValue = matcher.sampleLevel(x, y);
		
		lookahead = input.y - bestValue;
		
		if (lookahead < 0)
		{
			lookahead = 0;
			input.y = bestValue;
			
			int searchIndex = matcher.valueAt(x, y);
			matchStart = matcher.keys[searchIndex];
			bestDistance = matcher.values2[searchIndex];
			
			// two tangent vectors one unit along x and along -z
			work.setComponents(
				(1 << 15), 
				matcher.sampleLevel(x + (1 << 15), y) - bestValue,
				0);
			
			work2.setComponents(
				0, 
				matcher.sampleLevel(x, y - (1 << 15)) - bestValue,
				-(1 << 15));
			
			// This operand order makes the normal point to positive y, so flat ground gives
			// (0,1,0).
			literals.cross(work, work2);
			
			literals.normalize();
			distances.cross(literals, position);
			distances.cross(distances, literals);
			distances.negate();
			distances.normalize();
			return true;
		}
		else
		{
			return false;
		}		
	}
	
	
	public final void encodeBlock()
	{
		if (enabled == 0) 
		{
			outBuffer.setComponents(0, maxLength, 0);
		}
		else
		{
			outBuffer.set(position);
			
			// offset is subtracted only when input is more than one unit above the level.
			if (lookahead > (1 << 15))
			{
				outBuffer.subtract(offset);
			}
			
			outBuffer.negate();
			
			int radius = position.approxLength() >> 15;
		
			int scale = (radius * radius) * enabled;					
			outBuffer.scale(scale);
			outBuffer.addComponents(
				0, 
				maxLength, 
				0);
		}
		
		if (hasMatch)
		{
			work.set(outBuffer);
			work.negate();
			// Cancels outBuffer's normal component and adds a push along distances sized by that
			// component times matchStart.
			int dot = work.dot(literals);
			work.set(literals);
			work.scale(dot);
						
			int scale = mulFixed(
				matchStart,
				work.length());
				
			work.addScaled(distances, scale);
			outBuffer.add(work);
		}
	
		window.set(outBuffer);			
	}

	public final Vector3 getInput() { return input; }
	
	public static final void setMaxLength(int maxLength)
	{
		Compressor.maxLength = maxLength;
	}

	public final void setMatcher(Synthesizer matcher)
	{ this.matcher = matcher; }

	public final void feedInput(int x, int y, int z) { input.setComponents(x, y, z); }

	public final void feedOutput(int x, int y, int z) { position.setComponents(x, y, z); }

	public final void process(int bytes)
	{
		while (bytes != 0)
		{
			// Each pass steps at most 512, so 1300 runs as 512, 512, 276.
			int scratchBytes = bytes;

			if (scratchBytes > 512)
			{
				scratchBytes = 512;
			}

			bytes -= scratchBytes;
			
			encodeBlock();
			// position is updated before input, so input moves with the new value.
			position.addScaled(window, scratchBytes);
			input.addScaled(position, scratchBytes);
			
			hasMatch = findMatch();				
			if (!hasMatch) continue;
			// A matchStart of exactly one with zero bestDistance stops all motion.
			if (matchStart == (1 << 15) && bestDistance == 0)
			{
				position.setComponents(0, 0, 0);
				continue;
			}
			
			
			int dot = position.dot(literals);
			int scale;
			
			// Only motion into the surface is corrected.
			if (dot >= 0) continue;
			
			// Removes the normal part and reflects bestDistance of it, so 0.5 sends it back at
			// half speed.
			scale = mulFixed(
				(1 << 15) + bestDistance,
				dot);
				
			scale = -scale;
		
			work.set(literals);
			work.scale(scale);
			
			position.add(work);
			dot = position.dot(distances);
			
			if (dot != 0)
			{
				work2.set(distances);
		
				// Under the threshold the tangential part is cancelled. Above it, the normal scale
				// is reused.
				if (dot < maxLength + (maxLength >> 3))
				{
					scale = -dot;
				}
				scale = mulFixed(
					matchStart, 
					scale);
				work2.scale(scale);
				position.add(work2);
			}				
		}		
	}
}
