package net.syralia.stubs;

import net.syralia.edp.common.security.ChallengeSender;
import net.syralia.edp.common.security.DeviceIDSender;
import net.syralia.edp.common.security.DeviceIDWaiter;
import net.syralia.edp.common.security.FinalResponseSender;
import net.syralia.edp.common.security.FormSender;
import net.syralia.edp.common.security.OriginatorInfoSender;
import net.syralia.edp.common.security.PayloadWaiter;
import net.syralia.edp.common.security.ResponseWaiter;
import net.syralia.edp.common.security.Security;
import net.syralia.edp.common.security.SecurityDone;
import net.syralia.edp.common.security.SessionKeyCreator;
import net.syralia.edp.common.security.StateMachine;
import net.syralia.edp.common.security.StateMachineFactory;
import net.syralia.edp.common.security.URLVerifierSender;
import net.syralia.edp.common.security.URLVerifierWaiter;
import net.syralia.edp.common.security.URLWaiter;

/**
 * The device's side of the security handshake. The device always sends its form first. As
 * originator it then sends its ID and URL; on a connection the server opened (AIC flag set) it
 * waits for the server's. Scheme 1 adds the challenge the device sends, the server's response,
 * the device's final response, the URL verifier and the session key.
 */
public class DeviceStateMachineFactory implements StateMachineFactory {

	public StateMachine create(Security security) {
		boolean crypto = security.getIDVerificationScheme() == 1;
		boolean receiver = security.isAICEnabled();
		StateMachine machine = new StateMachine("Device" + (receiver ? "Receiver" : "Originator"), security);
		machine.add(new FormSender(security));
		if (receiver) {
			machine.add(new DeviceIDWaiter(security));
			machine.add(new URLWaiter(security));
		}
		else if (crypto) {
			machine.add(new DeviceIDSender(security));
		}
		else {
			machine.add(new OriginatorInfoSender(security));
		}
		if (crypto) {
			machine.add(new ChallengeSender(security));
			machine.add(new ResponseWaiter(security));
			machine.add(new FinalResponseSender(security));
			if (receiver) {
				machine.add(new URLVerifierWaiter(security));
			}
			else {
				machine.add(new URLVerifierSender(security));
			}
			machine.add(new SessionKeyCreator(security));
		}
		machine.add(new SecurityDone(security));
		machine.add(new PayloadWaiter(security));
		return machine;
	}
}
