package net.syralia.edp.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.Base64;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.syralia.protocol.server.ConnectionReport;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.Test;

/**
 * MDH on the servlet-engine path: a servlet in a real container (Jetty) hands the requests to
 * MDHServlet as HttpServletRequest/HttpServletResponse.
 */
public class MDHServletEngineTest {

	/** The servlet a deployment maps to /mdh/*. */
	public static class Tunnel extends HttpServlet {
		/**
		 * The path after /mdh picks the MDHServlet handler; any other path gets 415.
		 */
		protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
			MDHServlet mdh = MDHServlet.getInstance();
			String type = request.getPathInfo();
			if ("/req".equals(type)) mdh.initServlet(request, response);
			else if ("/rx".equals(type)) mdh.receiveServlet(request, response);
			else if ("/tx".equals(type)) mdh.transmitServlet(request, response);
			else if ("/close".equals(type)) mdh.closeServlet(request, response);
			else response.sendError(415);
		}
	}

	@Test
	public void standInRegistersThroughAServletContainer() throws Exception {
		ServerFixture.start();
		// Port 0 lets Jetty pick a free port, which is read back from its first connector.
		Server jetty = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new Tunnel()), "/mdh/*");
		jetty.setHandler(context);
		jetty.start();
		int port = jetty.getConnectors()[0].getLocalPort();
		String id = MDHTest.ID + "10";
		// This --port follows the one DeviceRun adds at the front and names Jetty's port.
		DeviceRun device = new DeviceRun("--transport", "mdh", "--port", "" + port, "--rx", "0", "--id", id);
		try {
			EDPDeviceConnection c = DeviceRun.registered(id, 5000);
			assertNotNull(c, device.output());
			ConnectionReport r = c.getConnectionReport();
			assertEquals("MDH", r.getProperty("commlayername"));
			assertEquals("127.0.0.1", r.getProperty("devnetaddr"));
			device.stop();
			// The first device must be gone before the raw requests begin.
			assertTrue(MDHTest.gone(id, 5000));
			// the Via header a proxy adds is kept; a base64 form body is the message; an rx keepalive is answered 204
			String k = new String(MDHTest.http(port, "GET", "/mdh/req?rx-intv=5&tx-intv=5", "HTTP/1.1", "Via: 1.1 proxy\r\n", null).body);
			// Because intervals are given, the req answer ends in K, so the last character is
			// dropped.
			k = k.substring(0, k.length() - 1);
			assertEquals("1.1 proxy", MDHConnections.getInstance().getConnection(k).getViaHeader());
			assertEquals(200, MDHTest.http(port, "POST", "/mdh/rx?id=" + k + "&seq=0", "HTTP/1.1",
				"Content-Type: application/x-www-form-urlencoded\r\n", Base64.getEncoder().encode(MDHTest.VERSION)).status);
			// The tx poll answers the version message with the single byte 0.
			assertArrayEquals(new byte[] { 0 }, MDHTest.http(port, "GET", "/mdh/tx?id=" + k + "&seq=0", "HTTP/1.1", "", null).body);
			// An rx without seq is a keepalive and gets 204 with no body.
			assertEquals(204, MDHTest.http(port, "GET", "/mdh/rx?id=" + k, "HTTP/1.1", "", null).status);
			assertEquals(200, MDHTest.http(port, "GET", "/mdh/close?id=" + k, "HTTP/1.1", "", null).status);
		}
		finally {
			device.stop();
			jetty.stop();
		}
	}
}
