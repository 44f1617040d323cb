package app.synth;

public class Compressor extends FixedMath
{
	public int	altitude;
	int	bounce;
	public boolean	onGround;
	
	int friction;
	
	Vector3 work  = new Vector3();
	Vector3 work2 = new Vector3();
	
	public Vector3 position    = new Vector3();
	public Vector3 velocity    = new Vector3();
	public Vector3 wind        = new Vector3();
	
	Vector3 acceleration = new Vector3();
	
	
	Vector3 normal = new Vector3();
	Vector3 frictionDirection = new Vector3();
	
	int drag = 1;
		
	Vector3 force = new Vector3();
	
	static int gravity;
		
	Synthesizer ground;				
	
	/**
	 * Below the sampled level, this lifts position onto the level and loads both coefficients. It
	 * builds the unit normal and the unit direction opposite velocity's in-plane part
	 * (frictionDirection). Returns whether contact happened.
	 */
	private final boolean checkContact()
	{
		int x = position.x;
		int z = position.z;
		int level = ground.sampleLevel(x, z);
		
		altitude = position.y - level;
		
		if (altitude < 0)
		{
			altitude = 0;
			position.y = level;
			
			int value = ground.valueAt(x, z);
			friction = ground.friction[value];
			bounce = ground.bounce[value];
			
			// two tangent vectors one unit along x and along -z
			work.setComponents(
				(1 << 15), 
				ground.sampleLevel(x + (1 << 15), z) - level,
				0);
			
			work2.setComponents(
				0, 
				ground.sampleLevel(x, z - (1 << 15)) - level,
				-(1 << 15));
			
			// This operand order makes the normal point to positive y, so flat ground gives
			// (0,1,0).
			normal.cross(work, work2);
			
			normal.normalize();
			frictionDirection.cross(normal, velocity);
			frictionDirection.cross(frictionDirection, normal);
			frictionDirection.negate();
			frictionDirection.normalize();
			return true;
		}
		else
		{
			return false;
		}		
	}
	
	
	public final void computeForce()
	{
		if (drag == 0) 
		{
			force.setComponents(0, gravity, 0);
		}
		else
		{
			force.set(velocity);
			
			// wind is subtracted only when position is more than one unit above the level.
			if (altitude > (1 << 15))
			{
				force.subtract(wind);
			}
			
			force.negate();
			
			int speed = velocity.approxLength() >> 15;
		
			int scale = (speed * speed) * drag;					
			force.scale(scale);
			force.addComponents(
				0, 
				gravity, 
				0);
		}
		
		if (onGround)
		{
			work.set(force);
			work.negate();
			// Cancels force's normal component and adds a push along frictionDirection sized by that
			// component times friction.
			int dot = work.dot(normal);
			work.set(normal);
			work.scale(dot);
						
			int scale = mulFixed(
				friction,
				work.length());
				
			work.addScaled(frictionDirection, scale);
			force.add(work);
		}
	
		acceleration.set(force);			
	}

	public final Vector3 getPosition() { return position; }
	
	public static final void setGravity(int gravity)
	{
		Compressor.gravity = gravity;
	}

	public final void setGround(Synthesizer ground)
	{ this.ground = ground; }

	public final void setPosition(int x, int y, int z) { position.setComponents(x, y, z); }

	public final void setVelocity(int x, int y, int z) { velocity.setComponents(x, y, z); }

	public final void advance(int time)
	{
		while (time != 0)
		{
			// Each pass steps at most 512, so 1300 runs as 512, 512, 276.
			int dt = time;

			if (dt > 512)
			{
				dt = 512;
			}

			time -= dt;
			
			computeForce();
			// velocity is updated before position, so position moves with the new value.
			velocity.addScaled(acceleration, dt);
			position.addScaled(velocity, dt);
			
			onGround = checkContact();				
			if (!onGround) continue;
			// A friction of exactly one with zero bounce stops all motion.
			if (friction == (1 << 15) && bounce == 0)
			{
				velocity.setComponents(0, 0, 0);
				continue;
			}
			
			
			int dot = velocity.dot(normal);
			int scale;
			
			// Only motion into the surface is corrected.
			if (dot >= 0) continue;
			
			// Removes the normal part and reflects bounce of it, so 0.5 sends it back at
			// half speed.
			scale = mulFixed(
				(1 << 15) + bounce,
				dot);
				
			scale = -scale;
		
			work.set(normal);
			work.scale(scale);
			
			velocity.add(work);
			dot = velocity.dot(frictionDirection);
			
			if (dot != 0)
			{
				work2.set(frictionDirection);
		
				// Under the threshold the tangential part is cancelled. Above it, the normal scale
				// is reused.
				if (dot < gravity + (gravity >> 3))
				{
					scale = -dot;
				}
				scale = mulFixed(
					friction, 
					scale);
				work2.scale(scale);
				velocity.add(work2);
			}				
		}		
	}
}
