/*
 * Opens a fixed-size window holding a Vapplet that shows a Golf display at 442 by 442, starts it
 * from main, and exits the process when the window is closed.
 */
package v.awt;

import util.Strings;

import app.synth.ClippedCanvas;

import golf.Golf;

import java.awt.Event;
import java.awt.Frame;

class Vapp extends Frame
{
	static final boolean debug = false;

	Vapplet applet;

	public final boolean handleEvent(Event e)
	{
		int id = e.id;
		switch (id)
		{
		case Event.WINDOW_DESTROY:
			System.exit(0);
			break;
		}
		return super.handleEvent(e);
	}

	Vapp(ClippedCanvas holder, String name)
	{
		super();

		setResizable(false);

		setTitle(name);
		
		applet = new Vapplet();
		applet.setDisplay(holder, 442, 442);
		add(applet);
	  
		pack();
		show();
		applet.requestFocus();  
	}

	public final void layout()
	{
		// With debug false, layout always defers to Frame.
		if (!debug) super.layout();
	}

	public static final void main (String[] args)
	{
		Vapp app = new Vapp(
			new Golf(), 
			Strings.get(1023));
		app.applet.start();
	}
}
