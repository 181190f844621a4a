package net.syralia.edp.common.security;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import net.syralia.edp.common.SecurityListener;
import net.syralia.edp.common.SecuritySchemeSettings;
import net.syralia.edp.common.message.IncomingMessageReceiver;
import net.syralia.edp.common.message.Message;
import net.syralia.edp.common.message.MessageBridge;
import net.syralia.edp.common.message.MessageImpl;
import net.syralia.edp.common.message.OutgoingMessageReceiver;
import net.syralia.edp.common.message.ReceiverVisitor;
import net.syralia.protocol.common.DeviceID;
import net.syralia.protocol.common.ProtocolContext;
import net.syralia.security.Random;
import net.syralia.util.PropertiesManager;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.lang.ThrowableUtil;
import net.syralia.util.log.Log;
import net.syralia.util.security.EncrKey;
import net.syralia.util.security.Encryption;
import net.syralia.util.security.IDevKEK;
import net.syralia.util.security.IEncrypt;

/**
 * This class implements security for a single connection to a device.
 */
public class Security implements MessageBridge {
	private static final SecurityConstants SC = new SecurityConstants();

	/**
	 * The highest key size for encryption that this Security object
	 * object is licensed to use.
	 */
	private int maxAllowableKeySize = 0;

	private State state;
	private boolean debugEnabled = "true".equals(PropertiesManager.getInstance().getProperty("server.debug.messages"));
	private IncomingMessageReceiver imr;
	private OutgoingMessageReceiver omr;
	private boolean started;
	IEncrypt encrObjIn = null;
	IEncrypt encrObjOut = null;
	private byte reqAuthentication;
	private DeviceID deviceID;
	private IDevKEK devKEK = null;
	private byte[] RNa = null; /* 256 bit random number for Id Authentication */
	private byte[] RNb = null; /* 256 bit random number for Id Authentication */
	private byte[] _verifyURLKey = null;
	private byte[] sessKey = null;
	/**
	 * The size of the key that will be used for encryption with
	 * this Security object, in bytes.  This is used by the Form, Id,
	 * Challenge, Response, and Final Response messages.
	 */
	private int keySize = 0;
	private byte[] _urlVerifyLast16 = null;
	/**
	 * MD5 - Message-Digest algorithm, RFC 1321 [RFC1321],
	 * to generate a 128-bit hash value.
	 *
	 * Used to digest data before encryption to be sure that the data
	 * was correctly decrypted.
	 */
	private MessageDigest md = null;
	private int mdLength;
	private SecuritySchemeSettings securitySettings = null;
	private int authenticationScheme = getDefaultAuthentication();
	private Notifier failureNotifier = new FailureNotifier();
	private Notifier nullNotifier = new NullNotifier();
	/**
	 * The security listeners who will be notified of security related info.
	 */
	ArrayList listeners = new ArrayList();
	private boolean _aicFlag = false;
	/**
	 * Protocol version (ex. 288 (=0x120)). This is used to switch various 
	 * functions to retain backward compatibility.
	 */
	private int _version;
	/**
	 * Holds raw URL string.
	 */
	private String _destURL = null;
	private URL destination = null;
	
	private ProtocolContext context;
	
    private static int getDefaultAuthentication() {
    	int scheme = 0;
    	try {
    		scheme = Integer.parseInt(PropertiesManager.getInstance().getProperty("devproto.security.authentication"));
    	}
    	catch (NumberFormatException e) {}
    	return scheme;
    }

	public Security() {
		this(null, null);
	}
	
	public Security(IncomingMessageReceiver imr) {
		this(imr, null);
	}
	
	public Security(OutgoingMessageReceiver omr) {
		this(null, omr);
	}
	
	public Security(IncomingMessageReceiver imr, OutgoingMessageReceiver omr) {
		this(imr, omr, new ServerStateMachineFactory());
	}
	
	public Security(IncomingMessageReceiver imr, OutgoingMessageReceiver omr, 
		StateMachineFactory factory) {

		this.imr = imr;
		this.omr = omr;
		this.started = false;
		this.factory = factory;

		RNa = null;
		RNb = null;

		try {
			md = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException err) {
			Log.log(this, "Error: Digest MD5 not supported - " + err.toString(), 8, 0x2204);
			throw new RuntimeException("Error: Digest MD5 not supported - " + err.toString());
		}

		mdLength = md.getDigestLength();

		encrObjIn = Encryption.getEncryption();
		encrObjOut = Encryption.getEncryption();

        maxAllowableKeySize = PropertiesManager.getInstance().getNumericProperty("license.maxkeysize", 0);
		if (maxAllowableKeySize == 0) {
			maxAllowableKeySize = 16;
		}
		keySize = maxAllowableKeySize;
        debug("Security created with maxAllowableKeySize = " + maxAllowableKeySize);
	}
	
	public void debug(String message) {
		if (debugEnabled) {
			Log.log(this, message, 1, 0x2204);
		}
	}
	
	/**
	 * Sets the protocol context to use for device communication protocol
	 * operations.  In particular, the context is needed to derive a key
	 * encryption key.
	 * @param context the context to use
	 */
	public void setContext(ProtocolContext context) {
		this.context = context;
	}

    /**
     * The Always-in-Contact (AIC) flag
     * @param aicFlag the flag value
     */
    public void setAICFlag(boolean aicFlag) {
        _aicFlag = aicFlag;
    }

    /**
     * Returns the Always-in-Contact (AIC) flag
     * @return the flag value
     */
    public boolean isAICEnabled() {
        return _aicFlag;
    }

	 /**
	  * Sets the destination URL of this security message.
	  * @param destinationURL destination URL
	  */
	 public void setDestinationURL(String destinationURL) {
		 _destURL = destinationURL;
	 }

	 /**
	  * Gets the destination URL of this security message.
	  * @return destination URL
	  */
	 public String getDestinationURL() {
		 return _destURL;
	 }

	 /**
	  * Gets the key size
	  * This key size is set after Form message.
	  * @return key size
	  */
	 public int getKeySize() {
		 return this.keySize;
	 }

	 /**
	  * Reset destination URL and Device ID
	  */
	 public void reset() {
		 _destURL = null;
		 this.deviceID = null;
	 }

	 /**
	  * OutgoingMessageReceiver
	  * @see #setIncomingMessageReceiver
	  */
	 public void setOutgoingMessageReceiver(OutgoingMessageReceiver omr) {
		 this.omr = omr;
	 }

	 /**
	  * IncomingMessageReceiver
	  * @see #setOutgoingMessageReceiver
	  */
	 public void setIncomingMessageReceiver(IncomingMessageReceiver imr) {
		 this.imr = imr;
	 }

	 public void receiveOutgoingMessage(Message message) {
	 	Boolean parameter = (Boolean) message.getParameter("secViolation");
	 	if (parameter != null && parameter.booleanValue()) {
	 		violation(false);
	 		return;
	 	}
	 
	 	byte[] encrData = null;
	 	byte[] data = message.getData();
	 	byte[] digest = null;
	 	byte[] bTemp = null;

	 	byte encrType = 0;
	 	Byte encrTypeByte = (Byte) message.getParameter("secure");
	 	if (encrTypeByte != null) {
	 		encrType = encrTypeByte.byteValue();
	 	}

	 	// without an encryptor the message is sent in clear
	 	if (encrObjOut == null) {
	 		encrType = 0;
	 	}

	 	switch (encrType) {
			case 0:
				encrData = data;
				break;
			case 1:				
				/* append the signature to the data and encrypt the whole */
				md.reset();
				md.update(data, 0, data.length);
				digest = md.digest();
				bTemp = new byte[data.length + digest.length];
				int offset = 0;
				System.arraycopy(data, 0, bTemp, offset, data.length);
				offset += data.length;
				System.arraycopy(digest, 0, bTemp, offset, digest.length);
				encrData = encrObjOut.process(bTemp);	
				break;
			case 2:	
				/* encrypt only the signature and append it to the clear data */
				md.reset();
				md.update(data, 0, data.length);
				digest = md.digest();
				digest = encrObjOut.process(digest);
				bTemp = new byte[data.length + digest.length];
				System.arraycopy(data, 0, bTemp, 0, data.length);
				System.arraycopy(digest, 0, bTemp, data.length, digest.length);
				encrData = bTemp;
				break;
			default:
				throw new RuntimeException("Attempt to use an unsupported encryption method: " + encrType);
		}
	
		bTemp = new byte[encrData.length + 1];
		bTemp[0] = encrType;
		System.arraycopy(encrData, 0, bTemp, 1, encrData.length);

		Message msg = new MessageImpl(bTemp);
		msg.setParameter("appEnforced", message.getParameter("appEnforced"));
		omr.receiveOutgoingMessage(msg);
	}

	/** Used to create the StateMachine. */
	private StateMachineFactory factory;
	/** The StateMachine used to move through the various states. */
	private StateMachine machine;

	private void setupStateMachine() {
		machine = factory.create(this);
		machine.start();
		this.state = machine.next();
		debug("State machine: " + machine);
		debug("Initial state set to: " + this.state);
	}

	/** This is called from the state machine when we don't ever expect
	  * to need to run the state machine again. */
	public void freezeStateMachine() {
		machine.freeze();
	}

	/**
	  * Handle an incoming message.
	  */
	public void receiveIncomingMessage(Message message) {
		processState(message);
	}
	
	/**
	 * Process the message through the state machine.
	 * 
	 * @param message the message to process
	 */
	private void processState(Message message) {
		if (machine == null) {
			setupStateMachine();
		}
		
		try {
			boolean resend = true;
			while (resend) { 
				debug("Executing state: " + state);
				this.state.execute(message);

				if (machine.hasNext()) {
					setState(machine.next());
				}

				resend = state.process();
			}
		}
		catch (Exception e) {
                        debug("Exception while processing.\n" + e.toString() + "\n"
                            + ThrowableUtil.getStackTrace(e));
			/* An exception in the state machine puts security
			  * into the failed state, and the listeners are told. */
			setFailedState();
			notifyFailure();
		}
	}

	public void processIncomingMessage(Message message) {
		checkForFailureCode(message);

		byte[] data = message.getData();
		int encrType = getCode(message);
		int len = data.length-1;
		byte [] bTemp = new byte [len];
		boolean notSupported = false;
        boolean shouldReset = false;

		// remove the type for the data
		System.arraycopy(data, 1, bTemp, 0, len);

		Message decrMessage = null;

		// need to decrypt and keep that encryption type so that we
		// can return the same thing again to the sender.
		switch (encrType) {
			case 0:
				decrMessage = new MessageImpl(bTemp);
				break;
			case 1:
				bTemp = encrObjIn.process(bTemp);
				int imLength = bTemp.length - mdLength;
				shouldReset = !signatureOK(bTemp, imLength, bTemp, imLength);
				data = new byte[imLength];
				System.arraycopy(bTemp, 0, data, 0, imLength);
				decrMessage = new MessageImpl(data);
				decrMessage.setParameter("secure", new Byte((byte) 1));
				decrMessage.setParameter("keySize", new Byte((byte)keySize));
				break;
			case 2:
				int digestLength = mdLength + 16;
				byte[] digest = new byte[digestLength];

				len = bTemp.length - digest.length;
				System.arraycopy(bTemp, len, digest, 0, digest.length);
				shouldReset = !signatureOK(bTemp, len, encrObjIn.process(digest), 0);
				data = new byte[len];
				System.arraycopy(bTemp, 0, data, 0, len);

				decrMessage = new MessageImpl(data);
				decrMessage.setParameter("secure", new Byte((byte) 2));
				decrMessage.setParameter("keySize", new Byte((byte)keySize));
		    	break;
			default:
                notSupported = true;
		}
		
		Message failMessage = null;
		if (notSupported || shouldReset) {
			if (notSupported) {
				failMessage = createUnsupported();
			}
			else {
				failMessage = createCorrupted();
			}
			omr.receiveOutgoingMessage(failMessage);
			notifyFailure();
		}
		else {
			decrMessage.setParameter("appEnforced", message.getParameter("appEnforced"));
			imr.receiveIncomingMessage(decrMessage);
		}
	}

	/**
	 * Sets the protocol version to be used by subsequent messages.  This
	 * is needed to adapt to possible deviations between different versions 
	 * of the protocol.
	 *
	 * @param version the version
	 */
	public void setProtocolVersion(int version) {
		_version = version;
	}
	
	/**
	 * Returns the protocol version currently in use.
	 *
	 * @return the version
	 */
	public int getProtocolVersion() {
		return _version;
	}

	/**
	 * Starts this component.
	 *
	 * @throws RuntimeException if the incoming and outgoing message receivers
	 * have not been set
	 */
	public void start() {
		if (started) {
			return;
		}

		started = true;

		if (imr == null) {
			throw new RuntimeException("The IncomingMessageReceiver must be set before Security can be started.");
		}
		else {
			imr.start();
		}

		if (omr == null) {
			throw new RuntimeException("The OutgoingMessageReceiver must be set before Security can be started.");
		}
		else {
			omr.start();
		}
	}
	
	public void setSecuritySettings(SecuritySchemeSettings settings) {
		this.securitySettings = settings;
		this.authenticationScheme = securitySettings.getAuthenticationScheme();
		debug("Updated security IDV setting: " + this.authenticationScheme);
	}
	
	public int getIDVerificationScheme() {
		return this.authenticationScheme;
	}

	/**
	  * This is called to set the key used for identification verification.
	  *
	  * @param key Id Verification key
	  */
	public void setIDVerificationKey(EncrKey key) {
		debug("setIDVerificationKey");
		encrObjIn.setEncryptionMode(1);
		encrObjOut.setEncryptionMode(1);
		encrObjIn.setDecryptionKey(key);
		encrObjOut.setEncryptionKey(key);
	}

	/**
	  * Used to set the key used for url verification.
	  *
	  * @param key URL Verification key
	  */
	public void setURLVerifierKey(EncrKey key) {
		debug("setURLVerifierKey");
		encrObjIn.setEncryptionMode(0);
		encrObjOut.setEncryptionMode(0);
		encrObjIn.setDecryptionKey(key);
		encrObjOut.setEncryptionKey(key);
	}

	public void setDataTransferKey(EncrKey key) {
		debug("setDataTransferKey");
		encrObjIn.setEncryptionMode(0);
		encrObjOut.setEncryptionMode(0);
		encrObjIn.setDecryptionKey(key);
		encrObjOut.setEncryptionKey(key);
	}

	/**
	 * Sets the DeviceID of the device
	 * (either communicated by the client or created by the server).
	 */
	public void setDeviceID(DeviceID deviceID) {
		this.deviceID = deviceID;
	}
    
	/**
	 * Sets the DeviceID's Key Encryption Key
	 * @param devKEK the dev KEK
	 */
	public void setDevKEK(IDevKEK devKEK) {
		this.devKEK = devKEK;
	}

	/**
	 * @see SecurityListener
	 * @param l the listener to be added to the listener list
	 */
	public void addSecurityListener(SecurityListener l) {
		synchronized (listeners) {
			if (!listeners.contains(l)) {
				listeners.add(l);
			}
		}
	}

	public void stop() {
		// nothing yet
	}

	/* Bridge routine - Applies visitor to each holder */
	public void apply(ReceiverVisitor visitor) {
		visitor.visit(imr);
		visitor.visit(omr);
	}

	public void setState(State state) {
		debug("Security state '" + this.state + "' changing to '" + state + "'");
		this.state = state;
	}

	/* The following are actions performed by state objects */

	public void checkForm(Message message) {
		if (!processForm(message)) {
			if (_version < 0x120) {
				throw new RuntimeException("Illegal security opcode");
			}
			else {
				throw new RuntimeException("Illegal security opcode or illegal VKS");
			}
		}

		/* If using a different scheme this needs to setup the state
		  * machine and run the security through again. The state machine
		  * is re-setup in case there happen to be some differences. */
		if (authenticationScheme != reqAuthentication) {
			debug("Changing state machine for the form of auth used: " + reqAuthentication);
			authenticationScheme = reqAuthentication;
			setupStateMachine();
			checkForm(message);
		}
	}
	
	public void sendForm() {
		omr.receiveOutgoingMessage(createForm());
	}
    
	/* send identification and URL */
	public void sendOriginatorInfo() {
		omr.receiveOutgoingMessage(createID());
		omr.receiveOutgoingMessage(createURL(getDestinationURL()));
	}

	public void sendDeviceID() {
		omr.receiveOutgoingMessage(createID());
	}

	public void sendChallenge() {
		omr.receiveOutgoingMessage(createChallenge());
	}

	public void checkChallenge(Message message) {
		checkForFailureCode(message);
	}

	public void sendResponse(Message challenge) {
		Message response = createResponse(challenge);
		if (response == null) {
			throw new RuntimeException("Unable to create response.");
		}
		else {
			omr.receiveOutgoingMessage(response);
		}
	}

	public void checkResponse(Message message) {
		checkForFailureCode(message);
	}

	public void checkFinalResponse(Message message) {
		checkForFailureCode(message);
		if (!validFinalResponse(message)) {
			throw new RuntimeException("Invalid final response.");
		}
		setURLVerifierKey(new EncrKey(_verifyURLKey));
	}

	public void sendFinalResponse(Message response) {
		Message finalResponse = createFinalResponse(response);
		if (finalResponse == null) {
			throw new RuntimeException("Unable to create final response.");
		}
		else {
			omr.receiveOutgoingMessage(finalResponse);
			setURLVerifierKey(new EncrKey(_verifyURLKey));
		}
	}

	public void checkDeviceID(Message message) {
		checkForFailureCode(message);
		if (!processDevId(message)) {
			throw new RuntimeException("Failed device ID verification");
		}
		else {
			notifyListeners(new DeviceIDNotifier());
		}
	}

	public void checkURL(Message message) {
		checkForFailureCode(message);
		if (!processUrl(message)) {
			throw new RuntimeException("Failed URL verification");
		}
	}

	public void checkURLVerifier(Message message) {
		checkForFailureCode(message);
		if (!processVerifyURL(message)) {
			throw new RuntimeException("Failed URL verifier");
		}
	}

	public void sendURLVerifier() {
		Message urlVerifier = createVerifyURL(_destURL);
		omr.receiveOutgoingMessage(urlVerifier);
	}
	
	public void notifySecurityDone() {
		notifyListeners(new SuccessNotifier());
	}
	
	public void notifyDestination() {
		notifyListeners(new DestinationURLNotifier());
	}

	private void checkForFailureCode(Message message) {
		int code = getCode(message);
		if (code == 0x85) {
			failed(code, "Received failure message");
		}
		if (code == 0x70) {
			failed(code, "Received corrupt message");
		}
		if (code == 0x71) {
			failed(code, "Received unsupported message");
		}
		if (code == 0x72) {
			failed(code, "Received improper message");
		}
	}

	private void failed(int code, String msg) {
		Log.log(this,  "Security Error: Received error code: 0x" + Integer.toHexString(code) + " [" + msg + "]", 4, 0x2204);
		notifyFailure();
		throw new RuntimeException(msg);
	}

	public void startIdVerification() {
		debug("StartIdVerifiction");
		setupStateMachine();
		failureNotifier = new FailureNotifier();
		processState(null);
	}

	public byte getUsedAuthentication() {
		return reqAuthentication;
	}

	private void setFailedState() {
		setState(new SecurityFailed(this));
		freezeStateMachine();
	}

	public void violation(boolean deviceState) {
		setFailedState();
		Message msg = null;
		if (deviceState) {
			msg = createFailure();
		}
		else {
			msg = createImproper();
		}
		omr.receiveOutgoingMessage(msg);
		notifyFailure();
	}

	/* START HANDLE MESSAGE SECTION*/
	private Message createForm() {
		byte[] data = null;

		if ((securitySettings.getAuthenticationScheme() == 1) && (_version >= 288)) {
			// opcode, authentication scheme, key size
			data = new byte[0 + 1 + 1 + 1];
			ByteUtil.setMultiByte(data, 0, 1, 128);
			ByteUtil.setMultiByte(data, 0 + 1, 1, securitySettings.getAuthenticationScheme());
			ByteUtil.setMultiByte(data, 0 + 1 + 1,
								  1, maxAllowableKeySize);
		}
		else {
			// opcode, authentication scheme
			data = new byte[0 + 1 + 1];
			ByteUtil.setMultiByte(data, 0, 1, 128);
			ByteUtil.setMultiByte(data, 0 + 1, 1, securitySettings.getAuthenticationScheme());
		}
		return new MessageImpl(data);
	}

	public Message createID() {
		if(this.deviceID == null)
			return null;

		byte[] data = new byte[1 + 16];
		byte[] idBytes = this.deviceID.getBytes();
		if (idBytes.length != 16) {
			throw new IllegalArgumentException("The deviceID does not contain " + 16 + " bytes");
		}

		ByteUtil.setMultiByte(data, 0, 1, 129);
		System.arraycopy(idBytes, 0, data, 1, 16);
		return new MessageImpl(data);
	}

	public Message createURL() {
		return createURL(getDestinationURL());
	}

	public Message createURL(String urlString) {
		byte[] urlBytes = urlString.getBytes();
		int len = urlBytes.length;

		debug("*********Security......destination URL for sending..." + urlString + " length " + len);

		if (len == 0 || len > 255) {
			throw new IllegalArgumentException("The Destination URL is of invalid size ");
		}

		// opcode, 2-byte URL length, URL
		byte[] msg = new byte[1 + 2 + len];
		ByteUtil.setMultiByte(msg, 0, 1, 134);
		ByteUtil.setMultiByte(msg, 0 + 1, 2, len);
		System.arraycopy(urlBytes, 0, msg, 0 + 1 + 2, len);
		return new MessageImpl(msg);
	}

	/* Creates the VerifyURL message: the URL message followed by
	 * the encrypted digest of its length and URL bytes. */
	private Message createVerifyURL(String urlString) {
		byte[] urlBytes = urlString.getBytes();
		int len = urlBytes.length;

		if (len == 0 || len > 255) {
			throw new IllegalArgumentException("The Destination URL is of invalid size ");
		}

		byte[] msg = new byte[1 + 2 + len];
		ByteUtil.setMultiByte(msg, 0, 1, 135);
		ByteUtil.setMultiByte(msg, 0 + 1, 2, len);
		System.arraycopy(urlBytes, 0, msg, 0 + 1 + 2, len);

		/* Compute VerifyURL processing*/
		Log.log(this, "Security, creating Verification URL.", 1, 0x2204);
		byte [] dataToEncrypt = new byte [2 + len];
		System.arraycopy(msg, 0 + 1, dataToEncrypt, 0, dataToEncrypt.length);

		md.reset();
		md.update(dataToEncrypt);
		byte[] digest = md.digest();
		byte[] encrdig = encrObjOut.process(digest);
		byte[] newVerifMsg = new byte[msg.length + encrdig.length];
		System.arraycopy(msg, 0, newVerifMsg, 0, msg.length);
		System.arraycopy(encrdig, 0, newVerifMsg,msg.length, encrdig.length);

		_urlVerifyLast16 = new byte[16];
		System.arraycopy(newVerifMsg, (newVerifMsg.length - 16),
			_urlVerifyLast16, 0, 16);
		return new MessageImpl(newVerifMsg);
	}

	private Message createChallenge() {
		byte[] msg = new byte[1 + 32];
		ByteUtil.setMultiByte(msg, 0, 1, 130);

		RNa = new byte[32];
        Random.nextBytes(RNa);
		byte[] encrData = encrObjOut.process(RNa);
        System.arraycopy(encrData, 0, msg, 1, 32);
		return new MessageImpl(msg);
	}

	private Message createResponse(Message message) {
		if(this.deviceID == null) {
			return null;
		}

		if (context == null) {
			return null;
		}
		// derive the key encryption key for the device
		EncrKey idVerifKey;
		try {
			idVerifKey = context.createKEK(deviceID);
		} catch (IllegalArgumentException e) {
			debug("Exception getting KEK: " + e.getMessage() + ":" + e.toString());
			Log.log(this, "Unable to get KEK for device.", 4, 0x2204);
			return null;
		}

		setIDVerificationKey(getIDVerifKey(idVerifKey));
        byte[] data = message.getData();
		byte[] encrData = new byte[32];

        System.arraycopy(data, 1, encrData, 0, 32);
		RNa = encrObjIn.process(encrData);

		RNb = new byte[32];
        Random.nextBytes(RNb);

		byte[] dataToEncrypt = new byte[32 + 32];
		System.arraycopy(RNb, 0, dataToEncrypt, 0, 32);
		System.arraycopy(RNa, 0, dataToEncrypt, 32, 32);
		encrData = encrObjIn.process(dataToEncrypt);

		data = new byte[1 + 32 + 32];
		ByteUtil.setMultiByte(data, 0, 1, 131);
		System.arraycopy(encrData, 0, data, 1, 32 + 32);
		return new MessageImpl(data);
	}

	/* Generate IDVerif key.
	 * param idVerifKey original key from the protocol context.
	 */
	public EncrKey getIDVerifKey(EncrKey idVerifKey) {
		if (keySize == 32) {
			return idVerifKey;
		}

		byte[] idVerifKeyBytes = idVerifKey.getEncoded();
		byte[] deviceIdBytes = this.deviceID.getBytes();

		// each half of the key is hashed together with the device ID
		byte[] stream0 = new byte[16 + 16];
		System.arraycopy(idVerifKeyBytes, 0, stream0, 0, 16);
		System.arraycopy(deviceIdBytes, 0, stream0, 16, 16);

		byte[] stream1 = new byte[16 + 16];
		System.arraycopy(idVerifKeyBytes, 16, stream1, 0, 16);
		System.arraycopy(deviceIdBytes, 0, stream1, 16, 16);

		md.reset();
		md.update(stream0);
		byte[] digest0 = md.digest();
		md.reset();
		md.update(stream1);
		byte[] digest1 = md.digest();

		byte[] verifyKeyBytes = new byte[keySize];
		System.arraycopy(digest0, 0, verifyKeyBytes, 0, (keySize / 2));
		System.arraycopy(digest1, 0, verifyKeyBytes, (keySize / 2), (keySize / 2));
		return new EncrKey(verifyKeyBytes);
	}

	private Message createFinalResponse(Message message) {
		byte[] encrData = null;
		byte[] data = null;

		int code = getCode(message);

		if (code != 131) {
			Log.log(this, "Did not get 'Response' message.", 4, 0x2204);
			return null;
		}

		data = message.getData();
		byte[] dataToDecrypt = new byte[32 + 32];
		System.arraycopy(data, 0 + 1, dataToDecrypt, 0, 32 + 32);
		encrData = encrObjOut.process(dataToDecrypt);
		byte[] RNatemp = new byte[32];
		System.arraycopy(encrData, 32, RNatemp, 0, 32);

		for (int i = 0 ; i < 32; i++) {
			if (RNa[i] != RNatemp[i]) {
				Log.log(this, "RNa mismatch.", 4, 0x2204);
				return null;
			}
		}

		RNb = new byte[32];
		System.arraycopy(encrData, 0, RNb, 0, 32);
		encrData = encrObjOut.process(RNb);

		data = new byte[1 + 32];
		ByteUtil.setMultiByte(data, 0, 1, 132);
		_verifyURLKey = new byte[keySize];

		for (int count = 0; count < keySize; count++) {
			_verifyURLKey[count] = (byte) (RNa[count] ^ RNb[count]);
		}
		System.arraycopy(encrData, 0, data, 1, 32);
		return new MessageImpl(data);
	}

	private Message createFailure() {
		byte[] data = new byte[1];
		ByteUtil.setMultiByte(data, 0, 1, 133);
		Message msg = new MessageImpl(data);
		Log.log(this, "Security Error: Created 'Failure' message.", 4, 0x2204);
		return msg;
	}

	private Message createCorrupted() {
		byte[] data = new byte[1];
		ByteUtil.setMultiByte(data, 0, 1, 112);
		Message msg = new MessageImpl(data);
		Log.log(this, "Security Error: Created 'Corrupted' message.", 4, 0x2204);
		return msg;
	}

	private Message createUnsupported() {
		byte[] data = new byte[1];
		ByteUtil.setMultiByte(data, 0, 1, 113);
		Message msg = new MessageImpl(data);
		Log.log(this, "Security Error: Created 'Unsupported' message.", 4, 0x2204);
		return msg;
	}

	private Message createImproper() {
		byte[] data = new byte[1];
		ByteUtil.setMultiByte(data, 0, 1, 114);
		Message msg = new MessageImpl(data);
		Log.log(this, "Security Error: Created 'Improper' message.", 4, 0x2204);
		return msg;
	}

// END SEND MESSAGE SECTION

	/* The session key is the URL verifier key XORed with the last
	 * 16 bytes of the VerifyURL message, repeated twice. */
	public void createSessionKey() {
		byte[] _urlVerifyLast32 = new byte[32];
		System.arraycopy(_urlVerifyLast16, 0, _urlVerifyLast32, 0, 16);
		System.arraycopy(_urlVerifyLast16, 0, _urlVerifyLast32, 16, 16);
		sessKey = new byte[keySize];

		for (int i = 0; i < keySize; i++) {
			sessKey[i] = (byte) (_verifyURLKey[i] ^ _urlVerifyLast32[i]);
		}
		setDataTransferKey(new EncrKey(sessKey));
	}

	// ************************************************************
	//    Process the incoming messages. Each returns false if the
	//    message could not be accepted.
	// ************************************************************

	private boolean processForm(Message message) {
		byte[] data = message.getData();

		this.reqAuthentication = (byte) ByteUtil.getMultiByte(data, 0 + 1, 1);
		int reqKeySize = 32;

		if (reqAuthentication == 1) {
			// trust form messages carry an additional byte for the
			// requested key size.
			if (_version >= 288) {
				reqKeySize = 0;
				if (data.length > 0 + 1 + 1) {
					reqKeySize = ByteUtil.getMultiByte(data, 0 + 1 + 1, 1);
				}

				// a key size of 0 is an illegal message from the client
				if (reqKeySize == 0) {
					return false;
				}
   			}

			// check given key size against key sizes client supports
        	if (!encrObjIn.validateKeySize(reqKeySize)) {
        		return false;
			}   

			/* A requested key size above the licensed maximum
			 * is a security violation. */
        	if (reqKeySize > maxAllowableKeySize) {
				Log.log(this, "Could not accept Form msg key size of " + reqKeySize + " bytes.", 2, 0x2004);
                this.violation(true); // security
        		return true;
        	}
        	else {
        		keySize = reqKeySize;
				debug("Security.....Form msg key size: " + reqKeySize);
				debug("Security.....Form key size set to: " + keySize);
        	}
        }

		if (reqAuthentication > 1) {
			return false;
		}        
		return true;
	}
    
    /*
     * creates a thread name from the device ID that can be used
     * for debugging purposes.
     */
    private String createThreadName (DeviceID id) {
        String sidString = id.toString();
        return sidString.substring(sidString.length()-8, sidString.length());
    }

	private boolean processDevId(Message message) {
		byte[] data = message.getData();

		if (data.length != 1 + 16) {
			Log.log(this, "Received invalid ID message length of " + data.length + ".", 1, 0x2004);
			return false;
		}

		byte[] idBytes = new byte[16];
		System.arraycopy(data, 0 + 1, idBytes, 0, 16);
        String oldName = Thread.currentThread().getName();
        
		try {
			deviceID = new DeviceID(idBytes);
            Thread.currentThread().setName(createThreadName(deviceID));
		}
		catch (IllegalArgumentException e) {
			Log.log(this, "Received invalid Device ID: " + e.getMessage(), 1, 0x2004);
			deviceID = null;
			return false;
		}

		Log.log(this, "Received DeviceID \"" + deviceID.toString() + "\". Previous thread name was \"" + oldName + "\".", 1, 0x2004);
		return true;
	}

	private boolean processUrl(Message message) {
		byte[] data = message.getData();
		int len = ByteUtil.getMultiByte(data, 0 + 1, 2);

		if (len <= 0) {
			_destURL = null;
			return false;
		}
		else {
			byte[] urlBytes = new byte[len];
			System.arraycopy(data, 0 + 1 + 2, urlBytes, 0, len);
			_destURL = new String(urlBytes);

			try {
				destination = new URL(_destURL);
			}
			catch (MalformedURLException e) {
				Log.log(this, "Received invalid URL \"" + _destURL + "\".", 1, 0x2004);
				_destURL = null;
				return false;
			}
			Log.log(this, "Received URL \"" + _destURL + "\".", 1, 0x2004);
		}
		return true;
	}

	/* Process and verify the Verify URL from client,
	 * if authenticated, store the new destination URL. */
	private boolean processVerifyURL(Message message) {
		byte[] data = message.getData();
		/* save last16 bytes to create key to exchange Data. */
		_urlVerifyLast16 = new byte[16];
		System.arraycopy(data, (data.length - 16), _urlVerifyLast16, 0, 16);

		int len = ByteUtil.getMultiByte(data, 0 + 1, 2);
		byte[] urlBytes = new byte[len];
		System.arraycopy(data, 0 + 1 + 2, urlBytes, 0, len);
		String urlString = new String(urlBytes);

		byte[] encrdig = new byte[data.length - (0 + 1 + 2 + len)];
		System.arraycopy(data, 0 + 1 + 2 + len, encrdig, 0, encrdig.length);
		byte[] decrdig = encrObjIn.process(encrdig);

		byte[] dataTemp = new byte[2 + len];
		ByteUtil.setMultiByte(dataTemp, 0, 2, len);
		System.arraycopy(urlBytes, 0, dataTemp, 2, len);

		md.reset();
		md.update(dataTemp);
		byte[] digest = md.digest();

		// See if the URL verify matches digest.
		if (!Arrays.equals(decrdig, digest)) {
			Log.log(this, "Received invalid Encrypted URL: " + _destURL, 0x01, 0x2004);
			return false;
		}
		else {
			// If digest verfied, then save the URL.
			try {
				destination = new URL(urlString);
			}
			catch (MalformedURLException e) {
				Log.log(this, "Received invalid URL: " + urlString, 0x01, 0x2004);
				return false;
			}
			Log.log(this, "Security : received verify URL ", 0x01, 0x2004);
		}
		return true;
	}

	private boolean validFinalResponse(Message message) {
		int code = getCode(message);

		if (code != 132) {
			Log.log(this, "Did not get 'Final Response'", 4, 0x2204);
			return false;
		}

		byte [] data = message.getData();
		byte [] encrData = new byte [32];
        System.arraycopy(data, 1, encrData, 0, 32);
		encrData = encrObjIn.process(encrData);

		for (int i = 0; i < 32; i++) {
			if (RNb[i] != encrData[i]) {
				Log.log(this, "RNb mismatch", 4, 0x2204);
				return false;
			}
		}

		_verifyURLKey = new byte[keySize];
		for (int count = 0; count < keySize; count++) {
			_verifyURLKey[count] = (byte) (RNa[count] ^ RNb[count]);
		}
		Log.log(this, "Received valid Final response", 0x01, 0x2204);
		return true;
	}

	private int getCode(Message message) {
	    byte[] data = message.getData();
  		return ByteUtil.getMultiByte(data, 0, 1);
	}

// END PROCESS MESSAGE SECTION

	private void notifyFailure() {
		notifyListeners(failureNotifier);
		failureNotifier = nullNotifier;
	}

	private void notifyListeners(Notifier notifier) {
		synchronized (listeners) {
			Iterator itr = listeners.iterator();
			while (itr.hasNext()) {
				SecurityListener l = (SecurityListener) itr.next();
				debug("Notifying '" + l + "' : " + notifier);
				notifier.perform(l);
			}
		}
	}

	private boolean signatureOK(byte[] b, int blen, byte[] comp, int off) {
		md.reset();
		md.update(b, 0, blen);
		byte[] digest = md.digest();

		for(int i = 0;i < mdLength; i++) {
			if(digest[i] != comp[off + i])
				return false;
		}
		return true;
	}

	class SuccessNotifier implements Notifier {
		public void perform(SecurityListener l) {
			l.securityDone(deviceID);
		}
	}

	class DeviceIDNotifier implements Notifier {
		public void perform(SecurityListener l) {
			l.deviceIDArrived(deviceID);
		}
	}

	class DestinationURLNotifier implements Notifier {
		public void perform(SecurityListener l) {
			l.destinationURLArrived(destination);
		}
	}

	class FailureNotifier implements Notifier {
		public void perform(SecurityListener l) {
			l.securityFailure();
		}
	}

	class NullNotifier implements Notifier {
		public void perform(SecurityListener l) {}
	}

	interface Notifier {
		public void perform(SecurityListener l);
	}
}
