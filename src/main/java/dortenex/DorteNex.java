package dortenex;

/**
 * SWManager - Generates a report from the stored
 * information and exports it as PDF
 */
public class DorteNex 
{
	/**
	 * Entry point; expects the register id and
	 * the database name as arguments
	 */
	public static void main(String[] args) 
	{
		SWMDbHandler db = null;
		
		// Exit code 10 means bad usage, 11 means failure recorded in the database, and 12 means
		// failure not recorded (before the handler existed, or the error update failed).
		if (args.length < 2)
		{
			System.out.println("Use: java -jar bwreports.jar <REGISTRO> <DATABASE>");
			System.exit(10);
		}
		
		try
		{
			// Database connection
			db = new SWMDbHandler(args[0], args[1]);
			
			// Sets start of the generation
			db.SetInicioGeracao();
			
			// Report generator
			SWMReportGenerator gen = new SWMReportGenerator(db.GetReportFile(), db.GetConnection());
			
			// Fills the report with its filters (period1, period2, filter1, ...)
			gen.FillReport(db.GetReportFilters());
			
			// Exports to PDF
			gen.ExportToPdf(db.GetReportName());
			
			// Sets report file link
			db.SetReportInformation();
		}
		catch (Exception e)
		{
			// The error is written to the row only if the connection was made.
			if (db != null && db.SetReportError(e.getMessage()))
			{
				System.exit(11);
			}
			
			System.exit(12);
		}
	}
}
