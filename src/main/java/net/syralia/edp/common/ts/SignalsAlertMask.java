package net.syralia.edp.common.ts;

/**
 * Defines alert masking for use in the host GUI, to 
 * prevent certain alert signals from being sent to the
 * display.  Used for displays implementing just 1 or 2 
 * signals for each of the 10 signals (ie: bell).
 */
public class SignalsAlertMask extends Signals
{
    public SignalsAlertMask()
	{
		setAll( (byte) 0x41 );
	}
	
	/**
	 * Overrides super class set, to act differently for
	 * alert signals.
	 * @param signal which signal.
	 * @param value valid values are 0, 1, 40h, 41h.
	 * @throws IllegalArgumentException if value is bad.
	 **/
	public void set( int signal, byte value )
	{
	    if ( value == 0x00 || 
	         value == 0x01 || 
	         value == 0x40 || 
	         value == 0x41 )
	    {
	        super.set( signal, value );
	    }
	    else
	    {
	        throw new IllegalArgumentException( "Bad value." );
	    }
	}

}
