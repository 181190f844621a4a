package net.syralia.edp.common.ts;

/**
 *  Read and Write Break messages.
 * </p>
 **/

public class BreakMessage
{

	/* Bytes 0 through 1 are the break value. */
	private static final int LEVEL_INDEX = 0;
	private static final int LEVEL_LENGTH = 1;
	private static final int PERIOD_INDEX = LEVEL_INDEX + LEVEL_LENGTH;
	private static final int PERIOD_LENGTH = 1;


	/**
	 * The length of a break message.  It is always
	 * this fixed.
	 **/
	public static final int LENGTH = LEVEL_LENGTH + PERIOD_LENGTH;

	/**
	 * Mark value.
	 **/
	private static final byte MARK_VALUE = 0;

	/**
	 * Space value.
	 **/
	private static final byte SPACE_VALUE = 1;



	/**
	 * Hidden constructor.
	 **/
	private BreakMessage()
	{
	}


	/**
	 * Parse a Break message from a byte array.
	 *
	 * @param data has the byte array to read.
	 * @param offset has where to start reading in data.
	 * @throws IllegalArgumentException if the data
	 * array is not long enough (after offset) or if it
	 * contains an invalid level value.
	 **/
	public static Break parseMessage(byte data[],
			int offset)
			throws IllegalArgumentException
	{
		// Check length of data.
		int len = data.length - offset;
		if (len < LENGTH)
		{
			throw new IllegalArgumentException(
					"Data length + offset must be" +
					" at least " + LENGTH + " bytes long." );
		}

		// Create message object.
		Break seg = new Break();

		// Retrieve level.
		byte lvl = data[ offset + LEVEL_INDEX ];
		if ( lvl == MARK_VALUE )
		{
			seg.setLevel( false );
		}
		else if ( lvl == SPACE_VALUE )
		{
			seg.setLevel( true );
		}
		else
		{
			String msg = "Unrecognized level '" + lvl + "'.";
			throw new IllegalArgumentException(msg);
		}

		// Retrieve period.
		byte period = data[ offset + PERIOD_INDEX ];
		seg.setMultiplier(period);

		return seg;
	}


	/**
	 * Write a Break message to a byte array.
	 *
	 * @param msg is the break to write.
	 * @param data has the byte array to write to.
	 * @param offset has where to start writing in data.
	 * @throws IllegalArgumentException if the data
	 * array is not long enough (after offset).
	 **/
	public static void writeMessage( Break msg,
			byte data[],
			int offset )
	{
		// Check length of data.
		int len = data.length - offset;
		if (len < LENGTH)
		{
			throw new IllegalArgumentException(
					"Data length + offset must be" +
					" at least " + LENGTH + " bytes long." );
		}

		// Write level.
		boolean lvl = msg.getLevel();
		if ( lvl == false )
		{
			data[ offset + LEVEL_INDEX ] = MARK_VALUE;
		}
		else if ( lvl == true )
		{
			data[ offset + LEVEL_INDEX ] = SPACE_VALUE;
		}

		// Write period.
		byte period = msg.getMultiplier();
		data[ offset + PERIOD_INDEX ] = period;

	}


}
