package net.syralia.edp.common.ts;

/**
 *  Defines set of signals for use in Write Signals Request
 * </p>
 **/

public class SignalsWriteRequest extends Signals
{
	
	public SignalsWriteRequest()
	{
		setAll( (byte) 0x20 );
	}

    /**
	 * Overrides super class set, to act differently for
	 * write request signals.
	 * @param signal which signal.
	 * @param value valid values are 0, 1, 20h
	 * @throws IllegalArgumentException if value is bad.
	 **/
	public void set( int signal, byte value )
	{
	    if ( value == 0x20 ||
	         value == 0x00 || 
	         value == 0x01 )
	    {
	        super.set( signal, value );
	    }
	    else
	    {
	        throw new IllegalArgumentException( "Bad value." );
	    }
	}
	

}
