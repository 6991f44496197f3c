package fire.workflowengine;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;

import fire.util.SchemaDiffResult;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.spark.ml.linalg.SQLDataTypes;
import org.apache.spark.sql.types.ArrayType;
import org.apache.spark.sql.types.BinaryType;
import org.apache.spark.sql.types.BooleanType;
import org.apache.spark.sql.types.ByteType;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.DateType;
import org.apache.spark.sql.types.DecimalType;
import org.apache.spark.sql.types.DoubleType;
import org.apache.spark.sql.types.FloatType;
import org.apache.spark.sql.types.IntegerType;
import org.apache.spark.sql.types.LongType;
import org.apache.spark.sql.types.MapType;
import org.apache.spark.sql.types.ShortType;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Column names, types, formats and ML types of a data frame, held in four parallel arrays.
 * The four public arrays are the only instance fields, because Gson sends this shape to the UI.
 * An empty schema has four empty arrays. Methods read short or null arrays as padded with
 * defaults ("" for formats, the derived ML type for ML types).
 * Complex columns (array, map, struct) keep their Spark type as {"name": dataType.json()} in
 * colFormats; DECIMAL columns keep "precision,scale".
 */
public class FireSchema implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(FireSchema.class);

    public String[] colNames = new String[0];
    public Type[] colTypes = new Type[0];
    public String[] colFormats = new String[0];
    public MLType[] colMLTypes = new MLType[0];

    /**
     * Column types. getName() returns the lower-cased constant name.
     */
    public enum Type {
        STRING, INTEGER, LONG, DOUBLE, FLOAT, DECIMAL, BOOLEAN, DATE, TIMESTAMP,
        BYTE, BINARY, ARRAY, MAP, STRUCT, VECTORUDT;

        public String getName() {
            return name().toLowerCase();
        }
    }

    public enum MLType {
        NUMERIC, TEXT, CATEGORICAL
    }

    public FireSchema() {
    }

    /**
     * One column per field of st.
     */
    public FireSchema(StructType st) {
        for (StructField field : st.fields()) {
            DataType dt = field.dataType();
            Type t = getType(dt);
            String format = "";
            if (t == Type.ARRAY || t == Type.MAP || t == Type.STRUCT) {
                format = "{\"" + field.name().replace("\\", "\\\\").replace("\"", "\\\"") + "\":" + dt.json() + "}";
            } else if (dt instanceof DecimalType) {
                DecimalType d = (DecimalType) dt;
                format = d.precision() + "," + d.scale();
            }
            addColumn(field.name(), t, format, null);
        }
    }

    /**
     * Deep copy of other; a null other gives an empty schema.
     */
    public FireSchema(FireSchema other) {
        if (other == null) {
            return;
        }
        set(other.colNames, other.colTypes, other.colFormats, other.colMLTypes);
    }

    public FireSchema(String[] names, Type[] types) {
        set(names, types, null, null);
    }

    /**
     * A null or short formats array is padded with "". ML types are derived from the types.
     */
    public FireSchema(String[] names, Type[] types, String[] formats) {
        set(names, types, formats, null);
    }

    /**
     * Whitespace-separated lists, e.g. ("a b", "double int", "numeric numeric").
     */
    public FireSchema(String names, String types, String mlTypes) {
        this(names, types, null, mlTypes);
    }

    /**
     * Whitespace-separated lists. Null formats give ""; null or unparseable ML types are derived
     * from the types.
     */
    public FireSchema(String names, String types, String formats, String mlTypes) {
        String[] n = split(names);
        String[] ts = split(types);
        Type[] t = new Type[ts.length];
        for (int i = 0; i < ts.length; i++) {
            t[i] = getType(ts[i]);
        }
        String[] f = split(formats);
        if (f.length != n.length) {
            f = null;
        }
        set(n, t, f, parseMLTypes(split(mlTypes), n.length));
    }

    private static String[] split(String s) {
        if (s == null || s.trim().isEmpty()) {
            return new String[0];
        }
        return s.trim().split("\\s+");
    }

    private static MLType[] parseMLTypes(String[] names, int n) {
        if (names.length != n) {
            return null;
        }
        MLType[] result = new MLType[n];
        for (int i = 0; i < n; i++) {
            for (MLType m : MLType.values()) {
                if (m.name().equalsIgnoreCase(names[i])) {
                    result[i] = m;
                }
            }
            if (result[i] == null) {
                return null;
            }
        }
        return result;
    }

    /** Copies the given arrays, then pads them to the number of names. */
    private void set(String[] names, Type[] types, String[] formats, MLType[] mlTypes) {
        colNames = names == null ? new String[0] : names.clone();
        colTypes = types == null ? new Type[0] : types.clone();
        colFormats = formats == null ? new String[0] : formats.clone();
        colMLTypes = mlTypes == null ? new MLType[0] : mlTypes.clone();
        align();
    }

    /**
     * Makes the types, formats and ML types arrays as long as colNames: missing types are
     * STRING, missing formats "", missing ML types derived from the type.
     */
    private void align() {
        if (colNames == null) {
            colNames = new String[0];
        }
        int n = colNames.length;
        colTypes = colTypes == null ? new Type[n] : Arrays.copyOf(colTypes, n);
        colFormats = colFormats == null ? new String[n] : Arrays.copyOf(colFormats, n);
        colMLTypes = colMLTypes == null ? new MLType[n] : Arrays.copyOf(colMLTypes, n);
        for (int i = 0; i < n; i++) {
            if (colTypes[i] == null) {
                colTypes[i] = Type.STRING;
            }
            if (colFormats[i] == null) {
                colFormats[i] = "";
            }
            if (colMLTypes[i] == null) {
                colMLTypes[i] = mlTypeOf(colTypes[i]);
            }
        }
    }

    /** TEXT for strings, dates and complex types; NUMERIC for numbers, booleans and vectors. */
    private static MLType mlTypeOf(Type t) {
        switch (t) {
            case INTEGER:
            case LONG:
            case DOUBLE:
            case FLOAT:
            case DECIMAL:
            case BOOLEAN:
            case BYTE:
            case VECTORUDT:
                return MLType.NUMERIC;
            default:
                return MLType.TEXT;
        }
    }

    public void addColumn(String name, Type fireType, MLType mlType) {
        addColumn(name, fireType, "", mlType);
    }

    /** Appends a column; a null format becomes "" and a null mlType is derived from the type. */
    public void addColumn(String name, Type fireType, String format, MLType mlType) {
        align();
        int n = colNames.length;
        colNames = Arrays.copyOf(colNames, n + 1);
        colTypes = Arrays.copyOf(colTypes, n + 1);
        colFormats = Arrays.copyOf(colFormats, n + 1);
        colMLTypes = Arrays.copyOf(colMLTypes, n + 1);
        colNames[n] = name;
        colTypes[n] = fireType == null ? Type.STRING : fireType;
        colFormats[n] = format == null ? "" : format;
        colMLTypes[n] = mlType == null ? mlTypeOf(colTypes[n]) : mlType;
    }

    /** Recomputes every ML type from the column type, overwriting existing values. */
    public void setColMLTypes() {
        align();
        for (int i = 0; i < colTypes.length; i++) {
            colMLTypes[i] = mlTypeOf(colTypes[i]);
        }
    }

    public void setColMLTypes(MLType[] colMLTypes) {
        this.colMLTypes = colMLTypes;
        align();
    }

    public void setColNames(String[] colNames) {
        this.colNames = colNames;
        align();
    }

    public void setColTypes(Type[] colTypes) {
        this.colTypes = colTypes;
        align();
    }

    /** Sets every format to "", one per column. */
    public void setColFormats() {
        align();
        Arrays.fill(colFormats, "");
    }

    public String[] getColNames() {
        return colNames;
    }

    public Type[] getColTypes() {
        return colTypes;
    }

    public String[] getColFormats() {
        return colFormats;
    }

    public MLType[] getColMLTypes() {
        return colMLTypes;
    }

    /** Index of the first column named col, or -1. */
    public int getColIdx(String col) {
        if (colNames == null) {
            return -1;
        }
        for (int i = 0; i < colNames.length; i++) {
            if (colNames[i] != null && colNames[i].equals(col)) {
                return i;
            }
        }
        return -1;
    }

    /** Removes the first column named col; does nothing if there is none. */
    public void removeColumn(String col) {
        int idx = getColIdx(col);
        if (idx < 0) {
            return;
        }
        align();
        colNames = remove(colNames, idx, new String[colNames.length - 1]);
        colTypes = remove(colTypes, idx, new Type[colTypes.length - 1]);
        colFormats = remove(colFormats, idx, new String[colFormats.length - 1]);
        colMLTypes = remove(colMLTypes, idx, new MLType[colMLTypes.length - 1]);
    }

    private static <T> T[] remove(T[] arr, int idx, T[] out) {
        System.arraycopy(arr, 0, out, 0, idx);
        System.arraycopy(arr, idx + 1, out, idx, arr.length - idx - 1);
        return out;
    }

    /** A new schema with the listed columns in the listed order; unknown names are skipped. */
    public FireSchema getSchemaForColumns(String[] cols) {
        align();
        FireSchema result = new FireSchema();
        for (String col : cols) {
            int idx = getColIdx(col);
            if (idx >= 0) {
                result.addColumn(colNames[idx], colTypes[idx], colFormats[idx], colMLTypes[idx]);
            }
        }
        return result;
    }

    public FireSchema getSchemaForColumns(String col) {
        return getSchemaForColumns(new String[]{col});
    }

    /** Appends all columns of other. */
    public void addFireSchema(FireSchema other) {
        FireSchema o = new FireSchema(other);
        for (int i = 0; i < o.colNames.length; i++) {
            addColumn(o.colNames[i], o.colTypes[i], o.colFormats[i], o.colMLTypes[i]);
        }
    }

    /**
     * The schema of a join on joinCol, as Spark orders it: joinCol, then the other columns of
     * this schema, then the other columns of other.
     */
    public FireSchema join(FireSchema other, String joinCol) {
        FireSchema left = new FireSchema(this);
        FireSchema right = new FireSchema(other);
        FireSchema result = new FireSchema();
        int idx = left.getColIdx(joinCol);
        if (idx >= 0) {
            result.addColumn(joinCol, left.colTypes[idx], left.colFormats[idx], left.colMLTypes[idx]);
        } else if ((idx = right.getColIdx(joinCol)) >= 0) {
            result.addColumn(joinCol, right.colTypes[idx], right.colFormats[idx], right.colMLTypes[idx]);
        }
        for (FireSchema s : new FireSchema[]{left, right}) {
            for (int i = 0; i < s.colNames.length; i++) {
                if (!joinCol.equals(s.colNames[i])) {
                    result.addColumn(s.colNames[i], s.colTypes[i], s.colFormats[i], s.colMLTypes[i]);
                }
            }
        }
        return result;
    }

    /** The first non-empty format of a DATE column, or "". */
    public String dateFormat() {
        return firstFormat(Type.DATE);
    }

    /** The first non-empty format of a TIMESTAMP column, or "". */
    public String timestampFormat() {
        return firstFormat(Type.TIMESTAMP);
    }

    private String firstFormat(Type t) {
        align();
        for (int i = 0; i < colTypes.length; i++) {
            if (colTypes[i] == t && !colFormats[i].trim().isEmpty()) {
                return colFormats[i].trim();
            }
        }
        return "";
    }

    /** Nullable fields; complex and decimal columns use their format when it describes the type. */
    public StructType toSparkSQLStructType() {
        align();
        StructField[] fields = new StructField[colNames.length];
        for (int i = 0; i < colNames.length; i++) {
            fields[i] = DataTypes.createStructField(colNames[i], sparkType(colNames[i], colTypes[i], colFormats[i]), true);
        }
        return DataTypes.createStructType(fields);
    }

    private static DataType sparkType(String name, Type t, String format) {
        String f = format.trim();
        if ((t == Type.ARRAY || t == Type.MAP || t == Type.STRUCT) && f.startsWith("{")) {
            try {
                JsonNode node = new ObjectMapper().readTree(f);
                JsonNode typeJson = node.get(name);
                if (typeJson == null) {
                    Iterator<JsonNode> it = node.elements();
                    typeJson = it.hasNext() ? it.next() : null;
                }
                if (typeJson != null) {
                    return DataType.fromJson(typeJson.toString());
                }
            } catch (Exception e) {
                logger.warn("Could not read the type of column " + name + " from format " + f, e);
            }
        } else if (t == Type.DECIMAL && f.matches("\\d+\\s*,\\s*\\d+")) {
            String[] ps = f.split(",");
            return DataTypes.createDecimalType(Integer.parseInt(ps[0].trim()), Integer.parseInt(ps[1].trim()));
        }
        return getSparkSQLType(t);
    }

    public String toJSON() {
        return new Gson().toJson(this);
    }

    /** Reads the Gson form written by toJSON; null arrays become empty and short ones are padded. */
    public static FireSchema fromJSON(String json) {
        FireSchema schema = new Gson().fromJson(json, FireSchema.class);
        if (schema == null) {
            return new FireSchema();
        }
        schema.align();
        return schema;
    }

    /**
     * Type for a type name: enum names and SQL, Hive and JDBC names, case-insensitive. Only the
     * first word counts, and "(…)" or "<…>" parameters are ignored. Unknown names give STRING.
     */
    public static Type getType(String typeName) {
        if (typeName == null) {
            return Type.STRING;
        }
        String t = typeName.trim().toLowerCase().split("[\\s(<]", 2)[0];
        switch (t) {
            case "int": case "integer": case "smallint": case "tinyint": case "short":
            case "int2": case "int4": case "serial":
                return Type.INTEGER;
            case "bigint": case "long": case "int8": case "bigserial":
                return Type.LONG;
            case "double": case "real": case "float8":
                return Type.DOUBLE;
            case "float": case "float4":
                return Type.FLOAT;
            case "decimal": case "numeric": case "number":
                return Type.DECIMAL;
            case "bool": case "boolean": case "bit":
                return Type.BOOLEAN;
            case "date":
                return Type.DATE;
            case "datetime": case "timestamp": case "timestamptz": case "timestamp_ntz": case "timestamp_ltz":
                return Type.TIMESTAMP;
            case "binary": case "varbinary": case "blob": case "bytea":
                return Type.BINARY;
            case "byte":
                return Type.BYTE;
            case "array":
                return Type.ARRAY;
            case "map":
                return Type.MAP;
            case "struct":
                return Type.STRUCT;
            case "vector": case "vectorudt":
                return Type.VECTORUDT;
            default:
                return Type.STRING;
        }
    }

    /** Type of a Spark data type; vectors are recognised by their type name "vector". */
    public static Type getType(DataType dt) {
        if (dt instanceof IntegerType || dt instanceof ShortType) {
            return Type.INTEGER;
        } else if (dt instanceof LongType) {
            return Type.LONG;
        } else if (dt instanceof DoubleType) {
            return Type.DOUBLE;
        } else if (dt instanceof FloatType) {
            return Type.FLOAT;
        } else if (dt instanceof DecimalType) {
            return Type.DECIMAL;
        } else if (dt instanceof BooleanType) {
            return Type.BOOLEAN;
        } else if (dt instanceof DateType) {
            return Type.DATE;
        } else if (dt instanceof ByteType) {
            return Type.BYTE;
        } else if (dt instanceof BinaryType) {
            return Type.BINARY;
        } else if (dt instanceof ArrayType) {
            return Type.ARRAY;
        } else if (dt instanceof MapType) {
            return Type.MAP;
        } else if (dt instanceof StructType) {
            return Type.STRUCT;
        } else if (dt.typeName().startsWith("timestamp")) {
            return Type.TIMESTAMP;
        } else if (dt.typeName().equals("vector")) {
            return Type.VECTORUDT;
        }
        return Type.STRING;
    }

    /** The Spark type of t; the simple types are the DataTypes singletons. */
    public static DataType getSparkSQLType(Type t) {
        switch (t) {
            case INTEGER:
                return DataTypes.IntegerType;
            case LONG:
                return DataTypes.LongType;
            case DOUBLE:
                return DataTypes.DoubleType;
            case FLOAT:
                return DataTypes.FloatType;
            case DECIMAL:
                return DataTypes.createDecimalType();
            case BOOLEAN:
                return DataTypes.BooleanType;
            case DATE:
                return DataTypes.DateType;
            case TIMESTAMP:
                return DataTypes.TimestampType;
            case BYTE:
                return DataTypes.ByteType;
            case BINARY:
                return DataTypes.BinaryType;
            case ARRAY:
                return DataTypes.createArrayType(DataTypes.StringType);
            case MAP:
                return DataTypes.createMapType(DataTypes.StringType, DataTypes.StringType);
            case STRUCT:
                return DataTypes.createStructType(new StructField[0]);
            case VECTORUDT:
                return SQLDataTypes.VectorType();
            default:
                return DataTypes.StringType;
        }
    }

    /**
     * Columns added in newS, removed from oldS, and those whose type changed, described as
     * "OLD -> NEW" (e.g. "STRING -> INTEGER").
     */
    public static SchemaDiffResult compareSchemas(FireSchema oldS, FireSchema newS) {
        FireSchema o = new FireSchema(oldS);
        FireSchema n = new FireSchema(newS);
        SchemaDiffResult result = new SchemaDiffResult();
        for (int i = 0; i < n.colNames.length; i++) {
            int idx = o.getColIdx(n.colNames[i]);
            if (idx < 0) {
                result.addedColumns.add(n.colNames[i]);
            } else if (o.colTypes[idx] != n.colTypes[i]) {
                result.changedTypeColumns.put(n.colNames[i], o.colTypes[idx] + " -> " + n.colTypes[i]);
            }
        }
        for (String col : o.colNames) {
            if (n.getColIdx(col) < 0) {
                result.removedColumns.add(col);
            }
        }
        return result;
    }
}
