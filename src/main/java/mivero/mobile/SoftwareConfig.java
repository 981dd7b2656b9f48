package mivero.mobile;

public final class SoftwareConfig
{
	// for debug message
	public static boolean SOFTWAREDEBUG = false;
	// for software customer
	public static int CUSTOMERID = CustomerId.CustomerMAS;
	public static String SOFTVERSION = "1.0";

	public static int CUSTOMERLANGUAGE = 0;

}
