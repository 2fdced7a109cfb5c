/*
 * Draws a window of labelled rows over a list and moves a wrapping selection with UP and DOWN.
 * FIRE or the left soft key either opens the chosen InputField's editor or reports the choice to
 * the owner's dispatchMenu. The row count fixed at construction bounds what render paints, and top
 * keeps the selection inside that window.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * <p>
 * Menu box with a list of items
 * </p>
 * 
 * <p>
 * An item is a String or an InputField. The user selects one; an editable
 * field is edited, any other item goes to the owner's onMenu.
 * </p>
 */
public final class ListMenu extends InfoPanel
{
	private static final int DEFAULT_MAX_WIDTH = 110;
	private static final int DEFAULT_MAX_HEIGHT = 110;

	public final Vector items;
	private final int visibleItems;
	private int selected;
	private int top;

	public ListMenu( int state, String title, Vector items )
	{
		super( state, title );
		this.items = items;
		// Rows that fit under the header, capped by the item count: with a header of 20 and a font
		// of 15, (110 - 20) / 15 gives 6.
		this.visibleItems = Math.min( items.size(), ( DEFAULT_MAX_HEIGHT - this.headerHeight ) / Widget.fontHeight );
		setMaxWidth( DEFAULT_MAX_WIDTH );
		layout( this.visibleItems * Widget.fontHeight + 2, 0 );
	}

	public final InputField fieldAt( int index )
	{
		return (InputField)this.items.elementAt( index );
	}

	public final void render( Graphics g, boolean focused )
	{
		paint( g );

		// Background
		g.setColor( 0xFEFFB3 );
		g.fillRect( originX, this.originY, this.textWidth, this.bodyHeight );

		final boolean scrolls = this.visibleItems < this.items.size();

		if ( scrolls ) {
			Widget.drawScrollbar( g, originX + this.textWidth - 6, this.originY + 1, this.bodyHeight - 2,
					this.top, this.visibleItems, this.items.size(), 0, 0 );
		}

		// Eight pixels leave room for the six-pixel scrollbar; two are the border alone.
		final int width = this.textWidth - ( scrolls ? 8 : 2 );
		g.setClip( originX + 1, this.originY + 1, width, this.bodyHeight - 2 );

		for ( int i = 0; i < this.visibleItems; ++i ) {
			final int y = this.originY + 1 + i * Widget.fontHeight;
			Object item = this.items.elementAt( this.top + i );

			if ( this.top + i == this.selected ) {
				g.setColor( focused ? 0xF7CE00 : 0xC19000 );
				g.fillRect( originX + 1, y, width, Widget.fontHeight );
			}

			if ( item instanceof InputField ) {
				final InputField field = (InputField)item;
				// Read-only fields show only their label; editable ones add their current text
				// after a colon.
				item = field.maxLength == 0 ? field.label : field.label + ": " + field.getText();
			}

			g.setColor( 0 );
			g.drawString( (String)item, originX + 3, y, Graphics.TOP | Graphics.LEFT );
		}
	}

	public final boolean handleInput( int key, int acao )
	{
		if ( acao == Canvas.UP || acao == Canvas.DOWN ) {
			// Adding the size keeps the sum non-negative, so UP from 0 in five items gives (0 + 5
			// - 1) % 5 = 4; an empty list would divide by zero.
			this.selected = ( this.selected + this.items.size() + ( acao == Canvas.UP ? -1 : 1 ) ) % this.items.size();
			// Keeps the selection in view: with 3 rows, moving to item 4 from top 0 gives
			// max(min(0, 4), 4 - 3 + 1) = 2.
			this.top = Math.max( Math.min( this.top, this.selected ), this.selected - this.visibleItems + 1 );
		}
		// 3 is the left soft key; the right one (4) is left to the owner's onKey
		else if ( acao == Canvas.FIRE || acao == 3 ) {
			final Object item = this.items.elementAt( this.selected );

			// edit returns true only when it opened a TextBox, so read-only fields and plain
			// strings go to dispatchMenu.
			if ( !( item instanceof InputField && ( (InputField)item ).edit( owner ) ) ) {
				owner.dispatchMenu( this, this.selected, item );
			}
		}
		else {
			return false;
		}

		return true;
	}
}
