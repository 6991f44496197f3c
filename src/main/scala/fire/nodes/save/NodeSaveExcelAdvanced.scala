package fire.nodes.save

import fire.codegeneration.CodeGenerationUtil
import fire.context.JobContext
import fire.workflowengine.{Node, Workflow}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.poi.ss.usermodel._
import org.apache.poi.ss.util.CellRangeAddress
import org.apache.poi.ss.util.WorkbookUtil
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.slf4j.LoggerFactory

import java.io.{InputStream, OutputStream}
import scala.beans.BeanProperty
import scala.collection.JavaConversions._
import java.util.regex.Pattern

/**
 * Node for saving data to Excel files with advanced features.
 * This implementation supports various save modes, sheet management,
 * and additional Excel-specific features.
 */
class NodeSaveExcelAdvanced extends Node with Serializable {

  private val logger = LoggerFactory.getLogger(getClass)
  
  /**
    * Path to the Excel file to write
    */
  @BeanProperty var path: String = ""
  
  /**
    * Save mode
    * Possible values: "ErrorIfExists", "OverwriteFile", "OverwriteSheet", "AppendSheet", "Ignore"
    */
  @BeanProperty var saveMode: String = "OverwriteSheet"
  
  /**
    * Sheet name to write to
    */
  @BeanProperty var sheetName: String = "Sheet1"
  
  /**
    * Range to write to (like "A1:D10")
    */
  @BeanProperty var range: String = ""
  
  /**
    * Take the sheet name from a specific field (column)
    */
  @BeanProperty var takeNameFromField: String = ""
  
  /**
    * Whether to include header
    */
  @BeanProperty var includeHeader: Boolean = true
  
  /**
    * Preserve formatting in the output file
    */
  @BeanProperty var preserveFormatting: Boolean = false
  
  /**
    * Do not create output file if no records
    */
  @BeanProperty var suppressIfNoRecords: Boolean = false
  
  /**
    * Maximum number of records written to one file (0 = unlimited)
    */
  @BeanProperty var maxRecordsPerFile: Int = 0
  
  /**
    * Maximum number of records per sheet (0 = unlimited)
    */
  @BeanProperty var maxRecordsPerSheet: Int = 0
  
  /**
    * Password to protect the sheet
    */
  @BeanProperty var password: String = ""

  /**
    * Write the header into the first row of the sheet
    */
  @BeanProperty var addHeaderToFirstRow: Boolean = true
  
  /**
   * This node always runs asynchronously.
   */
  override def canRunSynchronous(): Boolean = false
  
  
  /**
   * Returns 0-based (startRow, startCol, endRow, endCol). For example, "B2:D10" gives (1, 1,
   * Some(9), Some(3)) and "C5" gives (4, 2, None, None). Empty or unreadable input gives A1 with
   * no bounds.
   */
  private def parseRange(r: String): (Int, Int, Option[Int], Option[Int]) = {
    if (r == null || r.trim.isEmpty) return (0, 0, None, None)
    val s = r.toUpperCase.trim
    
    if (s.contains(":")) {
      try {
        val addr = CellRangeAddress.valueOf(s)
        (addr.getFirstRow, addr.getFirstColumn, Some(addr.getLastRow), Some(addr.getLastColumn))
      } catch {
        // A colon form that CellRangeAddress cannot parse falls back to the first cell reference
        // found in it.
        case _: Throwable =>
          // Try simple cell reference like A1
          val cellPattern = Pattern.compile("([A-Z]+)(\\d+)")
          val matcher = cellPattern.matcher(s)
          if (matcher.find()) {
            val startCol = columnLetterToIndex(matcher.group(1))
            val startRow = matcher.group(2).toInt - 1 // Convert to 0-based
            (startRow, startCol, None, None)
          } else {
            (0, 0, None, None) // Default to A1 if can't parse
          }
      }
    } else {
      // Parse a single cell reference like A1
      val cellPattern = Pattern.compile("([A-Z]+)(\\d+)")
      val matcher = cellPattern.matcher(s)
      if (matcher.find()) {
        val startCol = columnLetterToIndex(matcher.group(1))
        val startRow = matcher.group(2).toInt - 1 // Convert to 0-based
        (startRow, startCol, None, None)
      } else {
        (0, 0, None, None) // Default to A1 if can't parse
      }
    }
  }
  
  override def generatePysparkCode(sb: StringBuffer, wf: Workflow, numTabs: Int): Unit = {
    val inputDF = CodeGenerationUtil.getfirstinputdf(wf, this)
    val outputDF = CodeGenerationUtil.getoutputdf(wf, this)

    def addIndentedCode(innerSb: StringBuffer, innerWf: Workflow, innerTabs: Int): Unit = {
      // Generate handling based on configuration
      if (takeNameFromField.nonEmpty) {
        CodeGenerationUtil.addCode(innerSb, s"if '$takeNameFromField' in pandas_df.columns:", innerTabs)
        CodeGenerationUtil.addCode(innerSb, s"for name, group in pandas_df.groupby('$takeNameFromField'):", innerTabs + 1)
        CodeGenerationUtil.addCode(innerSb, s"group_df = group.drop(columns=['$takeNameFromField'])", innerTabs + 2)
        addWriteCode(innerSb, "group_df", "str(name)", innerTabs + 2)
      } else if (maxRecordsPerFile > 0) {
        // Ceiling division. For example, 250 rows with 100 per file gives 249 // 100 + 1 = 3
        // chunks. An empty frame gives -1 // 100 + 1 = 0, so nothing is written.
        CodeGenerationUtil.addCode(innerSb, s"num_chunks = (len(pandas_df) - 1) // $maxRecordsPerFile + 1", innerTabs)
        CodeGenerationUtil.addCode(innerSb, s"for i in range(num_chunks):", innerTabs)
        CodeGenerationUtil.addCode(innerSb, s"chunk_df = pandas_df[i*$maxRecordsPerFile:(i+1)*$maxRecordsPerFile]", innerTabs + 1)
        
        CodeGenerationUtil.addCode(innerSb, s"base_path, ext = os.path.splitext('$path')", innerTabs + 1)
        CodeGenerationUtil.addCode(innerSb, s"chunk_path = f'{base_path}_{i+1:04d}{ext}'", innerTabs + 1)
        
        addWriteCode(innerSb, "chunk_df", s"'$sheetName'", innerTabs + 1, "chunk_path")
      } else {
        addWriteCode(innerSb, "pandas_df", s"'$sheetName'", innerTabs)
      }
    }
    
    def addWriteCode(innerSb: StringBuffer, dfVar: String, sheetVar: String, innerTabs: Int, pathVar: String = s"'$path'"): Unit = {
      // Handle existence check
      if (saveMode == "ErrorIfExists") {
        CodeGenerationUtil.addCode(innerSb, s"if os.path.exists($pathVar):", innerTabs)
        CodeGenerationUtil.addCode(innerSb, s"raise Exception('Path already exists!')", innerTabs + 1)
        addWriterCode(innerSb, dfVar, sheetVar, pathVar, innerTabs)
      } else if (saveMode == "Ignore") {
        // Ignore leaves an existing file untouched by putting the writer under the else branch.
        CodeGenerationUtil.addCode(innerSb, s"if os.path.exists($pathVar):", innerTabs)
        CodeGenerationUtil.addCode(innerSb, "pass", innerTabs + 1)
        CodeGenerationUtil.addCode(innerSb, "else:", innerTabs)
        addWriterCode(innerSb, dfVar, sheetVar, pathVar, innerTabs + 1)
      } else {
        addWriterCode(innerSb, dfVar, sheetVar, pathVar, innerTabs)
      }
    }
    
    def addWriterCode(innerSb: StringBuffer, dfVar: String, sheetVar: String, pathVar: String, innerTabs: Int): Unit = {
      // OverwriteSheet and AppendSheet open the workbook in pandas append mode when the file
      // exists. The other modes write a new file.
      val writerMode = saveMode match {
        case "OverwriteFile" => "'w'"
        case "Ignore" => "'w'"
        case "ErrorIfExists" => "'w'"
        case _ => s"('a' if os.path.exists($pathVar) else 'w')"
      }
      
      // "overlay" writes over the existing sheet's cells, while "replace" drops the sheet before
      // writing.
      val ifSheetExists =
        if (writerMode == "'w'") "None"
        else if (saveMode == "AppendSheet") s"('overlay' if os.path.exists($pathVar) else None)"
        else s"('replace' if os.path.exists($pathVar) else None)"
      
      CodeGenerationUtil.addCode(innerSb, s"with pd.ExcelWriter($pathVar, engine='openpyxl', mode=$writerMode, if_sheet_exists=$ifSheetExists) as writer:", innerTabs)
      
      // Handle Range Start
      var startrow = "0"
      var startcol = "0"
      // Only the first cell of the range is used here; an end bound is not applied to the
      // generated code.
      if (range.nonEmpty) {
        val cellPattern = new scala.util.matching.Regex("([A-Z]+)(\\d+)")
        cellPattern.findFirstMatchIn(range.toUpperCase) match {
          case Some(m) =>
            startcol = columnLetterToIndex(m.group(1)).toString
            startrow = (m.group(2).toInt - 1).toString
          case None => 
        }
      }
      
      val headerStr = if (includeHeader) "True" else "False"
      
      CodeGenerationUtil.addCode(innerSb, s"$dfVar.to_excel(writer, sheet_name=$sheetVar, index=False, header=$headerStr, startrow=$startrow, startcol=$startcol)", innerTabs + 1)
    }
    
    CodeGenerationUtil.addCode(sb, "#pip install openpyxl", numTabs)
    CodeGenerationUtil.addCode(sb, "import pandas as pd", numTabs)
    CodeGenerationUtil.addCode(sb, "import os", numTabs)
    CodeGenerationUtil.addCode(sb, s"pandas_df = $inputDF.toPandas()", numTabs)
    
    if (suppressIfNoRecords) {
      CodeGenerationUtil.addCode(sb, "if pandas_df.empty: pass", numTabs)
      CodeGenerationUtil.addCode(sb, "else:", numTabs)
      addIndentedCode(sb, wf, numTabs + 1)
    } else {
      addIndentedCode(sb, wf, numTabs)
    }
    
    // The node's output is its input unchanged, matching execute().
    CodeGenerationUtil.addCode(sb, s"$outputDF = $inputDF", numTabs)
  }
  
  @throws(classOf[Exception])
  override def execute(jobContext: fire.context.JobContext): Unit = {
    // Replace variables in path from node generated parameters
    var newPath = path
    // Each ${key} placeholder is replaced by its node-generated value. The substituted path is
    // stored back into the field, so later calls see the resolved path.
    jobContext.nodeGeneratedParameters.keySet().foreach { key =>
      val value = jobContext.nodeGeneratedParameters.get(key)
      newPath = newPath.replace("${" + key + "}", value)
    }
    path = newPath
    
    // Initialize Hadoop FileSystem
    val conf = jobContext.session.sparkContext.hadoopConfiguration
    val fs = getFileSystem(path, conf)
    
    // This runs before the empty check below, so a directory path may already have been created
    // even when no file is written.
    path = resolveExcelFilePath(fs, path, saveMode)
    
    // Convert dataFrame to List of rows for easier processing
    val rows = dataFrame.collect().toList
    
    // The node still passes its input downstream when the write is suppressed.
    if (suppressIfNoRecords && rows.isEmpty) {
      passDataFrameToNextNodesAndExecute(jobContext, dataFrame)
      return
    }
    
    // maxRecordsPerFile is ignored when takeNameFromField is set, because per-field sheets always
    // go to a single file.
    if (maxRecordsPerFile > 0 && takeNameFromField.isEmpty) {
      writeWithMaxRecords(fs, conf, rows, jobContext)
    } else {
      writeSingleFile(fs, conf, rows, jobContext)
    }
    
    // Report the output path
    jobContext.workflowctx.out(this, "Output Path: " + path)
    // Pass the input dataFrame to next nodes
    passDataFrameToNextNodesAndExecute(jobContext, dataFrame)
  }
  
  /**
   * Only the first cell of row 0 is compared. An empty expectedCols matches a missing cell,
   * because both sides become "".
   */
  def sheetAlreadyHasHeader(sheet: Sheet, expectedCols: Array[String]): Boolean = {
    val firstRow = sheet.getRow(0)
    if (firstRow == null) return false
    
    // Check if first row matches expected header
    val firstCellValue = Option(firstRow.getCell(0)).map(_.getStringCellValue).getOrElse("")
    firstCellValue == expectedCols.headOption.getOrElse("")
  }
  
  private def writeSingleFile(fs: FileSystem, conf: Configuration,
                             rows: List[org.apache.spark.sql.Row], jobContext: fire.context.JobContext): Unit = {
    val fileExists = exists(fs, path)
    
    if (saveMode == "ErrorIfExists" && fileExists) {
      throw new Exception("Path already exists!")
    }
    if (saveMode == "Ignore" && fileExists) {
      return
    }
    
    // A fresh workbook is built for OverwriteFile or when no file exists. Every other case reads
    // the existing file and edits it.
    val createNewWb = saveMode == "OverwriteFile" || !fileExists
    var wb: Workbook = null
    var is: InputStream = null
    
    try {
      if (createNewWb) {
        wb = new XSSFWorkbook()
      } else {
        is = openInputStream(fs, path)
        wb = WorkbookFactory.create(is)
      }
      
      // Group rows by sheet name if takeNameFromField is set
      val groups: Map[String, List[org.apache.spark.sql.Row]] = 
        if (takeNameFromField.isEmpty) {
          Map(sheetName -> rows)
        } else {
          // An unknown field name falls back to one sheet named sheetName. A null field value puts
          // its rows on a sheet named "null".
          val fieldIdx = try { dataFrame.schema.fieldIndex(takeNameFromField) } catch { case _: Throwable => -1 }
          if (fieldIdx < 0) Map(sheetName -> rows)
          else rows.groupBy(r => Option(r.get(fieldIdx)).map(_.toString).getOrElse("null"))
        }
      
      // Parse range to determine starting position and bounds
      val (parsedStartRow, parsedStartCol, parsedEndRowOpt, parsedEndColOpt) = parseRange(range)
      
      // Calculate the number of rows and columns available if range is specified
      val boundingRowCount = parsedEndRowOpt.map(end => end - parsedStartRow + 1)
      val boundingColCount = parsedEndColOpt.map(end => end - parsedStartCol + 1)
      
      for ((currSheetBaseName, groupRows) <- groups if groupRows.nonEmpty) {
        // Prepare data column indices (handling takeNameFromField exclusion)
        val schemaFields = dataFrame.schema.fields
        val dataColIndices = (0 until schemaFields.length).filter { i => 
          takeNameFromField.isEmpty || schemaFields(i).name != takeNameFromField 
        }.toArray
        
        val headerRowCount = if (includeHeader) 1 else 0
        
        // Calculate how many data rows we can fit in the bounding range
        val boundingRowsOpt = parsedEndRowOpt.map(end => end - parsedStartRow + 1)
        val boundingColsOpt = parsedEndColOpt.map(end => end - parsedStartCol + 1)
        
        // If range is specified, limit data to fit within bounds
        val boundingRowsLimit = boundingRowsOpt.map(br => math.max(0, br - headerRowCount)).getOrElse(Int.MaxValue)
        val boundingColsLimit = boundingColsOpt.getOrElse(Int.MaxValue)
        
        // Limit the data to write based on range bounds
        val rowsToWrite = if (parsedEndRowOpt.isDefined) {
          groupRows.take(boundingRowsLimit)
        } else {
          groupRows
        }
        
        val colsToWrite = if (parsedEndColOpt.isDefined) {
          val totalCols = dataFrame.schema.fields.length // Consider all fields including takeNameFromField
          math.min(totalCols, boundingColsLimit)
        } else {
          dataFrame.schema.fields.length
        }
        
        // Split rows into chunks if maxRecordsPerSheet is set
        val sheetChunks = if (maxRecordsPerSheet > 0) {
          rowsToWrite.grouped(maxRecordsPerSheet).toList.zipWithIndex
        } else {
          List((rowsToWrite, 0))
        }
        
        for ((chunkRows, chunkIndex) <- sheetChunks if chunkRows.nonEmpty) {
          // Determine current sheet name: the base name is made safe first and the suffix kept
          // within 31 characters, so a long base name gives each chunk its own sheet.
          val safeBaseName = WorkbookUtil.createSafeSheetName(currSheetBaseName)
          val actualSheetName = if (maxRecordsPerSheet > 0 && chunkIndex > 0) {
            val suffix = s"_${chunkIndex + 1}"
            safeBaseName.take(31 - suffix.length) + suffix
          } else {
            safeBaseName
          }
          
          var sheet = wb.getSheet(actualSheetName)
          
          val isAppend = saveMode == "AppendSheet"
          val isOverwriteSheet = saveMode == "OverwriteSheet"
          
          // Handle Overwrite Sheet (delete and recreate by default, clear content but keep formatting if preserveFormatting is set)
          if (isOverwriteSheet && sheet != null) {
            // Cells are blanked in place, keeping their styles, only when both range ends are
            // known. Otherwise the sheet is dropped and recreated, losing all formatting and
            // moving it to the end of the tab order.
            if (preserveFormatting && parsedEndRowOpt.isDefined && parsedEndColOpt.isDefined) {
              // Clear content but keep formatting within the specified bounds
              val addr = new CellRangeAddress(parsedStartRow, parsedEndRowOpt.get, parsedStartCol, parsedEndColOpt.get)
              clearContentKeepFormat(sheet, addr)
            } else {
              val idx = wb.getSheetIndex(sheet)
              wb.removeSheetAt(idx)
              sheet = null // Will be recreated below
            }
          }
          
          // Create sheet if it doesn't exist
          if (sheet == null) {
            sheet = wb.createSheet(actualSheetName)
          }
          
          var startRowIdx = parsedStartRow
          var startColIdx = parsedStartCol 

          // Check if sheet is new/empty to handle headers
          val isNewSheet = sheet == null || sheet.getLastRowNum < 0
          
          // getLastRowNum is 0-based, so appending starts on the row after the last existing one,
          // whatever the range start is.
          if (isAppend && !isNewSheet) {
            val last = sheet.getLastRowNum
            startRowIdx = if (last < 0) parsedStartRow else last + 1
          } else if (includeHeader && addHeaderToFirstRow) {
            // If we need to include header starting from first row
            // We'll handle the header separately with addHeaderToFirstRow parameter
            startRowIdx = math.max(parsedStartRow, 1)  // Data never starts on row 0, which is for header
          }
          
          // Update currentRowIdx to account for header if needed
          var currentRowIdx = startRowIdx
          
          // Write headers
          if (includeHeader) {
            // Determine where to write the header
            val headerRowIdx = if (addHeaderToFirstRow) 0 else startRowIdx
            var headerRow = sheet.getRow(headerRowIdx)
            if (headerRow == null) headerRow = sheet.createRow(headerRowIdx)
            
            // Clear the first row if addHeaderToFirstRow is true and we're writing there
            if (addHeaderToFirstRow) {
              for (cIdx <- startColIdx until (startColIdx + colsToWrite)) {
                val cell = headerRow.getCell(cIdx)
                if (cell != null) cell.setCellType(CellType.BLANK)
              }
            }
            
            var colPos = 0
            var writtenCols = 0
            // writtenCols and colPos advance together, so kept fields fill adjacent cells and the
            // takeNameFromField column leaves no gap. The loop stops at colsToWrite or at the end
            // of the kept fields, whichever comes first.
            while (writtenCols < colsToWrite && colPos < dataColIndices.length) {
              val fieldIndex = dataColIndices(colPos)
              val cell = headerRow.getCell(startColIdx + writtenCols) match {
                case null => headerRow.createCell(startColIdx + writtenCols)
                case c => c
              }
              cell.setCellValue(dataFrame.columns(fieldIndex))
              writtenCols += 1
              colPos += 1
            }
            
            if (!addHeaderToFirstRow) {
              currentRowIdx += 1
            }
          }
          
          // Write data
          val boundingEndRow = parsedEndRowOpt.getOrElse(Int.MaxValue)
          val boundingEndCol = parsedEndColOpt.getOrElse(Int.MaxValue)
          
          if (parsedEndRowOpt.isDefined && startRowIdx > boundingEndRow) {
            // Cannot write anything if start is already past bounding end
          } else {
            // The filter only skips writing once the row passes boundingEndRow; the loop still
            // walks every remaining row of the chunk.
            for (r <- chunkRows if parsedEndRowOpt.isEmpty || currentRowIdx <= boundingEndRow) {
              var dataRow = sheet.getRow(currentRowIdx) match {
                case null => sheet.createRow(currentRowIdx)
                case existingRow => existingRow
              }
              
              var colPos = 0
              var writtenCols = 0
              while (writtenCols < colsToWrite && colPos < dataColIndices.length) {
                val fieldIndex = dataColIndices(colPos)
                val cell = dataRow.getCell(startColIdx + writtenCols) match {
                  case null => dataRow.createCell(startColIdx + writtenCols)
                  case c => c
                }
                setCellValue(cell, r.get(fieldIndex), dataFrame.schema.fields(fieldIndex).dataType)
                writtenCols += 1
                colPos += 1
              }
              currentRowIdx += 1
              if (parsedEndRowOpt.isDefined && currentRowIdx > boundingEndRow) {
                // Bounding range reached; remaining rows are skipped by the loop filter
              }
            }
          }
          
          // Apply sheet protection if password is set
          if (password.nonEmpty) {
            // Protection is applied to each sheet written in this run, including every chunk
            // sheet.
            sheet.protectSheet(password)
          }
        }
      }
      
      // Save the workbook
      var os: OutputStream = null
      // The Hadoop create call overwrites, so the edited workbook replaces the file it was read
      // from.
      try {
        os = createOutputStream(fs, path)
        wb.write(os)
      } finally {
        if (os != null) os.close()
      }
    } finally {
      if (wb != null) wb.close()
      if (is != null) is.close()
    }
  }
  
  private def writeWithMaxRecords(fs: FileSystem, conf: Configuration,
                                 rows: List[org.apache.spark.sql.Row], jobContext: fire.context.JobContext): Unit = {
    val chunks = rows.grouped(maxRecordsPerFile).toList
    var partNum = 0
    val originalPath = path
    
    try {
      // partNum counts written chunks from 1. Under Ignore an existing part is skipped but its
      // number is still used, so later parts keep their positions.
      for (chunk <- chunks if chunk.nonEmpty) {
        partNum += 1
        // Create part file with sequential numbering
        val partPathStr = getPartFilePath(originalPath, partNum)
        val partExists = exists(fs, partPathStr)
        
        if (saveMode == "ErrorIfExists" && partExists) {
          throw new Exception("Part path already exists: " + partPathStr)
        }
        if (saveMode == "Ignore" && partExists) {
          // Skip this chunk
        } else {
          // Temporarily set path to the part path
          path = partPathStr
          writeSingleFile(fs, conf, chunk, jobContext)
        }
      }
    } finally {
      // Restore original path
      path = originalPath
    }
  }
  
  // Helper functions for Hadoop FileSystem operations
  private def getFileSystem(p: String, conf: Configuration): FileSystem = {
    org.apache.hadoop.fs.FileSystem.get(new java.net.URI(p), conf)
  }
  
  private def exists(fs: FileSystem, p: String): Boolean = {
    fs.exists(new org.apache.hadoop.fs.Path(p))
  }
  
  private def openInputStream(fs: FileSystem, p: String): InputStream = {
    fs.open(new Path(p))
  }
  
  private def createOutputStream(fs: FileSystem, p: String): OutputStream = {
    fs.create(new Path(p), true)
  }
  
  /**
   * Letters are read as base-26 digits with A = 1. For example, "AB" gives 1*26 + 2 = 28, and 28 -
   * 1 = 27 (0-based). "A" gives 0.
   */
  private def columnLetterToIndex(letter: String): Int = {
    var result = 0
    for (c <- letter.toUpperCase) {
      result = result * 26 + (c - 'A' + 1)
    }
    result - 1 // Convert to 0-based index
  }
  
  /**
   * Missing rows and cells are created, so afterwards every cell in the range exists as a blank
   * that keeps its style.
   */
  private def clearContentKeepFormat(sheet: Sheet, rangeAddr: CellRangeAddress): Unit = {
    for (rIdx <- rangeAddr.getFirstRow to rangeAddr.getLastRow) {
      val row = sheet.getRow(rIdx) match {
        case null => sheet.createRow(rIdx)
        case existing => existing
      }
      
      for (cIdx <- rangeAddr.getFirstColumn to rangeAddr.getLastColumn) {
        val cell = row.getCell(cIdx) match {
          case null => row.createCell(cIdx)
          case existing => existing
        }
        cell.setCellType(CellType.BLANK)
      }
    }
  }
  
  /**
   * A null becomes a blank cell. Dates and timestamps are stored as text, not Excel dates. Long
   * and Float are stored as Excel doubles, so a Long beyond 2^53 loses precision.
   */
  private def setCellValue(cell: Cell, value: Any, dt: org.apache.spark.sql.types.DataType): Unit = {
    if (value == null) {
      cell.setBlank()
      return
    }
    
    dt match {
      case org.apache.spark.sql.types.StringType => cell.setCellValue(value.toString)
      case org.apache.spark.sql.types.IntegerType => cell.setCellValue(value.asInstanceOf[Int])
      case org.apache.spark.sql.types.LongType => cell.setCellValue(value.asInstanceOf[Long])
      case org.apache.spark.sql.types.DoubleType => cell.setCellValue(value.asInstanceOf[Double])
      case org.apache.spark.sql.types.FloatType => cell.setCellValue(value.asInstanceOf[Float])
      case org.apache.spark.sql.types.BooleanType => cell.setCellValue(value.asInstanceOf[Boolean])
      case org.apache.spark.sql.types.DateType => cell.setCellValue(value.toString)
      case org.apache.spark.sql.types.TimestampType => cell.setCellValue(value.toString)
      case _ => cell.setCellValue(value.toString)
    }
  }
  
  /**
   * For example, "/data/out.xlsx" with part 3 gives "/data/out_0003.xlsx". Only .xlsx is kept as
   * an extension, so "a.xls" gives "a.xls_0001".
   */
  private def getPartFilePath(originalPath: String, part: Int): String = {
    // Handle both forward and backward slashes for different OS
    val sep = if (originalPath.contains("/")) "/" else if (originalPath.contains("\\")) "\\" else "/"
    val lastSepIdx = originalPath.lastIndexOf(sep)
    val dir = if (lastSepIdx >= 0) originalPath.substring(0, lastSepIdx + 1) else ""
    
    val fileName = if (lastSepIdx >= 0) originalPath.substring(lastSepIdx + 1) else originalPath
    val ext = if (fileName.toLowerCase.endsWith(".xlsx")) ".xlsx" else ""
    val nameWithoutExt = if (ext.nonEmpty) fileName.dropRight(ext.length) else fileName
    
    dir + nameWithoutExt + "_" + f"$part%04d" + ext
  }
  
  /**
   * Examples: "/out/r.xlsx" is kept as-is. "/out/" or an existing directory gets
   * output_<millis>.xlsx. "/out/r" that is not a directory becomes "/out/r/output.xlsx".
   */
  private def resolveExcelFilePath(fs: FileSystem, p: String, mode: String): String = {
    val pathObj = new org.apache.hadoop.fs.Path(p)
    
    // If the path already ends with .xlsx, it's definitely a file path
    if (p.toLowerCase.endsWith(".xlsx")) {
      p
    }
    // If path ends with "/", it's a directory
    else if (p.endsWith("/") || fs.isDirectory(pathObj)) {
      // Given path is a folder, create a timestamped file name
      if (!fs.exists(pathObj)) {
        fs.mkdirs(pathObj)
      }
      val sep = if (p.endsWith("/") || p.endsWith("\\")) "" else "/"
      val timestamp = System.currentTimeMillis()
      val fileName = "output_" + timestamp + ".xlsx"
      p + sep + fileName
    }
    else {
      // Not an existing directory: treat the path as a folder and append output.xlsx
      p + (if (!p.endsWith("/") && !p.endsWith("\\")) "/" else "") + "output.xlsx"
    }
  }
}
