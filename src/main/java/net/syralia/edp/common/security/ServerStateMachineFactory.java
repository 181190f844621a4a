package net.syralia.edp.common.security;

/**
 * Builds the server's security handshake from the AIC flag and the ID verification scheme
 * (0 simple, 1 crypto). The device always speaks first, with its form; the originator is the side
 * that sends the device ID and URL: the device, or the server when it initiated the connection.
 */
public class ServerStateMachineFactory implements StateMachineFactory {

	public StateMachine create(Security security) {
		boolean crypto = security.getIDVerificationScheme() == 1;
		StateMachine machine;
		if (security.isAICEnabled()) {
			machine = new StateMachine(crypto ? "Server originator, crypto" : "Server originator, simple", security);
			if (crypto) {
				machine.add(new CryptoReceiverFormWaiter(security));
				machine.add(new OriginatorInfoSender(security));
				machine.add(new ChallengeWaiter(security));
				machine.add(new ResponseSender(security));
				machine.add(new FinalResponseWaiter(security));
				machine.add(new URLVerifierSender(security));
				machine.add(new SessionKeyCreator(security));
			}
			else {
				machine.add(new SimpleReceiverFormWaiter(security));
				machine.add(new OriginatorInfoSender(security));
			}
		}
		else {
			machine = new StateMachine(crypto ? "Device originator, crypto" : "Device originator, simple", security);
			if (crypto) {
				machine.add(new CryptoOriginatorFormWaiter(security));
				machine.add(new DeviceIDWaiter(security));
				machine.add(new ChallengeWaiter(security));
				machine.add(new ResponseSender(security));
				machine.add(new FinalResponseWaiter(security));
				machine.add(new URLVerifierWaiter(security));
				machine.add(new SessionKeyCreator(security));
			}
			else {
				machine.add(new SimpleOriginatorFormWaiter(security));
				machine.add(new DeviceIDWaiter(security));
				machine.add(new URLWaiter(security));
			}
			machine.add(new DestinationNotifier(security));
		}
		machine.add(new SecurityDone(security));
		machine.add(new PayloadWaiter(security));
		return machine;
	}
}
