/*
 * Collects numbered Integer, String and byte[] fields and, from the thread that show starts, posts
 * them as one binary request. It then replaces them with the reply's decoded fields and sets kind,
 * status and command. The session string is static, so every message sends the id taken from the
 * first reply. Afterwards the owner gets the message and any exception through dispatchEvent, and
 * applyPendingScreen runs, both on that thread.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

/**
 * A request to the game server and, once answered, its reply.
 * 
 * show() sends it on a thread of its own, as an HTTP POST to the MIDlet's
 * Server-URL; the reply, or the error, goes back to the screen that made the
 * request through ScreenCanvas.dispatchEvent.
 * 
 * While it is the current screen it shows that it is connecting.
 */
public final class NetMessage extends InfoPanel implements Runnable
{
	/** The session that the first reply gave; "" until then. */
	private static String session = "";

	/**
	 * Written as the first byte of the request; the reply's own first byte lands in kind.
	 */
	public final int type;
	public int kind;
	public int status;
	public int command;
	public boolean locked;

	private final Widget from;
	/**
	 * Holds the request's fields until the reply arrives, then only the reply's; keys go out as
	 * single bytes, so only keys from 0 to 255 keep their value.
	 */
	private final Hashtable fields = new Hashtable();

	public NetMessage( int type, Widget from )
	{
		this( type, from, false );
	}

	public NetMessage( int type, Widget from, boolean locked )
	{
		super( 10, "Conectando..." );
		this.type = type;
		this.from = from;
		this.locked = locked;
		setMaxWidth( 80 );
		layout( 6, 0 );
	}

	public final void reset()
	{
		this.locked = false;
	}

	public final void putInt( int key, int value )
	{
		this.fields.put( new Integer( key ), new Integer( value ) );
	}

	public final void putString( int key, String value )
	{
		this.fields.put( new Integer( key ), value );
	}

	public final void putBytes( int key, byte[] value )
	{
		this.fields.put( new Integer( key ), value );
	}

	public final int getInt( int key, int defaultValue )
	{
		final Object value = this.fields.get( new Integer( key ) );
		// An absent key gives the default; a key holding a String or bytes throws
		// ClassCastException.
		return value == null ? defaultValue : ( (Integer)value ).intValue();
	}

	public final String getString( int key )
	{
		return (String)this.fields.get( new Integer( key ) );
	}

	public final byte[] getBytes( int key )
	{
		return (byte[])this.fields.get( new Integer( key ) );
	}

	public final Vector getVector( int key )
	{
		return (Vector)this.fields.get( new Integer( key ) );
	}

	public final void show()
	{
		new Thread( this ).start();
	}

	public final void run()
	{
		Throwable error = null;

		try {
			exchange();
		}
		catch ( Exception e ) {
			// Any Exception is caught, not only IOException, so a bad tag or a negative byte count
			// still reaches dispatchEvent; a null error means success.
			error = e;
		}

		this.owner.dispatchEvent( this.from, this, error );
		this.owner.applyPendingScreen();
	}

	private void exchange() throws IOException
	{
		final HttpConnection connection = (HttpConnection)Connector.open( this.owner.midlet.getAppProperty( "Server-URL" ) );

		try {
			connection.setRequestMethod( HttpConnection.POST );
			connection.setRequestProperty( "Content-Type", "application/octet-stream" );

			final DataOutputStream out = connection.openDataOutputStream();
			out.writeByte( this.type );
			out.writeUTF( session );
			// The count and each key take one byte; fields follow Hashtable enumeration order, not
			// the order of the put calls.
			out.writeByte( this.fields.size() );

			for ( Enumeration keys = this.fields.keys(); keys.hasMoreElements(); ) {
				final Integer key = (Integer)keys.nextElement();
				out.writeByte( key.intValue() );
				writeValue( out, this.fields.get( key ) );
			}

			// The body must be complete before getResponseCode, which sends the request and waits
			// for the answer.
			out.close();

			if ( connection.getResponseCode() != HttpConnection.HTTP_OK ) {
				throw new IOException( "HTTP " + connection.getResponseCode() );
			}

			final DataInputStream in = connection.openDataInputStream();

			try {
				this.kind = in.readUnsignedByte();
				final String id = in.readUTF();

				// Only an empty session adopts the reply's id, so later ids are ignored; an empty
				// first id leaves the next reply to try again.
				if ( session.length() == 0 ) {
					session = id;
				}

				this.status = in.readUnsignedByte();
				this.command = in.readUnsignedByte();
				// Cleared so the getters see only reply fields, of which up to 255 follow.
				this.fields.clear();

				for ( int n = in.readUnsignedByte(); n > 0; --n ) {
					final int key = in.readUnsignedByte();
					this.fields.put( new Integer( key ), readValue( in ) );
				}
			}
			finally {
				in.close();
			}
		}
		finally {
			connection.close();
		}
	}

	private static void writeValue( DataOutputStream out, Object value ) throws IOException
	{
		if ( value instanceof Integer ) {
			out.writeByte( 'I' );
			out.writeInt( ( (Integer)value ).intValue() );
		}
		else if ( value instanceof String ) {
			out.writeByte( 'S' );
			out.writeUTF( (String)value );
		}
		else {
			// Anything that is neither Integer nor String is taken as bytes, which holds for every
			// value the three put methods store.
			final byte[] bytes = (byte[])value;
			out.writeByte( 'B' );
			out.writeInt( bytes.length );
			out.write( bytes );
		}
	}

	private static Object readValue( DataInputStream in ) throws IOException
	{
		switch ( in.readByte() ) {
			case 'I':
				return new Integer( in.readInt() );

			case 'S':
				return in.readUTF();

			case 'B': {
				final byte[] bytes = new byte[in.readInt()];
				in.readFully( bytes );
				return bytes;
			}

			case 'V': {
				final Vector values = new Vector();

				// The count is a signed short, so a negative one yields an empty Vector; elements
				// may be nested vectors.
				for ( int n = in.readShort(); n > 0; --n ) {
					values.addElement( readValue( in ) );
				}

				return values;
			}

			case 'F':
				// A zero maximum length makes the entry read-only, so its edit returns false.
				return new InputField( in.readUTF(), in.readUTF(), 0 );

			default:
				throw new IOException( "Bad value tag" );
		}
	}

	public final void render( Graphics g, boolean focused )
	{
		paint( g );
		g.setColor( 0xFEFFB3 );
		g.fillRect( originX, this.originY, this.textWidth, this.bodyHeight );
	}
}
