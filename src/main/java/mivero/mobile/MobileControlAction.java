/*
 * Message codes for the scan handler: one server found, scan finished.
 */
package mivero.mobile;

class MobileControlAction
{
	public static final int scanServerAdd    = 1;
	public static final int scanSeverFinish  = 2;

	
}
