/*
 * Measures and paints a block of text in a bitmap font, followed by up to capacity extra
 * characters held reversed in a byte scratch buffer (digits from setNumber or a buffer's tail from
 * setTextBuffer). computeMetrics sets the widget size from the text's lines plus the scratch run,
 * and sums character codes into textWidth, which stateKey adds to the parent key. append
 * word-wraps a buffer to the current widget width before setting it as the text, and setLongText
 * feeds a resource's bytes through append. setCapacity allocates scratch, so it must precede
 * setNumber and setTextBuffer.
 */
package app.synth;

import util.Strings;

import java.io.IOException;
import java.io.InputStream;

public class TextLayout extends Widget
{
	public static int defaultColor;
	
	static BitmapFont defaultFont;
	
	byte[]		scratch;
	int		scratchLength;
	int		capacity;
	
	String		text;
	int		textWidth;
	int		textColor;	
	
	public static final BitmapFont getFont() { return defaultFont; }
	
	private void computeMetrics()
	{
		textWidth = 0;
		
		// With no font, the previous widget size is kept and only textWidth is reset.
		if (font == null)
		{
			return;
		}

		int maxWidth = 0;
		int width =  0;
		int height;
		height = font.ascent;	
		
		String text = this.text;
		
		if (text != null) 
		{
			int length = text.length();
			for (int i = 0; i < length; i++) 
			{
				char ch = text.charAt(i);

				// Adds the character code, not its advance.
				textWidth += ch;

				if (ch == '\n') 
				{
					// Each newline adds one ascent, so "ab\ncd" measures two ascents tall, and the
					// widest line sets the width.
					height += font.ascent;
					
					if (width > maxWidth) maxWidth = width;
					width = 0;
				}
				else if (ch == '\t') 
				{
					width += font.tabAdvance(width);
				} 
				else
				{
					width += font.advanceOf(ch);
				}
			}
		}
		
		// scratch holds the appended characters in reverse order
		for (int i = scratchLength - 1; i >= 0; i--) 
		{
			// Scratch characters extend the last line only, with no tab or newline handling.
			char ch = (char)(scratch[i]);
			textWidth += ch;
			width += font.advanceOf(ch);
		}
		
		if (width > maxWidth) maxWidth = width;

		super.width  = maxWidth;
		super.height = height;
	}

	public final void setText(String text)
	{
		this.text = text;
		computeMetrics();
	}
	
	public final String toString() { return text; }
	
	protected final int stateKey(int color, int x, int y)
	{
		return super.stateKey(color, x, y) + textWidth;
	}
	
	public TextLayout() { textColor = defaultColor; }
	
	public TextLayout(String text)
	{
		this();
		setText(text);
	}
	
	public final void setCapacity(int capacity)
	{
		this.capacity = capacity;
		scratch = new byte[capacity];
		// Reserves room for capacity digits: capacity 5 with a '0' advance of 6 widens the widget
		// by 30.
		width += capacity * font.advanceOf('0');
	}
	
	/**
	 * Copied from defaultFont when the object is built, so setFont must run before construction to
	 * take effect.
	 */
	BitmapFont font = defaultFont;
	
	public static final void setDefaultColor(int color) { defaultColor = color; }
	
	public static final void setFont(BitmapFont font) { defaultFont = font; }
	
	// word-wraps the buffer by turning the last space before an overflow into a newline
	public final void append(StringBuffer textBuffer)
	{
		if (font == null) font = defaultFont;
		
		int width = 0;
		
		// Lines wrap at the widget's width.
		int wrapWidth = this.width;
		
		int charIndex = 0;
		int wrapIndex = -1;
		int wrapCharWidth = 0;
		
		int length = textBuffer.length();
			
		while (charIndex < length)
		{
			char c = textBuffer.charAt(charIndex);
						
			if (c == '\n')
			{
				width = 0;
				wrapIndex = -1;
				wrapCharWidth = 0;
			}
			else
			{
				width += font.advanceOf(c);
									
				if (c == ' ')
				{
					wrapIndex = charIndex;
					wrapCharWidth = width;
				}
			
				if (width > wrapWidth)
				{
					// Carries only the part after the last space: with advance 10 and wrap width
					// 50, "aaa bbb" overflows at 60 and keeps 20; with no space, nothing is
					// inserted.
					width -= wrapCharWidth;
										
					if (wrapIndex != -1) 
					{
						textBuffer.setCharAt(wrapIndex, '\n');
					}
					
					wrapIndex = -1;
					wrapCharWidth = 0;
				}
			}
			
			charIndex++;
		}
		
		setText(textBuffer.toString());		
	}
	
	public final void setTextBuffer(StringBuffer buffer)
	{
		scratchLength = 0;
		if (buffer == null) return;
		int i;
		
		for (i = buffer.length() - 1; i >= 0; i--) 
		{
			scratch[scratchLength++] = (byte)(buffer.charAt(i)); 
			if (scratchLength == capacity) break;
		}
		computeMetrics();
	}
	
	public final void setNumber(int number)
	{
		scratchLength = 0;
		do
		{
			// Stores digits least significant first; with capacity 2, the number 305 keeps 5 and 0
			// and paints as 05.
			scratch[scratchLength++] = (byte)('0' + number % 10);
			number /= 10;
		}
		while (number != 0 && scratchLength < capacity);
		computeMetrics();
	}

	public final void setLongText(String resource)
	{
		InputStream inputStream = getClass().getResourceAsStream(Strings.get(212) + resource);
		if (inputStream == null) return;
		StringBuffer buffer = new StringBuffer();
		
		while (true)
		{
			try
			{
				// Each byte becomes one char; on an IOException, what was read so far is still
				// appended.
				int value = inputStream.read();
				if (value == -1)
				{
					inputStream.close();
					break;
				}
				buffer.append((char)value);				
			}
			catch (IOException e) { break; }
		}
		
		append(buffer);
	}
	
	protected final void paintTree(int[] canvas,
				       int width, int height,
				       int mx1, int my1, int mx2, int my2)
	{
		int drawOpaque = color;
		paintPixels(canvas, width, height, mx1, my1, mx2, my2, drawOpaque);
		
		// pen positions are kept in 15-bit fixed point
		int length    = text == null ? 0 : text.length();
		int x         = this.originX;
		int y         = this.originY;
		int ascent    = (font.ascent << 15);
		
		int cy1 = (my1 << 15) - ascent;
		
		for (int i = 0; i < length; i++)
		{
			char c = text.charAt(i);
			
			if (c == '\n')
			{
				y += ascent;
				x = this.originX;
				
				// Stops once a new line starts below the clip's bottom edge.
				if ((y >> 15) > my2) break;
				
			} 
			else if (c == '\t') 
			{
				x += font.tabAdvance((x - this.originX) >> 15) << 15;	
			}
			else
			{
				int advance = font.advanceOf(c);
				
				// Zero-advance characters neither draw nor move the pen.
				if (advance == 0) continue;
				
				if (c != ' ')
				{
					int cx = x >> 15;
					
					int cx2 = cx + advance;
					if (cx < mx1) cx = mx1;
					if (cx2 > mx2) cx2 = mx2;
					
					if (cx < cx2 && (y > cy1))
					{
						font.drawGlyph(c, canvas, width, height, mx1, my1,
							mx2, my2, x, y, textColor, opacity);
					}
				}
				x += advance << 15;
			}
		}
		
		// Scratch characters continue from the final pen position and are drawn without the clip
		// overlap test used for text.
		for (int i = scratchLength - 1; i >= 0; i--)
		{
			char c = (char)(scratch[i]);
			int advance = font.advanceOf(c) << 15;
			
			if (advance != 0 && c != ' ')
			{
				font.drawGlyph(c, canvas, width, height, mx1, my1,
					mx2, my2, x, y, textColor, opacity);
			}
		
			x += advance;
		}		
	}
}
