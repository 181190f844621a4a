package net.syralia.edp.server;

import java.io.ByteArrayOutputStream;

import net.syralia.edp.common.fs.FSLockFileSystemResponse;
import net.syralia.edp.common.fs.FSMessage;
import net.syralia.edp.common.fs.FSReadFileSystemBlockResponse;
import net.syralia.edp.common.fs.FSReadFileSystemImageComplete;
import net.syralia.edp.common.fs.FSUnlockFileSystemResponse;
import net.syralia.edp.common.fs.FSWriteFileSystemBlockResponse;
import net.syralia.edp.common.message.AbstractIncomingMessageEnd;
import net.syralia.edp.common.message.Message;
import net.syralia.edp.common.message.MessageImpl;
import net.syralia.edp.common.message.OutgoingMessageReceiver;
import net.syralia.protocol.common.DeviceIdentifier;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.log.Log;

/**
 * <code>Configuration</code> implements the facility support for the
 * transferring of the configuration file system image to
 * an Embr device.
 **/

public class Configuration
		extends AbstractIncomingMessageEnd
		implements Facility
{

	private static final int OPCODE_INDEX = 0;
	private static final int OPCODE_LENGTH = 1;
	private static final int OFFSET_LENGTH = 4;

	private static final String PROP_CHUNKSIZE =
	        "config.download.chunksize";

	//for debugging purposes
	private static final int LEN = 32;

	//turn debugging on and off
	private static final boolean DEBUG = false;

	private static final int DEF_CHUNKSIZE = 512;

	public static final int STATUS_UNKNOWN  = -1;
	public static final int STATUS_SUCCEEDED	= 0;
	public static final int STATUS_ALREADY_LOCKED = 2;
	public static final int STATUS_WRITE_IN_PROGRESS	= 10;
	public static final int STATUS_LOCK_FAILED	= 11;
	public static final int STATUS_UNLOCK_FAILED	= 12;
	public static final int STATUS_WRITE_BLOCK_FAILED	= 13;
	public static final int STATUS_READ_BLOCK_FAILED	= 14;
	public static final int STATUS_READ_IN_PROGRESS = 15;


	//
	// instance variables
	//
	private int	status;
	private byte[] image = null;
	private int offset;
	private int sendSize;
	private int chunkSize;
	private ByteArrayOutputStream baos;
	private FacilityMessageListener messageListener;
	private DeviceIdentifier deviceID;


	/**
	 * Default constructor.
	 **/
	public Configuration()
	{
		this( null );
	}


	/**
	 * Constructs a new facility.
	 *
	 * @param omr is the system that can receive the message.
	 **/
	public Configuration( OutgoingMessageReceiver omr)
	{

		super( omr );
		setMessageListener( null );
		offset = 0;
		setChunkSize();
		setStatus( STATUS_UNKNOWN );

	}


	/**
	 * Sets the device id of the displays this facility
	 * talks to.
	 *
	 * @param value is the device id.
	 **/
	public void setDeviceID( DeviceIdentifier value )
	{
		deviceID = value;
	}


	/**
	 * Retrieves the device ID for this device.
	 **/
	public DeviceIdentifier getDeviceID()
	{
		return deviceID;
	}


	/**
	 * Asks the remote device to store the given configuration
	 * <code>image</code>.  Note that any settings already
	 * on the device in the same image will be overwritten, so
	 * further post-mortem analysis by the caller may be necessary.
	 *
	 * @param image is a byte array containing the Embr configuration
	 * file system image.
	 **/
	public void writeFileSystem( byte[] image )
	{
		this.image = image;
		offset = 0;
		sendLockRequest();
		setStatus( STATUS_WRITE_IN_PROGRESS );
	}


	/**
	 * Asks the remote device to send it's configuration file system to
	 * the caller.
	 **/
	public void readFileSystem()
	{
		debug( "In readFileSystem()" );

		image = null;
		offset = 0;
		baos = new ByteArrayOutputStream();
		sendReadImageRequest();
		setStatus( STATUS_READ_IN_PROGRESS );
	}


	/**
	 * Returns the last status.
	 **/
	public int getStatus()
	{
		return status;
	}

	/**
	 * Returns the downloaded image, if any
	 **/
	public byte[] getImage()
	{
		return image;
	}

	/**
	 * Implements the facility interface.
	 *
	 * @param fml is the listener for message events.
	 **/
	public void setMessageListener( FacilityMessageListener fml )
	{
		// If the message listener is not set, create a dummy one.
		if (fml != null)
		{
			messageListener = fml;
		}
		else
		{
			messageListener =
			        new FacilityMessageListener()
			{
				public void messageReceived(Facility f)
				{
				}
			};
		}

	}


	/**
	 * Implements the incoming message end interface.
	 *
	 * @param msg is the original message that was received.
	 **/
	public synchronized void processIncomingMessage( Message msg )
	{

		FSMessage message = null;

		// Get the data array.
		byte[] data = msg.getData();

		// Parse the data received.
		try
		{
			message = FSMessage.create( data );
		}

		// Catch errors.
		catch (Exception e)
		{
			Log.log(
					this,
			        "Error while processing FileSystem message from device " +
			        deviceID.toString() + " : " + e.getMessage(),
			        4,
			        8708 );
			return;
		}

		// Handle message based on the opcode.
		switch ( data[ OPCODE_INDEX ] )
		{

			case 1 :
				processReadBlockResponse(
				        (FSReadFileSystemBlockResponse) message );
				break;

			case 2 :
				processReadCompleteResponse(
				        (FSReadFileSystemImageComplete) message );
				break;

			case 6 :
				processWriteBlockResponse(
				        (FSWriteFileSystemBlockResponse) message );
				break;

			case 4 :
				processLockResponse( (FSLockFileSystemResponse) message );
				break;

			case 8 :
				processUnlockResponse( (FSUnlockFileSystemResponse) message );
				break;

			default:
				logInvalidOpcode( data[ OPCODE_INDEX ] );
				break;
		}

	}


	/**
	 * Implements the report interface.
	 *
	 * @return false -- configuration file system interactions
	 * are specifically available in the Single Processor Schema.
	 **/
	public boolean isMPschema()
	{
		return false;
	}


	//
	// package private methods
	//

	private void setChunkSize()
	{
		//get chunk size
		chunkSize =  DEF_CHUNKSIZE;

		String tmp = System.getProperty( PROP_CHUNKSIZE );

		if ( tmp != null )
		{
			try
			{
				chunkSize = Integer.parseInt( tmp );
			}
			catch (NumberFormatException nfe)
			{
				//intentionally do nothing
			}
		}
	}


	private void processLockResponse(
	        FSLockFileSystemResponse m )
	{
		debug("LockResponse");

		if (m.getStatus() == STATUS_SUCCEEDED ||
		        m.getStatus() == STATUS_ALREADY_LOCKED )
		{
			sendWriteBlockRequest();
		}
		else
		{
			setStatus( STATUS_LOCK_FAILED );
			logFailure();
		}
	}


	private void processUnlockResponse(
	        FSUnlockFileSystemResponse m )
	{
		debug( "UnlockResponse" );
		if (m.getStatus() == STATUS_SUCCEEDED )
		{
			//if all went smoothly, the write has succeeded
			if ( status == STATUS_WRITE_IN_PROGRESS )
			{
				setStatus( STATUS_SUCCEEDED );
			}
		}
		else
		{
			setStatus( STATUS_UNLOCK_FAILED );
			logFailure();
		}
	}


	private void processWriteBlockResponse(
	        FSWriteFileSystemBlockResponse m )
	{
		debug( "WriteBlockResponse" );
		if (m.getStatus() == STATUS_SUCCEEDED )
		{
			sendWriteBlockRequest();
		}
		else
		{
			setStatus(  STATUS_WRITE_BLOCK_FAILED );
			logFailure();
		}
	}

	private void processReadBlockResponse(
	        FSReadFileSystemBlockResponse m )
	{
		debug( "ReadBlockResponse" );

		if ( m.getStatus() == STATUS_SUCCEEDED )
		{
			byte[] bytes = m.getData();

			try
			{
				debug( "ReadBlockResponse - offset = " + m.getOffset() +
				       ", length = " + bytes.length + ", data = \n", bytes );
				// append to output buffer
				copyChunk( bytes, m.getOffset() );
			}

			catch (Exception e)
			{
				debug( "ReadBlockResponse failed - " + e.getMessage() );
				e.printStackTrace();
				setStatus( STATUS_READ_BLOCK_FAILED );
				logFailure();
			}
		}
		else
		{
			debug( "ReadBlockResponse failed" );
			setStatus(  STATUS_READ_BLOCK_FAILED );
			logFailure();
		}
	}

	private void processReadCompleteResponse(
	        FSReadFileSystemImageComplete m )
	{
		if ( status == STATUS_READ_IN_PROGRESS )
		{
			// image is the complete download
			image = baos.toByteArray();
			offset = image.length;
			setStatus( STATUS_SUCCEEDED );
		}
	}

	private void logSuccess()
	{
		Log.log(
		        this,
		        "Configuration download to : " + deviceID.toString()
		        + " successful.",
		        2,
		        8708 );
	}


	private void logFailure()
	{
		Log.log(
		        this,
		        "Configuration download to : " + deviceID.toString() +
		        " failed - status = " + status,
		        8,
		        8708 );
	}

	private void sendWriteBlockRequest()
	{

		byte[] data;

		if (! done())
		{

			data = getData();

			byte[] bytes = new byte[ OPCODE_LENGTH + OFFSET_LENGTH +
			                         data.length ];

			// opcode: write block request
			bytes[ 0 ] = 5;

			ByteUtil.setMultiByte(
			        bytes, OPCODE_LENGTH, OFFSET_LENGTH, offset );

			System.arraycopy(
			        data, 0, bytes, OPCODE_LENGTH +
			        OFFSET_LENGTH, data.length );

			debug( "Sending WriteBlockRequest", bytes );
			write( bytes );

			offset += sendSize;
			debug( "offset = " + offset + " sendSize = " + sendSize );

		}
		else
		{
			sendUnlockRequest();
		}
	}

	//reads chunkSize bytes if they   exist, or fewer if they don't
	private byte[] getData()
	{

		//figure out how much to read
		sendSize = chunkSize;

		if (chunkSize + offset > image.length )
		{
			sendSize = image.length - offset;
		}

		//now do the read
		byte[] data = new byte[sendSize];

		System.arraycopy( image, offset, data, 0, sendSize );

		return data;
	}

	private void copyChunk( byte[] bytes, int offset )
	{
		debug( "copyChunk: offset = " + offset + ", buffer size = " + baos.size() );

		if ( baos.size() == offset )
		{
			// copy entire block to buffer
			baos.write( bytes, 0, bytes.length );
		}
		else if ( baos.size() < offset )
		{
			// fill un-used blocks with 0x00
			int length = offset - baos.size();
			byte[] new_bytes = new byte[ length ];
			for ( int i = 0; i < length; i++)
			{
				new_bytes[ i ] = 0x00;
			}

			baos.write( new_bytes, 0, new_bytes.length );
			baos.write( bytes, 0, bytes.length );
		}
		else
		{
			// throw an exception
			throw new IllegalArgumentException( "Invalid offset received" );
		}
	}

	private void sendLockRequest()
	{
		// send the lock request
		byte [] bytes = new byte[ 1 ];
		bytes[ 0 ] = 3;
		debug( "SendLockRequest", bytes );
		write( bytes );
	}

	private void sendUnlockRequest()
	{
		byte[] bytes = new byte[ 1 ];
		// send unlock request
		bytes[ 0 ] = 7;
		debug( "SendUnlockRequest", bytes );
		write( bytes );
	}

	private void sendReadImageRequest()
	{
		byte[] bytes = new byte[ 1 ];
		// send read image request
		bytes[ 0 ] = 0;
		debug( "SendReadImageRequest", bytes );
		write( bytes );
	}

	private void setStatus( int status )
	{
		this.status = status;
		notifyMessageListener();
	}


	private void notifyMessageListener()
	{
		debug( "Configuration facility notify listener" );
		messageListener.messageReceived( this );
	}


	private void logInvalidOpcode( int opcode )
	{

		Log.log(
		        this,
		        "Configuration download to : " + deviceID.toString()
		        + " received an invalid opcode: " + opcode,
		        4,
		        8708 );
	}

	private synchronized void write( byte[] bytes )
	{
		sendOutgoingMessage( new MessageImpl( bytes ) );
	}


	private boolean done()
	{
		return ((offset >= image.length) ? true : false);
	}


	private void debug( String str )
	{
		debug( str, null );
	}

	private void debug( String str, byte[] bytes )
	{

		if ( DEBUG )
		{
			if ( bytes != null )
			{
				str += ( createHex( bytes ) ).toString();
			}

			System.out.println("Configration.java: message - " + str );
		}
	}

	private StringBuilder createHex( byte[] bytes )
	{
		StringBuilder str = new StringBuilder();
		int len = bytes.length > LEN ? LEN : bytes.length;

		for ( int i = 0; i < len; i++)
		{
			str.append( getHex( bytes[ i ] ) + " " );
		}
		return str;
	}


	private String getHex( int value )
	{
		String str = Integer.toHexString( value );

		if ( str.length() < 2 )
		{
			str = "0" + str;
		}
		if ( str.length() > 2 )
		{
			str =  str.substring( str.length() - 2 );
		}

		return str.toUpperCase();
	}

}
