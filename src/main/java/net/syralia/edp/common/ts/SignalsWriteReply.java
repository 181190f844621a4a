package net.syralia.edp.common.ts;

/**
 *  Defines set of reportable signals for use in Write Signals Reply
 * </p>
 **/

public class SignalsWriteReply extends Signals
{
	
	public SignalsWriteReply()
	{
		setAll( (byte) 0x20 );
	}

    /**
	 * Overrides super class set, to act differently for
	 * write reply signals.
	 * @param signal which signal.
	 * @param value valid values are 20h, 30h, 10h, 11h, 31h, 32h.
	 * @throws IllegalArgumentException if value is bad.
	 **/
	public void set( int signal, byte value )
	{
	    if ( value == 0x20 ||
	         value == 0x30 ||
		 value == 0x10 || 
	         value == 0x11 || 
	         value == 0x31 || 
	         value == 0x32 )
	    {
	        super.set( signal, value );
	    }
	    else
	    {
	        throw new IllegalArgumentException( "Bad value." );
	    }
	}

}
