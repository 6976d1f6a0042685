/*
 * Holds the marker strings that replies are matched against, together with three stateless helpers
 * that pull a value out of a reply. Matching is by exact substring, so the spacing inside each
 * marker must match the device output.
 */
package telviza;

public class MM910Result {

	public static final String END = "\n";
	
	public static final String MAC_ADRESS ="Mac Address: ";
	
	public static final String SERIAL_NUMBER = "Shelf Serial Number: ";
	
	public static final String MODEL_NUMBER = "Product Part/Model Number     : " ;
	
	public static final String Device_MODEL = "Shelf Type         : " ;
	public static final String CHASSIS_MODEL_NUMBER = "Product Part/Model Number: " ;
	
	public static final String SLOT = "Slot                                      : " ;
	public static final String STATUS_CMD_SLOT = "Slot            : " ;
	public static final String IP_ADDRESS = "IP address      : " ;
	public static final String UUID = "UUID                                      : " ;
	public static final String InstallStatus = "Install         : " ;
	public static final String INITIALIZE = "Initialize      : " ;
	public static final String PRODUCT_NAME = "Product name                              : " ;
	public static final String SERIALNUMBER = "Product Serial Number         : " ;
	public static final String SPACE = " " ;
	
	public static final String TAB = "\t";
	public static final String DOT = ".";
	
	public static final String NEWLINE = "\r\n";

	public static final String AC_AVE = "shelf realtime power is:";
	public static final String IN_TEMP = "in_temp";

	public static final String CMD_RET_END = "Command succeeded";
	
	public static final String BMC_IP = "the Straight BMC IP: ";
	
	/**
	 * Returns the text between the marker and the next "\n" after it, trimmed, or "" if the marker
	 * is absent or no newline follows. E.g. "Mac Address: AB12\r\n": the newline sits at 18 and
	 * the marker is 13 long, so "AB12\r" is cut and trimmed to "AB12".
	 */
	public static String getSimpleStringResult(String base, String compare)
	{
		String result = "";
		
		if (base.contains(compare))
		{
			int index = base.indexOf(compare);
			String temp = base.substring(index);
			index = temp.indexOf(END);
			if (index > compare.length() )
			{
				result = temp.substring(compare.length(), index);
			}
		}		
		
		return result.trim();
	}
	
	/**
	 * Rows are split on "\r\n". With a non-empty idxStr it scans from startLine for the first row
	 * holding the power marker and returns the first space token after it; idxStr's own text is
	 * not searched for. With an empty idxStr it returns the first space token of row startLine. A
	 * marker at the very end of a row leaves no second piece and throws.
	 */
	public static String getLastResultByIndex(String base, String idxStr, int startLine)
	{
		String result = "";
		
		String[] rows = base.split(NEWLINE);

		if (!idxStr.isEmpty())
		{
			
			for (int idxRow = startLine; idxRow < rows.length; ++idxRow)
			{
				if (rows[idxRow].contains(AC_AVE))
				{
					String[] cols = rows[idxRow].split(AC_AVE);
					String[] results = cols[1].split(SPACE);
					if (results.length > 0)
					{
						result = results[0].trim();
					}
					break;
				}
			}
		}
		else
		{
			if (startLine < rows.length)
			{
				String[] results = rows[startLine].split(SPACE);
				if (results.length > 0)
				{
					result = results[0].trim();
				}				
			}			
		}	
		return result;
	}
	
	/**
	 * Returns the trimmed text after the name on the first row containing it; split treats the
	 * name as a regular expression. E.g. "Product Serial Number         : X1" gives "X1".
	 */
	public static String getResultByName(String base, String name)
	{
		String result = "";
		
		String[] rows = base.split(NEWLINE);

		for (int idxRow = 0; idxRow < rows.length; ++idxRow)
		{
			if (rows[idxRow].contains(name))
			{
				String[] cols = rows[idxRow].split(name);
				result = cols[cols.length - 1].trim();
				break;
			}
		}	
		return result;
	}
}
