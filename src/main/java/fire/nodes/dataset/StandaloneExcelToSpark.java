package fire.nodes.dataset;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class StandaloneExcelToSpark {

    public static void main(String[] args) {
        // 1. Setup Spark (Entry point)
        SparkSession spark = SparkSession.builder()
                .appName("ExcelSAXReader")
                .master("local[*]") // Change as per your environment
                .getOrCreate();

        // 2. Define Inputs

        String excelPath = "/Users/sample-user/Downloads/Entity Mapping.xlsx"; 
        String sheetName = "890 Consol";
        // This is the 1-based sheet row holding the headers. allRows is aligned with sheet rows,
        // so the next line converts it to an index.
        int headerRow=1;
        int headerRowIndex = headerRow - 1;
        // "no" disables the fileName column. Any other value enables it, and the column then holds
        // excelPath.
        String outputFileName = "no";
        boolean sheetNameDisplay = true;
        
        try {
            System.out.println("Reading Excel file: " + excelPath);

            sheetName.split(",");

            // 3. Read & Parse XLSX using SAX (Streaming)
            // Returns List<List<String>> (Raw Strings)
            List<List<String>> allRows = readExcelSAX(excelPath, sheetName);

            if (allRows.isEmpty()) {
                System.out.println("No data found.");
                return;
            }
          
            if(allRows.size() <= headerRowIndex) {
                throw new RuntimeException("File has fewer rows than the requested header index: " + headerRowIndex);
            }
                
            
            List<String> rawHeaders = allRows.get(headerRowIndex);
            // Every row after the header row is data; rows above the header are ignored.
            List<List<String>> dataRows = allRows.subList(headerRowIndex + 1, allRows.size());

            // 4. Deduplicate Headers
            List<String> uniqueHeaders = deduplicateHeaders(rawHeaders);

            // 5. Build Schema
            InferredType[] inferredTypes = new InferredType[uniqueHeaders.size()];

            StructType schema = inferSchema(
                uniqueHeaders,         // Your clean header names
                dataRows,              // The data values used for sampling
                50,                     // check against 50 rows as configured
                !outputFileName.equals("no"),// true, add "fileName" column
                sheetNameDisplay,      // true, add "sheetName" column
                inferredTypes,         // The array to be populated with types
                true                   // inferDatesAsTimestamp = true
            );

            // 6. Convert List<List<String>> to List<Row>
            List<Row> sparkRows = new ArrayList<>();

            for (List<String> rowData : dataRows) {
                // Determine size of THIS row. It must match the schema's size.
                int size = uniqueHeaders.size();
                // Row width must equal the schema width that inferSchema built from the same two
                // flags.
                if (!outputFileName.equals("no")) size++;
                if (sheetNameDisplay) size++;
                
                Object[] values = new Object[size];

                // Fill and CAST values based on inferredTypes
                for (int i = 0; i < uniqueHeaders.size(); i++) {
                    if (i < rowData.size()) {
                        String v = rowData.get(i);
                        // Clean the data, then cast it
                        Object cleanedV = cleanCellData(v);
                        // Types come from at most 50 sampled values, so a later value that does
                        // not parse as that type becomes null instead of failing the load.
                        // Cleaning first turns "10%" into "0.1" and "(1,234)" into "-1234".
                        values[i] = cast(cleanedV == null ? null : cleanedV.toString(), inferredTypes[i]);
                    } else {
                        values[i] = null;
                    }
                }

                // Add metadata columns after the data columns
                int idx = uniqueHeaders.size();
                if (!outputFileName.equals("no")) {
                    values[idx++] = excelPath;
                }
                if (sheetNameDisplay) {
                    values[idx] = sheetName;
                }

                sparkRows.add(RowFactory.create(values));
            }

            // 7. Create DataFrame

            Dataset<Row> df = spark.createDataFrame(sparkRows, schema);

            System.out.println("DataFrame Created Successfully:");
            df.printSchema();
            df.show(10,false);

         System.out.println( df.count());
         
         System.out.println("++===+++==");
         df.printSchema();
         System.out.println((df.schema().length())+"++===+++==");

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            spark.stop();
        }
    }

    // =================================================================================
    // SAX PARSING LOGIC
    // =================================================================================

    public static List<List<String>> readExcelSAX(String filePath, String targetSheetName) throws Exception {
        ZipSecureFile.setMinInflateRatio(0);
        
        // Setup handler to capture rows
        SheetRowHandler rowHandler = new SheetRowHandler();

        OPCPackage pkg = OPCPackage.open(new File(filePath), PackageAccess.READ);
        ReadOnlySharedStringsTable strings = new ReadOnlySharedStringsTable(pkg);
        XSSFReader reader = new XSSFReader(pkg);
        StylesTable styles = reader.getStylesTable();

        // Get sheet iterator
        XSSFReader.SheetIterator iter = (XSSFReader.SheetIterator) reader.getSheetsData();
        InputStream sheetStream = null;

        // A null sheet name selects the first sheet
        while (iter.hasNext()) {
            InputStream is = iter.next();
            String name = iter.getSheetName();
            // Sheet names match case-insensitively and the first match wins. Streams of skipped
            // sheets are closed as they are passed.
            if (targetSheetName == null || name.equalsIgnoreCase(targetSheetName)) {
                sheetStream = is;
                break;
            } else {
                is.close();
            }
        }

        if (sheetStream != null) {
            InputSource sheetSource = new InputSource(sheetStream);
            SAXParserFactory saxFactory = SAXParserFactory.newInstance();
            saxFactory.setNamespaceAware(true);
            // Sheet XML never carries a DOCTYPE; rejecting it blocks external entities
            saxFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            XMLReader sheetParser = saxFactory.newSAXParser().getXMLReader();

            // 1. Create our custom formatter
            DataFormatter formatter = new RawValueDataFormatter();

            // 2. Create the handler with the custom formatter
            XSSFSheetXMLHandler handler = new XSSFSheetXMLHandler(
                    styles,
                    strings,
                    rowHandler,
                    formatter, // Pass the formatter here
                    false      // 'false' outputs formula results rather than the formulas
            );

            // 3. Set the new handler as the content handler
            sheetParser.setContentHandler(handler);
            // Process sheet
            try {
                sheetParser.parse(sheetSource);
            } finally {
                sheetStream.close();
                pkg.close();
            }
            return rowHandler.rows;
        } else {
            // A missing sheet throws, while a sheet with no rows returns an empty list that main
            // reports as "No data found."
            pkg.close();
            throw new RuntimeException("Sheet not found: " + targetSheetName);
        }
    }

    // SAX Content Handler to capture rows
    public static class SheetRowHandler implements XSSFSheetXMLHandler.SheetContentsHandler {
        List<List<String>> rows = new ArrayList<>();
        List<String> currentRow = null;
        int currentRowIndex = -1;

        @Override
        public void startRow(int rowNum) {
            currentRowIndex = rowNum;
            currentRow = new ArrayList<>();
        }

        @Override
        public void endRow(int rowNum) {
            // Ensure list grows to match row index (handles skipped empty rows)
            while (rows.size() < rowNum) {
                rows.add(new ArrayList<>());
            }
            rows.add(currentRow);
        }

        @Override
        public void cell(String cellReference, String formattedValue, XSSFComment comment) {
            // Logic to fill empty cells if rows are sparse
            int colIndex = getColIndex(cellReference);
            // Cells arrive left to right and cells absent from the sheet XML are not reported, so
            // gaps are filled with "". After A1, a cell in C adds "" at index 1. Trailing blanks
            // are never added, so a row can be shorter than the header.
            while (currentRow.size() < colIndex) {
                currentRow.add(""); // Fill gap with empty string
            }
            currentRow.add(formattedValue == null ? "" : formattedValue);
        }

        public int getColIndex(String ref) {
            // Simple A-Z column to int conversion
            String colRef = ref.replaceAll("[0-9]", "");
            int colIdx = 0;
            // Letters are read as base-26 digits with A=1. "AB12" gives 1*26+2 = 28, returned as
            // 27.
            for (char c : colRef.toUpperCase().toCharArray()) {
                colIdx *= 26;
                colIdx += (c - 'A' + 1);
            }
            return colIdx - 1; // 0-based index
        }
    }

    // =================================================================================
    // HELPER LOGIC
    // =================================================================================

    /**
     * Handles duplicate headers by appending suffixes (_1, _2)
     */
    public static List<String> deduplicateHeaders(List<String> headers) {
        List<String> uniqueHeaders = new ArrayList<>();
        Map<String, Integer> headerCountMap = new HashMap<>();

        int index = 1;
        for (String header : headers) {
            // If header is empty, set to "F"+index 
            String currentHeader = header.isEmpty() ? "F" + index : header;

            // Trim and Clean
            String cleanHeader = currentHeader.trim().replaceAll("[^a-zA-Z0-9_]", "_");

            // Duplicates are matched case-insensitively, so "Amount", "amount", "Amount" become
            // Amount, amount_1, Amount_2.
            if (headerCountMap.containsKey(cleanHeader.toLowerCase())) {
                // Duplicate handling
                int count = headerCountMap.get(cleanHeader.toLowerCase()) + 1;
                while (headerCountMap.containsKey((cleanHeader + "_" + count).toLowerCase())) count++;
                headerCountMap.put(cleanHeader.toLowerCase(), count);
                cleanHeader = cleanHeader + "_" + count; 
                headerCountMap.put(cleanHeader.toLowerCase(), 0);
            } else {
                headerCountMap.put(cleanHeader.toLowerCase(), 0);
            }
            uniqueHeaders.add(cleanHeader);
            index++;
        }
        return uniqueHeaders;
    }
  
    
 // Enum to represent the inferred data type for a column
    public enum InferredType {
        DOUBLE, STRING, TIMESTAMP,
    }


    // Infers a column type from its sample values
    private static InferredType inferType(List<String> samples, boolean inferDatesAsTimestamp) {
        boolean isNumeric = true;
        boolean isDouble = false; // Tracks if it absolutely requires a decimal (e.g. 10.5 vs 10)
        boolean validSampleFound = false;
        
        boolean isPercentage = false;
        
        boolean hasNegative = false;   
        boolean hasComma = false;       
        boolean hasAccounting = false; 

        for (String val : samples) {
            if (val == null || val.trim().isEmpty()) continue; 

            validSampleFound = true; // We found at least one real value
            String s = val.trim();
            String checkVal = s; 

            // 1. Check Formatting
            if (checkVal.endsWith("%")) {
                isPercentage = true;
                checkVal = checkVal.substring(0, checkVal.length() - 1).trim();
            }
            // This accepts "(1,234.50)" and "-(1,234.50)", and both count as negative values.
            if (checkVal.matches("-?\\([0-9,.]+\\)")) {
                hasAccounting = true;
                checkVal = checkVal.replaceAll("[()]", ""); 
                if (!checkVal.startsWith("-")) checkVal = "-" + checkVal;
            }
            if (checkVal.contains(",")) hasComma = true;
            checkVal = checkVal.replace(",", "");
            if (checkVal.startsWith("-")) hasNegative = true;

            // 2. Check Numeric/Double
            try {
                // Only parseability matters here, and the parsed value is discarded. A '.' in any
                // sample marks the column as needing DOUBLE.
                new BigDecimal(checkVal);
                if (checkVal.contains(".")) isDouble = true;
            } catch (NumberFormatException e) {
                isNumeric = false;
                break;
            }
        }

        // This is reached when every sample is blank; inferSchema already drops blank and "-"
        // cells.
        if (!validSampleFound) return InferredType.STRING;

        // --- DECISION HIERARCHY (Priority Order) ---

        // 1. NUMBERS (Highest Priority)
        if (isNumeric && (isDouble || hasNegative || hasComma || hasAccounting || isPercentage)) {
            return InferredType.DOUBLE;
        }

        // 2. DATES (Mid Priority)
        if (inferDatesAsTimestamp) {
            // Columns of plain unsigned whole numbers reach this point as well. They become
            // TIMESTAMP only if every sample parses as a date; otherwise they are STRING, so "1",
            // "2", "3" stays STRING.
            boolean allDates = true;
            for (String val : samples) {
                if (val == null || val.trim().isEmpty()) continue;
                if (!isParseableDate(val.trim())) { 
                    allDates = false;
                    break;
                }
            }
            if (allDates) return InferredType.TIMESTAMP;
        }

        // 3. STRING (Fallback)
        // If it wasn't a Number, and wasn't a Date, it is a String.
        return InferredType.STRING;
    }
    
    private static boolean isParseableDate(String val) {
        // Patterns are tried in list order, so "03/04/2023" reads as 3 April under dd/MM.
        // "10/27/2023" fails dd/MM because 27 is not a month, and then matches MM/dd.
        for (DateTimeFormatter formatter : DATE_FORMATTERS) {
            try {
                // LocalDateTime is tried before LocalDate, so date-only patterns still count as
                // matches.
                formatter.parseBest(val, LocalDateTime::from, LocalDate::from);
                return true; // Matched one!
            } catch (DateTimeParseException e) {
                // continue to try the next format
            }
        }
        return false; // Failed all formats
    }
    
   private static Timestamp parseTimestamp(String val) {
        // Handle null or empty
        if (val == null || val.trim().isEmpty()) {
            return null;
        }

        // Loop through all known formatters
        for (DateTimeFormatter formatter : DATE_FORMATTERS) {
            try {
                // Parse into a LocalDateTime (date-only values start at midnight)
                TemporalAccessor parsed = formatter.parseBest(val.trim(), LocalDateTime::from, LocalDate::from);
                // Date-only values become midnight. Timestamp.valueOf reads the result in the JVM
                // default time zone.
                LocalDateTime ldt = parsed instanceof LocalDate
                        ? ((LocalDate) parsed).atStartOfDay()
                        : (LocalDateTime) parsed;
                
                // Convert to Spark's Timestamp and return
                return Timestamp.valueOf(ldt);
            } catch (DateTimeParseException e) {
                // Failed, continue to next pattern
            }
        }
        
        // If it failed all patterns, return null
        return null;
    }

    /**
     * Builds the schema from sampled data and writes each column's inferred type into 'inferredTypesOut'.
     */
    public static StructType inferSchema(List<String> headers, List<List<String>> dataRows, int maxRowsToCheck, boolean addSourceFile, boolean addSheetName, InferredType[] inferredTypesOut, boolean inferDatesAsTimestamp) {
        int headerSize = headers.size();

        // 1. Adjust Schema Fields
        StructField[] schemaFields = new StructField[headerSize + (addSourceFile ? 1 : 0) + (addSheetName ? 1 : 0)];

        // 2. Infer Data Types
        for (int colIdx = 0; colIdx < headerSize; colIdx++) {
            
            List<String> samples = new ArrayList<>();
            int checkedCount = 0;
            // Rows are scanned until maxRowsToCheck non-blank samples are collected, so a sparse
            // column is read further down than maxRowsToCheck rows. Blank cells and a lone "-" are
            // not samples.
            for (int rowIdx = 0; rowIdx < dataRows.size(); rowIdx++) {
                if (colIdx < dataRows.get(rowIdx).size()) {
                    String val = dataRows.get(rowIdx).get(colIdx);
                    if (val != null && !val.trim().isEmpty() && !val.trim().equals("-")) {
                        samples.add(val);
                        checkedCount++;
                    }
                }
                if (checkedCount >= maxRowsToCheck) break;
            }

            // inferredTypesOut needs room for headers.size() entries; main casts each column with
            // the type stored here.
            InferredType typeEnum = inferType(samples, inferDatesAsTimestamp);
            
            // 1. Save the type to the output array
            inferredTypesOut[colIdx] = typeEnum; 
            
            // 2. Set the StructField
            DataType finalDataType;
            switch (typeEnum) {
                case DOUBLE:
                    finalDataType = DataTypes.DoubleType;
                    break;
                case TIMESTAMP:
                    finalDataType = DataTypes.TimestampType;
                    break;
                case STRING:
                default:
                    finalDataType = DataTypes.StringType;
                    break;
            }
            // Every field is nullable because cast returns null for blanks and for values that
            // don't fit the type.
            schemaFields[colIdx] = DataTypes.createStructField(headers.get(colIdx), finalDataType, true);
        }

        // 3. Add Metadata Columns
        int nextIdx = headerSize;
        if (addSourceFile) {
            // Metadata columns always follow the data columns, with fileName before sheetName;
            // main fills row values in the same order.
            schemaFields[nextIdx++] = DataTypes.createStructField("fileName", DataTypes.StringType, true);
        }
        if (addSheetName) {
            schemaFields[nextIdx] = DataTypes.createStructField("sheetName", DataTypes.StringType, true);
        }

        return DataTypes.createStructType(schemaFields);
    }
    
    
    /**
     * Takes a raw string value and an inferred type and returns the
     * correct, typed Java object (or null if it fails).
     */
    private static Object cast(String val, InferredType type) {
        if (val == null || val.trim().isEmpty()) {
            return null;
        }
        
        // Trim before parsing
        val = val.trim();

        try {
            switch (type) {
                case DOUBLE:
                    // Use Double.valueOf() which handles formats like "10" or "10.5"
                    return Double.valueOf(val.replace(",", ""));
                
                case TIMESTAMP:
                    return parseTimestamp(val);
                
                case STRING:
                default:
                    // Return the string value
                    return val;
            }
        } catch (Exception e) {
            // If any parsing fails for the inferred type, return null
            return null;
        }
    }
    /**
     * Unlike cast, this removes no commas, so "1,234" in a DOUBLE column becomes null.
     */
    public static Object castToInferredType(Object cellValue, InferredType type) {
        if (cellValue == null) {
            return null;
        }
        
        String val = cellValue.toString().trim();

        // Handle empty strings
        if (val.isEmpty()) {
            return null;
        }
        
        try {
            switch (type) {
                case DOUBLE:
                    return Double.valueOf(val);
                
                case TIMESTAMP:
                    return parseTimestamp(val);
                
                case STRING:
                default:
                    return val;
            }
        } catch (Exception e) {
            // If a cast fails, return null.
            return null; 
        }
    }

    // Schema Builders
    public static StructType buildSchema(List<String> headers, String fileNameOpt, boolean sheetNameOpt) {
        // Every column is StringType, and only the exact string "no" omits fileName.
        StructField[] fields = new StructField[(headers.size() + (fileNameOpt.equals("no") ? 0 : 1) + (sheetNameOpt ? 1 : 0))];

        for (int i = 0; i < headers.size(); i++) {
            fields[i] =  DataTypes.createStructField(headers.get(i), DataTypes.StringType, true);
        }
        int idx = headers.size();
        if (!fileNameOpt.equals("no")) {
            fields[idx++] = DataTypes.createStructField("fileName", DataTypes.StringType, true);
        }
        if (sheetNameOpt) {
            fields[idx]= DataTypes.createStructField("sheetName", DataTypes.StringType, true);
        }


        return DataTypes.createStructType(fields);
    }

    public static StructType buildSchemaNoCleaning(List<String> headers, String fileNameOpt, boolean sheetNameOpt) {
        // Here "no" is matched ignoring case, and every column stays StringType.
        StructField[] fields = new StructField[(headers.size() + ("no".equalsIgnoreCase(fileNameOpt) ? 0 : 1) + (sheetNameOpt ? 1 : 0))];

        // Simple schema with no type inference
        for (int i = 0; i < headers.size(); i++) {
            String col = headers.get(i);
            // Null or blank headers become Col plus their 1-based position, for example Col3.
            if (col == null || col.trim().isEmpty()) col = "Col" + (i + 1);
            fields[i] = DataTypes.createStructField(col, DataTypes.StringType, true);
        }

        int idx = headers.size();
        if (!"no".equalsIgnoreCase(fileNameOpt)) {

            fields[idx++] = DataTypes.createStructField("fileName", DataTypes.StringType, true);
        }
        if (sheetNameOpt) {
            fields[idx] = DataTypes.createStructField("sheetName", DataTypes.StringType, true);
        }
        
        return DataTypes.createStructType(fields);
    }
    public static class RawValueDataFormatter extends DataFormatter {

        // Built-in Excel format indices that denote dates or times
        private static final Set<Integer> DATE_FORMAT_INDICES = new HashSet<>(Arrays.asList(
            14, 15, 16, 17, 18, 19, 20, 21, 22,
            45, 46, 47,
            27, 28, 29, 30, 31, 36,
            50, 51, 52, 53, 54, 55, 56, 57, 58
        ));
        
        @Override
        public String formatRawCellContents(double value, int formatIndex, String formatString) {
            
            boolean isDateTime = false;

           
            if (formatString != null) {
                String lowerFormat = formatString.toLowerCase();
                // These are substring tests, so any format string containing these letters, such
                // as "mm" or "am", is treated as a date or time.
                if (lowerFormat.contains("yyyy") ||
                    lowerFormat.contains("mm") ||
                    lowerFormat.contains("dd") ||
                    lowerFormat.contains("hh") ||
                    lowerFormat.contains("ss") ||
                    lowerFormat.contains("am") ||
                    lowerFormat.contains("pm")) {
                    
                    isDateTime = true;
                }
            }

           
            // Either test alone is enough to mark the value as a date.
            if (DATE_FORMAT_INDICES.contains(formatIndex)) {
                isDateTime = true;
            }

            // Dates at midnight are written without a time part
            if (isDateTime) {
                // The double is an Excel serial day count read in the 1900 date system; for
                // example 45226.4375 becomes 2023-10-27 10:30:00.
                LocalDateTime ldt = DateUtil.getLocalDateTime(value);

                if (ldt.getHour() == 0 && ldt.getMinute() == 0 && ldt.getSecond() == 0) {
                    // These two output shapes are the first two DATE_FORMATTERS patterns, so date
                    // cells later infer as TIMESTAMP and parse back without losing seconds.
                    return ldt.toLocalDate().toString();
                } else {
                    return ldt.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                }
            }

            // 1. Convert the double to a BigDecimal and remove trailing
            //    zeros. (e.g., 2234.0 -> 2234, 2.50000 -> 2.5)
            BigDecimal bd = BigDecimal.valueOf(value).stripTrailingZeros();

            // 2. A zero whose format has decimals keeps the format's scale.
            if (bd.compareTo(BigDecimal.ZERO) == 0 && (formatString != null && formatString.contains("."))) {
                
                // It's 0, but the format wants decimals (like #,##0.00).
                // Count the number of decimal places needed.
                int decimalPlaces = 0;
                // This counts every character after the last '.', so "#,##0.00" gives scale 2 and
                // "0.00" is returned. The '.' in the result lets inferType mark the column DOUBLE
                // even when a sampled value is zero.
                int decimalIndex = formatString.lastIndexOf('.');
                if (decimalIndex != -1) {
                    // A simple count of all chars after '.'
                    decimalPlaces = formatString.length() - decimalIndex - 1;
                    // Clamp to a max of 15
                    decimalPlaces = Math.min(decimalPlaces, 15); 
                }
                
                // Set the scale and return the plain string.
                return BigDecimal.ZERO.setScale(decimalPlaces, RoundingMode.HALF_UP).toPlainString();
            }
            
            // 3. For all other numbers (including like 850.13),
            //    just return the plain string.
            if (bd.scale() <= 0) {
                // toPlainString keeps the stripped value out of exponent form: 2234.0 strips to
                // 2.234E+3 yet prints as "2234".
                return bd.toPlainString(); // "2234"
            }

            return bd.toPlainString(); // "850.13"
        }
    }
    
    
    // Date formats tried in order
    private static final List<DateTimeFormatter> DATE_FORMATTERS = Arrays.asList(
        // --- Timestamps ---
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),  // 2023-10-27 10:30:00
        
        // --- Date Only ---
        DateTimeFormatter.ofPattern("yyyy-MM-dd"),           // 2023-10-27
        
        // --- Common Regional Formats ---
        DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"),  // 27/10/2023 10:30:00
        DateTimeFormatter.ofPattern("dd/MM/yyyy"),           // 27/10/2023
        
        DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss"),  // 10/27/2023 10:30:00
        DateTimeFormatter.ofPattern("MM/dd/yyyy"),           // 10/27/2023
        
        DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"),  // 2023/10/27 10:30:00
        DateTimeFormatter.ofPattern("yyyy/MM/dd"),           // 2023/10/27
        
        // --- ISO 8601 (Standard Java Formatters) ---
        DateTimeFormatter.ISO_LOCAL_DATE_TIME,             // 2023-10-27T10:30:00
        DateTimeFormatter.ISO_LOCAL_DATE,                  // 2023-10-27
        
        // --- Other Common Formats ---
        DateTimeFormatter.ofPattern("dd-MM-yyyy"),           // 27-10-2023
        DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss") // 27-10-2023 10:30:00
    );
    
    
    public static Object cleanCellData(String value) {
        if (value == null) return null;
        String v = value.trim();

        if (v.isEmpty()) return null;
        if (v.startsWith("#") && v.endsWith("!")) return null; // Excel error values such as #REF!

        // Percentages, accounting formats and thousands separators
        try {
            // Remove Percentage
            if (v.endsWith("%")) {
                // Percent text is divided by 100, so "12.5%" gives "0.125". If the rest is not a
                // number, the original untrimmed value is returned.
                String num = v.substring(0, v.length() - 1);
                try {
                    double d = Double.parseDouble(num);
                    return String.valueOf(d / 100.0);
                } catch (Exception ex) {return value;}
            }

            // Accounting Formats
            if (v.matches("-\\([0-9,.]+\\)")) {
                // "-(1,234.5)" and "(1,234.5)" both give "-1234.5".
                return "-" + v.replaceAll("[-(),]", "");
            }
            if (v.matches("\\([0-9,.]+\\)")) {
                return "-" + v.replaceAll("[(),]", "");
            }

            // Comma handling
            String validNumberRegex = "-?\\d{1,3}(,\\d{3})*(\\.\\d+)?";
            String indianNumberRegex = "-?\\d{1,3}(,\\d{2})+(,\\d{3})?(\\.\\d+)?";

            // Commas are removed only when they group digits in threes, as in 1,234,567.89, or in
            // the two-digit style, as in 12,34,567. Other text with commas is returned unchanged
            // by the next check.
            if (v.matches(validNumberRegex) || v.matches(indianNumberRegex)) {
                return v.replaceAll(",", "");
            }

            if (v.contains(",")) return v;

            // Plain numbers, the "- 0" placeholder, or anything else (text, dates)
            if(v.matches("-?\\d+(\\.\\d+)?")) return v;
            if (v.equals("- 0")) {
                return "0";
            }
            // Unrecognised values go back untrimmed, while plain numbers above come back trimmed.
            return value;

        } catch (Exception ex) {
            return value;
        }
    }

}
