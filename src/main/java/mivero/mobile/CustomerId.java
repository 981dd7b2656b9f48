/*
 * Groups named int values as public static fields; they are not final, so code in this package can
 * reassign them.
 */
package mivero.mobile;

final class CustomerId {
	
	public static  int CustomerCommonId = 0;
	
	public static  int  CustomerNextstarId = 59;
	
	public static  int  CustomerFergsuonId = 61;
	
	public static  int 	CustomerTigerId = 113;
	
	public static  int  CustomerStartrackId = 127;
	
	public static  int  CustomerStarmax = 132;
		
	public static  int  CustomerX2 = 168;

	public static int CustomerMAS = 100;

	
	
}
