/*
 * Keeps a displayed screen, a pending screen and a stack of screens beneath the pending one, and
 * runs a background loop that updates the displayed screen and then sleeps until its next due time
 * or a wake. Push, pop, replace and resume only change the pending screen and the stack;
 * applyPendingScreen makes the pending screen the displayed one, and key handling and error paths
 * call it afterwards. Painting goes through an offscreen image and centres a 130x130 area on
 * larger displays. Subclasses supply drawing, key, menu and error handling, frame delay and
 * logging, and two static helpers read and write record 1 of a record store.
 */
import java.io.IOException;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Controls the application's screens (Widget subclasses) and the background
 * operations.
 * 
 * It is a Runnable subclass; its loop thread updates the current screen.
 * 
 * It controls the screen stack, so only the top screen receives the events.
 */
public abstract class ScreenCanvas extends Canvas implements Runnable
{
	public final Stack screenStack = new Stack();
	public MIDlet midlet;
	private volatile boolean running = true;
	/**
	 * Runs this object's run loop; it is started at the end of the constructor.
	 */
	private final Thread loopThread = new Thread( this );

	/**
	 * screen is the one drawn, updated and given keys; nextScreen is the one the stack methods
	 * change. The stack holds the screens beneath nextScreen, with index 0 at the bottom.
	 */
	private Widget nextScreen, screen;
	private Image back;
	private Graphics cachedGraphics;
	private final boolean doubleBuffer;
	public long now;

	public ScreenCanvas( MIDlet midlet, Widget screen )
	{
		this.midlet = midlet;
		this.screen = this.nextScreen = screen;

		screen.owner = this;

		doubleBuffer = false;
		loopThread.start();
	}

	public final void paintScaled( Graphics g )
	{
		// Larger displays are filled black and translated so a 130x130 area sits in the middle,
		// e.g. 240x320 gives an offset of (55, 95); subtracting the current translation makes that
		// offset absolute.
		if ( this.getHeight() > 130
				|| this.getWidth() > 130 ) {
			g.setColor( 0 );
			g.fillRect( 0, 0, this.getWidth(), this.getHeight() );
			g.translate( ( this.getWidth() - 130 >> 1 )
					- g.getTranslateX(), ( this.getHeight() - 130 >> 1 )
					- g.getTranslateY() );
		}

		drawScreen( g, this.screen );
	}

	public final void paint( Graphics graphics )
	{
		try {
			if ( doubleBuffer == false ) {
				// The buffer is made once, at the canvas size of the first paint, and reused.
				if ( this.back == null ) {
					this.back = Image.createImage( this.getWidth(), this.getHeight() );
					this.cachedGraphics = this.back.getGraphics();
				}

				Widget.saveClip( graphics );
				Widget.restoreClip( this.cachedGraphics );
				paintScaled( this.cachedGraphics );
				graphics.drawImage( this.back, 0, 0, Graphics.TOP | Graphics.LEFT );
			}
			else {
				paintScaled( graphics );
			}
		}
		catch ( Throwable e ) {
			// If buffered drawing throws, drawing straight to the target is tried; a second
			// failure is logged as fatal and any pending screen is applied.
			try {
				paintScaled( graphics );
			}
			catch ( Throwable e2 ) {
				logError( "paint", this.screen, null, e2, true );
				applyPendingScreen();
			}
		}
	}

	public final void keyPressed( int key )
	{
		final int acao = this.getGameAction( key );

		try {
			// The screen gets the key first and onKey only sees keys it refuses; the two error
			// tags tell which stage failed. applyPendingScreen runs afterwards so screens pushed
			// or popped while handling show at once.
			if ( this.screen.handleInput( key, acao ) ) {
				this.screen.repaint();
			}
			else {
				try {
					onKey( acao, this.screen );
				}
				catch ( Throwable caught ) {
					logError( "key(" + key + ")", this.screen, null, caught, false );
				}
			}
		}
		catch ( Throwable caught ) {
			logError( "key_s(" + key + ")", this.screen, null, caught, false );
		}

		applyPendingScreen();
	}

	public final void keyReleased( int key )
	{
		final int acao = getGameAction( key );
		this.screen.setTimeoutState( acao );
	}

	public final int getGameAction( int key )
	{
		int acao = 0;

		// Soft keys get their own action codes
		if ( key == -1 ) {
			acao = 3;
		}
		else if ( key == -4 ) {
			acao = 4;
		}
		else if ( key == -10 ) {
			acao = -10;
		}
		else if ( key == -8 ) {
			acao = -8;
		}
		else {
			try {
				acao = super.getGameAction( key );
			}
			catch ( IllegalArgumentException e ) {
			}
		}

		return acao;
	}

	public final void run()
	{
		while ( running ) {
			this.now = this.screen.time = System.currentTimeMillis();

			try {
				this.screen.update();
			}
			catch ( Throwable e ) {
				logError( "run_s", this.screen, null, e, false );
				applyPendingScreen();
			}

			long waitTime;

			try {
				final int frameDelay = getFrameDelay( this.screen );
				// The wait is the smaller of the screen's nearestDistance and the frame delay,
				// less the time this pass took: 100, 50 and a 20 ms update give a 30 ms wait. A
				// wait of zero or less only yields.
				waitTime = Math.min( this.screen.nearestDistance, frameDelay ) - System.currentTimeMillis() + this.now;
			}
			catch ( Throwable e ) {
				logError( "run", this.screen, null, e, false );
				applyPendingScreen();
				waitTime = 0;
			}

			if ( waitTime > 0 ) {
				try {
					synchronized ( this ) {
						this.wait( waitTime );
					}
				}
				catch ( InterruptedException e ) {
				}
			}
			else {
				Thread.yield();
			}
		}
	}

	public void stop()
	{
		// The flag is cleared before waking, so a loop blocked in wait exits instead of finishing
		// its wait.
		this.running = false;
		this.wake();
		this.midlet.notifyDestroyed();
	}

	public final synchronized void wake()
	{
		this.notifyAll();
	}

	/**
	 * Pushes the message screen above <tt>fromScreen</tt> unless the message
	 * is locked, then shows the message.
	 * 
	 * @param fromScreen The screen that caused the event.
	 * 
	 * @param message The message to process.
	 */
	public final void openDialog( Widget fromScreen, NetMessage message )
	{
		message.owner = this;

		// A locked message is not pushed, only shown.
		if ( !message.locked ) {
			// Queue the screen.
			pushScreen( fromScreen, message, false );
			applyPendingScreen();
		}

		message.show();
	}

	public final void dispatchEvent( Widget fromScreen, NetMessage message, Throwable error )
	{
		try {
			// The screen gets the first chance at the error and onError runs only if it declines;
			// the message is popped even when both throw.
			if ( !fromScreen.handleError( message, error ) ) {
				try {
					onError( fromScreen, message, error );
				}
				catch ( Throwable e ) {
					logError( "resp(" + message.kind + ")", fromScreen, null, e, false );
				}
			}
		}
		catch ( Throwable e ) {
			logError( "resp_s(" + message.kind + ")", fromScreen, null, e, false );
		}

		popScreen( message );
	}

	public final void dispatchMenu( Widget fromScreen, int itemIdx, Object response )
	{
		try {
			onMenu( fromScreen, itemIdx, response );
		}
		catch ( Throwable e ) {
			logError( "menu", fromScreen, null, e, false );
		}
	}

	public static void collectGarbage( boolean needed )
	{
		try {
			System.gc();
			Thread.sleep( 300 );

			// One collection and a 300 ms pause; needed adds a second collection and 500 ms more.
			// An interrupt cuts the pause short.
			if ( needed ) {
				System.gc();
				Thread.sleep( 500 );
			}
		}
		catch ( InterruptedException e ) {
		}
	}

	/**
	 * Push a new screen, over <tt>currentScreen</tt>.
	 * 
	 * @param currentScreen The currently active screen. If it is not on the
	 *        stack, the new screen becomes the next screen.
	 * @param nextScreen The newly created screen.
	 * @param showAbove If true, the screens below the new one are dropped
	 *        from the stack.
	 */
	public final void pushScreen( Widget currentScreen, Widget nextScreen,
			boolean showAbove )
	{
		synchronized ( this.screenStack ) {
			nextScreen.owner = this;

			// The old pending screen goes onto the stack and the new one becomes pending;
			// showAbove then empties the stack, leaving nothing to go back to.
			if ( currentScreen == null || currentScreen == this.nextScreen ) {
				if ( this.nextScreen != null ) {
					this.screenStack.push( this.nextScreen );
				}

				this.nextScreen = nextScreen;

				if ( showAbove ) {
					this.screenStack.removeAllElements();
				}
			}
			else {
				// Closes ancestor Widgets
				int i = 0;

				// With currentScreen at index 2, the new screen goes in at 3; showAbove then
				// removes index 0 three times, dropping currentScreen and all below it, so the new
				// screen ends at index 0. The pending screen stays as it was.
				if ( ( i = this.screenStack.indexOf( currentScreen ) ) >= 0 ) {
					this.screenStack.insertElementAt( nextScreen, i + 1 );

					while ( showAbove ) {
						if ( i-- >= 0 ) {
							this.screenStack.removeElementAt( 0 );
						}
						else {
							break;
						}
					}
				}
				else {
					if ( this.nextScreen != null ) {
						this.screenStack.push( this.nextScreen );
					}

					this.nextScreen = nextScreen;
				}
			}
		}
	}

	/**
	 * Removes a screen from the stack and returns the screen to be displayed
	 * next.
	 */
	public final Widget popScreen( Widget widget )
	{
		synchronized ( this.screenStack ) {
			// Popping the pending screen, or null, makes the top of the stack pending; with an
			// empty stack the pending screen stays. Any other widget is just removed from wherever
			// it sits in the stack.
			if ( widget == this.nextScreen || widget == null ) {
				if ( !this.screenStack.isEmpty() ) {
					this.nextScreen = (Widget)this.screenStack.pop();
				}
			}
			else {
				this.screenStack.removeElement( widget );
			}
		}

		return this.nextScreen;
	}

	/**
	 * Shows the <tt>newScreen</tt> instead of <tt>oldScreen</tt>
	 * 
	 * @param oldScreen Screen to be replaced.
	 * @param newScreen The replacing screen.
	 */
	public final void replaceScreen( Widget oldScreen, Widget newScreen )
	{
		synchronized ( this.screenStack ) {
			newScreen.owner = this;

			// If oldScreen is neither pending nor on the stack, nothing is replaced, though
			// newScreen still gets this owner.
			if ( oldScreen == this.nextScreen ) {
				this.nextScreen = newScreen;
			}
			else {
				int i = this.screenStack.indexOf( oldScreen );

				if ( i >= 0 ) {
					this.screenStack.setElementAt( newScreen, i );
				}
			}
		}
	}

	/**
	 * Removes menus above <tt>backTo</tt>, and returns to the latter.
	 */
	public final void resumeScreen( Widget backTo )
	{
		synchronized ( this.screenStack ) {
			// Drop the last occurrence of backTo and everything above it
			final int i = this.screenStack.lastIndexOf( backTo );

			// setSize drops backTo's last occurrence and everything above it, and backTo becomes
			// pending; if it is not on the stack, nothing changes.
			if ( i > -1 ) {
				this.screenStack.setSize( i );
				this.nextScreen = backTo;
			}
		}
	}

	public final Widget getTopScreen()
	{
		// firstElement is the bottom of the stack, the oldest screen kept.
		return this.screenStack.isEmpty() ? this.screen : (Widget)screenStack.firstElement();
	}

	public final Widget previousScreen( Widget widget )
	{
		int i = 0;

		// The displayed screen's predecessor is the top of the stack; a stacked widget's is the
		// one below it, and index 0 or an absent widget gives null.
		if ( widget == this.screen && !this.screenStack.isEmpty() ) {
			return (Widget)this.screenStack.peek();
		}

		return ( i = this.screenStack.indexOf( widget ) ) > 0 ? (Widget)this.screenStack.elementAt( i - 1 ) : null;
	}

	public final void applyPendingScreen()
	{
		// tick runs before wake so the loop's next pass already sees the new screen.
		if ( this.screen != this.nextScreen && this.nextScreen != null ) {
			this.screen = this.nextScreen;
			this.screen.tick();
			wake();
			this.repaint();
		}
	}

	public static byte[] readRecord( String storeName )
	{
		RecordStore store = null;
		byte[] record = null;

		try {
			// The store is not created if missing; any failure, a missing store included, gives
			// null, and a failed close is ignored.
			store = RecordStore.openRecordStore( storeName, false );
			record = store.getRecord( 1 );
		}
		catch ( RecordStoreNotFoundException e ) {
			// Load failure. Do nothing
			return null;
		}
		catch ( Exception e ) {
			// Load failure. Do nothing
			return null;
		}
		finally {
			try {
				store.closeRecordStore();
			}
			catch ( Exception e ) {
			}
		}

		return record;
	}

	public static void writeRecord( String storeName, byte[] content )
	{
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore( storeName, true );

			// An empty store gets the content as a new record, otherwise record 1 is overwritten;
			// failures are ignored, and the close in finally may run a second time without effect.
			if ( store.getNumRecords() == 0 ) {
				store.addRecord( content, 0, content.length );
			}
			else {
				store.setRecord( 1, content, 0, content.length );
			}

			store.closeRecordStore();
		}
		catch ( Exception ex ) {
			// Save failed
		}
		finally {
			try {
				store.closeRecordStore();
			}
			catch ( Exception e ) {
			}
		}
	}

	/**
	 * Exceptions thrown from onError, onKey and onMenu are caught by their callers here and passed
	 * to logError.
	 */
	public abstract void onError( Widget widget, NetMessage message, Throwable error )
			throws IOException, Exception;

	public abstract void drawScreen( Graphics graphics, Widget widget );

	public abstract void onKey( int action, Widget widget ) throws IOException, Exception;

	public abstract void onMenu( Widget widget, int itemIndex, Object response ) throws IOException;

	public abstract int getFrameDelay( Widget widget );

	public abstract void logError( String location, Widget widget, String title, Throwable error, boolean fatal );
}
