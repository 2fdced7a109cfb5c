import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * <p>
 * Event box with user options
 * </p>
 * 
 * <p>
 * The user can scroll (sometimes) and activate only one option at a time
 * </p>
 * 
 * <p>
 * The text can contain some simple attributes.
 * </p>
 */
public final class DialogBox extends InfoPanel
{
	private static final int DEFAULT_MAX_WIDTH = 110;
	private static final int DEFAULT_MAX_HEIGHT = 110;

	// widget state
	private final Vector lines = new Vector();
	public final String text;
	private final String[] options;
	private final int optionsWidth;
	private int optionsScroll;
	private boolean blinkState;
	private final long expireTime;

	// text measurement state
	private final int maxLineWidth;
	private int color = 0x000000;
	private char alignment = '\u0001';
	private Font font = Widget.font;
	private int fontCode = -1;
	private boolean separatorPending;
	private int[] currentLine = new int[]{ 0, alignment, 0 };
	private int totalHeight;

	public int selectedOption;
	public boolean disabled;

	public DialogBox( int type, String title, String text )
	{
		this( type, title, text, null );
	}

	public DialogBox( int type, String title, String text, String[] options )
	{
		this( type, title, text, options, Integer.MAX_VALUE );
	}

	/**
	 * Create a box with options and some info text
	 */
	public DialogBox( int type, String title, String text, String[] options, int duration )
	{
		this( type, DEFAULT_MAX_WIDTH, DEFAULT_MAX_HEIGHT, title, text, options, duration );
	}

	private DialogBox( int type, int maxWidth, int maxHeight, String title, String text, String[] options, int duration )
	{
		super( type, title );
		setMaxWidth( maxWidth );
		this.expireTime = System.currentTimeMillis() + duration;
		this.text = text;
		this.options = options;
		this.maxLineWidth = maxWidth - 6 - 2;
		this.setMaxWidth( maxWidth );
		int maxBodyHeight = Math.min( 128 - this.headerHeight - this.footerHeight - 2, maxHeight );

		int from = 0;
		int i = 0;

		for ( ; i < this.text.length(); ) {
			switch ( this.text.charAt( i++ ) ) {
				case '\u0001': {
					layoutText( from, i - 1 );
					from = i;
					this.alignment = '\u0001';
					break;
				}

				case '\u0003': {
					layoutText( from, i - 1 );
					from = i;
					this.alignment = '\u0003';
					break;
				}

				case '\u0002': {
					layoutText( from, i - 1 );
					from = i;
					this.alignment = '\u0002';
					break;
				}

				case '\n': {
					layoutText( from, i - 1 );
					from = i;
					endLine();
					break;
				}

				case '\f': {
					layoutText( from, i - 1 );
					from = i;

					if ( this.currentLine.length > 3 ) {
						endLine();
					}

					this.lines.addElement( new int[] { 0, 12, 5 } );
					break;
				}

				case '\u000B': {
					layoutText( from, i - 1 );

					if ( 21 + this.currentLine[0] > this.maxLineWidth ) {
						endLine(); 
					}

					addSpan( 21, 20, -11, this.text.charAt( i ) );
					++i;
					from = i;
					break;
				}

				case '\u0004': {
					layoutText( from, i - 1 );
					from = i;
					addSpan( 0, 0, 0, 0 ); // placeholder for the separator
					separatorPending = true;
					break;
				}

				case '\t': {
					layoutText( from, i - 1 );
					this.fontCode = this.text.charAt( i );
					this.font = Font.getFont( this.fontCode & 0x60, this.fontCode & 7,
							this.fontCode & 0x18 );
					from = ++i;
					break;
				}

				case '\u0006': {
					layoutText( from, i - 1 );
					this.color = ( 0xff & this.text.charAt( i ) ) << 16 | ( 0xff & this.text.charAt( i + 1 ) ) << 8 | 0xff & this.text.charAt( i + 2 );
					i += 3;
					from = i;
					break;
				}

				case '\u0007': {
					layoutText( from, i - 1 );
					from = i;
					this.color = 0x000000;
					break;
				}
			}
		}

		layoutText( from, i );
		endLine();

		int maxW = 0, frameH = 0;

		for ( int l = 0; l < lines.size(); ++l ) {
			final int[] span = (int[])lines.elementAt( l );
			this.totalHeight += span[2];
			maxW = Math.max( maxW, span[0] );

			if ( this.totalHeight <= maxBodyHeight ) {
				frameH = this.totalHeight;
			}
		}

		frameH = Math.min( this.totalHeight, frameH );
		// Body with padding, and the options footer
		layout( frameH + 4, options == null ? 0 : Widget.fontHeight + 4 );

		if ( options != null ) {
			int w = options.length * 6;

			for ( int k = 0; k < options.length; ++k ) {
				w += Widget.font.stringWidth( options[k] );
			}

			this.optionsWidth = w;
			super.nearestDistance = 100;
		}
		else {
			this.optionsWidth = 0;
			super.nearestDistance = duration;
		}

		setMaxWidth( Math.max( maxW + ( this.bodyHeight - 2 < this.totalHeight ? 8 : 2 ), Math.min( this.optionsWidth, this.textWidth ) ) );
	}

	private void layoutText( int from, int to )
	{
		if ( from == to ) {
			return;
		}

		int wordWidth;
		int w = 0;
		int wordEnd = from;

		while ( w <= this.maxLineWidth - this.currentLine[0] && wordEnd < to ) {
			final int wordStart = wordEnd;

			char chr;

			while ( wordEnd < to ) {
				chr = this.text.charAt( wordEnd++ );

				if ( chr == ' ' || chr == '-' ) {
					break;
				}
			}

			wordWidth = this.font.substringWidth( this.text, wordStart, wordEnd - wordStart );

			if ( w + wordWidth > this.maxLineWidth - this.currentLine[0] ) {
				// Line overflow

				// Split a word that does not fit on an empty line
				if ( from == wordStart && this.currentLine.length == 3 ) {
					w += wordWidth;

					while ( w > this.maxLineWidth - this.currentLine[0] ) {
						chr = this.text.charAt( --wordEnd );
						w -= this.font.charWidth( chr );
					}
				}
				else {
					wordEnd = wordStart;
				}

				if ( w > 0 ) {
					addSpan( w, Widget.fontHeight, from, wordEnd - from );
				}

				endLine();
				w = 0;
				from = wordEnd;
			}
			else {
				w += wordWidth;
			}
		}

		addSpan( w, Widget.fontHeight, from, wordEnd - from );
	}

	private void addSpan( int w, int h, int fromIdx, int size )
	{
		final int[] span = new int[this.currentLine.length + 5];
		System.arraycopy( this.currentLine, 0, span, 0, this.currentLine.length );
		span[this.currentLine.length + 0] = w;
		span[this.currentLine.length + 1] = this.fontCode;
		span[this.currentLine.length + 2] = this.color;
		span[this.currentLine.length + 3] = fromIdx;
		span[this.currentLine.length + 4] = size;
		span[0] += span[this.currentLine.length + 0];
		span[1] = this.alignment;
		span[2] = Math.max( span[2], h );
		this.currentLine = span;
	}

	private void endLine()
	{
		if ( this.separatorPending ) {
			this.separatorPending = false;

			for ( int i = 3; i < this.currentLine.length; i += 5 ) {
				if ( this.currentLine[i + 0] == 0 ) {
					this.currentLine[i + 0] = this.maxLineWidth - this.currentLine[0];
					this.currentLine[0] = this.maxLineWidth;
					this.currentLine[i + 2] = 0x606060;
					break;
				}
			}
		}

		this.lines.addElement( this.currentLine );
		this.currentLine = new int[] { 0, this.alignment, Widget.fontHeight };
	}

	private int scrollOffset;

	public final void render( Graphics g, boolean focused )
	{
		paint( g );

		// Background
		g.setColor( 0xFEFFB3 );
		g.fillRect( originX, this.originY, this.textWidth, this.bodyHeight );

		// Draw scroll bar
		if ( this.bodyHeight - 2 < this.totalHeight ) {
			Widget.drawScrollbar( g, originX + this.textWidth - 6, this.originY + 1, this.bodyHeight - 2,
					this.scrollOffset * 10, this.bodyHeight - 2, this.totalHeight, 0, 0 );
		}

		// Draw text and images
		int lastFont = -1;
		int y = Math.max( -this.scrollOffset * 10 + 1, -this.totalHeight + this.bodyHeight - 1 );
		final int textX = originX + 1;
		g.setClip( originX + 1, this.originY + 1, this.textWidth - 2, this.bodyHeight - 2 );

		for ( int l = 0; l < this.lines.size() && y <= this.bodyHeight; ++l ) {
			final int[] span = (int[])this.lines.elementAt( l );

			if ( y + span[2] > 0 ) {
				int x = textX;

				switch ( span[1] ) {
					case 1: {
						break;
					}

					case 2: {
						x = originX + this.textWidth - 7 - span[0];
						break;
					}

					case 3: {
						x += ( this.textWidth - 7 - span[0] ) >> 1;
						break;
					}

					case 12: {
						g.drawLine( originX + 5, this.originY + 2 + y, originX + this.textWidth - ( this.bodyHeight - 2 < this.totalHeight ? 12 : 6 ), this.originY + 2 + y );
						break;
					}
				}

				for ( int sp = 3; sp < span.length; sp += 5 ) {
					if ( span[sp + 3] == -11 ) {
						InfoPanel.loadResources();
						final int iconIndex = span[sp + 4] << 3;
						final byte iconWidth = InfoPanel.ammoData[iconIndex + 0];
						final byte iconHeight = InfoPanel.ammoData[iconIndex + 1];
						Widget.drawRegionSafe( g, InfoPanel.ammoImage,
							InfoPanel.ammoData[iconIndex + 2] << 8 | InfoPanel.ammoData[iconIndex + 3] & 0xff,
							InfoPanel.ammoData[iconIndex + 4] << 8 | InfoPanel.ammoData[iconIndex + 5] & 0xff,
							iconWidth, iconHeight, 0,
							x + ( 20 - iconWidth >> 1 ), this.originY + y + ( 20 - iconHeight >> 1 ), Graphics.TOP | Graphics.LEFT );
					}
					else {
						g.setColor( span[sp + 2] );

						// Line separator
						if ( span[sp + 4] == 0 ) {
							int baseline;

							if ( ( baseline = g.getFont().getBaselinePosition() ) < 4 ) {
								baseline = Widget.fontHeight - 2;
							}

							final int lineY = this.originY + y + baseline - 1;
							g.setStrokeStyle( Graphics.DOTTED );
							g.drawLine( x, lineY, x + span[sp + 0] - 2, lineY );
							g.setStrokeStyle( Graphics.SOLID );
							x += span[sp + 0];
							continue;
						}
						else {
							if ( lastFont != span[sp + 1] ) {
								g.setFont( Font.getFont( ( lastFont = span[sp + 1] ) & 0x60, lastFont & 7, lastFont & 0x18 ) );
							}

							g.drawSubstring( this.text, span[sp + 3], span[sp + 4],
									x, this.originY + y + ( span[2] - g.getFont().getHeight() >> 1 ),
									Graphics.TOP | Graphics.LEFT );
						}
					}

					x += span[sp + 0];
				}
			}

			y += span[2];
		}

		if ( this.options != null ) {
			g.setClip( originX, this.originY + this.bodyHeight + 1, this.textWidth, this.footerHeight - 1 );
			g.setColor( 0xFFC0C0 );
			g.fillRect( originX, this.originY + this.bodyHeight, this.textWidth, this.footerHeight );
			g.setFont( Widget.font );
			g.setClip( originX + 1, this.originY + this.bodyHeight, this.textWidth - 2, this.footerHeight );

			int x;

			if ( this.optionsWidth < this.textWidth ) {
				x = originX + ( ( this.textWidth - this.optionsWidth ) >> 1 );
			}
			else if ( this.selectedOption != 0 ) {
				int left = 0;

				for ( int i = 0; i < this.selectedOption; ++i ) {
					left += Widget.font.stringWidth( this.options[i] ) + 4;
				}

				if ( this.optionsScroll + left < 10 ) {
					this.optionsScroll = 12 - left;
				}
				else if ( this.optionsScroll + left
						+ Widget.font.stringWidth( this.options[this.selectedOption] ) > this.textWidth - 10 ) {
					this.optionsScroll = this.textWidth - 12 - left - Widget.font.stringWidth( this.options[this.selectedOption] );
				}

				x = originX + 3 + this.optionsScroll;
			}
			else {
				x = originX + 3;
			}

			for ( int i = 0; i < this.options.length; ++i ) {
				final int optionWidth = Widget.font.stringWidth( this.options[i] ) + 1;
				int color = 0, lfColor = 0, rbColor = 0;

				if ( this.selectedOption == i ) {
					color = 0xF7CE00;
					blinkState = !blinkState;
					lfColor = rbColor = blinkState && focused ? 0xffffff : 0;
				}
				else {
					color = 0xC19000;
					lfColor = 0xEAAF00;
					rbColor = 0x8D6A00;
				}

				// Background
				g.setColor( color );
				g.fillRect( x - 1, this.originY + this.bodyHeight + 3, optionWidth, Widget.fontHeight );

				// Border
				g.setColor( lfColor );
				g.drawLine( x - 2, this.originY + this.bodyHeight + 2, x + optionWidth - 1, this.originY + this.bodyHeight + 2 );
				g.drawLine( x - 2, this.originY + this.bodyHeight + 2, x - 2, this.originY + this.bodyHeight + this.footerHeight - 2 );
				g.setColor( rbColor );
				g.drawLine( x - 2, this.originY + this.bodyHeight + this.footerHeight - 2, x + optionWidth - 1, this.originY + this.bodyHeight + this.footerHeight - 2 );
				g.drawLine( x + optionWidth - 1, this.originY + this.bodyHeight + 2, x + optionWidth - 1, this.originY + this.bodyHeight + this.footerHeight - 2 );

				// Text
				g.setColor( 0 );
				g.drawString( this.options[i], x, this.originY + this.bodyHeight + 3,
						Graphics.TOP | Graphics.LEFT );

				x += optionWidth + 3;
			}
		}
	}

	public final void update()
	{
		if ( this.expireTime < time ) {
			owner.popScreen( this );
			owner.applyPendingScreen();
		}

		repaint(); // For blinking option button
	}

	public final boolean handleInput( int key, int acao )
	{
		if ( acao == Canvas.UP || acao == Canvas.DOWN ) {
			scrollOffset = Math.max( 0, Math.min( scrollOffset + ( acao == Canvas.UP ? -1 : 1 ),
				( this.totalHeight - this.bodyHeight + 1 + 10 ) / 10 ) );
		}
		else if ( options != null && ( acao == Canvas.LEFT || acao == Canvas.RIGHT ) ) {
			selectedOption = ( selectedOption + options.length + ( acao == Canvas.RIGHT ? 1 : -1 ) ) % options.length;
		}
		// 3 and 4 are the soft key actions mapped by ScreenCanvas.getGameAction
		else if ( acao == Canvas.FIRE || acao == 3 || acao == 4 ) {
			if ( options == null || acao == 4 ) {
				if ( disabled ) {
					return false;
				}

				owner.popScreen( this );
			}
			else {
				owner.dispatchMenu( this, selectedOption, options[selectedOption] );
			}
		}
		else {
			return false;
		}

		return true;
	}
}
