import javax.microedition.lcdui.Graphics;

// This abstract class defines a screen component
public abstract class GameComponent
{
	/**
	 * Stays false from execute until onRun sets it. GameScreen neither renders an inactive
	 * component nor sends it keys. execute blocks until onRun returns, so nested components are
	 * shown by calling execute from inside onRun.
	 */
	protected boolean active;
	
	// Adds this component to the stack, and executes
	public final void execute() throws Exception
	{
		// We are not active
		active = false;
		// Put this screen component into the stack
		GameScreen.push(this);
		// Call the abstract onRun() handler
		onRun();
		// Then remove it
		GameScreen.pop();
	}
	// Returns the current activity status
	public final boolean isActive() {return active;}
	// A shortcut for GameScreen.requestRedraw()
	protected final void requestRepaint() {GameScreen.requestRedraw();}
	// A shortcut for GameScreen.redrawNow()
	protected final void flushRepaint() {GameScreen.redrawNow();}
	
	// The onRun() handler
	protected abstract void onRun() throws Exception;
	// The render() method
	// (we need access to the screen and know if we should do a total redraw)
	protected abstract void render(Graphics g, boolean redraw);
	// onKeyPressed handler
	protected abstract void onKeyPressed(int keycode, int action);
	// onKeyReleased handler
	protected abstract void onKeyReleased(int keycode, int action);
}
