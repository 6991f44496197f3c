package fire.nodes.etl

import java.util.regex.{Matcher, Pattern}

import fire.context.JobContext
import fire.workflowengine.{FireSchema, Workflow}
import org.apache.spark.sql._
import org.apache.spark.sql.types._

import scala.beans.BeanProperty

/**
 * NodeLookup performs a lookup from a list of items (first input) in a lookup table (second input).
 * The user indicates which column of the lookup table includes the items to find (lookupFindCol),
 * and which column includes the replacement values (lookupReplaceCol).
 * The user indicates which column of the list of items (first input) will be searched for
 * lookup items (targetCol). This column will be searched for lookup items in a manner specified:
 * (1) Entire content of the field (e.g. entire content of the field is 'apple')
 * (2) Beginning of the field (e.g. 'apple pie')
 * (3) Any part of the field (e.g. 'green apples')
 *
 * wholeWord and caseInsensitive determine how each entry of the lookup column will be
 * searched for in the target column.
 *
 * Input 1 is the main input. The user specifies which string column of this input will be processed.
 *
 * Input 2 is a lookup table. The user specifies the string columns to be used as strings to look for (find values)
 * and the replacement values, or the columns to append.
 */

class NodeLookup extends NodeETL with Serializable {

  @BeanProperty var targetCol: String = ""
  @BeanProperty var lookupFindCol: String = ""
  @BeanProperty var actionType: String = "Append"
  @BeanProperty var matchLocation: String = "AnyPart"
  @BeanProperty var caseInsensitive: Boolean = true
  @BeanProperty var wholeWord: Boolean = true
  @BeanProperty var replaceMultipleItems: Boolean = false // applies only to Replace actionType
  @BeanProperty var appendCols: Array[String] = Array[String]()
  @BeanProperty var lookupReplaceCol: String = ""
  @BeanProperty var outputColNames: Array[String] = Array("")
  @BeanProperty var outputColTypes: Array[FireSchema.Type] = Array[FireSchema.Type]()
  @BeanProperty var outputColFormats: Array[String] = Array("")
  /* Maximum allowed size of lookup table */
  val MAX_LOOKUP_ROWS = 100000

  def this(i: Int, n: String) {
    this()
    id = i
    name = n
  }

  /**
   * Node logic is executed here
   */
  override def execute(jobContext: JobContext): Unit = {

    /// Setup ///
    val spark = jobContext.session
    val df = dataFrames.get("Find").get(0).dataFrame
    val lookupDF = dataFrames.get("Replace").get(0).dataFrame

    /// Checks ///
    // make sure dataFrames are not null
    require(df != null, "Input DataFrame is null.")
    require(lookupDF != null, "Lookup DataFrame is null.")

    // Make sure the schema contains the columns specified by the user
    val inSchema = df.schema
    val lookupSchema = lookupDF.schema
    require(inSchema.fieldNames.contains(targetCol), s"targetCol '$targetCol' not found in input.")
    require(lookupSchema.fieldNames.contains(lookupFindCol), s"lookupFindCol '$lookupFindCol' not found in lookup.")
    if (actionType.equalsIgnoreCase("Replace")) {
      require(lookupReplaceCol != null && lookupReplaceCol.nonEmpty, "lookupReplaceCol required for Replace action.")
      require(lookupSchema.fieldNames.contains(lookupReplaceCol), s"lookupReplaceCol '$lookupReplaceCol' not found in lookup.")
    }
    if (actionType.equalsIgnoreCase("Append")) {
      require(appendCols != null && appendCols.nonEmpty, "No columns selected to append.")
      appendCols.foreach(c => require(lookupSchema.fieldNames.contains(c), s"appendCol '$c' not found in lookup table"))
    }

    // Ensure the lookup table size is not larger than allowed
    val lookupCount = lookupDF.count()
    // The whole lookup table is collected to the driver and broadcast to every executor, so its
    // size is capped before collect().
    if (lookupCount > MAX_LOOKUP_ROWS) {
      throw new RuntimeException(s"Lookup table too large: $lookupCount rows > Limit $MAX_LOOKUP_ROWS")
    }

    // determine appended column names
    val appendNewNames = if (actionType.equalsIgnoreCase("Append")) {
      // A lookup column whose name already exists in the input gets a "2" suffix. Example:
      // appending "price" to an input that has "price" yields "price2".
      appendCols.map(c => if (inSchema.fieldNames.contains(c)) c + "2" else c)
    } else {
      Array.empty[String]
    }

    /// Prepare lookup data structures ///
    val findIndex = lookupSchema.fieldIndex(lookupFindCol)
    val replaceIndex = if (actionType.equalsIgnoreCase("Replace")) lookupSchema.fieldIndex(lookupReplaceCol) else -1
    val appendIndices = if (appendCols != null && appendCols.nonEmpty) {
      appendCols.map(name => lookupSchema.fieldIndex(name))
    } else {
      Array.empty[Int]
    }

    // Collect lookup rows to driver, build hash maps for exact matching and arrays for pattern matching
    val lookupRows = lookupDF.collect()
    // Only Entire without wholeWord reduces to plain string equality, so only then can a hash
    // lookup stand in for the patterns. A later lookup row with the same key overwrites an earlier
    // one in these maps, whereas the pattern scans keep the first match.
    val useExactMap = matchLocation.equalsIgnoreCase("Entire") && !wholeWord

    // mutable maps for construction, then convert to immutable for broadcasting
    val exactReplaceMap = scala.collection.mutable.HashMap[String, String]()
    val exactAppendMap = scala.collection.mutable.HashMap[String, Array[Any]]()
    val patternBuffer = scala.collection.mutable.ArrayBuffer[(String, String, Array[Any], Pattern)]()

    var r = 0
    while (r < lookupRows.length) {
      val row = lookupRows(r)
      val findStr = {
        val raw = row.get(findIndex)
        // A null find value becomes "". buildPattern returns null for it, and both scans skip
        // empty finds.
        if (raw == null) "" else raw.toString
      }
      // getString requires the replace column to hold strings. A null replacement becomes "".
      val replaceStr = if (replaceIndex >= 0 && !row.isNullAt(replaceIndex)) row.getString(replaceIndex) else ""
      // The values follow appendCols order, so they line up with the fields added to outSchema.
      var appendVals = if (appendIndices.nonEmpty) appendIndices.map(idx => row.get(idx)) else Array.empty[Any]

      if (useExactMap) {
        val key = if (caseInsensitive) findStr.toLowerCase() else findStr
        if (actionType.equalsIgnoreCase("Replace")) {
          exactReplaceMap.put(key, replaceStr)
        }
        if (actionType.equalsIgnoreCase("Append")) {
          exactAppendMap.put(key, appendVals)
        }
      }

      // Passing null for Append skips the lookahead branch in buildPattern, so Append patterns
      // depend only on the find string.
      val pat = buildPattern(findStr, if (actionType.equalsIgnoreCase("Replace")) replaceStr else null)
      patternBuffer += ((findStr, replaceStr, appendVals, pat))

      r += 1
    }

    // Convert mutable results to immutable for broadcasting
    val exactReplaceMapImmutable: Map[String, String] = exactReplaceMap.toMap
    val exactAppendMapImmutable: Map[String, Array[Any]] = exactAppendMap.toMap

    // Broadcast exact maps (empty when not used)
    val bcExactReplace = spark.sparkContext.broadcast(exactReplaceMapImmutable)
    val bcExactAppend = spark.sparkContext.broadcast(exactAppendMapImmutable)

    // Broadcast pattern array (pattern may be null)
    val preparedPatterns: Array[(String, String, Array[Any], Pattern)] = patternBuffer.toArray
    val bcPatterns = spark.sparkContext.broadcast(preparedPatterns)

    // Build output schema for Append (preserve Spark DataTypes)
    var outSchema: StructType = inSchema
    if (actionType.equalsIgnoreCase("Append")) {
      // appendNewNames is in same order as appendCols
      appendNewNames.zip(appendCols).foreach { case (newName, c) =>
        val field = lookupSchema(c)
        val newField = StructField(newName, field.dataType, field.nullable, field.metadata)
        outSchema = outSchema.add(newField)
      }
    }

    val targetIdx = inSchema.fieldIndex(targetCol)

    /// Map partitions to execute lookup ///
    val outRDD = df.rdd.mapPartitions { iter =>
      // get broadcasted structures inside partition
      val exactR = bcExactReplace.value
      val exactA = bcExactAppend.value
      val patterns = bcPatterns.value // array of (find, replace, appendVals, patternOrNull)

      // We'll iterate rows, determine a matched lookup row (if any), otherwise emit nulls for appends
      iter.map { row =>
        // getString requires targetCol to be a string column.
        val value: String = if (row.isNullAt(targetIdx)) null else row.getString(targetIdx)
        if (value == null) {
          // no processing for null target values
          actionType match {
            case a if a.equalsIgnoreCase("Append") =>
              // Nulls are still appended so that every output row has as many fields as outSchema.
              val empties = Array.fill[Any](appendCols.length)(null)
              Row.merge(row, Row.fromSeq(empties))
            case _ => row
          }
        } else {
          // Exact map fast-path (only when matchLocation == Entire && !wholeWord)
          if (useExactMap) {
            val key = if (caseInsensitive) value.toLowerCase() else value
            actionType match {
              case s if s.equalsIgnoreCase("Append") =>
                if (exactA.contains(key)) {
                  val vals = exactA(key)
                  Row.merge(row, Row.fromSeq(vals))
                } else {
                  val empties = Array.fill[Any](appendCols.length)(null)
                  Row.merge(row, Row.fromSeq(empties))
                }
              case s if s.equalsIgnoreCase("Replace") =>
                if (exactR.contains(key)) {
                  val rep = exactR(key)
                  updateRow(row, targetIdx, rep)
                } else {
                  row
                }
              case _ => row
            }
          } else {
            // Pattern scanning for a match (first match semantics)
            actionType match {
              // These cases compare case-insensitively, like the equalsIgnoreCase checks
              // elsewhere.
              case s if s.equalsIgnoreCase("Append") =>
                performAppendScan(row, value, patterns)
              case s if s.equalsIgnoreCase("Replace") =>
                performReplaceScan(row, value, targetIdx, patterns)
              case _ => row
            }
          }
        }
      }
    }

    /// Create and pass output DataFrame ///
    val outDF = spark.createDataFrame(outRDD, outSchema)
    passDataFrameToNextNodesAndExecute(jobContext, outDF)
  }

  /**
   * Build a regex Pattern for a find string according to matchType settings.
   * Returns null when findStr is empty or matchLocation is unknown.
   */
  private def buildPattern(findStr: String, replaceStr: String): Pattern = {
    if (findStr == null || findStr.isEmpty) return null

    var flags = 0
    if (caseInsensitive) flags |= Pattern.CASE_INSENSITIVE
    val quoted = Pattern.quote(findStr)

    // If replaceStr has findStr as prefix and we are not matching wholeWord,
    // use a negative lookahead to avoid infinite repeated matches (e.g., finds = 'CAN ' replace = 'CAN 123')
    var patStr: String = null
    // Example: find "CAN " and replace "CAN 123" give rest "123". The value "CAN 123" then does
    // not match, so it stays "CAN 123" instead of becoming "CAN 123123".
    if (replaceStr != null && !wholeWord && replaceStr.startsWith(findStr) && findStr.length < replaceStr.length) {
      val rest = replaceStr.substring(findStr.length)
      val lookAhead = "(?!" + Pattern.quote(rest) + ")" // don't match when the rest follows
      val findPat = quoted + lookAhead
      patStr = matchLocation match {
        case "Entire" => "^" + findPat + "$"
        case "Beginning" => "^" + findPat
        case "AnyPart" => findPat
        case _ => null
      }
    }

    // If pattern not constructed above, construct normally
    if (patStr == null) {
      if (wholeWord) {
        // treat non-alphanumeric as word boundary via lookarounds
        // Build a pre/post boundary that doesn't consume characters (supports overlapping matches)
        val preBound = "(?<!\\w)"
        val postBound = "(?!\\w)"
        patStr = matchLocation match {
          case "Entire" => "^" + preBound + quoted + postBound + "$"
          // No pre-boundary is needed here because ^ already pins the match to the start of the
          // value.
          case "Beginning" => "^" + quoted + postBound
          case "AnyPart" => preBound + quoted + postBound
          case _ => null
        }
      } else {
        // not whole word
        patStr = matchLocation match {
          case "Entire" => "^" + quoted + "$"
          case "Beginning" => "^" + quoted
          case "AnyPart" => quoted
          case _ => null
        }
      }
    }

    // An unknown matchLocation yields a null pattern. matchesUsingPattern then returns false, so
    // such rows never match.
    if (patStr == null) null else Pattern.compile(patStr, flags)
  }

  /**
   * Evaluate whether a value matches a find using the configured matchLocation and pattern (or simple equality).
   */
  private def matchesUsingPattern(value: String, find: String, pat: Pattern): Boolean = {
    if (pat != null) {
      val m = pat.matcher(value)
      matchLocation match {
        case "Entire" => m.matches()
        case "Beginning" => m.lookingAt()
        case _ => m.find()
      }
    } else {
      // fallback to simple equals / contains checks
      matchLocation match {
        case "Entire" =>
          if (caseInsensitive) value.equalsIgnoreCase(find) else value == find
        case "Beginning" =>
          if (caseInsensitive) value.toLowerCase().startsWith(find.toLowerCase()) else value.startsWith(find)
        case "AnyPart" =>
          if (caseInsensitive) value.toLowerCase().contains(find.toLowerCase()) else value.contains(find)
        case _ => false
      }
    }
  }

  /**
   * Scan patterns array and append lookup values for first matching find.
   */
  private def performAppendScan(row: Row, value: String, patterns: Array[(String, String, Array[Any], Pattern)]): Row = {
    var idx = 0
    while (idx < patterns.length) {
      val (find, _, appendVals, pat) = patterns(idx)
      if (find != null && find.nonEmpty && matchesUsingPattern(value, find, pat)) {
        return Row.merge(row, Row.fromSeq(appendVals.toSeq))
      }
      idx += 1
    }
    // no match -- append nulls
    val empties = Array.fill[Any](appendCols.length)(null)
    Row.merge(row, Row.fromSeq(empties))
  }

  /**
   * Scan patterns array and replace target string value when first matching find(s) are found.
   * This respects replaceMultipleItems: when false only first match is replaced; when true subsequent replacements applied.
   */
  private def performReplaceScan(row: Row, value: String, targetIdx: Int, patterns: Array[(String, String, Array[Any], Pattern)]): Row = {
    var cur = value
    var idx = 0
    while (idx < patterns.length) {
      val (find, rep, _, pat) = patterns(idx)
      // Treat findStr at the end of the value as not found (WordBound=True and MatchLocation=AnyPart)
      var skipFind = false
      // This test looks at the original value, not cur. Any find that ends the value after a
      // non-word character is skipped for this lookup row, even if it also occurs earlier.
      // Example: find "apple" is skipped for "apple and apple".
      if (matchLocation.equalsIgnoreCase("AnyPart") && wholeWord) {
        val endRegex = "(?<!\\w)" + Pattern.quote(find) + "$"
        if (value.matches(".*" + endRegex)) {
          // skip this find
          skipFind = true
        }
      }

      // Matching is done against cur, so with replaceMultipleItems a later lookup row can match
      // text inserted by an earlier replacement.
      if (!skipFind && find != null && find.nonEmpty && matchesUsingPattern(cur, find, pat)) {
        if (pat != null) {
          // use regex replaceAll with the compiled pattern (pattern already accounts for boundaries)
          cur = pat.matcher(cur).replaceAll(Matcher.quoteReplacement(rep))
        } else {
          // simple replacement semantics
          matchLocation match {
            case "Entire" => cur = rep
            case "Beginning" => cur = cur.replaceFirst(Pattern.quote(find), Matcher.quoteReplacement(rep))
            case "AnyPart" => cur = cur.replace(find, rep)
            case _ =>
          }
        }

        // Lookup rows are tried in the order collect() returned them, and the first matching row
        // wins.
        if (!replaceMultipleItems) {
          // single replacement requested: update row and return
          return updateRow(row, targetIdx, cur)
        }
      }
      idx += 1
    }

    updateRow(row, targetIdx, cur)
  }

  /**
   * Helper to set a string value into a Row at the given index (returns new Row)
   */
  private def updateRow(row: Row, idx: Int, newVal: String): Row = {
    // Row is immutable, so a copy is made and only the target field is changed.
    val arr = row.toSeq.toArray
    arr(idx) = newVal
    Row.fromSeq(arr)
  }

  /**
   * The design-time schema comes from the configured output arrays, not from the input schemas.
   */
  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    val schema = new FireSchema(outputColNames, outputColTypes, outputColFormats)
    schema.setColMLTypes()
    schema
  }

}
