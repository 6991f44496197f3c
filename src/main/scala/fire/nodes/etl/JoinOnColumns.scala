package fire.nodes.etl

import scala.beans.BeanProperty
import scala.collection.mutable.ListBuffer

import fire.codegeneration.CodeGenerationUtil.addCode
import fire.codegeneration.CodeGenerationUtil.getSecondinputdf
import fire.codegeneration.CodeGenerationUtil.getfirstinputdf
import fire.codegeneration.CodeGenerationUtil.getoutputdf
import fire.context.JobContext
import fire.workflowengine.FireSchema
import fire.workflowengine.Workflow

/**
 * Joins the "Left" and "Right" inputs by running Spark SQL over two temp views. Output column
 * order is: left join columns, right join columns, then the remaining left columns, then the
 * remaining right columns. A name that appears on both sides gets a left_ or right_ prefix.
 */
class JoinOnColumns extends NodeJoinAndUnion with Serializable {
  
  def this(i: Int, nm: String){
    this()
    id = i
    name = nm
  }
  
  @BeanProperty var joinType = JoinType.inner // Default Join is INNER JOIN
  
  @BeanProperty var leftTableJoinColumn: Array[String] = Array[String]("")
  
  @BeanProperty var rightTableJoinColumn: Array[String] = Array[String]("")
  
  @Override override def execute(jobContext: JobContext): Unit = {

    // Get the dataframes to join
    dataFrame = this.dataFrames.get("Left").get(0).dataFrame
    dataFrame1 = this.dataFrames.get("Right").get(0).dataFrame    

    // Some error checks
    if (dataFrame == null) {
      throw new IllegalArgumentException(s"Left(First) dataframe is NULL!.")
    }

    if (dataFrame1 == null) {
      throw new IllegalArgumentException(s"Right(Second) dataframe is NULL!.")
    }


    //register as tempTable
    val tempLeftJoinTable = "temp_left_table_join_"+id
    // The node id in both view names keeps two join nodes in the same session from replacing each
    // other's views, because createOrReplaceTempView silently overwrites a view of the same name.
    val tempRightJoinTable = "temp_right_table_join_"+id
    
    dataFrame.createOrReplaceTempView(tempLeftJoinTable)
    dataFrame1.createOrReplaceTempView(tempRightJoinTable)

    /*
     * Make sure join columns are specified for both the left table and the right table
     */
    if (leftTableJoinColumn.size >= 1 && leftTableJoinColumn.size == rightTableJoinColumn.size) {

      //get columns info
      val leftTableJoinColumns = this.leftTableJoinColumn.map(x => x)
      val rightTableJoinColumns = this.rightTableJoinColumn.map(x => x)

      val leftDataFrameColumns = dataFrame.schema.fields.map(x => x.name)
      val rightDataFrameColumns = dataFrame1.schema.fields.map(x => x.name)

      //make sure the columns spcified really exist in Left Table
      for (i <- 0 until leftTableJoinColumns.size) {
        // Checks each name against the DataFrame schema before building SQL, so a missing column
        // fails here with the column named instead of as a SQL analysis error.
        if (!leftDataFrameColumns.contains(leftTableJoinColumns(i))) {
          throw new IllegalArgumentException(s"${leftTableJoinColumns(i)} join column does't exist in LEFT JOIN TABLE!.")
        }
      }

      //make sure the columns spcified really exist in Right Table
      for (i <- 0 until rightTableJoinColumns.size) {
        if (!rightDataFrameColumns.contains(rightTableJoinColumns(i))) {
          throw new IllegalArgumentException(s"${rightTableJoinColumns(i)} join column does't exist in RIGHT JOIN TABLE!.")
        }
      }

      /*
       * Build Sql
       * 
       */
      var sql = "SELECT "

      //SELECT
      var selectColumnsWithTable = ListBuffer[String]()

      //add first left join columns
      for (i <- 0 until leftTableJoinColumns.size) {
        
        // A column named in both join lists would appear twice in the SELECT, so both copies are
        // aliased. For example, joining id to id yields left_id and right_id.
        if (rightTableJoinColumns.contains(leftTableJoinColumns(i))) {
          selectColumnsWithTable += (tempLeftJoinTable + "." + leftTableJoinColumns(i) + " as left_" + leftTableJoinColumns(i))
        } else {
          selectColumnsWithTable += (tempLeftJoinTable + "." + leftTableJoinColumns(i))
        }
        
      }

      //add first right join columns
      for (i <- 0 until rightTableJoinColumns.size if this.joinType.getName != "leftsemi") {
        
        if (leftTableJoinColumns.contains(rightTableJoinColumns(i))) {
          selectColumnsWithTable += (tempRightJoinTable + "." + rightTableJoinColumns(i) + " as right_" + rightTableJoinColumns(i))
        } else {
          selectColumnsWithTable += (tempRightJoinTable + "." + rightTableJoinColumns(i))
        }

      }

      //add the remaining columns
      
      //add left table columns
      for (i <- 0 until leftDataFrameColumns.size) {
        //Ignore leftTableJoinColumns because we want unique columns
        if (!leftTableJoinColumns.contains(leftDataFrameColumns(i))) {
          //check this column doesn't match with any right table column
          if (rightDataFrameColumns.contains(leftDataFrameColumns(i))) {
            //put alias for this column            
            selectColumnsWithTable += (tempLeftJoinTable + "." + leftDataFrameColumns(i) + " as left_" + leftDataFrameColumns(i))
          } else {
            selectColumnsWithTable += (tempLeftJoinTable + "." + leftDataFrameColumns(i))
          }

        }
      }
      //add right table columns
      for (i <- 0 until rightDataFrameColumns.size if this.joinType.getName != "leftsemi") {
        //Ignore rightTableJoinColumns because we want unique columns
        if (!rightTableJoinColumns.contains(rightDataFrameColumns(i))) {
          //check this column doesn't match with any left table column
          if (leftDataFrameColumns.contains(rightDataFrameColumns(i))) {
            //put alias for this column            
            selectColumnsWithTable += (tempRightJoinTable + "." + rightDataFrameColumns(i) + " as right_" + rightDataFrameColumns(i))
          } else {
            selectColumnsWithTable += (tempRightJoinTable + "." + rightDataFrameColumns(i))
          }

        }
      }

      //FROM, JOIN         
        def buildSqlJoin(joinType: String): String = {
          var sql = ""

          // Join columns pair up by position. Left [a,b] with right [x,y] gives "ON (  L.a = R.x
          // AND  L.b = R.y  )". The loop runs over the left count; the outer size check keeps
          // both lists the same length.
          sql = sql + selectColumnsWithTable.mkString(",") + " FROM "+tempLeftJoinTable+" "+joinType+" " + tempRightJoinTable + " ON ( "

          //ON, join colums
          for (i <- 0 until leftTableJoinColumns.size) {
            //table1.id = table2.id
            var st = " " + tempLeftJoinTable + "." + leftTableJoinColumns(i) + " = " + tempRightJoinTable + "." + rightTableJoinColumns(i) + " "
            sql = sql + st
            // Inserts AND between the pairs and closes the parenthesis after the last one. This
            // relies on the outer size check guaranteeing at least one pair.
            if (i != leftTableJoinColumns.size - 1) {
              sql = sql + " AND "
            } else {
              sql = sql + " ) "
            }

          }
          //WHERE Condition not supported here

          sql
        }

      // build join or execute join here
      val joinTypeName = this.joinType.getName match {
        case "inner" => "INNER JOIN"
        case "outer" => "FULL OUTER JOIN"
        case "left_outer" => "LEFT OUTER JOIN"
        case "right_outer" => "RIGHT OUTER JOIN"
        case "leftsemi" => "LEFT SEMI JOIN"
      }

      // The sql string already starts with "SELECT ", so buildSqlJoin returns only the column list
      // onward.
      sql = sql + buildSqlJoin(joinTypeName)
      
      println("**++**")
      println(sql)
      println("**++**")
      val outDF = jobContext.session.sql(sql);
      
      //redirect output to next node                    
      passDataFrameToNextNodesAndExecute(jobContext,outDF)
      
    } else {
      // Reached when either join-column list is empty or the two lists differ in size.
      throw new IllegalArgumentException(s"Number of join columns in left side table ${leftTableJoinColumn.size} " +
        s"and right side table ${rightTableJoinColumn.size}")
    }

  }
  
  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {    
    // Returns null until both input schemas are present. Callers must handle a missing schema.
    if(this.inputSchemas.size < 2){
      return null;
    }
    
    val schemaLeft = this.inputSchemas.get("Left").get(0).fireSchema
    val schemaRight = this.inputSchemas.get("Right").get(0).fireSchema
    
    val columnsLeft = schemaLeft.colNames.map(x => x)    
    val typesLeft = schemaLeft.colTypes
    val mlTypesLeft = schemaLeft.colMLTypes
    val formatsLeft = schemaLeft.colFormats

    val columnsRight = schemaRight.colNames.map(x => x)    
    val typesRight = schemaRight.colTypes
    val mlTypesRight = schemaRight.colMLTypes
    val formatsRight = schemaRight.colFormats

    val newInputSchema = new FireSchema

    val leftTableJoinColumns = this.leftTableJoinColumn.map(x => x)
    val rightTableJoinColumns = this.rightTableJoinColumn.map(x => x)

    // These four loops must match the SELECT order and aliasing in execute. Otherwise the declared
    // schema would not line up with the columns the query actually returns.
    for (i <- 0 until leftTableJoinColumns.size) {
      val idx = schemaLeft.getColIdx(leftTableJoinColumns(i))
      if (rightTableJoinColumns.contains(leftTableJoinColumns(i))) {
        // The left_/right_ prefix rules are the same as in execute, so the names declared here are
        // the names the runtime DataFrame will have.
        newInputSchema.addColumn("left_"+leftTableJoinColumns(i), typesLeft(idx), formatsLeft(idx), mlTypesLeft(idx))
      } else {
        newInputSchema.addColumn(leftTableJoinColumns(i), typesLeft(idx), formatsLeft(idx), mlTypesLeft(idx))
      }

    }

    for (i <- 0 until rightTableJoinColumns.size if this.joinType.getName != "leftsemi") {
      val idx = schemaRight.getColIdx(rightTableJoinColumns(i))      
      if (leftTableJoinColumns.contains(rightTableJoinColumns(i))) {
        newInputSchema.addColumn("right_"+rightTableJoinColumns(i), typesRight(idx), formatsRight(idx), mlTypesRight(idx))
      } else {
        newInputSchema.addColumn(rightTableJoinColumns(i), typesRight(idx), formatsRight(idx), mlTypesRight(idx))
      }

    }

    // Non-join columns are prefixed when the name exists anywhere on the other side, whether or
    // not it is a join column there.
    for (i <- 0 until columnsLeft.size) {
      //Ignore leftTableJoinColumns because we want unique columns
      if (!leftTableJoinColumns.contains(columnsLeft(i))) {
        val idx = schemaLeft.getColIdx(columnsLeft(i))
        //check this column doesn't match with any right table column
        if (columnsRight.contains(columnsLeft(i))) {
          //put alias for this column            
          newInputSchema.addColumn("left_"+columnsLeft(i), typesLeft(idx), formatsLeft(idx), mlTypesLeft(idx))
        } else {
          newInputSchema.addColumn(columnsLeft(i), typesLeft(idx), formatsLeft(idx), mlTypesLeft(idx))
        }

      }
    }
    
    for (i <- 0 until columnsRight.size if this.joinType.getName != "leftsemi") {
      //Ignore rightTableJoinColumns because we want unique columns
      if (!rightTableJoinColumns.contains(columnsRight(i))) {
        val idx = schemaRight.getColIdx(columnsRight(i))
        //check this column doesn't match with any left table column
        if (columnsLeft.contains(columnsRight(i))) {
          //put alias for this column            
          newInputSchema.addColumn("right_"+columnsRight(i), typesRight(idx), formatsRight(idx), mlTypesRight(idx))
        } else {
          newInputSchema.addColumn(columnsRight(i), typesRight(idx), formatsRight(idx), mlTypesRight(idx))
        }

      }
    }
    
    //finally return new schema
    newInputSchema
    
  }

  override def generatePysparkCode(sb: StringBuffer, wf: Workflow, numTabs: Int): Unit = {
    if (leftTableJoinColumn.size < 1 || leftTableJoinColumn.size != rightTableJoinColumn.size)
      throw new IllegalArgumentException(s"Number of join columns in left side table ${leftTableJoinColumn.size} " +
        s"and right side table ${rightTableJoinColumn.size}")

    val tempLeftJoinTable = "temp_left_table_join_" + this.id
    val tempRightJoinTable = "temp_right_table_join_" + this.id

    val firstInputDF = getfirstinputdf(wf, this)
    val secondInputDF = getSecondinputdf(wf, this)
    val outputDF = getoutputdf(wf, this);
    
    // First sort the input edges by edge Id. The first edge will be
    // the left table and the second will be right table
    
    this.sortInputSchemasByEdgeId()
    
    val inputFireSchema = wf.getInputSchemaForPysparkCode(wf, this.id)
    val schemaLeft = inputFireSchema.get(0)
    val schemaRight = inputFireSchema.get(1)   

     // SELECT
    var selectColumnsWithTable = ListBuffer[String]()
    
    // The names are trimmed here before being written into generated SQL. execute uses them
    // untrimmed.
    val leftTableJoinColumns = this.leftTableJoinColumn.map(x => x.trim())
    val rightTableJoinColumns = this.rightTableJoinColumn.map(x => x.trim())
    

    val leftDataFrameColumns = schemaLeft.colNames.map(x => x.trim())
    val rightDataFrameColumns = schemaRight.colNames.map(x => x.trim())
    
     // add first left join columns
    for (i <- 0 until leftTableJoinColumns.size) {

      if (rightTableJoinColumns.contains(leftTableJoinColumns(i))) {
        selectColumnsWithTable += (tempLeftJoinTable + "." + leftTableJoinColumns(i) + " as left_" + leftTableJoinColumns(i))
      } else {
        selectColumnsWithTable += (tempLeftJoinTable + "." + leftTableJoinColumns(i))
      }

    }

    // add first right join columns
    for (i <- 0 until rightTableJoinColumns.size if this.joinType.getName != "leftsemi") {

      if (leftTableJoinColumns.contains(rightTableJoinColumns(i))) {
        selectColumnsWithTable += (tempRightJoinTable + "." + rightTableJoinColumns(i) + " as right_" + rightTableJoinColumns(i))
      } else {
        selectColumnsWithTable += (tempRightJoinTable + "." + rightTableJoinColumns(i))
      }

    }


    // add left table columns
    for (i <- 0 until leftDataFrameColumns.size) {
      // Ignore leftTableJoinColumns because we want unique columns
      if (!leftTableJoinColumns.contains(leftDataFrameColumns(i))) {
        // check this column doesn't match with any right table column
        if (rightDataFrameColumns.contains(leftDataFrameColumns(i))) {
          // put alias for this column
          selectColumnsWithTable += (tempLeftJoinTable + "." + leftDataFrameColumns(i) + " as left_" + leftDataFrameColumns(i))
        } else {
          selectColumnsWithTable += (tempLeftJoinTable + "." + leftDataFrameColumns(i))
        }

      }
    }
    // add right table columns
    for (i <- 0 until rightDataFrameColumns.size if this.joinType.getName != "leftsemi") {
      // Ignore rightTableJoinColumns because we want unique columns
      if (!rightTableJoinColumns.contains(rightDataFrameColumns(i))) {
        // check this column doesn't match with any left table column
        if (leftDataFrameColumns.contains(rightDataFrameColumns(i))) {
          // put alias for this column
          selectColumnsWithTable += (tempRightJoinTable + "." + rightDataFrameColumns(i) + " as right_" + rightDataFrameColumns(i))
        } else {
          selectColumnsWithTable += (tempRightJoinTable + "." + rightDataFrameColumns(i))
        }

      }
    }

    var sql = "SELECT "
    var temp = ""

    // register as temp table
    addCode(sb, s"""$firstInputDF.createOrReplaceTempView("$tempLeftJoinTable")""", numTabs)
    addCode(sb, s"""$secondInputDF.createOrReplaceTempView("$tempRightJoinTable")""", numTabs)

    def buildSqlJoin(joinType: String): String = {
      var sql = ""

      sql = sql + selectColumnsWithTable.mkString(",") + " FROM " + tempLeftJoinTable + " " + joinType + " " + tempRightJoinTable + " ON ( "

      //ON, join colums
      for (i <- 0 until leftTableJoinColumns.size) {
        //table1.id = table2.id
        var st = " " + tempLeftJoinTable + "." + leftTableJoinColumns(i) + " = " + tempRightJoinTable + "." + rightTableJoinColumns(i) + " "
        sql = sql + st
        if (i != leftTableJoinColumns.size - 1) {
          sql = sql + " AND "
        } else {
          sql = sql + " ) "
        }

      }
      //WHERE Condition not supported here

      sql
    }

    // build join or execute join here
    val joinTypeName = this.joinType.getName match {
      case "inner" => "INNER JOIN"
      case "outer" => "FULL OUTER JOIN"
      case "left_outer" => "LEFT OUTER JOIN"
      case "right_outer" => "RIGHT OUTER JOIN"
      case "leftsemi" => "LEFT SEMI JOIN"
    }

    sql = sql + buildSqlJoin(joinTypeName)

    // The triple quotes let the one-line SQL sit in a Python string even if it contains single or
    // double quotes.
    temp = temp + outputDF + " = spark.sql(\"\"\"" + sql + " \"\"\") \n"
    
    addCode(sb, temp, numTabs)
    
    
  }

}
