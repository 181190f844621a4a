package net.syralia.stubs;

import java.io.IOException;
import java.net.Socket;

import net.syralia.edp.common.MT;
import net.syralia.edp.common.message.IncomingMessageReceiver;
import net.syralia.edp.common.message.MessageImpl;
import net.syralia.util.io.InputStreamUtil;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.net.SocketStream;

/**
 * The device's side of MT. With MT1 the first frame is the protocol version message itself; with
 * MT2 the device first asks for MT version 2 and, once accepted, sends its keepalive intervals.
 * Keepalives from the server are taken and not answered.
 */
public class MTClient extends MT {

	public MTClient(Socket socket, IncomingMessageReceiver imr) {
		super(new SocketStream(socket), imr);
		setRemoteAddr(socket.getInetAddress().getHostAddress());
	}

	/**
	 * Chooses the framing (1 or 2), once the first frame is written. For MT2: rx is how often this
	 * device sends keepalives, tx how often the server should, wait how many rx intervals the
	 * server may miss. The MT timers then send this device's keepalives and stop it when the
	 * server is silent for tx * wait seconds.
	 *
	 * @return null when the server took the MT version, else what it answered
	 */
	public String open(int mtVersion, int rx, int tx, int wait) throws IOException {
		version = mtVersion;
		if (version == 1) {
			return null;
		}
		// the MT version request went out as the first frame
		byte[] header = InputStreamUtil.readExactly(is, 4);
		InputStreamUtil.readExactly(is, ByteUtil.getMultiByte(header, 2, 2));
		int opcode = ByteUtil.getMultiByte(header, 0, 2);
		if (opcode != 16) {
			return opcode == 18 ? "server overloaded" : "MT version refused";
		}
		sendMT2message(32, 2, rx);
		sendMT2message(33, 2, tx);
		sendMT2message(34, 2, wait);
		keepAliveTx = rx;
		keepAliveRx = tx;
		keepAliveWait = wait;
		keepAliveOK = true;
		resetRx();
		resetTx();
		return null;
	}

	protected void receivePrivate(boolean shouldBlock) throws IOException {
		if (!shouldBlock && is.available() == 0) {
			return;
		}
		byte[] header = InputStreamUtil.readExactly(is, version == 1 ? 2 : 4);
		int opcode = version == 1 ? MT2_DATA : ByteUtil.getMultiByte(header, 0, 2);
		byte[] payload = InputStreamUtil.readExactly(is, ByteUtil.getMultiByte(header, header.length - 2, 2));
		resetRx();
		// empty MT1 frames and MT2 opcode 48 are keepalives
		if (opcode == MT2_DATA && payload.length > 0) {
			imr.receiveIncomingMessage(new MessageImpl(payload));
		}
	}
}
