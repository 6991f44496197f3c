/*
 * Stand-in for the "bigquery" Spark data source (Google BigQuery's connector; it is not BigQuery), used by
 * fire.nodes.gcp NodeReadBigQuery, NodeExecuteBigQuery and NodeSaveBigQuery. Spark finds it by the format name:
 * format("bigquery") loads the class bigquery.DefaultSource. A BigQuery dataset is a database of the session's own
 * catalog and a BigQuery table a table in it, so "dataset.table" names the same table here:
 *   read,  option "table":  the rows of that table;
 *   read,  option "query":  the rows of that query, run by Spark SQL on the catalog;
 *   write, option "table":  the frame saved as that table with the writer's save mode.
 * An unknown dataset or table gets Spark's "not found" error. Other options (viewsEnabled, temporaryGcsBucket,
 * credentials) are accepted and ignored: there is no bucket to stage data in and no account to check.
 */
package bigquery;

import org.apache.spark.rdd.RDD;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.sources.BaseRelation;
import org.apache.spark.sql.sources.CreatableRelationProvider;
import org.apache.spark.sql.sources.RelationProvider;
import org.apache.spark.sql.sources.TableScan;
import org.apache.spark.sql.types.StructType;

public class DefaultSource implements RelationProvider, CreatableRelationProvider {

    @Override
    public BaseRelation createRelation(SQLContext sqlContext, scala.collection.immutable.Map<String, String> parameters) {
        Dataset<Row> df;
        if (parameters.get("query").isDefined()) {
            df = sqlContext.sql(parameters.get("query").get());
        } else if (parameters.get("table").isDefined()) {
            df = sqlContext.table(parameters.get("table").get());
        } else {
            throw new IllegalArgumentException("Option 'table' or 'query' is required");
        }
        return new FrameRelation(sqlContext, df);
    }

    @Override
    public BaseRelation createRelation(SQLContext sqlContext, SaveMode mode,
            scala.collection.immutable.Map<String, String> parameters, Dataset<Row> data) {
        if (parameters.get("table").isEmpty()) {
            throw new IllegalArgumentException("Option 'table' is required");
        }
        String table = parameters.get("table").get();
        data.write().mode(mode).saveAsTable(table);
        return new FrameRelation(sqlContext, sqlContext.table(table));
    }

    /** The rows of a frame, read when Spark scans the relation. */
    static final class FrameRelation extends BaseRelation implements TableScan {
        private final SQLContext sqlContext;
        private final Dataset<Row> df;

        FrameRelation(SQLContext sqlContext, Dataset<Row> df) {
            this.sqlContext = sqlContext;
            this.df = df;
        }

        @Override
        public SQLContext sqlContext() {
            return sqlContext;
        }

        @Override
        public StructType schema() {
            return df.schema();
        }

        @Override
        public RDD<Row> buildScan() {
            return df.rdd();
        }
    }
}
