/*
 * Stand-in for the Amazon Kinesis streaming source of Spark (format "kinesis"), for running
 * NodeStructuredStreamingKinesis on this machine: not Kinesis and no AWS client, a structured-streaming
 * source that reads the records of a stream from a local folder. Kinesis's own Spark source is not served
 * for Spark 3.5.
 *
 * The endpoint is a folder: option endpointUrl is a file: URL (file:///tmp/kinesis) or a plain path, and
 * the stream streamName is its sub-folder. Every line of the stream's files (read in file-name order,
 * skipping names starting with "." or "_") is one record; files added later are read as new records, so
 * add whole files and do not change written ones. startingPosition "earliest" / "trim_horizon" (the
 * default) reads from the first record, "latest" from the records added after the query starts. The
 * access keys are accepted and not used. Columns, as Kinesis sources give them: data (binary: the line
 * in UTF-8), streamName, partitionKey (the file name), sequenceNumber (the record's index) and
 * approximateArrivalTimestamp (the file's modification time).
 *
 * Spark finds it by its short name through
 * src/test/resources/META-INF/services/org.apache.spark.sql.sources.DataSourceRegister.
 */
package stubs.kinesis;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.spark.sql.catalyst.InternalRow;
import org.apache.spark.sql.catalyst.expressions.GenericInternalRow;
import org.apache.spark.sql.connector.catalog.SupportsRead;
import org.apache.spark.sql.connector.catalog.Table;
import org.apache.spark.sql.connector.catalog.TableCapability;
import org.apache.spark.sql.connector.catalog.TableProvider;
import org.apache.spark.sql.connector.expressions.Transform;
import org.apache.spark.sql.connector.read.InputPartition;
import org.apache.spark.sql.connector.read.PartitionReader;
import org.apache.spark.sql.connector.read.PartitionReaderFactory;
import org.apache.spark.sql.connector.read.Scan;
import org.apache.spark.sql.connector.read.ScanBuilder;
import org.apache.spark.sql.connector.read.streaming.MicroBatchStream;
import org.apache.spark.sql.connector.read.streaming.Offset;
import org.apache.spark.sql.sources.DataSourceRegister;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.sql.util.CaseInsensitiveStringMap;
import org.apache.spark.unsafe.types.UTF8String;

public class KinesisStandIn implements TableProvider, DataSourceRegister {

    static final StructType SCHEMA = new StructType()
            .add("data", DataTypes.BinaryType)
            .add("streamName", DataTypes.StringType)
            .add("partitionKey", DataTypes.StringType)
            .add("sequenceNumber", DataTypes.StringType)
            .add("approximateArrivalTimestamp", DataTypes.TimestampType);

    @Override
    public String shortName() {
        return "kinesis";
    }

    @Override
    public StructType inferSchema(CaseInsensitiveStringMap options) {
        return SCHEMA;
    }

    @Override
    public Table getTable(StructType schema, Transform[] partitioning, Map<String, String> properties) {
        CaseInsensitiveStringMap options = new CaseInsensitiveStringMap(properties);
        String streamName = options.get("streamName");
        if (streamName == null || streamName.isEmpty()) {
            throw new IllegalArgumentException("Kinesis stand-in: option streamName is required");
        }
        String endpoint = options.getOrDefault("endpointUrl", "");
        File root;
        if (endpoint.startsWith("file:")) {
            root = new File(URI.create(endpoint));
        } else if (!endpoint.isEmpty() && !endpoint.contains("://")) {
            root = new File(endpoint);
        } else {
            throw new IllegalArgumentException("Kinesis stand-in reads a local folder: set endpointUrl to a file: URL"
                    + " or a path, not '" + endpoint + "'");
        }
        String position = options.getOrDefault("startingPosition", "earliest").toLowerCase();
        if (!Arrays.asList("earliest", "trim_horizon", "latest").contains(position)) {
            throw new IllegalArgumentException("Kinesis stand-in: unknown startingPosition '" + position + "'");
        }
        return new StreamTable(new File(root, streamName), streamName, position.equals("latest"));
    }

    /** One record of the stream. */
    static final class Record implements Serializable {
        private static final long serialVersionUID = 1L;
        final String line;
        final String file;
        final long index;
        final long modifiedMillis;

        Record(String line, String file, long index, long modifiedMillis) {
            this.line = line;
            this.file = file;
            this.index = index;
            this.modifiedMillis = modifiedMillis;
        }
    }

    /** All records of the stream folder, in file-name order; none while the folder is missing. */
    static List<Record> readRecords(File folder) {
        List<Record> records = new ArrayList<>();
        File[] files = folder.listFiles(f -> f.isFile() && !f.getName().startsWith(".") && !f.getName().startsWith("_"));
        if (files == null) {
            return records;
        }
        Arrays.sort(files);
        for (File f : files) {
            try {
                for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                    records.add(new Record(line, f.getName(), records.size(), f.lastModified()));
                }
            } catch (IOException e) {
                throw new RuntimeException("Kinesis stand-in cannot read " + f, e);
            }
        }
        return records;
    }

    static final class StreamTable implements Table, SupportsRead {
        private final File folder;
        private final String streamName;
        private final boolean fromLatest;

        StreamTable(File folder, String streamName, boolean fromLatest) {
            this.folder = folder;
            this.streamName = streamName;
            this.fromLatest = fromLatest;
        }

        @Override
        public String name() {
            return "kinesis:" + streamName;
        }

        @Override
        public StructType schema() {
            return SCHEMA;
        }

        @Override
        public Set<TableCapability> capabilities() {
            return EnumSet.of(TableCapability.MICRO_BATCH_READ);
        }

        @Override
        public ScanBuilder newScanBuilder(CaseInsensitiveStringMap options) {
            return () -> new Scan() {
                @Override
                public StructType readSchema() {
                    return SCHEMA;
                }

                @Override
                public MicroBatchStream toMicroBatchStream(String checkpointLocation) {
                    return new Stream(folder, streamName, fromLatest);
                }
            };
        }
    }

    /** Offset: the number of records before it. */
    static final class RecordOffset extends Offset {
        final long count;

        RecordOffset(long count) {
            this.count = count;
        }

        @Override
        public String json() {
            return Long.toString(count);
        }
    }

    /** The records of one micro-batch. */
    static final class Batch implements InputPartition {
        private static final long serialVersionUID = 1L;
        final String streamName;
        final List<Record> records;

        Batch(String streamName, List<Record> records) {
            this.streamName = streamName;
            this.records = records;
        }
    }

    static final class Stream implements MicroBatchStream {
        private final File folder;
        private final String streamName;
        private final boolean fromLatest;

        Stream(File folder, String streamName, boolean fromLatest) {
            this.folder = folder;
            this.streamName = streamName;
            this.fromLatest = fromLatest;
        }

        @Override
        public Offset initialOffset() {
            return new RecordOffset(fromLatest ? readRecords(folder).size() : 0);
        }

        @Override
        public Offset latestOffset() {
            return new RecordOffset(readRecords(folder).size());
        }

        @Override
        public Offset deserializeOffset(String json) {
            return new RecordOffset(Long.parseLong(json.trim()));
        }

        @Override
        public InputPartition[] planInputPartitions(Offset start, Offset end) {
            int from = (int) ((RecordOffset) start).count;
            int to = (int) ((RecordOffset) end).count;
            List<Record> all = readRecords(folder);
            return new InputPartition[] {new Batch(streamName, new ArrayList<>(all.subList(from, Math.min(to, all.size()))))};
        }

        @Override
        public PartitionReaderFactory createReaderFactory() {
            return partition -> new BatchReader((Batch) partition);
        }

        @Override
        public void commit(Offset end) {
        }

        @Override
        public void stop() {
        }
    }

    /** Gives the records of one batch as rows of SCHEMA. */
    static final class BatchReader implements PartitionReader<InternalRow> {
        private final Batch batch;
        private int next = -1;

        BatchReader(Batch batch) {
            this.batch = batch;
        }

        @Override
        public boolean next() {
            next++;
            return next < batch.records.size();
        }

        @Override
        public InternalRow get() {
            Record r = batch.records.get(next);
            return new GenericInternalRow(new Object[] {
                    r.line.getBytes(StandardCharsets.UTF_8),
                    UTF8String.fromString(batch.streamName),
                    UTF8String.fromString(r.file),
                    UTF8String.fromString(Long.toString(r.index)),
                    r.modifiedMillis * 1000L});
        }

        @Override
        public void close() {
        }
    }
}
