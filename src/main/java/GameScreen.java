import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The screen display (the surface which everything is shown onscreen)
public final class GameScreen extends Canvas
{
	// The game screen
	private static GameScreen instance;

	// The screen's dimensions and position
	public static int screenWidth, screenHeight, centerX, centerY;

	// Whether or not the canvas requires a total redraw
	private static boolean needsFullRepaint;
	
	// Our screen stack
	private static GameComponent[] screenStack;
	// The depth of the screen stack
	private static int stackDepth;
	
	// The current background image
	private static Image background;
	// The current background mode
	private static int backgroundMode;
	
	// Initializes the screen
	public static final void initialize() throws Exception
	{
		// Create a new instance of the canvas
		instance = new GameScreen();
		// Full-screen mode is set before the size is read, so the width and height cover the whole
		// display.
		instance.setFullScreenMode(true);

		// Get the dimensions of the canvas
		screenWidth = instance.getWidth();
		screenHeight = instance.getHeight();

		// Calcualte the center position
		centerX = screenWidth / 2;
		centerY = screenHeight / 2;
		
		// Initialize the screen stack (it can hold up to 10 component objects)
		screenStack = new GameComponent[10];
		// The stack holds at most ten components, so nesting execute calls deeper than that makes
		// push throw ArrayIndexOutOfBoundsException.
		stackDepth = 0;
		// There is no background when we are initializing
		background = null;
		// Full-redraw on start
		needsFullRepaint = true;
	}
	// Shows the canvas
	public static final void show() {Display.getDisplay(AppControl.instance).setCurrent(instance);}
	// Push the specified component into the stack
	public static final void push(GameComponent component) {screenStack[stackDepth++] = component;}
	// Remove the last component in the stack
	public static final void pop() {stackDepth--;}
	// Request a repaint
	public static final void requestRedraw() {instance.repaint();}
	// Force the canvas to repaint (now)
	public static final void redrawNow()
	{
		instance.repaint();
		// serviceRepaints blocks until the pending paint has finished, so callers continue only
		// after the frame is drawn.
		instance.serviceRepaints();
	}
	// Called when the canvas is hidden
	protected final void hideNotify() {needsFullRepaint = true;}
	// Called when the canvas is shown
	protected final void showNotify() {}
	// Paint handler
	public final void paint(Graphics g)
	{
		// Set our clip area to fit the parent
		g.setClip(0, 0, screenWidth, screenHeight);
		// If there is a background at the moment, render it
		if(background!=null && backgroundMode==0) g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		// Render the screen components in the stack
		for (int i = 0; i < stackDepth; ++i) if (screenStack[i].isActive()) screenStack[i].render(g, needsFullRepaint);
		// No longer need to perform a full-redraw
		needsFullRepaint = false;
	}
	// Pass the key strokes to the screen components
	public final void keyPressed(int keycode)
	{
		// Only the topmost component gets keys, and only while it is active. An empty stack drops
		// the key.
		if (stackDepth>0 && screenStack[stackDepth-1].isActive()) screenStack[stackDepth-1].onKeyPressed(mapKeyCode(keycode), mapGameAction(keycode));
	}
	public final void keyReleased(int keycode)
	{
		if (stackDepth>0 && screenStack[stackDepth-1].isActive()) screenStack[stackDepth-1].onKeyReleased(mapKeyCode(keycode), mapGameAction(keycode));
	}
	// Map the key code
	private int mapKeyCode(int keycode)
	{
		switch (keycode)
		{
			case KEY_NUM0:
			case KEY_NUM1:
			case KEY_NUM2:
			case KEY_NUM3:
			case KEY_NUM4:
			case KEY_NUM5:
			case KEY_NUM6:
			case KEY_NUM7:
			case KEY_NUM8:
			case KEY_NUM9:
			case KEY_STAR:
			case KEY_POUND:
			// These raw codes, like the digit, star and pound keys, pass through unchanged rather
			// than being turned into directions.
			case -5:
			case -6:
			case -7: return keycode;
			// Other keys become Canvas direction constants. Anything else maps to -1.
			default: switch (getGameAction(keycode))
			{
				case LEFT: return LEFT;
				case RIGHT: return RIGHT;
				case UP: return UP;
				case DOWN: return DOWN;
				default: return -1;
			}
		}
	}
	// Map the action code
	// (0 up, 1 down, 2 left, 3 right, 4 up-left, 5 up-right, 6 down-left, 7 down-right, 8 fire)
	private int mapGameAction(int keycode)
	{
		switch (keycode)
		{
			case KEY_STAR:
			case KEY_POUND:
			// These return their raw key codes (42, 35, 48), which lie outside 0-8, so they never
			// collide with the direction codes below.
			case KEY_NUM0: return keycode;
			// The keypad works as a direction pad: 2/4/6/8 are up, left, right and down, the
			// corners are diagonals, and 5 is fire.
			case KEY_NUM4: return 2;
			case KEY_NUM6: return 3;
			case KEY_NUM2: return 0;
			case KEY_NUM1: return 4;
			case KEY_NUM3: return 5;
			case KEY_NUM8: return 1;
			case KEY_NUM7: return 6;
			case KEY_NUM9: return 7;
			case KEY_NUM5: return 8;
			default: switch (getGameAction(keycode))
			{
				case LEFT: return 2;
				case RIGHT: return 3;
				case UP: return 0;
				case DOWN: return 1;
				case FIRE:
				case GAME_A:
				case GAME_B:
				case GAME_C:
				case GAME_D: return 8;
				// Unmapped keys return the raw key code, so callers must not assume the result
				// lies in 0-8.
				default: return keycode;
			}
		}
	}
}
