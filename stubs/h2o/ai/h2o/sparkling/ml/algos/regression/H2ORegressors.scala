/*
 * Stand-in for Sparkling Water's regressors (Sparkling Water is not served for Spark 3.5): the algorithm of the
 * parent estimator, always treating the label as numeric.
 */
package ai.h2o.sparkling.ml.algos.regression

import ai.h2o.sparkling.ml.algos._

class H2OGBMRegressor extends H2OGBM { forcedClassification = Some(false) }
class H2ODRFRegressor extends H2ODRF { forcedClassification = Some(false) }
class H2OGLMRegressor extends H2OGLM { forcedClassification = Some(false) }
class H2OXGBoostRegressor extends H2OXGBoost { forcedClassification = Some(false) }
class H2ODeepLearningRegressor extends H2ODeepLearning { forcedClassification = Some(false) }
class H2OAutoMLRegressor extends H2OAutoML { forcedClassification = Some(false) }
