import javax.microedition.lcdui.Graphics;

// Prompts the user with text and a row of options
public final class OptionSelector extends GameComponent
{
	// The overlay's state
	private int state;

	// Position of the screen
	private int originX, originY, width, height, visibleHeight;
	// The overlay title
	private String title;
	// A scrolling offset and related variables
	private int scrollOffset, minScroll, textY, textAlign;
	// An array of options, the current option, and the height of the options bar
	// (we need it for scrolling)
	private String[] options;
	/**
	 * selected indexes options, and barHeight is subtracted from the panel height to leave room
	 * for the option bar.
	 */
	private int optionCount, barHeight, selected;

	// Whether or not scrolling is enabled
	private boolean scrollable;
	// The size of the scroll thumb and the scroll velocity
	private int thumbHeight, scrollVelocity;
	// The sliding direction and sliding positions
	private int slideXDir, slideYDir, startX, startY, endX, endY, currentX, currentY;
	// Whether or not allow sliding
	private boolean animateIn, animateOut;
	
	// Redraw and finish flags
	private boolean dirty, done;
	// Background stripes
	private boolean stripes;
	// Minimum display time
	private int durationMs;
	// The panel's font
	private String font;
	
	// Shortcut with no minimum display time and both slides enabled
	public OptionSelector(String title, boolean striped, int option, int optionCount, int x, int y, int width, int height, String style, int xs, int ys)
	{this(title, striped, option, optionCount, x, y, width, height, style, xs, ys, 0, true, true);}

	// Creates a new option selector
	public OptionSelector(String title, boolean striped, int option, int optionCount, int x, int y, int width, int height, String style, int xs, int ys, int timeout, boolean sliding, boolean closing)
	{
		// Copy the position and dimensions
		durationMs = timeout;
		// durationMs is a minimum display time: onRun keeps repainting and won't return before
		// this many milliseconds, counted in 75 ms ticks.
		originX = x;
		originY = y;
		this.width = width;
		this.height = height;
		visibleHeight = height;

		// Determine if we want to stripe the panel
		stripes = striped;
		
		// Determine if we wish to animate
		animateIn = sliding;
		animateOut = closing;

		// Save the font
		font = style;
		// Wrap the title
		BitmapFont.selectFont(style);
		// The title is wrapped 8 pixels narrower than the panel, which leaves room for the 4-pixel
		// scroller and a margin.
		this.title = BitmapFont.wrapText(title, width - 8);
		
		// Load the options if there are any
		if (optionCount > 0)
		{
			// Copy the number of options
			this.optionCount = optionCount;
			// Create an array to store the options
			this.options = new String[optionCount];
			// Loop through the available options then put 'em in our array
			for (int i = 0; i < this.optionCount; ++i) options[i] = BitmapFont.getString(option+i);
			// Calculate the height of the options bar
			BitmapFont.selectFont("fontBig");
			// The bar is one big-font line plus 3 pixels. For example, a 12-pixel line gives a
			// 15-pixel bar.
			barHeight = BitmapFont.getLineHeight() + 3;
			// Re-select the original font
			BitmapFont.selectFont(style);
			// Reduce the height of the panel
			visibleHeight -= barHeight;
		}
		
		// Determine if we want to enable scrolling
		int titleHeight = BitmapFont.measureHeight(this.title);
		// Scrolling turns on only when the wrapped title is taller than the area left above the
		// option bar.
		if (titleHeight > visibleHeight)
		{
			// Enable it !
			scrollable = true;
			// Determine how much space does the title take then enable scrolling accordingly
			thumbHeight = visibleHeight * visibleHeight / titleHeight;
			// Example: visible 60 and title 120 give a 30-pixel thumb and minScroll -60, the most
			// negative offset allowed.
			minScroll = visibleHeight - titleHeight;
			textY = 0;
			textAlign = Graphics.HCENTER | Graphics.TOP;
		}
		else
		{
			// Disable scrolling & place the text in the middle of the panel
			scrollable = false;
			// When the title fits, it is drawn centred on the middle of the visible area and never
			// scrolls, because minScroll stays 0.
			textY = visibleHeight / 2;
			textAlign = Graphics.HCENTER | Graphics.VCENTER;
		}

		// Determine the positions of the overlay (when sliding is enabled)
		slideXDir = xs;
		slideYDir = ys;
		// The panel grows from start toward end. A negative direction starts at the far edge and
		// grows back toward the origin.
		if (slideXDir < 0){startX = originX + this.width; endX = originX;}
		else
		{
			startX = originX;
			endX = originX + this.width;
		}
		if (slideYDir < 0){startY = originY + this.height;endY = originY;}
		else
		{
			startY = originY;
			endY = originY + this.height;
		}

		// States: 1 idle, 2 sliding in, 3 sliding out, 4 interactive. Keys are accepted only in
		// state 4.
		state = 1;
	}
	public final void clearOptions() {options=null;}
	// Returns the current selected option
	public final int getSelected() {return selected;}
	// The main execution handler
	public final void onRun() throws Exception
	{
		// Only run when idle
		if (state == 1)
		{
			// Initialize the prompt
			slideIn(); // Slide the prompt in
			state = 4; // This is an interactive stage
			active = true;
			dirty = true;
			selected = 0;
			
			// Create a timer then start the main loop
			int timerId = DeviceUtil.allocateTimer(), duration = 0; 
			// Finish right away if there are no options
			if (optionCount == 0) done = true; else done = false;
			// Start the loop
			do
			{
				// Start the timer
				DeviceUtil.startTimer(timerId);
				// Do the scrolling
				int previous = scrollOffset;
				// The offset is clamped to minScroll..0, so a non-scrolling panel always stays at
				// 0.
				scrollOffset += scrollVelocity;
				if (scrollOffset < minScroll) scrollOffset = minScroll;
				if (scrollOffset > 0) scrollOffset = 0;
				// If we scrolled or selected something different then flush the repaints
				if (dirty || scrollOffset != previous || duration < durationMs)
				{
					// The panel repaints every tick until the minimum display time has passed,
					// even if nothing changed.
					flushRepaint();
					dirty = false;
				}
				// Wait the timer and continue
				DeviceUtil.waitTimerUntil(timerId, 75);
				// duration counts nominal 75 ms ticks, not measured time. The loop ends only when
				// done is set and the minimum time has passed. With no options, done starts true.
				duration += 75;
			}
			while (!done || duration < durationMs);
			// Free the timer
			DeviceUtil.freeTimer(timerId);
			
			// Remove from the scene myself
			slideOut(); // Slide out
			// The component is made inactive after sliding out, so GameScreen stops drawing it
			// before execute pops it.
			active = false; // Indicate no longer active
			state = 1; // Inactive mode
		}
	}
	
	private void slideIn()
	{
		// If both directions are zero, then that's no place to go slide, so exit
		if (slideXDir == 0 && slideYDir == 0) return;
		// Is sliding allowed?
		if (!animateIn) return; // also exit
		// Sliding in
		state = 2;
		active = true;
		// Allocate a redraw timer
		int timerId = DeviceUtil.allocateTimer();
		// Set the starting position
		this.currentX = slideXDir != 0 ? startX : endX;
		// An axis with zero direction starts at its end, so it is drawn at full size from the
		// first frame.
		this.currentY = slideYDir != 0 ? startY : endY;
		// Start the loop
		do
		{
			// Start the timer
			DeviceUtil.startTimer(timerId);
			// Do the sliding
			currentX += (endX - currentX) / 2;
			// Each tick closes half the gap, rounded down. A 100-pixel gap closes in 6 ticks (50,
			// 25, 13, 7, 4, 2), and the loop stops once both axes are within 2 pixels.
			currentY += (endY - currentY) / 2;
			// Repaint ourself onscreen and wait for the next clock
			flushRepaint();
			DeviceUtil.waitTimerUntil(timerId, 75);
		}
		while (!(Math.abs(currentX - endX) <= 2) || !(Math.abs(currentY - endY) <= 2));
		// Free the timer
		DeviceUtil.freeTimer(timerId);
		// onRun sets active again right after this returns.
		active = false;
	}
	private void slideOut()
	{
		// If both directions are zero, then that's no place to go slide, so exit
		if (slideXDir == 0 && slideYDir == 0) return;
		// Is sliding allowed?
		if (!animateOut) return; // also exit
		// Sliding out
		state = 3;
		active = true;
		// Allocate a redraw timer
		int timerId = DeviceUtil.allocateTimer();
		// Set the starting position
		this.currentX = endX;
		this.currentY = endY;
		// Start the loop
		do
		{
			// Start the timer
			DeviceUtil.startTimer(timerId);
			// Do the sliding
			currentX += slideXDir == 0 ? 0 : (startX - currentX) / 2;
			// This moves back toward start by half the gap per tick. The loop ends as soon as
			// either axis is within 2 pixels of its start.
			currentY += slideYDir == 0 ? 0 : (startY - currentY) / 2;
			// Repaint ourself onscreen and wait for the next clock
			flushRepaint();
			DeviceUtil.waitTimerUntil(timerId, 75);
		}
		while (!(Math.abs(currentX - startX) <= 2) && !(Math.abs(currentY - startY) <= 2));
		// Free the timer
		DeviceUtil.freeTimer(timerId);
		active = false;
	}
	private void drawPanel(Graphics g)
	{
		// Set the font
		BitmapFont.selectFont(font);
		
		// Fill the area of the overlay with a background, and draw a frame
		g.setClip(originX, originY, width, visibleHeight);
		g.setColor(0x010101);
		// The diagonal lines run 2 pixels apart over width + height, so they cover the whole
		// clipped rectangle.
		if (stripes) for (int i = 0; i < width + height; i += 2)
			g.drawLine(originX, originY + i,  originX + i, originY);
		else g.fillRect(originX, originY, width, height);
		// The full-screen clip is restored first so the frame can be drawn one pixel outside the
		// panel.
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		g.setColor(0x005500);
		g.drawRect(originX, originY - 1, width, height + 1);
		
		// Draw the title according to the scrollOffset
		BitmapFont.setClip(originX, originY, width, visibleHeight);
		// A scrolling title is shifted 2 pixels left to keep it clear of the scroller.
		BitmapFont.drawText(g, originX + (width / 2) - (scrollable ? 2 : 0), originY + scrollOffset + textY, textAlign, title);
		BitmapFont.resetClip();
		
		// Draw the options (if the options array exists)
		BitmapFont.selectFont("fontBig");
		if (optionCount > 0)
		{
			// If the options exist, then calculate the width of the container
			int n = width / optionCount;
			// Determine where the option bar is located
			int y = originY + visibleHeight;
			// Draw a "background" for the options
			g.setColor(0x599c0d);
			g.fillRect(originX + 1, y, width - 1, barHeight);
			g.setColor(0x005500);
			g.fillRect(originX, y, width, 1);
			for (int i = 0; i < optionCount; ++i)
			{
				if (i == selected)
				{
					g.setColor(0x00aa00);
					g.fillRect(originX + (n * i) + ((n - BitmapFont.measureWidth(options[i])) / 2) - 7, y + 1, BitmapFont.measureWidth(options[i]) + 7, BitmapFont.getLineHeight() + 1);
					g.setColor(0);
					g.drawRect(originX + (n * i) + ((n - BitmapFont.measureWidth(options[i])) / 2) - 7, y + 1, BitmapFont.measureWidth(options[i]) + 7, BitmapFont.getLineHeight() + 1);
				}
				// Each label is centred in its own slot of width / optionCount pixels.
				BitmapFont.drawText(g, originX + (n * i) + (n / 2) - 3, y + 2, Graphics.HCENTER | Graphics.TOP, options[i]);
				BitmapFont.setCharSpacing(1);
			}
		}
		
		// Draw a small scroller on the right
		if (scrollable)
		{
			// Scroller position:
			int x = originX + width - 4;
			// Offset 0 puts the thumb at the top and minScroll puts it at the bottom. Example:
			// visible 60, thumb 30, minScroll -60 and offset -30 give 30 * 28 / 60 + 1 = 15.
			int y = -scrollOffset * (visibleHeight - thumbHeight - 2) / -minScroll + 1;
			g.setColor(0x599c0d);
			g.fillRect(x, originY, 4, visibleHeight);
			g.setColor(0xffe353);
			g.fillRect(x, originY + y, 4, thumbHeight);
		}
	}
	public final void render(Graphics g, boolean redraw)
	{
		try
		{
			int x, y, w, h;
			switch (state)
			{
				// Draw the animating frame
				case 2:
				case 3:
					// The box spans from the start edge to the current position, so it grows as
					// current advances while sliding in, and shrinks as it returns while sliding out.
					x = startX < currentX ? startX : currentX;
					y = startY < currentY ? startY : currentY;
					w = Math.abs(startX - currentX);
					h = Math.abs(startY - currentY);
					g.setClip(x, y, w, h);
					g.setColor(0x010101);
					if (stripes) for (int i = 0; i < width + height; i += 2)
						g.drawLine(x, y + i,  x + i, y);
					else g.fillRect(originX, originY, width, height);
					g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
					g.setColor(0x3fff3f);
					g.drawRect(x, y - 1, w, h);
					break;
				// Draw the actual panel
				case 4: drawPanel(g); break;
			}
		}
		catch(Exception e){}
	}
	public final void onKeyPressed(int keycode, int action)
	{
		// Keys pressed during sliding or while idle are ignored.
		if (state != 4) return;
		switch (action)
		{
			// Soft key code -7 closes the prompt
			case -7:
				// Action -7 arrives because mapGameAction returns the raw code for keys it does
				// not map.
				done = true;
				break;
			// Scrolling up
			case 0:
				// Half a line per 75 ms tick. A positive velocity moves the offset toward 0, which
				// shows the top of the text.
				if (scrollable) scrollVelocity = BitmapFont.getLineHeight() / 2;
				break;
			// Scrolling down
			case 1:
				if (scrollable) scrollVelocity = -BitmapFont.getLineHeight() / 2;
				break;
			// Chooing left
			case 2:
				if (optionCount > 0)
				{
					// Selection wraps around at both ends.
					selected--;
					// If we are passed the valid border, then start from the other side
					if (selected < 0) selected = optionCount - 1;
					dirty = true;
				}
				break;
			// Choosing right
			case 3:
				if (optionCount > 0)
				{
					selected++;
					// If we are passed the valid border then start from the other one
					if (selected > optionCount - 1) selected = 0;
					dirty = true;
				}
				break;
			// Choosing an option
			case 8:
				done = true;
				break;
		}
	}
	/**
	 * Releasing any key stops scrolling.
	 */
	public final void onKeyReleased(int keycode, int action) {scrollVelocity = 0;}
}
