package net.syralia.edp.common.rci;

/**
 * 
 * <code>RCIRcvMsg</code> interface exposes method definitions
 * common to all receivable RCI messages
 *
 */
public interface RCIRcvMsg {
}
