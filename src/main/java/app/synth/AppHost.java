/*
 * Declares what a host environment supplies: a clock, region repaints, clip playback, file reads
 * and writes, image decoding into pixels, sleeping and random numbers.
 */
package app.synth;

public interface AppHost
{
	public int currentTime();
	
	public void repaintRegion(int x1, int y1, int x2, int y2);
	
	public boolean playClip(String wavSegment);
		
	public void stopHost();
	
	public boolean waitForLoad();
	
	public String getDataUrl();
	
	public boolean readFile(String filename, byte[] buffer);
	
	public boolean writeFile(String filename, byte[] buffer);
	
	public boolean grabPixels(byte[] jpeg, int off, int len, int[] pixels, int x);
	
	public String getAuthor();

	public void sleepMillis(int delay);

	public int nextRandom();

}
