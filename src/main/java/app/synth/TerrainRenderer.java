/*
 * Draws a heightfield landscape by marching one ray per screen column over `synth` levels,
 * colouring hits from `soundBank` textures and filling the remaining rows from `levelTable`. Child
 * widgets are then projected with the camera yaw and their sprites are drawn on top. `yaw`,
 * `cosValue` and `sinValue` are kept together by the setters. `layoutAt` decides when a redraw is
 * needed through stamps and `needsRefresh`. `setSkyColors` must run before any drawing, because it
 * allocates `levelTable` and `rowCache`.
 */
package app.synth;

/**
 * Heightfield terrain seen from a rotating camera. Projects its child widgets
 * into screen space and draws them over the terrain.
 */
public class TerrainRenderer extends ClippedCanvas {
	public static final int ZERO_FLAG = 1;
	static final boolean FLAG_ENABLED = true;
	static final int SHIFT_14 = 14;
	static final int MASK_14 = (1 << SHIFT_14) - 1;
	static final boolean CLIP_ENABLED = true;
	static final int SHIFT_4 = 4;
	static final int SHIFT_12 = 12;
	static final int SHIFT_4_ALT = SHIFT_4;
	static final int RAY_STEPS = 0x90;
	static final int RAY_LIMIT_32 = 32;
	static final int DEPTH_LIMIT = 0x1ff0;
	static final int LOD_ENABLED = ZERO_FLAG;
	static final int SHIFT_5 = 5;
	static final int TABLE_LIMIT = 512;
	static final int SHIFT_12_ALT = SHIFT_12;

	public Synthesizer synth;
	int yaw;
	public int cosValue = 32768;
	public int sinValue;
	int verticalOffset;
	public SoundBank soundBank;
	boolean needsRefresh;
	int[] levelTable;
	/**
	 * The row each column's march stopped at, kept from full-height draws and used to limit the
	 * next sky fill.
	 */
	short[] rowCache;
	public int outsideValue;

	final void paintTree(int[] pixels, int stride, int base, int minX, int minY, int maxX, int maxY) {
		if (backBuffer != null) {
			// A partial clip leaves `needsRefresh` true, so the next full-size paint redraws the
			// back buffer.
			if (needsRefresh) {
				needsRefresh = (maxX != width) || (maxY != height);
				drawColumns(backBuffer, stride, base, minX, minY, maxX, maxY);
			}
			super.paintTree(pixels, stride, base, minX, minY, maxX, maxY);
		} else {
			drawColumns(pixels, stride, base, minX, minY, maxX, maxY);
		}
		// Widgets are drawn after the terrain so they cover it.
		drawNodes(pixels, stride, base, minX, minY, maxX, maxY);
	}

	private void drawNodes(int[] pixels, int stride, int base, int minX, int minY, int maxX, int maxY) {
		for (Widget s = firstChild; s != null; s = s.nextSibling) {
			SoundBank sheet = s.sheet;
			if ((sheet != null)) {
				int scale = s.scale;
				int left = s.clipLeft;
				int top = s.clipTop;
				int right = s.clipRight;
				int bottom = s.clipBottom;
				// Centred widgets shift right by half their height. A height of 40 shifts them by
				// 20 and enables the second, tinted draw below.
				int offset = s.centered ? bottom - top >> 1 : 0;
				left += offset;
				if (left < minX)
					left = minX;
				if (top < minY)
					top = minY;
				if (right > maxX)
					right = maxX;
				if (bottom > maxY)
					bottom = maxY;
				// Stays 0 unless the clipped rectangle is non-empty and `render` runs.
				s.hiddenPixels = 0;
				if (top < bottom) {
					int frame = s.frame;
					int originX = s.originX;
					int originY = s.originY;
					// Drops the 15 fractional bits of the draw order.
					int order = s.order >> 15;
					if (left < right)
						s.hiddenPixels = sheet.render(frame, pixels, stride, base, left, top, right, bottom, originX, originY, scale,
								order, s.opacity);
					if (offset != 0) {
						left = s.clipLeft;
						top = s.clipBottom - offset;
						if (left < minX)
							left = minX;
						if (left < right) {
							originX -= offset << 15;
							originY = top << 15;
							if (top < minY)
								top = minY;
							if (top < bottom) {
								Sprite prop;
								prop = sheet.getEntry(frame);
								sheet.prepareEntry(frame);
								prop.drawSpriteTinted(pixels, stride, base, left, top, right, bottom, originX, originY, scale,
										order + 1, 128);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Per-column heightfield ray march. Where the ray meets the ground the
	 * terrain sample is written; the step size grows over empty space and
	 * shrinks near the surface, and the height reached per column is cached.
	 * The rest of each column is filled from the level table.
	 */
	private final void drawColumns(int[] pixels, int stride, int base, int minX, int minY, int maxX, int maxY) {
		int u = stride;
		final int cosYaw = cosValue;
		final int sinYaw = sinValue;
		int stepBase = SHIFT_4;
		// Vertical ray slope, at 4 units per row, measured from the row at `verticalOffset`.
		// Pixels are written upward from row maxY.
		int rowOffset = -stepBase * (maxY - verticalOffset);
		int i2 = maxY * u;
		int i3 = minY * u;

		Synthesizer sample = synth;
		SoundBank frm = soundBank;
		int[] map = levelTable;
		int[] prop = sample.sampleIndex;
		int frm5 = 0;
		int[] texture = null;
		// Forces the first texture lookup in the march.
		sample.cachedKey = -1;
		for (int x = minX; x < maxX; x++) {
			int yEnd = maxY;
			int yBase = i2;
			int i5 = yBase + x;
			int nY = rowCache[x];
			if (nY < minY)
				nY = minY;

			if (nY - 2 < maxY) {
				// Offset of this column from the centre of `stride`. dx/dy rotate this offset
				// together with a forward length; with cosValue=32768 and sinValue=0, dx=i12 and
				// dy=-2048.
				int i12 = (x - (u >> 1)) * stepBase;
				int dx = (i12 * cosYaw >> 15) - (-sinYaw >> 4);
				int dy = (-cosYaw >> 4) + (i12 * sinYaw >> 15);
				int dz = rowOffset;
				int sx = worldX;
				int sy = worldY;
				int sm = worldZ;
				int k5 = 0;
				int k6 = stepBase;
				boolean emptyRun = true;
				int k8 = 1;
				final int MAX_RAY = RAY_STEPS;
				final int MAX_DIST = DEPTH_LIMIT;
				// The ray starts 144 steps out. `k11`, the height tolerance, grows with distance.
				sx += dx * MAX_RAY;
				sy += dz * MAX_RAY;
				sm += dy * MAX_RAY;
				int k11 = k5 + k6 * MAX_RAY;
				for (int i6 = MAX_RAY; i6 < MAX_DIST; i6 += k8) {
					sx += dx;
					sy += dz;
					sm += dy;

					int i13 = sample.sampleLevel(sx, sm);
					int i14 = i13 - sy;
					if (i14 > 0) {
						emptyRun = false;
						// A large step that overshoots by more than the tolerance backs up one
						// step and halves the step and direction.
						if ((k8 > 1) && (i14 > k11)) {
							sx -= dx;
							sy -= dz;
							sm -= dy;
							i6 -= k8;
							k8 >>= 1;
							k6 >>= 1;
							dx >>= 1;
							dz >>= 1;
							dy >>= 1;
						} else {
							int i19 = sx >> 11;
							// The texture is looked up again only when sm>>15 differs from
							// `cachedKey` or sx>>11 leaves segStart..segEnd.
							boolean flag1 = (((sample.cachedKey != (sm >> 15)) || (sample.segStart > i19)
									|| (i19 >= sample.segEnd)));
							if (flag1) {
								int i21;
								// The map spans 0 to 0x1000000, which is 1024 texels of 1 << 14.
								// Anything outside uses outsideValue.
								if ((sx < 0) || (sx >= 0x1000000) || (sm < 0) || (sm >= 0x1000000))
									i21 = outsideValue;
								else
									i21 = sample.valueAt(sx, sm);
								frm5 = prop[i21];
								texture = frm.prepareEntry(frm5).pixels;
							}
							// Textures are 64×64, with one texel per 1<<14 units. Bilinear
							// blending applies while dy < 32768, except for entries 2 and 4.
							i19 = sx >> SHIFT_14 & 63;
							int j22 = sm >> SHIFT_14 & 63;
							int k22 = j22 << 6;
							int samp = texture[k22 + i19];
							if ((dy < 32768) && (frm5 != 4) && (frm5 != 2)) {
								int nextX = i19 + 1 & 63;
								int l23 = (j22 + 1 & 63) << 6;
								int m24 = texture[k22 + nextX];
								int n25 = texture[l23 + i19];
								int last = texture[l23 + nextX];
								int x1 = (sx & MASK_14) << 1;
								int y1 = (sm & MASK_14) << 1;
								samp = FixedMath.blendColor(FixedMath.blendColor(samp, m24, x1),
										FixedMath.blendColor(n25, last, x1), y1);
							}
							// Shade is half the level drop toward a point 32768 units away on both
							// axes.
							int shade = i13 - sample.sampleLevel(sx + 32768, sm + 32768) >> 1;
							if (shade != 0)
								samp = sample.scaleColor(samp, shade);
							// The top byte stores depth: the largest `i6`, 8175, gives 255.
							int y = ((i6 >> SHIFT_5) << 24) | (samp & 0xffffff);
							// Fills rows upward while the ground is above the ray, steepening the
							// ray for each row. Passing row minY ends the march.
							while (i13 > sy) {
								i5 -= u;
								if (i5 < i3) {
									i6 = MAX_DIST;
									break;
								}
								pixels[i5] = y;
								dz += k6;
								sy += k11;
								yEnd--;
							}
							k11 += k6;
						}
					} else if (emptyRun && (k8 < RAY_LIMIT_32)) {
						k11 += k6;
						dx <<= 1;
						dz <<= 1;
						dy <<= 1;
						k6 <<= 1;
						k8 <<= 1;
					} else {
						emptyRun = true;
						k11 += k6;
					}
				}
				// Cached only for draws that start at row 0.
				if (minY == 0)
					rowCache[x] = (short) yEnd;
			}
			if (backBuffer == null)
				nY = minY;
			// Sky fill. With a back buffer it stops at the cached row, since the rows above were
			// already filled earlier.
			while (--yEnd >= nY) {
				i5 -= u;
				pixels[i5] = map[yEnd];
			}
		}
	}

	public final int getYaw() {
		return yaw;
	}

	public final void lookAt(int sx, int sm) {
		yaw = angleOf(sx - worldX, worldZ - sm);
		cosValue = FixedMath.cosFixed(yaw);
		sinValue = FixedMath.sinFixed(yaw);
	}

	/**
	 * Push the camera along its forward vector.
	 */
	public final void tilt(int u) {
		setPosition(worldX + FixedMath.mulFixed(u, sinValue), worldY, worldZ - FixedMath.mulFixed(u, cosValue));
	}

	final void layoutAt(int stack, int count, int layer) {
		// When the summed camera stamp changes, every child is reprojected. Otherwise only
		// children whose own stamp changed are reprojected.
		int version = worldX + worldY + worldZ + yaw + verticalOffset + width + height;
		if (version != paintStamp) {
			paintStamp = version;
			needsRefresh = true;
			setBounds(stack, count, layer);
			clipTo(clipLeft, clipTop, clipRight, clipBottom);
			for (Widget s = firstChild; s != null; s = s.nextSibling) {
				version = s.worldX + s.worldY + s.worldZ + s.frame;
				s.paintStamp = version;
				projectNode(s);
			}

		} else
			for (Widget s = firstChild; s != null; s = s.nextSibling) {
				version = s.worldX + s.worldY + s.worldZ + s.frame;
				if (version != s.paintStamp) {
					s.paintStamp = version;
					s.refreshClip();
					projectNode(s);
					s.refreshClip();
				}
			}

	}

	public final void refresh() {
		if (needsRefresh)
			if (backBuffer != null) {
				needsRefresh = false;
				drawColumns(backBuffer, width, height, 0, 0, width, height);
			}

	}

	public final int rotateX(int a, int b) {
		return FixedMath.mulFixed(a, cosValue) - FixedMath.mulFixed(b, sinValue);
	}

	public final int rotateZ(int x, int y) {
		return FixedMath.mulFixed(y, cosValue) + FixedMath.mulFixed(x, sinValue);
	}

	public final void setYaw(int a) {
		// Keeps yaw in 0..32767, and the trig values are recomputed only on a change.
		a &= 0x7fff;
		if (a != yaw) {
			yaw = a;
			cosValue = FixedMath.cosFixed(a);
			sinValue = FixedMath.sinFixed(a);
		}
	}

	public final void setDistance(int u) {
		if (synth != null)
			setPosition(worldX, synth.sampleLevel(worldX, worldZ) + u, worldZ);
	}

	public final void setHorizon(int u) {
		verticalOffset = u;
	}

	public final void projectNode(Widget f) {
		int sx = f.worldX - worldX;
		int sm = worldZ - f.worldZ;
		int perspective = FixedMath.mulFixed(sm, cosValue) + FixedMath.mulFixed(sx, sinValue);
		// Depth must lie between 8<<15 and 8176<<15, matching the march range.
		if ((perspective > 262144) && (perspective < 267911168)) {
			int relX = FixedMath.mulFixed(sx, cosValue) - FixedMath.mulFixed(sm, sinValue);
			int relY = f.worldY - worldY;
			int scale = f.localScale;
			// At depth 1<<24, scaledZ = (1<<39)/(1<<24) = 1<<15, so offsets and scale pass through
			// unchanged.
			long scaledZ = (512L << 30) / perspective;
			relX = (int) ((scaledZ * relX) >> 15);
			relY = (int) ((scaledZ * relY) >> 15);
			scale = (int) ((scaledZ * scale) >> 15);
			f.setBounds((width << 14) + relX, (verticalOffset << 15) - relY, scale);
			f.setDrawOrder((perspective >> 1) - 32768);
		} else
			f.clipLeft = f.clipRight = f.clipTop = f.clipBottom = 0;
	}

	public final void setSkyColors(int topColor, int bottomColor) {
		levelTable = new int[height];
		int u = verticalOffset + 10;
		if (u > height)
			u = height;
		// Gradient over the first verticalOffset+10 rows, capped at `height`. For u=64, v=512 and
		// the last blended row gets weight 32256.
		int v = 32768 / u;
		for (int m = 0; m < u; m++)
			levelTable[m] = FixedMath.blendColor(topColor, bottomColor, m * v);

		for (int m = u; m < height; m++)
			levelTable[m] = bottomColor;
		rowCache = allocShorts(width);
	}

	public TerrainRenderer(int u, int v, boolean addBuffer) {
		setSize(u, v);
		// Without `addBuffer` the back buffer is handed to `trackInts` and cleared, so `paintTree`
		// draws straight into the target.
		if (!addBuffer)
			if (backBuffer != null) {
				trackInts(backBuffer);
				backBuffer = null;
			}

	}
}
