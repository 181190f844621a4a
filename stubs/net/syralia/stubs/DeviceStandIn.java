package net.syralia.stubs;

import java.io.EOFException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import net.syralia.edp.common.ConnectionReportMessage;
import net.syralia.edp.common.SecurityListener;
import net.syralia.edp.common.SecuritySettings;
import net.syralia.edp.common.fs.FSWriteFileSystemBlockRequest;
import net.syralia.edp.common.message.IncomingMessageReceiver;
import net.syralia.edp.common.message.Message;
import net.syralia.edp.common.message.MessageImpl;
import net.syralia.edp.common.message.OutgoingMessageReceiver;
import net.syralia.edp.common.message.ReceiverVisitor;
import net.syralia.edp.common.rci.RCICompressionCapability;
import net.syralia.edp.common.rci.RCICompressionStrategy;
import net.syralia.edp.common.rci.RCIConstants;
import net.syralia.edp.common.rci.RCIRecv;
import net.syralia.edp.common.rci.RCISend;
import net.syralia.edp.common.security.Security;
import net.syralia.edp.server.Configuration;
import net.syralia.edp.server.EDPDeviceConnection;
import net.syralia.protocol.common.DeviceID;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.net.EtherAddress;
import net.syralia.util.net.IPAddress;
import net.syralia.util.security.EncrKey;

/**
 * A stand-in for a device, for running the server without one. It connects over MT1, MT2 or MDH
 * (or, with --listen, takes the connection the server opens), sends its protocol version, runs
 * the device's side of security, discovery and the connection and redirect reports, then answers
 * the server: loopbacks and the message facilities echo, RCI requests get a reply built from the
 * request, PIO keeps 16 pins, the configuration file system lives in memory, logging sends lines
 * while enabled, disconnect (unless --ignore-disconnect) and redirect close. It prints one line
 * per event and ends when the connection closes.
 */
public class DeviceStandIn implements IncomingMessageReceiver, SecurityListener, RCIConstants {

	public static final String USAGE = "options: [--transport mt1|mt2|mdh] [--host H] [--port P] [--listen PORT]"
		+ " [--version V] [--scheme 0|1] [--secret S] [--mac M] [--id ID] [--url URL] [--type T]"
		+ " [--enc 0|1|2] [--discovery-scheme 0|1|2] [--rx S] [--tx S] [--wait N] [--fs-size N] [--no-compression]"
		+ " [--ignore-disconnect] [--key-size N] [--corrupt]";

	private static final int SC_PIO = 0x0000;
	private static final int SC_MP = 0x0010;
	private static final int SC_TS = 0x0020;
	private static final int SC_FS = 0x0040;
	private static final int SC_LOG = 0x0060;
	private static final int SC_DDI = 0x0080;
	private static final int SC_RCI = 0x00A0;
	private static final int SC_DLOOP = 0xFF00;
	private static final int SC_LOOP = 0xFF01;
	private static final int SC_CC = 0xFFFF;
	private static final int PINS = 16;
	private static final int FS_BLOCK = 512;
	private static final long LOG_INTERVAL = 1000;

	private String transport = "mt2";
	private String host = "localhost";
	private int port = -1;
	private int listen = -1;
	private int version = 0x0120;
	private int scheme = 0;
	private String secret;
	private String mac = "00:40:9D:00:00:01";
	private DeviceID deviceID;
	private String url = "en://localhost/";
	private String type = "DeviceStandIn";
	private int enc = 0;
	private int discoveryScheme = -1;
	private int rx = 30;
	private int tx = 30;
	private int wait = 3;
	private boolean compression = true;
	private boolean ignoreDisconnect = false;
	private int keySize = 0;
	private boolean corrupt = false;

	private PrintStream out;
	private Security security;
	private OutgoingMessageReceiver lower;
	private MTClient mt;
	private MDHClient mdh;
	private ServerSocket serverSocket;
	private InetAddress localAddress;
	private volatile boolean stopped = false;
	private boolean versionDone = false;
	private boolean replied = false;

	private boolean[] pins = new boolean[PINS];
	private byte[] fsImage;
	private int fsUsed = 0;
	private boolean fsLocked = false;
	private volatile boolean logging = false;
	private Thread logger;
	private Request rciRequest;
	private RCICompressionStrategy rciStrategy = new RCICompressionStrategy();

	/**
	 * @param args the options (see USAGE)
	 * @param out where the event lines go
	 * @throws IllegalArgumentException for a bad option
	 */
	public DeviceStandIn(String[] args, PrintStream out) {
		this.out = out;
		int fsSize = 4096;
		String id = null;
		for (int i = 0; i < args.length; i++) {
			String option = args[i];
			if (option.equals("--no-compression")) {
				compression = false;
				continue;
			}
			if (option.equals("--ignore-disconnect")) {
				ignoreDisconnect = true;
				continue;
			}
			if (option.equals("--corrupt")) {
				corrupt = true;
				continue;
			}
			if (i + 1 == args.length) {
				throw new IllegalArgumentException("No value for " + option);
			}
			String value = args[++i];
			if (option.equals("--transport")) transport = value;
			else if (option.equals("--host")) host = value;
			else if (option.equals("--port")) port = Integer.parseInt(value);
			else if (option.equals("--listen")) listen = Integer.parseInt(value);
			else if (option.equals("--version")) version = Integer.decode(value).intValue();
			else if (option.equals("--scheme")) scheme = Integer.parseInt(value);
			else if (option.equals("--secret")) secret = value;
			else if (option.equals("--mac")) mac = value;
			else if (option.equals("--id")) id = value;
			else if (option.equals("--url")) url = value;
			else if (option.equals("--type")) type = value;
			else if (option.equals("--enc")) enc = Integer.parseInt(value);
			else if (option.equals("--discovery-scheme")) discoveryScheme = Integer.parseInt(value);
			else if (option.equals("--rx")) rx = Integer.parseInt(value);
			else if (option.equals("--tx")) tx = Integer.parseInt(value);
			else if (option.equals("--wait")) wait = Integer.parseInt(value);
			else if (option.equals("--fs-size")) fsSize = Integer.parseInt(value);
			else if (option.equals("--key-size")) keySize = Integer.parseInt(value);
			else throw new IllegalArgumentException("Unknown option " + option);
		}
		if (!transport.equals("mt1") && !transport.equals("mt2") && !(transport.equals("mdh") && listen < 0)) {
			throw new IllegalArgumentException("Transport must be mt1, mt2 or (without --listen) mdh");
		}
		if (scheme == 1 && secret == null) {
			throw new IllegalArgumentException("Scheme 1 needs --secret");
		}
		if (scheme == 0 && (enc != 0 || discoveryScheme > 0)) {
			throw new IllegalArgumentException("Encryption needs the keys of scheme 1");
		}
		if (port < 0) {
			port = transport.equals("mdh") ? 8080 : 3197;
		}
		if (discoveryScheme < 0) {
			discoveryScheme = enc;
		}
		deviceID = new DeviceID(id != null ? id : mac);
		fsImage = new byte[fsSize];
		// "server" is this device's own capability here, "device" the peer's
		rciStrategy.setServerCapability(new RCICompressionCapability(0, compressors()));
	}

	public static void main(String[] args) {
		DeviceStandIn device;
		try {
			device = new DeviceStandIn(args, System.out);
		}
		catch (IllegalArgumentException e) {
			System.err.println(e.getMessage());
			System.err.println(USAGE);
			System.exit(2);
			return;
		}
		// the URL the server sends to a device it dialed is an en: URL
		net.syralia.edp.common.en.Handler.install();
		device.run();
		System.exit(0);
	}

	/**
	 * Connects and plays the device until the connection closes.
	 */
	public void run() {
		try {
			security = new Security(this, null, new DeviceStateMachineFactory());
			if (transport.equals("mdh")) {
				mdh = new MDHClient(host, port, rx, tx, wait, versionReceiver);
				lower = mdh;
				try {
					localAddress = InetAddress.getLocalHost();
				}
				catch (IOException e) {
					// the report then names no address
				}
				print("connected to " + host + ":" + port + " over " + mdh);
			}
			else {
				Socket socket;
				// the first frame (MT1: the version message, MT2: the MT version request) goes out
				// before anything else, since a server turning the device away answers only a frame
				// that is already there
				byte[] first = transport.equals("mt1") ? new byte[] { 0, 4, 0, 0, (byte) (version >> 8), (byte) version }
					: new byte[] { 0, 4, 0, 4, 0, 0, 0, 2 };
				if (listen >= 0) {
					serverSocket = new ServerSocket(listen);
					print("listening on port " + serverSocket.getLocalPort());
					socket = serverSocket.accept();
					socket.getOutputStream().write(first);
					serverSocket.close();
					print("accepted connection from " + socket.getInetAddress().getHostAddress());
				}
				else {
					warmUp();
					socket = new Socket(host, port);
					socket.getOutputStream().write(first);
					print("connected to " + host + ":" + port + " over " + transport.toUpperCase());
				}
				localAddress = socket.getLocalAddress();
				mt = new MTClient(socket, versionReceiver);
				lower = mt;
				String refusal = mt.open(transport.equals("mt1") ? 1 : 2, rx, tx, wait);
				if (refusal != null) {
					print(refusal);
					return;
				}
			}
			if (stopped) {
				return;
			}
			setUpSecurity();
			byte[] versionMessage = new byte[4];
			ByteUtil.setMultiByte(versionMessage, 0, 4, version);
			if (mt == null || mt.getVersion() != 1) {
				lower.receiveOutgoingMessage(new MessageImpl(versionMessage));
			}
			print("version 0x" + Integer.toHexString(version) + " sent");
			if (mt != null) {
				while (true) {
					mt.receive(true);
				}
			}
			else {
				mdh.receive();
			}
		}
		catch (EOFException e) {
			// the connection ended
		}
		catch (IOException e) {
			if (!stopped) {
				print("i/o error: " + e.getMessage());
			}
		}
		finally {
			stop();
			print("connection closed");
		}
	}

	/**
	 * Writes once on a socket of its own, so that the JVM has what writing takes loaded before
	 * the first frame to the server, which then leaves as soon as the connection stands, as a
	 * device's would.
	 */
	private void warmUp() throws IOException {
		ServerSocket local = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), local.getLocalPort());
		socket.getOutputStream().write(0);
		socket.close();
		local.close();
	}

	/**
	 * Closes the connection (or stops waiting for one); run() then returns.
	 */
	public void stop() {
		stopped = true;
		logging = false;
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		}
		catch (IOException e) {
			// closed already
		}
		if (mt != null) {
			mt.stop();
		}
		if (mdh != null) {
			mdh.stop();
		}
	}

	private void setUpSecurity() {
		security.setOutgoingMessageReceiver(keySize > 0 || corrupt ? tamper : lower);
		security.setSecuritySettings(new SecuritySettings((byte) scheme, (byte) 0, (byte) 0));
		security.setProtocolVersion(version);
		security.setAICFlag(listen >= 0);
		security.setDeviceID(deviceID);
		security.setDestinationURL(url);
		security.addSecurityListener(this);
		if (scheme == 1) {
			try {
				MessageDigest sha = MessageDigest.getInstance("SHA-256");
				sha.update(secret.getBytes(StandardCharsets.UTF_8));
				sha.update(deviceID.getBytes());
				security.setIDVerificationKey(security.getIDVerifKey(new EncrKey(sha.digest())));
			}
			catch (java.security.NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Below security: takes the server's answer to the version message, then passes everything up.
	 */
	private IncomingMessageReceiver versionReceiver = new IncomingMessageReceiver() {
		public void receiveIncomingMessage(Message message) {
			if (versionDone) {
				// one byte from the server is a security error reply (failure, corrupted, ...)
				if (message.getLength() == 1) {
					print("security reply 0x" + Integer.toHexString(message.getData()[0] & 0xFF));
					replied = true;
				}
				security.receiveIncomingMessage(message);
				return;
			}
			int reply = message.getLength() == 1 ? message.getData()[0] : -1;
			if (reply != 0) {
				print(reply == 1 ? "version refused" : reply == 2 ? "server overloaded" : "unexpected version reply");
				stop();
				return;
			}
			versionDone = true;
			print("version accepted");
			security.startIdVerification();
		}

		public void start() {
		}

		public void apply(ReceiverVisitor visitor) {
		}
	};

	/**
	 * Between security and the transport: with --key-size the form asks that many bytes (this
	 * device's own keys keep its licensed size), with --corrupt the first encrypted message has its
	 * first byte after the encryption type changed.
	 */
	private OutgoingMessageReceiver tamper = new OutgoingMessageReceiver() {
		public void receiveOutgoingMessage(Message message) {
			byte[] data = message.getData();
			if (keySize > 0 && data.length == 3 && (data[0] & 0xFF) == 128) {
				data[2] = (byte) keySize;
				print("form asks a key of " + keySize + " bytes");
			}
			else if (corrupt && (data[0] == 1 || data[0] == 2)) {
				data[1] ^= 0x55;
				corrupt = false;
				print("encrypted message corrupted");
			}
			lower.receiveOutgoingMessage(message);
		}

		public void start() {
		}

		public void apply(ReceiverVisitor visitor) {
		}
	};

	public void deviceIDArrived(DeviceID id) {
		print("device ID received: " + id);
	}

	public void destinationURLArrived(URL destination) {
	}

	/**
	 * Security failed here: unless the server said so first, the device tells it with the failure
	 * message (133) before closing.
	 */
	public void securityFailure() {
		print("security failed");
		if (!replied) {
			lower.receiveOutgoingMessage(new MessageImpl(new byte[] { (byte) 133 }));
		}
		stop();
	}

	public void securityDone(DeviceID id) {
		print("security done");
		try {
			byte[] deviceType = type.getBytes();
			byte[] typeMessage = new byte[3 + deviceType.length];
			typeMessage[0] = 4;
			ByteUtil.setMultiByte(typeMessage, 1, 2, deviceType.length);
			System.arraycopy(deviceType, 0, typeMessage, 3, deviceType.length);
			write(typeMessage, discoveryScheme);
			write(new byte[] { 5 }, discoveryScheme);
			print("discovery sent");

			ConnectionReportMessage report = new ConnectionReportMessage(version);
			report.setDeviceType(ConnectionReportMessage.DEVICE_TYPE_DEVSIM);
			byte[] ip = localAddress == null ? null : localAddress.getAddress();
			report.setIPAddress(ip != null && ip.length == 4 ? new IPAddress(ip) : new IPAddress("0.0.0.0"));
			report.setConnectionType(ConnectionReportMessage.CONNECTION_TYPE_ETHERNET);
			report.setEthernetMacAddress(new EtherAddress(mac.toUpperCase()));
			byte[] reportBytes = report.getMessage();
			byte[] reportMessage = new byte[1 + reportBytes.length];
			reportMessage[0] = 5;
			System.arraycopy(reportBytes, 0, reportMessage, 1, reportBytes.length);
			send(SC_CC, reportMessage, enc);
			send(SC_CC, new byte[] { 4 }, enc);
			print("reports sent: " + report);

			send(SC_RCI, new RCICompressionCapability(1, compressors()).getMessage(), enc);
			send(SC_LOOP, "loopback probe".getBytes(), enc);
		}
		catch (RuntimeException e) {
			print("error after security: " + e);
		}
	}

	/**
	 * A message from the server, above security: [0][subchannel:2][data].
	 */
	public void receiveIncomingMessage(Message message) {
		byte[] data = message.getData();
		if (data.length < 3 || data[0] != 0) {
			print("unexpected discovery message " + ByteUtil.toHexString(data));
			return;
		}
		int subchannel = ByteUtil.getMultiByte(data, 1, 2);
		byte[] payload = new byte[data.length - 3];
		System.arraycopy(data, 3, payload, 0, payload.length);
		Byte secure = (Byte) message.getParameter("secure");
		// answers go back with the encryption type of the request
		int encryption = secure == null ? 0 : secure.byteValue();
		try {
			if (subchannel == SC_PIO) pio(payload, encryption);
			else if (subchannel == SC_FS) fileSystem(payload, encryption);
			else if (subchannel == SC_LOG) logging(payload);
			else if (subchannel == SC_RCI) rci(payload, encryption);
			else if (subchannel == SC_CC) connectionControl(payload);
			else if (subchannel == SC_LOOP) print("loopback returned " + payload.length + " bytes: " + new String(payload));
			else if (subchannel == SC_DLOOP || subchannel == SC_MP || subchannel == SC_DDI
					|| (subchannel >= SC_TS && subchannel < SC_TS + EDPDeviceConnection.FAC_TS.length)) {
				send(subchannel, payload, encryption);
				print("echoed " + payload.length + " bytes on subchannel 0x" + Integer.toHexString(subchannel));
			}
			else print("message on unknown subchannel 0x" + Integer.toHexString(subchannel));
		}
		catch (RuntimeException e) {
			print("error on subchannel 0x" + Integer.toHexString(subchannel) + ": " + e);
		}
	}

	private void pio(byte[] p, int encryption) {
		int opcode = p.length > 0 ? p[0] : -1;
		if (opcode != 0 && opcode != 2) {
			print("unexpected PIO opcode " + opcode);
			return;
		}
		int length = (p.length - 1) / (opcode == 2 ? 2 : 1);
		boolean[] selected = ByteUtil.getBooleanArray(p, 1, length);
		if (opcode == 0) {
			boolean[] values = new boolean[selected.length];
			for (int i = 0; i < values.length && i < PINS; i++) {
				values[i] = selected[i] && pins[i];
			}
			send(SC_PIO, bitmap(1, values), encryption);
			print("pins read: " + pinText());
			return;
		}
		boolean[] values = ByteUtil.getBooleanArray(p, 1 + length, length);
		boolean changed = false;
		for (int i = 0; i < selected.length && i < PINS; i++) {
			if (selected[i] && pins[i] != values[i]) {
				pins[i] = values[i];
				changed = true;
			}
		}
		send(SC_PIO, new byte[] { 3 }, encryption);
		print("pins written: " + pinText());
		if (changed) {
			send(SC_PIO, bitmap(4, pins), enc);
			print("pin change alert sent");
		}
	}

	private static byte[] bitmap(int opcode, boolean[] bits) {
		byte[] message = new byte[1 + ByteUtil.getBooleanArrayBytesNeeded(bits)];
		message[0] = (byte) opcode;
		ByteUtil.setBooleanArray(message, 1, bits);
		return message;
	}

	private String pinText() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < PINS; i++) {
			text.append(pins[i] ? '1' : '0');
		}
		return text.toString();
	}

	private void fileSystem(byte[] p, int encryption) {
		int opcode = p.length > 0 ? p[0] : -1;
		int status = Configuration.STATUS_SUCCEEDED;
		if (opcode == 3) {
			if (fsLocked) {
				status = Configuration.STATUS_ALREADY_LOCKED;
			}
			else {
				fsLocked = true;
				fsUsed = 0;
			}
			fsReply(4, status, 0, new byte[0], encryption);
			print("file system lock, status " + status);
		}
		else if (opcode == 5) {
			FSWriteFileSystemBlockRequest request = new FSWriteFileSystemBlockRequest(p);
			int offset = request.getOffset();
			byte[] block = request.getData();
			if (!fsLocked || offset < 0 || offset > fsImage.length - block.length) {
				status = Configuration.STATUS_WRITE_BLOCK_FAILED;
			}
			else {
				System.arraycopy(block, 0, fsImage, offset, block.length);
				fsUsed = Math.max(fsUsed, offset + block.length);
			}
			fsReply(6, status, offset, new byte[0], encryption);
			print("file system block of " + block.length + " bytes at " + offset + ", status " + status);
		}
		else if (opcode == 7) {
			status = fsLocked ? Configuration.STATUS_SUCCEEDED : Configuration.STATUS_UNLOCK_FAILED;
			fsLocked = false;
			fsReply(8, status, 0, new byte[0], encryption);
			print("file system unlock, status " + status);
		}
		else if (opcode == 0) {
			for (int offset = 0; offset < fsUsed; offset += FS_BLOCK) {
				byte[] block = new byte[Math.min(FS_BLOCK, fsUsed - offset)];
				System.arraycopy(fsImage, offset, block, 0, block.length);
				fsReply(1, status, offset, block, encryption);
			}
			fsReply(2, status, 0, new byte[0], encryption);
			print("file system image read, " + fsUsed + " bytes");
		}
		else {
			print("unexpected file system opcode " + opcode);
		}
	}

	private void fsReply(int opcode, int status, int offset, byte[] data, int encryption) {
		byte[] reply = new byte[6 + data.length];
		reply[0] = (byte) opcode;
		reply[1] = (byte) status;
		ByteUtil.setMultiByte(reply, 2, 4, offset);
		System.arraycopy(data, 0, reply, 6, data.length);
		send(SC_FS, reply, encryption);
	}

	private void logging(byte[] p) {
		if (p.length == 1 && p[0] == 1) {
			logging = true;
			print("logging enabled");
			if (logger == null || !logger.isAlive()) {
				logger = new Thread(new Runnable() {
					public void run() {
						sendLogLines();
					}
				}, "log lines");
				logger.setDaemon(true);
				logger.start();
			}
		}
		else if (p.length == 1 && p[0] == 0) {
			logging = false;
			print("logging disabled");
		}
		else {
			print("unexpected logging message " + ByteUtil.toHexString(p));
		}
	}

	private void sendLogLines() {
		for (int n = 1; logging; n++) {
			String line = "log line " + n + " from " + deviceID;
			send(SC_LOG, line.getBytes(), enc);
			print("log sent: " + line);
			try {
				Thread.sleep(LOG_INTERVAL);
			}
			catch (InterruptedException e) {
				return;
			}
		}
	}

	private void rci(byte[] p, int encryption) {
		if (p.length == 0) {
			return;
		}
		if (p[0] == OP_CODE_CMD_COMPRESSION_CAPABILITY) {
			RCICompressionCapability peer = new RCICompressionCapability(p);
			rciStrategy.setDeviceCapability(peer);
			print("RCI compression capability received" + (peer.isRequest() ? ", answered" : ""));
			if (peer.isRequest()) {
				send(SC_RCI, new RCICompressionCapability(0, compressors()).getMessage(), encryption);
			}
			return;
		}
		if (p[0] == OP_CODE_CMD_REQ_START) {
			rciRequest = new Request();
			rciRequest.addStart(p);
		}
		else if (p[0] == OP_CODE_CMD_REQ_DATA_BLK && rciRequest != null) {
			rciRequest.appendDataBlock(p);
		}
		else if (p[0] == OP_CODE_CMD_REQ_END && rciRequest != null) {
			rciRequest.appendEnd(p);
		}
		else {
			print("unexpected RCI packet " + ByteUtil.toHexString(p[0]));
			return;
		}
		if (!rciRequest.isComplete()) {
			return;
		}
		byte[] request = rciRequest.getData();
		if (request == null || request.length == 0) {
			byte code = rciRequest.getErrorCode();
			send(SC_RCI, new byte[] { OP_CODE_ERROR, code }, encryption);
			print("RCI request refused, error " + code);
		}
		else {
			byte[] reply = ("<rci_reply>" + new String(request) + "</rci_reply>").getBytes();
			byte compressor = rciStrategy.getUsableCompressor();
			RCISend packets = new Reply(reply, compressor);
			byte[] packet;
			while ((packet = packets.getNextPacket()) != null) {
				send(SC_RCI, packet, encryption);
			}
			print("RCI request of " + request.length + " bytes answered with " + reply.length + " bytes"
				+ (compressor == FLD_COMPRESSION_ZLIB ? " (zlib)" : ""));
		}
		rciRequest = null;
	}

	private byte[] compressors() {
		return new byte[] { compression ? FLD_COMPRESSION_ZLIB : FLD_COMPRESSION_NONE };
	}

	private void connectionControl(byte[] p) {
		if (p.length == 1 && p[0] == 0) {
			print("disconnect received" + (ignoreDisconnect ? ", staying connected" : ""));
			if (!ignoreDisconnect) {
				stop();
			}
		}
		else if (p.length >= 2 && p[0] == 3) {
			StringBuilder urls = new StringBuilder("redirect to");
			int offset = 2;
			for (int i = 0; i < (p[1] & 0xFF); i++) {
				int length = ByteUtil.getMultiByte(p, offset, 2);
				urls.append(' ').append(new String(p, offset + 2, length));
				offset += 2 + length;
			}
			print(urls.toString());
			stop();
		}
		else {
			print("unexpected connection control message " + ByteUtil.toHexString(p));
		}
	}

	private void send(int subchannel, byte[] data, int encryption) {
		byte[] message = new byte[3 + data.length];
		ByteUtil.setMultiByte(message, 1, 2, subchannel);
		System.arraycopy(data, 0, message, 3, data.length);
		write(message, encryption);
	}

	/**
	 * Hands a discovery message to security, which puts the encryption type in front.
	 */
	private synchronized void write(byte[] data, int encryption) {
		Message message = new MessageImpl(data);
		message.setParameter("secure", new Byte((byte) encryption));
		security.receiveOutgoingMessage(message);
	}

	private void print(String line) {
		synchronized (out) {
			out.println(line);
			out.flush();
		}
	}

	public void start() {
	}

	public void apply(ReceiverVisitor visitor) {
	}

	/**
	 * An RCI request being put back together.
	 */
	private static class Request extends RCIRecv {
		byte getErrorCode() {
			return errorCode != ERR_NONE ? errorCode : ERR_FATAL;
		}
	}

	/**
	 * An RCI reply, split into packets with the reply opcodes.
	 */
	private static class Reply extends RCISend {
		Reply(byte[] data, byte compressor) {
			super(data, RCI_FACILITY_MAX_PACKET_SIZE, compressor);
			startOpCode = OP_CODE_CMD_RPLY_START;
			dataBlockOpCode = OP_CODE_CMD_RPLY_DATA_BLK;
			endOpCode = OP_CODE_CMD_RPLY_END;
		}
	}
}
