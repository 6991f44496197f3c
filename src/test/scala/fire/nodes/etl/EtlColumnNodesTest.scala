/*
 * Runs column-level ETL nodes one at a time after a reader and checks the values or column names
 * they produce. Most tests also pass one bad setting and check the error text, using the shared
 * helpers for frames and failures. The expected values show which rows of the input each node
 * sees: the names are Ann, Bob, Cid and Dee, and Ann's city is Paris. One test compares the schema
 * the workflow declares for a node with the schema of the frame that node really produces.
 */
package fire.nodes.etl

import fire.TestWorkflows
import fire.nodes.etl.EtlWorkflows._
import fire.workflowengine.FireSchema
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.sql.{Date, Timestamp}

/** Nodes that add, change or pick columns, each run in a workflow after a reader. */
class EtlColumnNodesTest {

  /**
   * Passes the whole text as the assertion message, so a failed check shows what was actually
   * returned.
   */
  private def contains(text: String, part: String): Unit = assertTrue(text.contains(part), text)

  @Test
  def addConstantColumn(): Unit = {
    // The CurrentDate constant takes an empty value, and the text "12" comes back as the integer
    // 12 for ConstantInt.
    val r = run(people, etl("NodeAddConstantColumn", """constantTypes=["ConstantString","ConstantInt","CurrentDate"]""",
      """outputCols=["src","one","today"]""", """constantValues=["batch7","12",""]"""))
    assertEquals(Seq("batch7"), r.col("src").distinct)
    assertEquals(Seq(12), r.col("one").distinct)
    assertEquals(Seq(Date.valueOf(java.time.LocalDate.now())), r.col("today").distinct)
  }

  @Test
  def bulkColumnExpression(): Unit = {
    // Only string columns get a copy with the _u suffix, while the originals such as name keep
    // their case because copyOriginalColumns is true.
    val r = run(people, etl("NodeBulkColumnExpression", "columnType=string", "selectAllColumns=true",
      "copyOriginalColumns=true", "outputColumnSuffix=_u", "expression=upper(column_value)"))
    assertEquals(Seq("ANN", "BOB", "CID", "DEE"), r.col("name_u"))
    assertEquals("PARIS", r.rows.head.getAs[String]("city_u"))
    assertEquals("Ann", r.rows.head.getAs[String]("name"))
    contains(failure(people, etl("NodeBulkColumnExpression", "columnType=money")), "Unsupported columnType: money")
  }

  /** Replaced columns move to the end with their new type, in the declared schema as in the frame. */
  @Test
  def bulkColumnExpressionSchemaOfReplacedColumns(): Unit = {
    val bulk = etl("NodeBulkColumnExpression", "columnType=int", """selectedColumns=["age","id"]""", "changeOutputDataType=true",
      "outputDataType=double", "expression=column_value * 2")
    val declaredPeople = people ++ Array("""outputColNames=["id","name","city","age","score","joined"]""",
      """outputColTypes=["INTEGER","STRING","STRING","INTEGER","DOUBLE","DATE"]""")
    // The chain is reader, bulk node, row filter, so the input schema of node 3 is the schema the
    // workflow declares for the bulk node's output.
    val wf = TestWorkflows.workflow(TestWorkflows.chain(declaredPeople, bulk, etl("NodeRowFilter", "conditionExpr=true")))
    val declared = wf.getInputSchema(wf, 3).get(0)
    val output = new FireSchema(run(people, bulk).df.schema)
    assertEquals(output.colNames.toSeq, declared.colNames.toSeq)
    assertEquals(output.colTypes.toSeq, declared.colTypes.toSeq)
  }

  @Test
  def dateDiff(): Unit = {
    val dates = csv("a:date,b:timestamp", "2020-01-01,2020-01-03 12:00:00", ",2020-01-03 12:00:00")
    // 2020-01-01 to 2020-01-03 12:00 is 2 whole days and 2.5 × 24 = 60 hours; the row with an
    // empty a gives null for both.
    val r = run(dates, etl("NodeDateDiff", "fromDate=a", "toDate=b", "useCurrentDateAsToDateCol=false", "days=true", "hours=true"))
    assertEquals(Seq(2, null), r.col("DaysDiff"))
    assertEquals(Seq(60, null), r.col("HoursDiff"))
    contains(failure(dates, etl("NodeDateDiff", "fromDate=nope", "days=true")), "fromDate doesn't exist")
  }

  @Test
  def dateToString(): Unit = {
    val r = run(people, etl("NodeDateToString", "inputColName=joined", "outputColName=joinedText", "outputColFormat=dd/MM/yyyy"))
    assertEquals("05/01/2020", r.rows.head.getAs[String]("joinedText"))
    // outputColName=name clashes with an existing column and is rejected.
    contains(failure(people, etl("NodeDateToString", "inputColName=joined", "outputColName=name", "outputColFormat=yyyy")),
      "outputColName is invalid")
  }

  @Test
  def multiDateToString(): Unit = {
    // The same input column may be formatted twice into different outputs, here as the year and as
    // the month of joined.
    val r = run(people, etl("NodeMultiDateToString", """inputColNames=["joined","joined"]""", """outputColNames=["y","m"]""",
      """outputColFormats=["yyyy","MM"]"""))
    assertEquals(Seq("2020", "2020", "2021", "2019"), r.col("y"))
    assertEquals(Seq("01", "03", "06", "12"), r.col("m"))
    // The blank second format is reported as row 2, so rows are counted from 1.
    contains(failure(people, etl("NodeMultiDateToString", """inputColNames=["joined","joined"]""", """outputColNames=["y","m"]""",
      """outputColFormats=["yyyy"," "]""")), "Output Column Formats field is empty in 2 row.")
  }

  @Test
  def stringToDate(): Unit = {
    val texts = csv("d:string", "05-01-2020 10:30:00")
    // The input format is day first, so 05-01-2020 is 5 January.
    val ts = run(texts, etl("NodeStringToDate", "inputColName=d", "inputColFormat=dd-MM-yyyy HH:mm:ss", "outputColName=t",
      "outputColType=TIMESTAMP"))
    assertEquals(Timestamp.valueOf("2020-01-05 10:30:00"), ts.rows.head.getAs[Timestamp]("t"))
    val day = run(texts, etl("NodeStringToDate", "inputColName=d", "inputColFormat=dd-MM-yyyy HH:mm:ss", "outputColName=t",
      "outputColType=date"))
    assertEquals(Date.valueOf("2020-01-05"), day.rows.head.getAs[Date]("t"))
  }

  @Test
  def multiStringToDate(): Unit = {
    val texts = csv("d:string", "05-01-2020 10:30:00")
    val r = run(texts, etl("NodeMultiStringToDate", """inputColNames=["d","d"]""",
      """inputColFormats=["dd-MM-yyyy HH:mm:ss","dd-MM-yyyy HH:mm:ss"]""", """outputColNames=["day","ts"]""",
      """outputColTypes=["DATE","TIMESTAMP"]"""))
    assertEquals(Date.valueOf("2020-01-05"), r.rows.head.getAs[Date]("day"))
    assertEquals(Timestamp.valueOf("2020-01-05 10:30:00"), r.rows.head.getAs[Timestamp]("ts"))
    contains(failure(texts, etl("NodeMultiStringToDate", """inputColNames=["d"]""", """inputColFormats=["dd-MM-yyyy"]""",
      """outputColNames=["day"]""", """outputColTypes=[" "]""")), "Output Column Type field is empty in 1 row.")
  }

  @Test
  def multiCastColumnType2(): Unit = {
    // A replaceExistingCols of false keeps score and writes score-new, and the DECIMAL format 5,1
    // rounds the value to one decimal place.
    val r = run(people, etl("NodeMultiCastColumnType2", """inputColNames=["age","score","joined"]""",
      """outputColTypes=["DOUBLE","DECIMAL","STRING"]""", """replaceExistingCols=["true","false","true"]""",
      """formats=["","5,1","yyyy/MM"]"""))
    assertEquals(30.0, r.rows.head.getAs[Double]("age"))
    assertEquals(new java.math.BigDecimal("1.2"), r.rows.head.getAs[java.math.BigDecimal]("score-new"))
    assertEquals("2020/01", r.rows.head.getAs[String]("joined"))
    contains(failure(people, etl("NodeMultiCastColumnType2", """inputColNames=["nope"]""", """outputColTypes=["DOUBLE"]""")),
      "column name nope does't exist")
  }

  @Test
  def mathExpression(): Unit = {
    // The second expression uses double_age, the first one's output, so expressions run in order:
    // the first age is 30, giving 60 and then 60 / 4 = 15.
    val r = run(people, etl("NodeMathExpression", """outputCols=["double_age","quarter"]""", """expressions=["age * 2","double_age / 4"]"""))
    assertEquals(Seq(60.0, 80.0, 60.0, 50.0), r.col("double_age"))
    assertEquals(15.0, r.rows.head.getAs[Double]("quarter"))
    // An output name that already exists in the input is refused rather than overwritten.
    contains(failure(people, etl("NodeMathExpression", """outputCols=["age"]""", """expressions=["1"]""")),
      "Column Name age is already present in the input data.")
  }

  @Test
  def roundDouble(): Unit = {
    val r = run(people, etl("NodeRoundDouble", """inputCols=["score"]""", "precision=1"))
    assertEquals(Seq(1.2, 2.5, 3.8, 4.0), r.col("score"))
  }

  @Test
  def generateUUID(): Unit = {
    val ids = run(people, etl("NodeGenerateUUID", "outputCol=uid")).col("uid").map(_.toString)
    assertEquals(4, ids.distinct.size)
    ids.foreach(id => java.util.UUID.fromString(id))
  }

  @Test
  def generateRecordID(): Unit = {
    // Within each city, rows are numbered from 10 by descending id and padded to 4 characters. Cid
    // and Ann share a city, so Cid gets 0010 and Ann 0011, while Bob and Dee each start their own
    // group at 0010.
    val r = run(people, etl("NodeGenerateRecordID", "outputCol=rid", "startValue=10", "dataType=String", "size=4",
      "position=first", "generationScope=within_group", "groupByCols=city", "orderByCols=id desc"))
    assertEquals("rid", r.columns.head)
    val byName = r.rows.map(row => row.getAs[String]("name") -> row.getAs[String]("rid")).toMap
    assertEquals(Map("Cid" -> "0010", "Ann" -> "0011", "Bob" -> "0010", "Dee" -> "0010"), byName)
    // values longer than size are kept whole
    assertEquals(Seq("10", "11", "12", "13"),
      run(people, etl("NodeGenerateRecordID", "outputCol=rid", "startValue=10", "dataType=String", "size=1")).col("rid"))
    // within_group without groupByCols must fail before any rows are numbered.
    contains(failure(people, etl("NodeGenerateRecordID", "generationScope=within_group")),
      "Group by column is required when generation scope is 'within_group'")
  }

  @Test
  def zipWithIndex(): Unit = {
    val r = run(people, etl("NodeZipWithIndex", "indexColName=idx"))
    // Indexes start at 0 and the new column is appended last.
    assertEquals(Seq(0L, 1L, 2L, 3L), r.col("idx"))
    assertEquals("idx", r.columns.last)
  }

  @Test
  def fieldSplitter(): Unit = {
    val names = csv("full:string", "Ann Lee", "Bob", "Cid de Vries")
    // ignore drops both Bob (one part) and Cid de Vries (three parts). keep turns the missing part
    // into null and leaves the rest of the text in the last output.
    val ignore = run(names, etl("NodeFieldSplitter", "inputCol=full", "outputCols=first,last", "sep= ", "onError=ignore"))
    assertEquals(Seq(("Ann", "Lee")), ignore.rows.map(r => (r.getAs[String]("first"), r.getAs[String]("last"))))
    val keep = run(names, etl("NodeFieldSplitter", "inputCol=full", "outputCols=first,last", "sep= ", "onError=keep"))
    assertEquals(Seq(("Ann", "Lee"), ("Bob", null), ("Cid", "de Vries")),
      keep.rows.map(r => (r.getAs[String]("first"), r.getAs[String]("last"))))
  }

  @Test
  def findAndReplaceUsingRegexMultiple(): Unit = {
    // ^P.* replaces a whole city starting with P by P. Each lowercase vowel in a name becomes _,
    // so Ann keeps its capital A and Dee becomes D__.
    val r = run(people, etl("NodeFindAndReplaceUsingRegexMultiple", """inputCols=["city","name"]""",
      """searchPatterns=["^P.*","[aeiou]"]""", """replacePatterns=["P","_"]"""))
    assertEquals(Seq("P", "Rome", "P", "Oslo"), r.col("city"))
    assertEquals(Seq("Ann", "B_b", "C_d", "D__"), r.col("name"))
  }

  @Test
  def multiRegexExtractor(): Unit = {
    // Group 1 of ^(.) is the first character and of (..)$ the last two, so Paris gives is and Oslo
    // gives lo.
    val r = run(people, etl("NodeMultiRegexExtractor", """inputColNames=["name","city"]""", """outputColNames=["initial","tail"]""",
      """patterns=["^(.)","(..)$"]""", """groups=["1","1"]"""))
    assertEquals(Seq("A", "B", "C", "D"), r.col("initial"))
    assertEquals(Seq("is", "me", "is", "lo"), r.col("tail"))
    contains(failure(people, etl("NodeMultiRegexExtractor", """inputColNames=["name"]""", """outputColNames=["initial"]""",
      """patterns=[""]""", """groups=["1"]""")), "Regex is empty for name column")
  }

  @Test
  def validateAddress(): Unit = {
    val r = run(csv("addr:string", "12 Main Street", "nowhere"), etl("NodeValidateAddress", "inputColName=addr"))
    assertEquals(Seq("valid", "inValid"), r.col("isValidAddress"))
  }

  @Test
  def validateAddressMarksANullInvalid(): Unit = {
    // The row "2" has no addr value, and that null is marked inValid instead of failing.
    val r = run(csv("id:int,addr:string", "1,12 Main Street", "2"), etl("NodeValidateAddress", "inputColName=addr"))
    assertEquals(Seq("valid", "inValid"), r.col("isValidAddress"))
  }

  @Test
  def dynamicSelect(): Unit = {
    assertEquals(Seq("name", "city"),
      run(people, etl("NodeDynamicSelect", "selectionMode=field_type", """fieldTypes=["string"]""")).columns)
    // id is numeric but is the first column, so column_number > 1 leaves it out. The inverted
    // selection below returns the other columns in their original order.
    assertEquals(Seq("age", "score"),
      run(people, etl("NodeDynamicSelect", "selectionMode=expression", "selectExpression=IsNumeric and column_number > 1")).columns)
    assertEquals(Seq("id", "name", "city", "joined"),
      run(people, etl("NodeDynamicSelect", "selectionMode=expression", "selectExpression=IsNumeric and column_number > 1",
        "invertSelection=true")).columns)
    contains(failure(people, etl("NodeDynamicSelect", "selectionMode=other")), "Unsupported selectionMode: other")
  }

  @Test
  def flatten(): Unit = {
    val nested = Array("fire.nodes.dataset.NodeDatasetInMemory", "dataType=json",
      """dataStr= [{"id":1,"address":{"city":"Paris","zip":"75001"}}]""")
    // The three lists pair up by position, so address.zip becomes zip, cast from the JSON string
    // "75001" to int.
    val r = run(nested, etl("NodeFlatten", """values1=["address.city","address.zip"]""", """values2=["city","zip"]""",
      """values3=["string","int"]"""))
    assertEquals("Paris", r.rows.head.getAs[String]("city"))
    assertEquals(75001, r.rows.head.getAs[Int]("zip"))
  }

  @Test
  def explode(): Unit = {
    val tagged = Array("fire.nodes.dataset.NodeDatasetInMemory", "dataType=json", """dataStr= [{"id":1,"tags":["a","b"]},{"id":2,"tags":[]}]""")
    val r = run(tagged, etl("NodeExplode", """inputCols=["tags"]"""))
    // id 2 has an empty array and yields no rows. id is read as Long because the JSON reader
    // infers it that way.
    assertEquals(Seq((1L, "a"), (1L, "b")), r.rows.map(row => (row.getAs[Long]("id"), row.getAs[String]("tags_explode"))))
  }

  @Test
  def parseJSONColumn(): Unit = {
    val payloads = Array("fire.nodes.dataset.NodeDatasetInMemory", "dataType=json", """dataStr= [{"payload":"{\"a\":1,\"b\":\"x\"}"}]""")
    val parse = etl("NodeParseJSONColumn", "jsonColName=payload", """jsonFieldNames=["a","b"]""",
      """jsonFieldTypes=["INTEGER","STRING"]""", """stringJsonColNames=["payload"]""", """outputJsonColNames=["parsed"]""")
    val r = run(payloads, parse)
    assertEquals(1, r.rows.head.getAs[Int]("a"))
    assertEquals("x", r.rows.head.getAs[String]("b"))
    assertEquals("x", r.df.selectExpr("parsed.b").head().getString(0))
    // an empty frame
    val empty = run(payloads, etl("NodeRowFilter", "conditionExpr=1 = 0"), parse)
    assertEquals(0, empty.rows.size)
    assertTrue(empty.columns.contains("parsed"))
  }

  @Test
  def parseXMLColumn(): Unit = {
    val orders = csv("order_xml_i8:string", "<item><a>1</a><b>x</b></item>", "<item><a>2</a>")
    val r = run(orders, etl("NodeParseXMLColumn", """stringXmlColNames=["order_xml_i8"]""", """rowTags=["item"]""",
      """outputStructColNames=["parsed"]"""))
    // The second value has no closing item tag, so it is marked invalid, while the first still
    // parses with b equal to x.
    assertEquals(Seq(true, false), r.col("is_valid_xml"))
    assertEquals("x", r.df.selectExpr("parsed.b").head().getString(0))
  }
}
