package net.syralia.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.syralia.edp.common.message.IncomingMessageReceiver;
import net.syralia.edp.common.message.Message;
import net.syralia.edp.common.message.MessageImpl;
import net.syralia.edp.common.message.OutgoingMessageReceiver;
import net.syralia.edp.common.message.ReceiverVisitor;
import net.syralia.util.log.Log;

/**
 * The device's side of MDH, the HTTP tunnel: /mdh/req opens the connection, each message to the
 * server is the body of one /mdh/rx post, and /mdh/tx is polled for the server's messages. With
 * keepalives (rx > 0) posts and polls carry sequence numbers, and an rx request without one,
 * sent every rx seconds, is a keepalive.
 */
public class MDHClient implements OutgoingMessageReceiver {

	private String base;
	private String id;
	private boolean keepAlives;
	private int rxSeq = 0;
	private int txSeq = 0;
	private IncomingMessageReceiver imr;
	private volatile boolean stopped = false;

	public MDHClient(String host, int port, final int rx, int tx, int wait, IncomingMessageReceiver imr) throws IOException {
		this.imr = imr;
		base = "http://" + host + ":" + port + "/mdh/";
		keepAlives = rx > 0;
		String reply = new String(request("req" + (keepAlives ? "?rx-intv=" + rx + "&tx-intv=" + tx + "&wait=" + wait : ""), null)).trim();
		id = reply.endsWith("K") ? reply.substring(0, reply.length() - 1) : reply;
		if (keepAlives) {
			Thread thread = new Thread(new Runnable() {
				public void run() {
					sendKeepAlives(rx);
				}
			}, "MDH keepalives " + id);
			thread.setDaemon(true);
			thread.start();
		}
	}

	private byte[] request(String path, byte[] body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "application/x-mdh");
			OutputStream out = c.getOutputStream();
			out.write(body);
			out.close();
		}
		int status = c.getResponseCode();
		if (status >= 300) {
			throw new IOException("HTTP " + status + " for /mdh/" + path);
		}
		InputStream in = c.getInputStream();
		try {
			return in.readAllBytes();
		}
		finally {
			in.close();
		}
	}

	/**
	 * Polls for the server's messages until the connection ends.
	 */
	public void receive() throws IOException {
		while (!stopped) {
			byte[] data = request("tx?id=" + id + (keepAlives ? "&seq=" + txSeq : ""), null);
			if (data.length > 0) {
				txSeq++;
				imr.receiveIncomingMessage(new MessageImpl(data));
			}
		}
	}

	public synchronized void receiveOutgoingMessage(Message message) {
		if (stopped) {
			return;
		}
		try {
			request("rx?id=" + id + (keepAlives ? "&seq=" + rxSeq++ : ""), message.getData());
		}
		catch (IOException e) {
			Log.log(this, "MDH rx failed: " + e.getMessage(), 2, 8196);
			stop();
		}
	}

	private void sendKeepAlives(int rx) {
		while (!stopped) {
			try {
				Thread.sleep(rx * 1000L);
				if (!stopped) {
					request("rx?id=" + id, null);
				}
			}
			catch (Exception e) {
				Log.log(this, "MDH keepalive failed: " + e.getMessage(), 2, 8196);
			}
		}
	}

	/**
	 * Closes the connection; the poll in progress then ends.
	 */
	public void stop() {
		if (stopped) {
			return;
		}
		stopped = true;
		try {
			request("close?id=" + id, null);
		}
		catch (IOException e) {
			// the server has already dropped it
		}
	}

	public void start() {
	}

	public void apply(ReceiverVisitor visitor) {
	}

	public String toString() {
		return "MDH " + id;
	}
}
