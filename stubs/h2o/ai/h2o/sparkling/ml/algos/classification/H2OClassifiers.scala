/*
 * Stand-in for Sparkling Water's classifiers (Sparkling Water is not served for Spark 3.5): the algorithm of the
 * parent estimator, always treating the label as categorical.
 */
package ai.h2o.sparkling.ml.algos.classification

import ai.h2o.sparkling.ml.algos._

class H2OGBMClassifier extends H2OGBM { forcedClassification = Some(true) }
class H2ODRFClassifier extends H2ODRF { forcedClassification = Some(true) }
class H2OGLMClassifier extends H2OGLM { forcedClassification = Some(true) }
class H2OXGBoostClassifier extends H2OXGBoost { forcedClassification = Some(true) }
class H2ODeepLearningClassifier extends H2ODeepLearning { forcedClassification = Some(true) }
class H2OAutoMLClassifier extends H2OAutoML { forcedClassification = Some(true) }
