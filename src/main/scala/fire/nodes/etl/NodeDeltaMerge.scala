/*
 * Merges the node's incoming dataFrame into the Delta table at targetLocation, or writes the frame
 * there as a new Delta table when the path holds none. The merge starts from the target and source
 * aliases and mergeCondition. Optional clauses are then added, chosen by exact action strings: a
 * matched delete ("delete"), a matched update ("update") and a not-matched insert ("insert"). The
 * update and insert each map every source column to its aliased source column, then apply
 * per-column overrides. Nothing is changed until the final execute call on the builder.
 */
package fire.nodes.etl

import scala.collection.mutable.Map
import fire.context.JobContext
import fire.workflowengine.Node
import io.delta.tables._
import scala.beans.BeanProperty

class NodeDeltaMerge extends Node with Serializable {
    @BeanProperty var targetLocation : String= "/delta"
    @BeanProperty var sourceAlias: String ="source"
    @BeanProperty var targetAlias: String = "target"
    @BeanProperty var mergeCondition: String =""

    @BeanProperty var whenMatchedUpdateAction: String = ""
    @BeanProperty var whenMatchedUpdateCondition: String = ""
    /**
     * Read in parallel with whenMatchedUpdateExpressions by index, so the expressions array needs
     * at least as many entries as this one.
     */
    @BeanProperty var whenMatchedUpdateTargetColumns : Array[String] = Array("")
    @BeanProperty var whenMatchedUpdateExpressions : Array[String] =Array("")

    @BeanProperty var whenMatchedDeleteAction: String = ""
    @BeanProperty var whenMatchedDeleteCondition: String = ""

    @BeanProperty var whenNotMatchedAction : String = ""
    @BeanProperty var whenNotMatchedCondition : String= ""
    /**
     * Paired by index with whenNotMatchedExpressions, in the same way as the matched-update
     * arrays.
     */
    @BeanProperty var whenNotMatchedTargetColumns: Array[String] = Array("")
    @BeanProperty var whenNotMatchedExpressions: Array[String] = Array("")

    def this(i: Int, nm:String) {
    this()
    id = i
    name = nm
    }

    override def canRunSynchronous(): Boolean = { false }

    @Override
    override def execute( jobContext: JobContext ): Unit = {


        // Any path that is not a Delta table goes to the overwrite branch at the end, so this node
        // also creates the table on first use.
        if(DeltaTable.isDeltaTable(jobContext.session ,targetLocation ))
        {

            var deltaTable = DeltaTable.forPath(jobContext.session, targetLocation)
            // The incoming frame's columns are the defaults for both the update map and the insert
            // map.
            val newColumns = dataFrame.columns

            var deltaMergeBuilder: DeltaMergeBuilder = deltaTable.as(targetAlias)
              .merge(dataFrame.as(sourceAlias), mergeCondition)

            // Only the last matched clause may omit its condition: a conditional delete goes before
            // an update without condition, and a delete after such an update is never reached.
            val updateWithoutCondition = whenMatchedUpdateAction == "update" && whenMatchedUpdateCondition.trim.isEmpty
            // In this case the delete is added first. If the delete has no condition of its own,
            // it is skipped entirely.
            if (whenMatchedDeleteAction == "delete" && updateWithoutCondition && !whenMatchedDeleteCondition.trim.isEmpty) {
              deltaMergeBuilder = deltaMergeBuilder.whenMatched(whenMatchedDeleteCondition).delete()
            }

            if (whenMatchedUpdateAction == "update"){
                var updateExprMap = Map[String, String]()

                // By default update all columns
                for(column <- newColumns) {
                    // For example, columns "id" and "amount" with sourceAlias "source" give id ->
                    // source.id and amount -> source.amount.
                    updateExprMap += (column.trim -> (sourceAlias + "." + column.trim))
                }

                // Update only specific columns if overridden
            for (i <- 0 to whenMatchedUpdateTargetColumns.length-1) {
                val targetCol =  whenMatchedUpdateTargetColumns(i)
                val expression = whenMatchedUpdateExpressions(i)
                // A blank target name is skipped, so the default Array("") keeps the all-columns
                // map. A name that matches a trimmed column replaces its expression; any other
                // name adds a new key.
                if (!targetCol.trim.isEmpty) updateExprMap.put(targetCol, expression)
               }

            if(whenMatchedUpdateCondition.trim.isEmpty){
                 deltaMergeBuilder = deltaMergeBuilder
                .whenMatched()
                .updateExpr(updateExprMap)
                }
            else {
                deltaMergeBuilder = deltaMergeBuilder
              .whenMatched(whenMatchedUpdateCondition)
              .updateExpr(updateExprMap)
                 }
            }

            // When the update has no condition, the delete was either already added before it or
            // dropped, so it is never appended after that update.
            if (whenMatchedDeleteAction == "delete" && !updateWithoutCondition){

            if(whenMatchedDeleteCondition.trim.isEmpty){
              deltaMergeBuilder = deltaMergeBuilder
              .whenMatched()
              .delete()
            }
            else{
              deltaMergeBuilder = deltaMergeBuilder
              .whenMatched(whenMatchedDeleteCondition)
              .delete()
            }
            }

            if ( whenNotMatchedAction == "insert"){

                var insertExprMap = Map[String, String]()
                for(column <- newColumns) {
                    insertExprMap += (column.trim -> (sourceAlias + "." + column.trim))
                }
                // Insert only specific columns if overridden
            for (i <- 0 to whenNotMatchedTargetColumns.length-1) {
                val targetCol = whenNotMatchedTargetColumns(i)
                val expression = whenNotMatchedExpressions(i)
                // Same override rule as the update map: for example, ("loaded_at",
                // "current_timestamp()") adds or replaces that one column's insert value.
                if (!targetCol.trim.isEmpty) insertExprMap.put(targetCol, expression)
                }


            if(whenNotMatchedCondition.trim.isEmpty){
            deltaMergeBuilder = deltaMergeBuilder
              .whenNotMatched()
              .insertExpr(insertExprMap)
              }
            else{
              deltaMergeBuilder = deltaMergeBuilder
              .whenNotMatched(whenNotMatchedCondition)
              .insertExpr(insertExprMap)
            }
            }
              // All clauses are only recorded on the builder up to here; this single call runs the
              // merge.
              deltaMergeBuilder.execute()
        }
        else{
            // Overwrite mode with overwriteSchema replaces both the data and the schema at the
            // path.
            dataFrame.write.format("delta").option("overwriteSchema", "true").mode("overwrite").save(targetLocation)
            }
        }
}
