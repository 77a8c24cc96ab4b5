import javax.microedition.midlet.MIDlet;

/**
 * The setup thread runs the whole game inside run(), so the lifecycle callbacks return at once and
 * never block the platform.
 */
public class AppControl extends MIDlet implements Runnable
{
	// The instance of the MIDlet
	public static AppControl instance;
	// A flag indicates whether the application is just started
	private boolean startPending;
	
	// Constructor
	public AppControl()
	{
		startPending = true;
		// Set our instance to this instance
		instance = this;
	}

	// Starts the application
	public final void startApp()
		{try{
		// If the application is just started
		if (startPending)
		{
			// Initialize the screen stuff
			GameScreen.initialize();
			// And initializes and runs the setup thread
			new Thread(this).start();
		}
		
		// Shows the canvas
		GameScreen.show();
		}catch (Exception e){notifyDestroyed();}
	}
	// Pauses the application
	public final void pauseApp(){}
	// Destroys the application
	public final void destroyApp(boolean conditional) {instance = null;}
	// The setup thread
	public final void run()
	{	
		// Remove the starting flag
		startPending = false;
		try
		{
			// Allocates and executes the game
			new LeagueGame().execute();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// This runs whether the game returns or throws, so the MIDlet always exits when the setup
		// thread ends.
		notifyDestroyed();
	}
}
