/*
 * Stand-in for the "magellan" Spark data source (a geospatial package that no registry serves for Spark 3.5),
 * used by fire.nodes.dataset.NodeDatasetShapeFile. Spark finds it by the format name: format("magellan") loads
 * the class magellan.DefaultSource. It reads ESRI shapefiles: every .shp file of the given directory (or the
 * given .shp file) with the .dbf file beside it, one row per record, in the columns that magellan gives:
 *   point    struct<type:int, x:double, y:double>                      (point records, shape type 1)
 *   polyline struct<type:int, xmin, ymin, xmax, ymax: double,
 *                   indices: array<int>, xcoordinates, ycoordinates: array<double>>   (shape type 3)
 *   polygon  the same struct as polyline                                 (shape type 5)
 *   metadata map<string,string>: the record's .dbf attributes, trimmed; a blank attribute is null
 *   valid    boolean: the record holds a point, polyline or polygon
 * Options such as magellan.index are accepted and ignored. Only what the node reads is supported: no
 * spatial index, no Z/M shape types, no projections.
 */
package magellan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.spark.rdd.RDD;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.sources.BaseRelation;
import org.apache.spark.sql.sources.RelationProvider;
import org.apache.spark.sql.sources.TableScan;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;

public class DefaultSource implements RelationProvider {

    static final StructType POINT = new StructType()
            .add("type", DataTypes.IntegerType).add("x", DataTypes.DoubleType).add("y", DataTypes.DoubleType);
    static final StructType SHAPE = new StructType()
            .add("type", DataTypes.IntegerType)
            .add("xmin", DataTypes.DoubleType).add("ymin", DataTypes.DoubleType)
            .add("xmax", DataTypes.DoubleType).add("ymax", DataTypes.DoubleType)
            .add("indices", DataTypes.createArrayType(DataTypes.IntegerType))
            .add("xcoordinates", DataTypes.createArrayType(DataTypes.DoubleType))
            .add("ycoordinates", DataTypes.createArrayType(DataTypes.DoubleType));
    static final StructType SCHEMA = new StructType()
            .add("point", POINT).add("polyline", SHAPE).add("polygon", SHAPE)
            .add("metadata", DataTypes.createMapType(DataTypes.StringType, DataTypes.StringType, true))
            .add("valid", DataTypes.BooleanType);

    @Override
    public BaseRelation createRelation(SQLContext sqlContext, scala.collection.immutable.Map<String, String> parameters) {
        if (parameters.get("path").isEmpty()) {
            throw new IllegalArgumentException("magellan: a path is required");
        }
        return new ShapefileRelation(sqlContext, parameters.get("path").get());
    }

    static class ShapefileRelation extends BaseRelation implements TableScan {
        private final SQLContext sqlContext;
        private final String path;

        ShapefileRelation(SQLContext sqlContext, String path) {
            this.sqlContext = sqlContext;
            this.path = path;
        }

        @Override
        public SQLContext sqlContext() {
            return sqlContext;
        }

        @Override
        public StructType schema() {
            return SCHEMA;
        }

        /** The files are small: they are read on the driver and their rows handed to Spark. */
        @Override
        public RDD<Row> buildScan() {
            try {
                Configuration conf = sqlContext.sparkContext().hadoopConfiguration();
                Path p = new Path(path);
                FileSystem fs = p.getFileSystem(conf);
                List<Path> shpFiles = new ArrayList<>();
                if (fs.getFileStatus(p).isDirectory()) {
                    for (FileStatus st : fs.listStatus(p)) {
                        if (st.getPath().getName().toLowerCase().endsWith(".shp")) {
                            shpFiles.add(st.getPath());
                        }
                    }
                    shpFiles.sort(null);
                } else {
                    shpFiles.add(p);
                }
                List<Row> rows = new ArrayList<>();
                for (Path shp : shpFiles) {
                    String base = shp.toString().substring(0, shp.toString().length() - 4);
                    List<Map<String, String>> attributes = readDbf(fs, new Path(base + ".dbf"));
                    List<Object[]> shapes = readShp(readAll(fs, shp));
                    for (int i = 0; i < shapes.size(); i++) {
                        Object[] shape = shapes.get(i);
                        Map<String, String> meta = i < attributes.size() ? attributes.get(i) : new LinkedHashMap<>();
                        rows.add(RowFactory.create(shape[0], shape[1], shape[2], meta,
                                shape[0] != null || shape[1] != null || shape[2] != null));
                    }
                }
                return sqlContext.sparkSession().createDataFrame(rows, SCHEMA).rdd();
            } catch (IOException e) {
                throw new RuntimeException("magellan: cannot read " + path + ": " + e.getMessage(), e);
            }
        }
    }

    static byte[] readAll(FileSystem fs, Path p) throws IOException {
        try (InputStream in = fs.open(p)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /** One {point, polyline, polygon} triple per record; the entries that do not apply are null. */
    static List<Object[]> readShp(byte[] bytes) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(bytes);
        if (b.order(ByteOrder.BIG_ENDIAN).getInt(0) != 9994) {
            throw new IOException("not a shapefile (file code " + b.getInt(0) + ")");
        }
        int end = Math.min(bytes.length, b.order(ByteOrder.BIG_ENDIAN).getInt(24) * 2);
        List<Object[]> shapes = new ArrayList<>();
        int pos = 100;
        while (pos + 8 <= end) {
            int contentLength = b.order(ByteOrder.BIG_ENDIAN).getInt(pos + 4) * 2;
            b.order(ByteOrder.LITTLE_ENDIAN);
            int c = pos + 8;
            int type = b.getInt(c);
            Object[] shape = new Object[3];
            if (type == 1) {
                shape[0] = RowFactory.create(1, b.getDouble(c + 4), b.getDouble(c + 12));
            } else if (type == 3 || type == 5) {
                int numParts = b.getInt(c + 36);
                int numPoints = b.getInt(c + 40);
                Integer[] indices = new Integer[numParts];
                for (int i = 0; i < numParts; i++) {
                    indices[i] = b.getInt(c + 44 + 4 * i);
                }
                Double[] xs = new Double[numPoints];
                Double[] ys = new Double[numPoints];
                int pts = c + 44 + 4 * numParts;
                for (int i = 0; i < numPoints; i++) {
                    xs[i] = b.getDouble(pts + 16 * i);
                    ys[i] = b.getDouble(pts + 16 * i + 8);
                }
                shape[type == 3 ? 1 : 2] = RowFactory.create(type, b.getDouble(c + 4), b.getDouble(c + 12),
                        b.getDouble(c + 20), b.getDouble(c + 28), indices, xs, ys);
            }
            shapes.add(shape);
            pos = c + contentLength;
        }
        return shapes;
    }

    /** The attribute records of a dBase file, in order; no .dbf gives no attributes. */
    static List<Map<String, String>> readDbf(FileSystem fs, Path dbf) throws IOException {
        List<Map<String, String>> records = new ArrayList<>();
        if (!fs.exists(dbf)) {
            return records;
        }
        ByteBuffer b = ByteBuffer.wrap(readAll(fs, dbf)).order(ByteOrder.LITTLE_ENDIAN);
        int numRecords = b.getInt(4);
        int headerLength = b.getShort(8) & 0xffff;
        int recordLength = b.getShort(10) & 0xffff;
        List<String> names = new ArrayList<>();
        List<Integer> lengths = new ArrayList<>();
        for (int f = 32; f + 32 <= headerLength && b.get(f) != 0x0d; f += 32) {
            byte[] name = new byte[11];
            b.position(f);
            b.get(name);
            names.add(new String(name, StandardCharsets.ISO_8859_1).replace("\0", "").trim());
            lengths.add(b.get(f + 16) & 0xff);
        }
        for (int r = 0; r < numRecords; r++) {
            int pos = headerLength + r * recordLength + 1; // after the deletion flag
            Map<String, String> record = new LinkedHashMap<>();
            for (int i = 0; i < names.size(); i++) {
                byte[] value = new byte[lengths.get(i)];
                b.position(pos);
                b.get(value);
                String v = new String(value, StandardCharsets.ISO_8859_1).trim();
                record.put(names.get(i), v.isEmpty() ? null : v);
                pos += lengths.get(i);
            }
            records.add(record);
        }
        return records;
    }
}
