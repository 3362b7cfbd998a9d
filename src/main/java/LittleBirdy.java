/*
 * MIDlet entry point: startApp builds a GameScreen, starts it and shows it on the display, and
 * QuitApp calls the screen's saveGame before ending the application.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class LittleBirdy extends MIDlet
{
    public Display display;
    public GameScreen screen = null;

	public void startApp()
	{
		try
		{
            display = Display.getDisplay(this);
            screen = new GameScreen(this);
            screen.start();
            display.setCurrent(screen);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}

	public void exitMIDlet()
	{
		destroyApp(true);
		notifyDestroyed();
	}
    
    public void QuitApp() {
        // screen stays null if startApp never ran or the GameScreen constructor threw, so saving
        // is skipped then.
        if(screen != null)
        screen.saveGame();
        destroyApp(true);
        notifyDestroyed();
    }
}
