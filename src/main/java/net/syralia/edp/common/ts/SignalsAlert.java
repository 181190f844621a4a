package net.syralia.edp.common.ts;

/**
 * Defines set of signals for the device side to request alerts
 * to display.  Used for displays implementing 2 or more signals for 
 * each of the 10 signals (ie: bell).  Note: displays implementing just 1 
 * signal per signal, should use SignalsAlertMask instead. 
 */
public class SignalsAlert extends Signals
{

    public SignalsAlert()
	{
	    for ( int i = 0; i < 10; i++ )
    		if ( isDefined( i ) )
        		set( i, (byte) 0x10 );
          	else
        		set( i, (byte) 0x11 );
	}
	
	/**
	 * Overrides super class set, to act differently for
	 * alert signals.
	 * @param signal which signal.
	 * @param value valid values are 0, 1, 10h, 11h.
	 * @throws IllegalArgumentException if value is bad.
	 **/
	public void set( int signal, byte value )
	{
	    if ( value == 0x00 || 
	         value == 0x01 || 
	         value == 0x10 || 
	         value == 0x11 )
	    {
	        super.set( signal, value );
	    }
	    else
	    {
	        throw new IllegalArgumentException( "Bad value." );
	    }
	}

}
