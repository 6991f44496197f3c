package fire.nodes.ml;

import fire.context.JobContext;

import java.util.ArrayList;

import org.apache.spark.ml.Estimator;
import org.apache.spark.ml.evaluation.Evaluator;
import org.apache.spark.ml.param.ParamMap;
import org.apache.spark.ml.tuning.TrainValidationSplit;
import org.apache.spark.ml.tuning.TrainValidationSplitModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tunes the upstream estimator over its param grid with a single train/validation split, and
 * passes the best model on.
 */
public class NodeTrainValidationSplit extends NodePredictor {

    private static final Logger logger = LoggerFactory.getLogger(NodeTrainValidationSplit.class);

    private static final long serialVersionUID = 1L;

    /** Fraction of the data used for training; the rest is used for validation. */
    public double trainRatio = 0.75;
    public long seed;
    /** Number of models fitted in parallel; Spark requires at least 1. */
    public int parallelism = 1;
    public boolean collectSubModels;

    /**
     * Supplied by upstream nodes at run time and not serialized with the node.
     */
    public transient Estimator estimator;
    public transient Evaluator evaluator;
    public transient ArrayList<ParamMap> paramMaps = new ArrayList<>();

    public NodeTrainValidationSplit() {
    }

    public NodeTrainValidationSplit(int id, String name) {
        super(id, name);
    }

    /**
     * Null or empty input is ignored, and empty maps are skipped.
     */
    public void addParamMaps(ParamMap[] p) {
        if (p == null || p.length == 0) {
            return;
        }
        for (int i = 0; i < p.length; i++) {
            if (p[i].size() != 0) {
                this.paramMaps.add(p[i]);
            }
        }
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {
        ParamMap[] paramGrid = new ParamMap[this.paramMaps.size()];
        paramGrid = this.paramMaps.toArray(paramGrid);
        // With no grid the estimator is fitted once with its own settings.
        if (paramGrid.length == 0) {
            paramGrid = new ParamMap[] { new ParamMap() };
        }
        TrainValidationSplit tvs = new TrainValidationSplit()
                .setEstimator(estimator)
                .setEvaluator(evaluator)
                .setEstimatorParamMaps(paramGrid)
                .setTrainRatio(this.trainRatio)
                .setSeed(this.seed)
                .setCollectSubModels(this.collectSubModels)
                .setParallelism(this.parallelism);
        // Without input data no model is fitted or passed on, but downstream nodes still execute.
        if (dataFrame != null) {
            TrainValidationSplitModel tvsModel = tvs.fit(dataFrame);
            logger.info(tvsModel.toString());

            passSparkMLModelToNextNodes(jobContext, tvsModel);
            passDataFrameToNextNodes(jobContext, dataFrame);
        }
        executeNextNodes(jobContext, dataFrame);
    }

}
