package v.awt;

import util.Strings;

import app.synth.AppHost;
import app.synth.ClippedCanvas;
import app.synth.Widget;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class Vapplet extends Applet implements AppHost, Runnable
{
	ClippedCanvas  canvas;
	MemoryImageSource source;
	Dimension preferredDimension;
	Image	       frameImage;
	AudioClip      clip;

	int	lastWidth;
	int	lastHeight;

	String host;
	volatile boolean running;
	Random random = new Random();

	public final boolean playClip(String filename)
	{
		try
		{
			clip = Applet.newAudioClip(
				getClass().getResource(
					Strings.get(212) + filename + Strings.get(214)));
			clip.play();
			return true;
		}
		catch (Exception e) { return false; }
	}

	public final void stopHost()
	{
		stop();
		if (host == null) System.exit(0);
	}

	public final boolean grabPixels(byte[] jpeg, int jpegOffset, int jpegLength, int[] pixels, int index)
	{
		Toolkit awtToolkit;
		Image bufferImage;
		PixelGrabber grabber;

		awtToolkit = Toolkit.getDefaultToolkit();
		bufferImage = awtToolkit.createImage(jpeg, jpegOffset, jpegLength);

		for (;;)
		{
			int width = bufferImage.getWidth(null);
			int height = bufferImage.getHeight(null);
			if (width == -1 || height == -1)
			{
				sleepMillis(20);
			}
			else
			{
				grabber = new PixelGrabber(
					bufferImage,
					0, 0,
					width, height,
					pixels, index, width);

				try
				{
					while (!grabber.grabPixels(20));
				}
				catch (InterruptedException e)
				{
				}

				bufferImage.flush();
				return true;
			}
		}
	}

	public final boolean waitForLoad()
	{
		if (host != null)
		{
			while (host.indexOf(Strings.get(342)) == -1) ;
		}
		return true;
	}

	public final String getAuthor() { return ""; }

	public final int nextRandom() { return random.nextInt(); }

	public final String getDataUrl()
	{
		if (host == null || Strings.get(859).indexOf(host) == -1) return Strings.get(994);
		return Strings.get(694);
	}

	public final boolean handleEvent(Event e)
	{
		int id = e.id;
		switch (id)
		{
		case Event.KEY_PRESS:
		case Event.KEY_RELEASE:
		case Event.KEY_ACTION:
		case Event.KEY_ACTION_RELEASE:
			char key = (char) e.key;
			// map cursor, enter and escape keys to the display's control codes
			switch (key)
			{
			case Event.LEFT:
				key = 1;
				break;
			case Event.RIGHT:
				key = 2;
				break;
			case Event.UP:
				key = 3;
				break;
			case Event.DOWN:
				key = 4;
				break;
			case  Event.ENTER:
				key = '\n';
				break;
			case  Event.ESCAPE:
				key = 6;
				break;
			}
			if (id == Event.KEY_ACTION || id == Event.KEY_PRESS)
			{
				canvas.keyPressed(key);
			}
			else
			{
				canvas.keyReleased(key);
			}
			break;
		case Event.MOUSE_DOWN:
			canvas.pointerX = e.x;
			canvas.pointerY = e.y;
			if (e.metaDown())
			{
				canvas.keyPressed('\u0006');
				break;
			}
			canvas.keyPressed('\u0005');
			break;
		case Event.MOUSE_UP:
			canvas.pointerX = e.x;
			canvas.pointerY = e.y;
			if (e.metaDown())
			{
				canvas.keyReleased('\u0006');
				break;
			}
			canvas.keyReleased('\u0005');
			break;
		case Event.ACTION_EVENT:
			char c = ((String)(e.arg)).charAt(0);
			canvas.keyPressed(c);
			canvas.keyReleased(c);
			break;
		}
		return false;
	}

	private final void awaitStop()
	{
		stop();
		while (running)
		{
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	public final void setSize(int width, int height)
	{
		super.setSize(width, height);
		resizeDisplay(width, height);
	}

	public final void setDisplay(ClippedCanvas display, int width, int height)
	{
		canvas = display;
		canvas.setSink(this);
		resizeDisplay(width, height);
	}

	public final void init()
	{
		Rectangle bounds;

		host = getCodeBase().getHost();

		bounds = getBounds();
		initDisplay(
			getParameter(Strings.get(1007)),
			bounds.width,
			bounds.height);
	}

	public final void initDisplay(String className, int width, int height)
	{
		ClippedCanvas display;
		display = (ClippedCanvas)Widget.createByName(className);
		setDisplay(display, width, height);
	}

	public final Dimension preferredSize()
	{
		return preferredDimension;
	}

	public final void run()
	{
		canvas.onReset();
		canvas.stopped = false;
		running = false;
	}

	public final void start()
	{
		awaitStop();
		running = true;
		new Thread(this).start();
	}

	public final void stop()
	{
		if (running) canvas.stopped = true;
	}

	public final int currentTime()
	{
		return (int)System.currentTimeMillis();
	}

	public final void sleepMillis(int ms)
	{
		if (ms > 0)
		{
			try
			{
				Thread.sleep(ms);
			}
			catch (InterruptedException ex)
			{
			}
		}
	}

	public final synchronized void update(Graphics g)
	{
		paint(g);
	}

	public final synchronized void paint(Graphics g)
	{
		if (canvas != null)
		{
			int width = canvas.getWidth();
			int height = canvas.getHeight();

			if (width != lastWidth || height != lastHeight)
			{
				lastWidth = width;
				lastHeight = height;

				DirectColorModel colorModel;

				colorModel = new DirectColorModel(24, 0xff0000, 0xff00, 0xff);

				source = new MemoryImageSource(
					width,
					height,
					colorModel,
					canvas.backBuffer,
					0,
					width);

				source.setAnimated(true);
				frameImage = createImage(source);
			}
		}

		g.drawImage(frameImage, 0, 0, null);
		notify();
	}

	public final synchronized void repaintRegion(int x1, int y1, int x2, int y2)
	{
		int width = x2 - x1;
		int height = y2 - y1;

		if (source != null)
		{
			source.newPixels(x1, y1, width, height);
		}

		repaint(x1, y1, width, height);

		try
		{
			wait(100);
		}
		catch (InterruptedException e)
		{
		}
	}

	private final void resizeDisplay(int width, int height)
	{
		canvas.setSize(width, height);
		preferredDimension = new Dimension(width, height);
	}

	public final boolean readFile(String filename, byte[] buffer)
	{
		if (host !=  null) return false;

		try
		{
			FileInputStream fis = new FileInputStream(
				System.getProperty(Strings.get(366)) +
				File.separator + filename + Strings.get(376));

			int size = buffer.length;
			int offset = 0;

			while (size > 0)
			{
				int read = fis.read(buffer, offset, size);
				if (read <=  0) break;
				offset += read;
				size -= read;
			}

			fis.close();
			return size == 0;
		}
		catch (IOException ex)
		{
			return false;
		}
	}

	public final boolean writeFile(String filename, byte[] buffer)
	{
		if (host !=  null) return false;

		try
		{
			FileOutputStream fos = new FileOutputStream(
				System.getProperty(
					Strings.get(366)) +
					File.separator +
					filename +
					Strings.get(376));

			fos.write(buffer);
			fos.close();
			return true;
		}
		catch (IOException ex)
		{
			return false;
		}
	}
}
