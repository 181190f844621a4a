package net.syralia.edp.server;

import com.Ostermiller.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.syralia.edp.common.CountersManager;
import net.syralia.edp.common.MDHSequence;
import net.syralia.edp.common.OverloadException;
import net.syralia.edp.common.message.Message;
import net.syralia.edp.common.message.MessageImpl;
import net.syralia.util.PropertiesManager;
import net.syralia.util.io.InputStreamUtil;
import net.syralia.util.log.Log;
import net.syralia.util.log.ThreadLogInfo;
import net.syralia.util.net.httpd.HttpConstants;
import net.syralia.util.net.httpd.HttpRequest;
import net.syralia.util.net.httpd.HttpResponse;
import net.syralia.util.net.httpd.HttpServletItf;

/**
 * Handles the MDH requests (req, close, tx, rx) received by the HTTP server or a servlet engine.
 */
public class MDHServlet implements HttpServletItf, HttpConstants, MDHConstants
{

    //-----------------------------------------------------------------
	// Public constants 
	//-----------------------------------------------------------------	
	public static final String MDH = "MDH";
	public static final String VIA = "Via";
	
	//-----------------------------------------------------------------
	// Protected constants 
	//-----------------------------------------------------------------	
	protected static final int		MIN_WAIT			= 2;
	protected static final int		DEF_WAIT			= 2;
	protected static final boolean	debug				= System.getProperty("mdh.debug", "false").equals("true");
	protected static final int 		SLEEP_FOR_THREAD 	= 200;	// 200 millisecond
	protected static final int		ID_SIZE	= 35;
	protected static final String	RX_THREAD = "SvletRx-";
	protected static final String	TX_THREAD = "SvletTx-";

	//-----------------------------------------------------------------
	// Fields
	//-----------------------------------------------------------------	
	private static MDHServlet instance = null;
	protected int threadNumber = 1;
	
	//-----------------------------------------------------------------
	// Constructors 
	//-----------------------------------------------------------------
	/**
	 * Constructs a servlet objects. PRIVATE! Use singleton instead.
	 */
	private MDHServlet() {
	}
	
	/**
	 * Returns the instance of this servlet. 
	 * 
	 * @return MDHServlet instance. 
	 */
	public static MDHServlet getInstance()
	{
		if (instance == null)
			instance = new MDHServlet();
		return instance;
	}
	
	
	//-----------------------------------------------------------------
	// HttpServletItf members
	//-----------------------------------------------------------------	
	/**
	 *	Processes all the GET request received in the HTTP server and called servlet. 
	 *	We just call the doPost method.
	 * 
	 * @param 	request	HttpRequest HTTP server request.
	 * @param 	response HttpResponse HTTP server response.
	 * @return	true if the connection was handled, false otherwise.
	 */
	public boolean doGet(HttpRequest request, HttpResponse response) {
	
		return doPost(request, response);
	}
	
	/**
	 *	Processes all the POST request received in the HTTP server and called servlet.
	 * 
	 * @param 	request	HttpRequest HTTP server request.
	 * @param 	response HttpResponse HTTP server response.
	 * @return	true if the connection was handled, false otherwise.
	 */
	public boolean doPost(HttpRequest request, HttpResponse response) {
	
		boolean 	connectionHandled	= false;	
				
		String requestUrl = request.getRequestURL().toLowerCase();
		
		try
		{		
			if (requestUrl != null && (requestUrl.indexOf("/sda/servlet/") != -1 || requestUrl.indexOf("/mdh/") != -1))
			{
				
				// extract request type from url
				String requestType = getRequestType(requestUrl);
				
				if (requestType.regionMatches(0, "req", 0, "req".length()))
					initServlet(request, response);
				
				else if (requestType.regionMatches(0, "close", 0, "close".length()))
					closeServlet(request, response);
		    
				else if (requestType.regionMatches(0, "tx", 0, "tx".length()))
					transmitServlet(request, response);
		    
				else if (requestType.regionMatches(0, "rx", 0, "rx".length()))
					receiveServlet(request, response);
				
				else{
					Log.log(this, "Unsupported MDH request type", 4, 25090);
					sendError(response, 415, "Unsupported MDH request type");
				}
				connectionHandled	= true;
			}
		}
		catch (OverloadException ole)
		{
			Log.log(this, "Rejected MDH connection.", 2, 68);
			try
			{
				sendError(response, 501, ole.getMessage());
			}
			catch (IOException e)
			{
				Log.log(this, "IOException sending error status: " + e, 4, 8192);
			}
			connectionHandled	= true;
		}
		catch (IOException e)
		{
			String	text = "IOException while handling POST request: " + e.getMessage();
			Log.log(this, text, 4, 8192);
			try
			{
				sendError(response, 501, text);
			}
			catch (IOException ee)
			{
				Log.log(this, "IOException sending error status: " + ee, 4, 8192);
			}
			connectionHandled	= true;
		}
		
		return connectionHandled;
	}

	//-----------------------------------------------------------------
	// Public methods 
	//-----------------------------------------------------------------
	/**
	 * Initializes an MDH connection. Like init() in HttpServlet.
	 * Creates a server side connection, starts its device protocol and responds
	 * to the device with the MDH id.
	 * 
	 * @param request Object 
	 * @param response Object
	 */
	public void initServlet(Object request, Object response) throws IOException
	{
		// If the listeners are not started, or we have reached our threshold, then reject this connection
		if (!MDHListeningControl.getInstance().isStarted() || !CountersManager.getInstance().acceptNewConnection() )
		{
			rejectConnection(request, response);
			return;
		}
		
		
		// Create a connection.
		MDHConnections 	conns		= MDHConnections.getInstance();
		String			connID		= conns.createConnection();
		MDHConnection	conn		= conns.getConnection(connID);	
		
	
		//determine if the request asks for a persistent connection
		checkPersistent(request, conn);
		
		// Get Thread Context from current request
		ThreadLogInfo.setThreadLogInfo();
		final ThreadLogInfo myThreadLogInfo = ThreadLogInfo.getThreadLogInfo();
		conn.setThreadLogInfo(myThreadLogInfo);
		
		//increment device number and rename thread
		Thread.currentThread().setName(RX_THREAD + threadNumber++);
		
		// Logging...
		String persistent = (conn.isPersistentConnection())?"":"non-";
		Log.log(this, "Created new " + persistent + "persistent connection with MDH id " + connID + ".", 1, 8196);

		
		//---- Extract the keep alive parameters.
		String errMsg = null;
		boolean errFlag = false;
		String rxIntv;
		boolean hasKeepAlives = false;
		
		if ((rxIntv = getParameter(request, "rx-intv")) != null && !rxIntv.equals(""))
		{
			try
			{
				// Get the keep alive query parameters.
				String txIntv;
	
				txIntv = getParameter(request, "tx-intv");

				if(debug)
					Log.log(this, "Request keepAliveTx: " + txIntv);
	
				if ((txIntv != null) && !(txIntv.equals("")))
				{
					String waitStr;
	
					// Convert wait time.
					if ((waitStr = getParameter(request, "wait")) != null && !(waitStr.equals("")))
						conn.setKeepAliveWait(Integer.parseInt(waitStr));
					
					// Set the keep alive parameters.
					conn.setKeepAliveRx(Integer.parseInt(rxIntv));		// interval of the incoming keep alives
					conn.setKeepAliveTx(Integer.parseInt(txIntv));		// interval of the outgoing keep alives
	
					hasKeepAlives	= true;
				}
				else
				{
					errMsg = "MDH request has parameter rx-intv but no tx-intv";
					errFlag = true;
				}
			}
			catch (NumberFormatException nfe)
			{
				errMsg = "Received bad parameter in MDH request.";
				errFlag = true;
			}
			finally
			{
				if (errFlag)
				{
					Log.log(this, errMsg, 4, 8196);
					conns.removeConnection(connID);
					sendError(response, 400, errMsg);
					ThreadLogInfo.clearThreadLogInfo();
					return;
				}
			}
		}

		/////////////////////////////////////////////////////////////////////////////////
		/////////////////////////////////////////////////////////////////////////////////
		// NOTE: If the version isn't specified, the plain text response (version 0) is
		// sent. An unparseable or unexpected version falls back to version 1.
		/////////////////////////////////////////////////////////////////////////////////
		/////////////////////////////////////////////////////////////////////////////////
		int xmlVersion = 0;
		String xml;
		
		if ((xml = getParameter(request, "xml")) != null && !xml.equals(""))
		{
			if(debug)
				Log.log(this, "Request xmlRespVers: " + xml);
			
			try							{
											xmlVersion = Integer.parseInt(xml.trim());
										}
			catch (NumberFormatException nfe)
										{
											xmlVersion = 1;
										}
			
			//-- Make sure we default to a known value.
			if ((xmlVersion < 1) || (xmlVersion > 1))
				xmlVersion = 1;
		}
		
		final DeviceProtocol	deviceProtocol	= DeviceProtocolFactory.create(conn);
		conn.setDeviceProtocol(deviceProtocol);
		
		// Save the response version we will send to the device.
		conn.setVersion(xmlVersion);
		
		//----------------------------------------------------------------------------------------------------
		// If we're running inside a servlet engine, then we have the servlet request object.
		//----------------------------------------------------------------------------------------------------
		if (request instanceof HttpServletRequest)
		{
			HttpServletRequest 	serReq 	= (HttpServletRequest) request;
			
			// Extract the remote machine IP address and save it.
			conn.setRemoteAddr(serReq.getRemoteAddr());
			
			// Extract the Via header and save it.
			String viaStr = serReq.getHeader(VIA);			
			conn.setViaHeader(viaStr);
		}
		
		
		//---- Increment counters, and start the device protocol.
		CountersManager.getInstance().addDeviceMDH();
		CountersManager.getInstance().addWaitMDH();
		
		new Thread(new Runnable()
		{
			//-----------------------------------------------------------------
			// Overridden methods.
			//-----------------------------------------------------------------
			public void run()
			{
				ThreadLogInfo.setThreadLogInfo(myThreadLogInfo);
				deviceProtocol.run();
			}
		}).start();
		
		
		// wait until device protocol is started, then continue.
		Thread.yield();
		
		while (!conn.isInitialized())
		{
			try
			{
				Thread.sleep(SLEEP_FOR_THREAD);
			}
			catch (InterruptedException e)
			{
			}
		}
		
		// Reset the keep alive timer, if there are any.
		if (conn.hasKeepAlives())
			conn.resetTimerRx();
		
		// Respond to the device.
		String respStr = response( connID, hasKeepAlives, xmlVersion );			
		if (debug)
			Log.log(this, "Request response: " + respStr);
		
		sendResponse(response, (xmlVersion == 0) ? "text/plain" : "text/xml", respStr.getBytes());

		// Clear out the thread context.
		ThreadLogInfo.clearThreadLogInfo();
	}			
	
	 // End of initServlet ()

	//-----------------------------------------------------------------
	// Private methods 
	//-----------------------------------------------------------------
	private String response( String connID, boolean hasKeepAlives, int xmlVersion )
	{
		String respStr			= "";
		
		switch (xmlVersion)
		{
			case 0:
					// Build the plain text response.
					respStr = connID;
					if (hasKeepAlives)
						respStr += "K";
					break;
		
			case 1:			respStr = xmlResponse( connID, hasKeepAlives, xmlVersion );			break;
		
			default:		
					Log.log(this, "Unsupported xml response version", 4, 8192);
					respStr = xmlResponse( connID, hasKeepAlives, 1 );
					break;
		}
		
		return respStr;

	} // End of response method.
	


	private String xmlResponse
	(
		String		connID, 
		boolean		hasKeepAlives, 
		int			xmlVersion		
		
	)
	{
		PropertiesManager	pm			= PropertiesManager.getInstance();
		String				ipAddress	= pm.getProperty("mdh.server.ipaddr");
		
		String				respStr					= "<?xml version=\"1.0\" encoding=\"utf-8\"?>"; 
		String				respStrBeginRoot 	= "<r>";
		String				respXmlVersion			= "<xml>" + xmlVersion + "</xml>";
		String				respStrBeginId	= "<id>";

		respStr		+=	respStrBeginRoot;
		respStr		+=	respXmlVersion;
		respStr		+=	respStrBeginId;
		respStr		+=	connID.trim();
		respStr		+=	"</id>";

		if (hasKeepAlives)			respStr += "<k/>";

		// Add the ip address if defined.
		if	(
				(ipAddress != null)
				&&
				(!ipAddress.trim().equals(""))
			)			respStr += "<ip>" + ipAddress.trim() + "</ip>";
		
		// Close the response element.
		respStr		+=	"</r>"; 
		
		return respStr;
	}

	/**
	 * Closes an MDH connection. Like destroy() in HttpServlet.
	 * 
	 * @param request Object 
	 * @param response Object
	 */
	public void closeServlet(Object request, Object response) throws IOException	
	{
		// removing the connection. 
		MDHConnection	connection	= null;

		String	connID	= getParameter(request, "id");
		if (connID == null)
		{
			String	text = "No id parameter in HTTP POST query string.";
			Log.log(this, text, 4, 8192);
			sendError(response, 400,text);
			return;
		}
	
		if(debug)
			Log.log(this, "Close request id " + connID + ", t= " + (new Date()).getTime());
		
		connection = MDHConnections.getInstance().getConnection(connID);
		
		if (connection == null)
		{
			String	text = "closeServlet: Connection id " + connID + " does not exist.";
			if(debug)
				Log.log(this, text);
			Log.log(this, text, 1, 8192);
			sendError(response, 400, text);
			return;
		}
		
		// Get Thread Context from the current connection and store it in the current thread
		ThreadLogInfo.setThreadLogInfo(connection.getThreadLogInfo());
		
		// Stop the connection.
		connection.stop();
		
		Log.log(this, "Closed connection with MDH id " + connID + ".", 1, 8192);

		if (debug)
			Log.log(this, "Close OK, ID= " + connID + ", t= " + (new Date()).getTime());


		sendResponse(response, "text/plain", "MDH connection closed.".getBytes(), 200, " OK");
		 
		close(request, response);

		ThreadLogInfo.clearThreadLogInfo();
	}	 // End of close (...)

	
	
	/**
	 * Sends the next outgoing message of the connection to the device.
	 * 
     * @param request Object The request object.
     * @param response Object The response object.
	 */
	public void transmitServlet(Object request, Object response) throws IOException	
	{
		
		
		// retrieving message inside the connection.
		final String incConnID = getParameter(request, "id");
		if (incConnID == null)
		{
			String	text = "No id parameter in HTTP query string.";
			Log.log(this, text, 4, 8192);
			sendError(response, 400,text);
			return;
		}
		if(debug)
			Log.log(this, "Tx request id " + incConnID + ", t= " + (new Date()).getTime());
		
		String errorText = "";
		boolean fetchNewMsg = true;
	    int seq;
			
		MDHConnection	connection = MDHConnections.getInstance().getConnection(incConnID);
		
		if (connection == null)
		{
			String	text = "transmitServlet: Connection id " + incConnID + " does not exist.";
			if(debug)
				Log.log(this, text);
			Log.log(this, text, 1, 8192);
			sendError(response, 400,text);
			return;
		}
		
		// Get Thread Context from the current connection and store it in the current thread
		ThreadLogInfo.setThreadLogInfo(connection.getThreadLogInfo());
		
		//Change the thread name back to characters 27 to 35 of the sessionID
		String sessionID = connection.getThreadLogInfo().getSessionID();
		if(sessionID != null && sessionID.length() >= ID_SIZE){
			String threadName = sessionID.substring(27, ID_SIZE);
			Thread.currentThread().setName(threadName);
        }
		else{
			//increment device number and rename thread
			int threadNumber = connection.getTxThreadNumber();
			if(threadNumber == 0){
				threadNumber = this.threadNumber++;
				connection.setTxThreadNumber(threadNumber);
			}
			Thread.currentThread().setName(TX_THREAD + threadNumber);
		}

		Message msg = null;
		
		// check the request for correct incoming sequence number.
		if (connection.hasKeepAlives()){
			String seqr = getParameter(request, "seq");
			if (debug)
				Log.log(this, "Tx request seq=" + seqr + ", seqTx=" + connection.getSeqTx().getSeq() + ", ID= " + incConnID);
			if (seqr == null || seqr.equals("")){
				String	text = "Missing seq argument on tx request.";
				if (debug)
					Log.log(this, "Tx request: " + text);
				Log.log(this, text, 4, 8192);
				sendError(response, 400, text);
				ThreadLogInfo.clearThreadLogInfo();
				return;
			}
			else{
				try{
				    seq = Integer.parseInt(seqr);
				}
				catch (NumberFormatException e){
					String	text = "Illegal sequence number " + seqr + ".";
					if (debug)
						Log.log(this, "Tx request: " + text);
					Log.log(this, text, 4, 8192);
					sendError(response, 400, text);
					ThreadLogInfo.clearThreadLogInfo();
					return;
				}
		
				MDHSequence seqs = connection.getSeqTx();
				if (seqs.matches(seq)){
					// resend the last message, if there is one
					if ((msg = connection.getLastMessage()) != null)
						fetchNewMsg = false;
				}
				else if (!seqs.hasNext(seq)){
					if (seqs.isPreviousTo(seq)){
						errorText = "Messages lost.";
						if (debug)
							Log.log(this, "Tx request: " + errorText);
						Log.log(this, errorText, 4, 8192);
						sendError(response, 400, errorText);
						abort(connection, request, response);
						return;
					}
					else{
						errorText = "Stale connection.";
						if (debug)
							Log.log(this, "Tx request: " + errorText);
						Log.log(this, errorText, 4, 8192);
						close(request, response);
						return;
					}
				}
			}
		}
		
		if (fetchNewMsg){
			msg = connection.getOutgoingMessage();
			if (msg == null){
				close(request, response);
				return;
			}
			if (msg.getLength() > 0){
				if (connection.getLastMessage() != null) 
					connection.getSeqTx().bump();
				connection.setLastMessage(msg);
			}
		}
		if(debug)
			Log.log(this, "Tx OK, ID= " + incConnID + ", ln= " + msg.getLength() + ", t= " + (new Date()).getTime());
		
		if (msg.getLength() > 0){
			sendResponse(response, "application/x-mdh", msg.getData(), 200, " OK");
		}
		else
			sendResponse(response, 204, " NO CONTENT");
		
		// Clear out the thread context.
		ThreadLogInfo.clearThreadLogInfo();
	 }	 // End of transmitServlet (...)
	 
	
   	/**
   	 * Receives a message from the device and passes it to the connection.
	 * 
     * @param request Object The request object.
     * @param response Object The response object.
   	 */
	public void receiveServlet(Object request, Object response) throws IOException	
	{	
		// examine the request for a correct incoming sequence number and possibly
		// for a keep alive message. if incoming sequence number is OK, pass the 
		// incoming message to the connection. also deal with persistent MDH connections.
		boolean			keepAlive		= false;	// set when the request has no sequence number
		boolean			masterMessage	= true;	// changed to false on keep alive or duplicate message
	    int				seq;					// incoming sequence number
	
		String	connID	= null;
		MDHConnection		connection	= null;
		
		// read before the first getParameter, which in a servlet engine takes a form body for parameters
		byte[] incoming = getMsgBody(request);
		connID	= getParameter(request, "id");
		if (connID == null)
		{
			String text = "No id parameter in HTTP POST query string.";
			Log.log(this, text, 4, 8192);
			sendError(response, 400, text);
			return;			
		}
		
		if(debug)
			Log.log(this, "Rx request id " + connID + ", t= " + (new Date()).getTime());
		
		MDHConnections	conns	= MDHConnections.getInstance();

		if ((connection = conns.getConnection(connID)) == null)
		{
			String text = "receiveServlet; Connection id " + connID + " does not exist.";
			if(debug)
				Log.log(this, text);
			sendError(response, 400, text);
			return;
		}

		// Get Thread Context from the current connection and store it in the current thread
		ThreadLogInfo.setThreadLogInfo(connection.getThreadLogInfo());
		
		//Change the thread name back to characters 27 to 35 of the sessionID
		String sessionID = connection.getThreadLogInfo().getSessionID();
		if(sessionID != null && sessionID.length() >= ID_SIZE){
			String threadName = sessionID.substring(27, ID_SIZE);
			Thread.currentThread().setName(threadName);
        }
		
		//determine if the connection remains persistent (request can change it)
		boolean oldPersist = connection.isPersistentConnection();
		checkPersistent(request, connection);
		
		//log result if changed from previous request
		if (oldPersist != connection.isPersistentConnection()){
			String persists = (connection.isPersistentConnection())? "": "non-";
			Log.log(this, "Connection type for MDH id = " + connID + " changed to " + persists + "persistent.", 1, 8196);
		}

		
		// Reset the incoming keep alive timer for this connection.
		connection.resetTimerRx();
		if (connection.hasKeepAlives())
		{
			String seqStr = getParameter(request, "seq");
			if (debug)
				Log.log(this, "Rx request seq=" + seqStr +
					", seqRx=" + connection.getSeqRx().getSeq() + ", ID= " + connID + ", t= " + (new Date()).getTime());
			if (seqStr == null || seqStr.equals(""))
			{
				masterMessage = false;
				keepAlive = true;
			}
			else
			{
				try
				{
				    seq = Integer.parseInt(seqStr);
				}
				catch (NumberFormatException e)
				{
					String	text = "Illegal sequence number " + seqStr + ".";
					Log.log(this, text, 4, 8192);
					sendError(response, 400, text);
					ThreadLogInfo.clearThreadLogInfo();
					return;
				}
		
				if (connection.getSeqRx().matches(seq))
					connection.getSeqRx().bump();
				else if (connection.getSeqRx().isPreviousTo(seq))
				{
					String	text = "Messages lost.";
					Log.log(this, text, 4, 8192);
					sendError(response, 400, text);
					abort(connection, request, response);
					return;
				}
				else
				{ // seq is earlier than previous sequence number = duplicate message
					masterMessage = false;
				}
			}
		}
	
		if (masterMessage)
		{
			connection.setLastRxKa(false);
			
			String		contentType;
			// either application/x-mdh or application/x-www-form-urlencoded (base64 encoded data) is accepted
			if ( ! (("application/x-mdh".equals(contentType = getContentType(request))) ||
		    		("application/x-www-form-urlencoded".equals(contentType) ) )) {
				String text = "Illegal content type " + contentType + ".";      
				text += " Content type must be " + 
				    "application/x-mdh" + " or " +
				    "application/x-www-form-urlencoded" + ".";
				Log.log(this, text, 4, 8192);
				sendError(response, 400, text);
				ThreadLogInfo.clearThreadLogInfo();
				return;
		    }
		    		    
			// base64 decode data if needed
		    if ( contentType.equals("application/x-www-form-urlencoded") ) {
		    	incoming = Base64.decode(incoming);
		    }	
		    	
		    MessageImpl		message = new MessageImpl(incoming);
	    	
		    //
		    // Reduce the number of MDH waiting for incoming data now that a new MDH is about to be master.
		    // Re-increment once we are done with the master data receiving.
		    //
		    CountersManager.getInstance().delWaitMDH();
		    try
		    {
		    	// Pass the message into the connection...
		    	connection.receiveIncomingMessage(message); 
		    }
		    finally
		    {
		        // Done with the master..., re-increment the waiting MDH counter.
		        CountersManager.getInstance().addWaitMDH();
		    }
		} // End of if (masterMessage)

		if (!keepAlive)
		{
			if (debug)
				Log.log(this, "Rx OK, ID= " + connID + ", t= " + (new Date()).getTime());
			connection.setLastRxKa (false);
			sendResponse(response, "text/plain", "Message received.".getBytes(), 200, " OK");
		}
		else
		{
			if (debug)
				Log.log(this, "Rx OK Keep Alive, ID= " + connID + ", t= " + (new Date()).getTime());
			connection.setLastRxKa (true);
			sendResponse(response, "text/plain", "".getBytes(), 204, " No Content");
		}
		
		// Clear out the thread context.
		ThreadLogInfo.clearThreadLogInfo();
		
	}	 // End of receiveServlet (...)
	

	//------------------------------------------------------------------------
	// Private methods
	//------------------------------------------------------------------------
	// used to retrieve current request type from URL
	private String getRequestType(String url){
		String requestType = null;
		String prefix;
		
		if (url != null){
			if (url.indexOf("/sda/servlet/") != -1){
				// old style
				prefix = "/sda/servlet/";
			}
			else if (url.indexOf("/mdh/") != -1){
				// new style
				prefix = "/mdh/";
			}
			else{
				return null;
			}
			requestType = url.substring(url.indexOf(prefix)+prefix.length());
		}
		
		return requestType;
	}
	
	private void rejectConnection(Object request, Object response) throws IOException
	{
		if (request instanceof HttpRequest && response instanceof HttpResponse)
		{
			((HttpResponse) response).sendError(503);
			close(request, response);
		}
		else if (request instanceof HttpServletRequest && response instanceof HttpServletResponse)
		{
			((HttpServletResponse) response).sendError(503);
			close(request, response);
		}
		else throw new IOException("Invalid request or response object.");

		Log.log(this, "Rejecting new connection", 2, 8196);
	}

	private void close(Object request, Object response)
	{
		if (request instanceof HttpRequest && response instanceof HttpResponse)
		{
			HttpRequest		req = (HttpRequest) request;
			HttpResponse	res = (HttpResponse) response;
			
			req.close();
			res.close();
		}
		else if (request instanceof HttpServletRequest && response instanceof HttpServletResponse)
		{
			HttpServletRequest 		req = (HttpServletRequest) request;
			HttpServletResponse		res = (HttpServletResponse) response;
			
			try
			{
				InputStream		in = req.getInputStream();
				OutputStream	out = res.getOutputStream();
				
				in.close();
				out.close();
			}
			catch (IOException e)
			{
			}
		}
		ThreadLogInfo.clearThreadLogInfo();
	}

	// stops the connection after a sequencing error and closes the request.
	private void abort(MDHConnection abConn, Object request, Object response)
	{
		String abID = abConn.getID();
		if (debug)
			Log.log(this, "ABORT MDHC, ID= " + abID + ", t= " + (new Date()).getTime());
		abConn.stop();
		Log.log(this, "Aborted connection with MDH id " + abID + ".", 4, 8192);
		close(request, response);
	}

	
	private String getParameter(Object request, String name) throws IOException
	{
		if (request instanceof HttpRequest)
			return ((HttpRequest) request).getParameter(name);
		else if (request instanceof HttpServletRequest)
			return ((HttpServletRequest) request).getParameter(name);
		else throw new IOException("Invalid request object.");
	}

	private String getContentType(Object request) throws IOException
	{
		if (request instanceof HttpRequest)
			return ((HttpRequest) request).getContentType();
		else if (request instanceof HttpServletRequest)
			return ((HttpServletRequest) request).getContentType();
		else throw new IOException("Invalid request object.");
	}
		
	private void sendError(Object response, int statusCode, String text) throws IOException
	{
		if (response instanceof HttpResponse)
			((HttpResponse) response).sendError(statusCode, text);
		else if (response instanceof HttpServletResponse)
			((HttpServletResponse) response).sendError(statusCode, text);
		else throw new IOException("Invalid response object.");
	}
	
	private void sendResponse(Object response, int statusCode, String text) throws IOException
	{
		if (response instanceof HttpResponse)
			((HttpResponse) response).setStatus(statusCode, text);
		else if (response instanceof HttpServletResponse)
			((HttpServletResponse) response).setStatus(statusCode);
		else throw new IOException("Invalid response object.");
	}

	private void sendResponse(Object response, String contentType, byte[] data, int statusCode, String text) throws IOException
	{
		if (response instanceof HttpResponse)
			((HttpResponse) response).setStatus(statusCode, text);
		else if (response instanceof HttpServletResponse)
			((HttpServletResponse) response).setStatus(statusCode);
		else
			throw new IOException("Invalid response object.");

		
		sendResponse(response, contentType, data);
	}

	
	private void sendResponse(Object response, String contentType, byte[] data) throws IOException
	{
		if (response instanceof HttpResponse)
		{
			HttpResponse res = (HttpResponse) response; 
			res.setContentType(contentType);
			res.setContentLength(data.length);
			res.setMsgBody(data);
			res.sendResponse();
		}
		else if (response instanceof HttpServletResponse)
		{
			HttpServletResponse res = (HttpServletResponse) response;
			res.setContentType(contentType);
			res.setContentLength(data.length);
			OutputStream out = res.getOutputStream();
			out.write(data);
		}
		else throw new IOException("Invalid response object.");
	}
		
	
	private byte[] getMsgBody(Object request) throws IOException
	{
		if (request instanceof HttpRequest)
			return ((HttpRequest) request).getMsgBody();
		else if (request instanceof HttpServletRequest)
			return readBody(((HttpServletRequest) request).getInputStream(), ((HttpServletRequest) request).getContentLength());
		else throw new IOException("Invalid request object.");
	}

	// reads the body as it arrives; a negative length means the body runs to the end of the stream
	private static byte[] readBody(InputStream in, int length) throws IOException
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int remaining = length;
		while (length < 0 || remaining > 0)
		{
			int n = in.read(chunk, 0, (length < 0) ? chunk.length : Math.min(chunk.length, remaining));
			if (n == -1)
			{
				if (length >= 0)
					throw new EOFException("Unexpected end of stream.");
				break;
			}
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		return buf.toByteArray();
	}

	private void checkPersistent (Object request, MDHConnection conn)
	{
		String httpProtocol = null;
		Enumeration connections = null;
		
		//connection is non-persistent unless headers/request prove otherwise
		conn.setPersistentConnection(false);
		
		//convert request object into vector and httpProtocol
		if (request instanceof HttpServletRequest){
			HttpServletRequest req = (HttpServletRequest) request;
			httpProtocol = req.getProtocol();
			connections = req.getHeaders("Connection");
		}
		else{
			HttpRequest req = (HttpRequest) request;
			httpProtocol = req.getProtocol();
			Vector conn_vec = new Vector();
			String conn_string = req.getHeader("Connection");
			if (conn_string != null){
				conn_vec.add(conn_string);
			}
			connections = conn_vec.elements();
		}
		
		
		
		//check HTTP version
		// if httpProtocol is not HTTP or HTTP version == 1.0 connection is not persistent
		int slashPos = httpProtocol.indexOf("/");
		if (!httpProtocol.substring(0, slashPos).equalsIgnoreCase("HTTP") ) return;
		int dotPos = httpProtocol.indexOf(".", slashPos);
		
		if (dotPos == -1) return;
		
		try{
			int major = Integer.parseInt(httpProtocol.substring(slashPos+1, dotPos));
			int minor = Integer.parseInt(httpProtocol.substring(dotPos+1));
			if (major == 1 && minor == 0) return;
		}
		catch(NumberFormatException nfe){
			//an unparseable HTTP version is treated as non-persistent
			return;
		}	
	
		//check for "Connection: close" directive
		while(connections.hasMoreElements()){
			String connStr = (String) connections.nextElement();
			
			if (connStr.equalsIgnoreCase( "close") ) return; 
		}
		
		//if we have reached this point, connection is persistent
		conn.setPersistentConnection(true);
	}
	
	

}	 // End of class MDHServlet
