/*
 * Reads the device's connection control messages by their first byte, and builds the disconnect
 * and redirect messages sent back to it. Redirect reports go to the redirect report listener and
 * parsed connection reports go to the connection report listener. Both listeners and the version
 * come from setters and must be set before the matching message arrives.
 */
package net.syralia.edp.server;

import java.util.Iterator;
import java.util.List;

import net.syralia.edp.common.ConnectionReportMessage;
import net.syralia.edp.common.message.AbstractIncomingMessageEnd;
import net.syralia.edp.common.message.Message;
import net.syralia.edp.common.message.MessageImpl;
import net.syralia.protocol.common.DeviceIdentifier;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.log.Log;

/**
 * The connection control facility ("Facility_CC"): sends the device disconnect and redirect
 * messages, and takes the device's redirect and connection reports.
 * Messages: 00 disconnect; 03 [n:1] n x ([len:2][url]) redirect; 04 redirect report;
 * 05 [report] connection report.
 */
public class ConnectionControl extends AbstractIncomingMessageEnd implements Facility {

	private static final int DISCONNECT = 0x00;
	private static final int REDIRECT = 0x03;
	private static final int REDIRECT_REPORT = 0x04;
	private static final int CONNECTION_REPORT = 0x05;

	private RedirectReportListener redirectReportListener;
	private ConnectionReportListener connectionReportListener;
	private DeviceIdentifier deviceID;
	private int version;

	public void setRedirectReportListener(RedirectReportListener listener) {
		redirectReportListener = listener;
	}

	public void setConnectionReportListener(ConnectionReportListener listener) {
		connectionReportListener = listener;
	}

	/**
	 * This version is handed to ConnectionReportMessage when a report is parsed, so set it before
	 * a connection report arrives.
	 */
	public void setVersion(int version) {
		this.version = version;
	}

	public void setDeviceID(DeviceIdentifier id) {
		deviceID = id;
	}

	/**
	 * This facility does not use the message-passing security scheme.
	 */
	public boolean isMPschema() {
		return false;
	}

	public void processIncomingMessage(Message message) {
		byte[] data = message.getData();
		// An empty message has no opcode, so it is logged and dropped.
		if (data.length < 1) {
			Log.log(this, "Empty connection control message.", 4, 8708);
			return;
		}
		switch (data[0]) {
		case REDIRECT_REPORT:
			redirectReportListener.redirectReportArrived();
			break;
		case CONNECTION_REPORT:
			ConnectionReportMessage report;
			try {
				// The report starts after the opcode, at offset 1. A malformed report is logged
				// and the listener is not called.
				report = new ConnectionReportMessage(version, data, 1);
			}
			catch (IllegalArgumentException e) {
				Log.log(this, "Bad connection report: " + e.getMessage(), 4, 8708);
				return;
			}
			connectionReportListener.connectionReportArrived(report);
			break;
		// Opcodes 00 and 03 are only ever sent, so if one arrives it is logged as unexpected.
		default:
			Log.log(this, "Unexpected connection control opcode " + data[0], 4, 8708);
		}
	}

	public void sendDisconnect() {
		byte[] data = new byte[1];
		data[0] = DISCONNECT;
		sendOutgoingMessage(new MessageImpl(data));
	}

	/**
	 * @param urls the destinations, as URLs or strings
	 */
	public void sendRedirect(List urls) {
		// The size is two header bytes (opcode and count), then a 2-byte length plus the bytes of
		// each URL. One 8-byte URL gives 2+2+8 = 12.
		int length = 2;
		for (Iterator i = urls.iterator(); i.hasNext();) {
			length += 2 + i.next().toString().getBytes().length;
		}
		byte[] data = new byte[length];
		data[0] = REDIRECT;
		data[1] = (byte) urls.size();
		int offset = 2;
		// This loop uses the same toString().getBytes() as the sizing loop, so each entry exactly
		// fills its reserved space. In the example, the length takes offsets 2-3 and the URL takes
		// offsets 4-11.
		for (Iterator i = urls.iterator(); i.hasNext();) {
			byte[] url = i.next().toString().getBytes();
			ByteUtil.setMultiByte(data, offset, 2, url.length);
			System.arraycopy(url, 0, data, offset + 2, url.length);
			offset += 2 + url.length;
		}
		sendOutgoingMessage(new MessageImpl(data));
	}

	public String toString() {
		return "ConnectionControl";
	}
}
