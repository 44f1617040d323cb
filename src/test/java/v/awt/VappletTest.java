/*
 * Checks that the applet, given a stub whose parameter names the Display class, builds that
 * display, makes itself its sink, sizes it to the applet and starts its loop so onReset fires. It
 * also checks that a repaint request returns with nothing painted, and that getDataUrl depends on
 * the document base host.
 */
package v.awt;

import static org.junit.Assert.*;

import app.synth.ClippedCanvas;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import util.Strings;

@SuppressWarnings({"deprecation", "removal"})
public class VappletTest {
  /** The display that the applet parameter names. */
  public static class Display extends ClippedCanvas {
    /**
     * Static and counted down from one, so the wait passes once any Display instance resets.
     */
    static final CountDownLatch reset = new CountDownLatch(1);

    public void onReset() {
      reset.countDown();
    }
  }

  static Vapplet applet(String host) throws Exception {
    Vapplet a = new Vapplet();
    URL base = new URL("http://" + host + "/golf/");
    a.setStub(new AppletStub() {
      public boolean isActive() { return true; }
      public URL getDocumentBase() { return base; }
      public URL getCodeBase() { return base; }
      public String getParameter(String name) {
        // Only the parameter named by string 1007 is answered; every other name gets null.
        return name.equals(Strings.get(1007)) ? Display.class.getName() : null;
      }
      public AppletContext getAppletContext() { return null; }
      public void appletResize(int w, int h) {}
    });
    // Set before init so the display can take the applet's 40-pixel width.
    a.setBounds(0, 0, 40, 30);
    a.init();
    return a;
  }

  @Test
  public void initCreatesDisplayAndListedHostsGetPortal() throws Exception {
    Vapplet a = applet("arcade.example.com");
    assertTrue(a.canvas instanceof Display);
    assertSame(a, a.canvas.sink); // set going: setSink gave it the applet as host
    assertEquals(40, a.canvas.getWidth()); // sized to the applet
    a.start();
    try {
      // Stop sits in finally so the loop thread is stopped even when the five-second wait fails.
      assertTrue(Display.reset.await(5, TimeUnit.SECONDS));
    } finally {
      a.stop();
    }
    // Runs on its own thread with a bounded join, so a repaint that blocks fails the assertion
    // instead of hanging the test.
    Thread repaint = new Thread(() -> a.repaintRegion(0, 0, 40, 30)); // never shown: no paint answers it
    repaint.start();
    repaint.join(5000);
    assertFalse(repaint.isAlive());
    assertEquals(Strings.get(694), a.getDataUrl());
    assertEquals(Strings.get(994), applet("other.example.org").getDataUrl());
    assertEquals(Strings.get(994), new Vapplet().getDataUrl()); // init never called: no host
  }
}
