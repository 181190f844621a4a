package net.syralia.edp.common.ts;

/**
 * The values of the 10 transparent serial signals, numbered 0 to 9. Subclasses
 * override <code>set</code> to allow only the values of their message.
 **/

public class Signals
{

	/**
	 * The number of signals.
	 **/
	private static final int COUNT = 10;

	private byte[] values = new byte[ COUNT ];


	public Signals()
	{
	}


	/**
	 * Sets the value of one signal.
	 *
	 * @param signal which signal, 0 to 9.
	 * @param value the value.
	 * @throws IllegalArgumentException if the signal is not defined.
	 **/
	public void set( int signal, byte value )
	{
		if ( !isDefined( signal ) )
		{
			throw new IllegalArgumentException( "Undefined signal " + signal + "." );
		}
		values[ signal ] = value;
	}


	/**
	 * Tells whether <code>signal</code> is one of the 10 signals.
	 **/
	public boolean isDefined( int signal )
	{
		return signal >= 0 && signal < COUNT;
	}


	/**
	 * Sets every signal to <code>value</code>, through <code>set</code>.
	 **/
	public void setAll( byte value )
	{
		for ( int i = 0; i < COUNT; i++ )
		{
			set( i, value );
		}
	}

}
