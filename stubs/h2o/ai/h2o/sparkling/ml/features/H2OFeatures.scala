/*
 * Stand-in for Sparkling Water's feature estimators (Sparkling Water is not served for Spark 3.5): PCA and Word2Vec
 * run Spark ML's; GLRM, which nothing served does, takes its low-rank representation from the principal components.
 */
package ai.h2o.sparkling.ml.features

import ai.h2o.sparkling.ml.algos.H2OAlgoBase
import ai.h2o.sparkling.ml.models._

class H2OPCA extends H2OAlgoBase[H2OPCAMOJOModel]("PCA", new H2OPCAMOJOModel(_))
class H2OGLRM extends H2OAlgoBase[H2OGLRMMOJOModel]("GLRM", new H2OGLRMMOJOModel(_))
class H2OWord2Vec extends H2OAlgoBase[H2OWord2VecMOJOModel]("Word2Vec", new H2OWord2VecMOJOModel(_))
