/*
 * Command-line entry point: given at least three arguments, a file type of exactly "csv" sends the
 * file name and record count to createCSVFile, and any other type does nothing.
 */
package fire.testdata;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateTestData {
	
	private static final Logger logger = LoggerFactory.getLogger(CreateTestData.class);

	public static void main(String[] args) {
		
		if(args.length < 3){
			logger.info("Usage : file_type  file_name  num_records");
			return;
		}
		
		String fileType = args[0];		
		String fileName = args[1];
		// A non-numeric count throws NumberFormatException out of main.
		int numRecords = Integer.parseInt(args[2]);
		
		if(fileType.equals("csv")) {
			createCSVFile(fileName, numRecords);
		}	
		
	}
	
	public static void createCSVFile(String fileName, int numRecords) {
		
	}
	
}
