/*
 * MIDlet entry point: the constructor binds the display and creates the game canvas, startApp
 * shows and starts it, and destroyApp saves the game before stopping the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class CrocA extends MIDlet
{
	private static Display display;		
	private static CrocGame canvas;
	public CrocA() 
	{	
		display = Display.getDisplay(this);
		canvas = new CrocGame(this);
	}
	
	static 
	{
		System.gc();
	}
	
	public void startApp() 
	{
		display.setCurrent(canvas);
		refresh();
	}
	
	public void refresh()
	{
		canvas.start();
	}
	
	public void pauseApp() {}
	
	public void destroyApp(boolean unconditional)
	{
		CrocGame.saveGame();
		canvas.stop();
		notifyDestroyed();
	}
}
