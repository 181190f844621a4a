/*
 * Chooses a compression algorithm that both ends list. The server and device capabilities are set
 * separately, and getUsableCompressor intersects their algorithm arrays unless compression has
 * been disabled. A missing capability or an active override falls back to FLD_COMPRESSION_NONE.
 * main runs a sample negotiation.
 */
package net.syralia.edp.common.rci;

public class RCICompressionStrategy {

	private RCICompressionCapability serverCapability;
	private RCICompressionCapability deviceCapability;
	/**
	 * True means compression is switched off. It starts false, so negotiation runs until
	 * disableCompression is called.
	 */
	private boolean override=false;
	
	public RCICompressionStrategy() {						
	}
	
	public void setServerCapability( RCICompressionCapability serverCapability ) {
		this.serverCapability = serverCapability;
	}
	
	public RCICompressionCapability getServerCapability() {
		return serverCapability;
	}
	
	public void setDeviceCapability( RCICompressionCapability deviceCapability ) {
		this.deviceCapability = deviceCapability;
	}
	
	public RCICompressionCapability getDeviceCapability() {
		return deviceCapability;
	}
	
	public void enableCompression() {
		override = false;
	}
	
	public void disableCompression() {
		override = true;
	}
	
	public byte getUsableCompressor() {
		
		if( !override ) {
			// 1. first make sure we actually will be working with something...
			if( serverCapability != null && deviceCapability != null ) {
				byte[] serverAlgorithms = serverCapability.getAlgorithms();
				byte[] deviceAlgorithms = deviceCapability.getAlgorithms();
				if( serverAlgorithms != null && deviceAlgorithms != null ) {
					
					// 2. For now we will implement a simple 2 loop match algorithm
					byte compressor = RCIConstants.FLD_COMPRESSION_NONE;					
					// The break leaves only the inner loop, so the outer loop keeps scanning and
					// the last server algorithm that the device also lists wins. In main the
					// server sends {-3, ZLIB} and the device lists both: -3 matches first, then
					// ZLIB overwrites it and is returned.
					for( int i=0;i<serverAlgorithms.length;i++  ) {
						for( int j=0;j<deviceAlgorithms.length;j++) {
							if( serverAlgorithms[i] == deviceAlgorithms[j] ) {
								compressor = serverAlgorithms[i];
								break;
							}
						}						
					}
					
					// If no pair matched, compressor still holds FLD_COMPRESSION_NONE.
					return compressor;
					
				} // check for algorithms array is set
			} // check for capabilities				
		} // check for override
		
		return RCIConstants.FLD_COMPRESSION_NONE;
	}
	
	public static void main(String[] args) {
		RCICompressionStrategy strategy = new RCICompressionStrategy();
		byte[] serverAlgos = {
				-3,
				RCIConstants.FLD_COMPRESSION_ZLIB
		};
		RCICompressionCapability serverCap = new RCICompressionCapability(0x00,serverAlgos); 
		strategy.setServerCapability(serverCap);
		byte[] deviceAlgos = {
				RCIConstants.FLD_COMPRESSION_NONE, 
				0x01, 
				0x02, 
				-2, 
				-3, 
				RCIConstants.FLD_COMPRESSION_ZLIB
		};
		RCICompressionCapability deviceCap = new RCICompressionCapability(0x01,deviceAlgos);
		strategy.setDeviceCapability(deviceCap);
		byte algo = strategy.getUsableCompressor();
		System.out.println( "Compressor:"+String.valueOf(algo));
	}
}
