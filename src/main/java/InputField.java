import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * <p>
 * A labelled text of a ListMenu
 * </p>
 * 
 * <p>
 * With a maximum length the user edits it in a TextBox; with 0 it is
 * read-only.
 * </p>
 */
public final class InputField implements CommandListener
{
	public final String label;
	public final StringBuffer value;
	public final int maxLength;
	private ScreenCanvas canvas;

	public InputField( String label, String text, int maxLength )
	{
		this.label = label;
		this.value = new StringBuffer( text == null ? "" : text );
		this.maxLength = maxLength;
	}

	public final String getText()
	{
		return this.value.toString();
	}

	/**
	 * Shows the TextBox that edits the text, unless the field is read-only.
	 * 
	 * @return false for a read-only field
	 */
	public final boolean edit( ScreenCanvas canvas )
	{
		// A maxLength of 0 marks a read-only field: no TextBox is shown, and returning false
		// leaves the item to the caller.
		if ( this.maxLength == 0 ) {
			return false;
		}

		// Kept so that commandAction can give the display back to this canvas.
		this.canvas = canvas;
		final TextBox box = new TextBox( this.label, getText(), this.maxLength, TextField.ANY );
		box.addCommand( new Command( "OK", Command.OK, 1 ) );
		box.setCommandListener( this );
		Display.getDisplay( canvas.midlet ).setCurrent( box );
		return true;
	}

	public final void commandAction( Command command, Displayable box )
	{
		// The text is replaced in place, so anyone holding value sees the edit.
		this.value.setLength( 0 );
		this.value.append( ( (TextBox)box ).getString() );
		Display.getDisplay( this.canvas.midlet ).setCurrent( this.canvas );
	}
}
