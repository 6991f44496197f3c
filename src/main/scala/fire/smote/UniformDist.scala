/*
 * Shared uniform source over [0, 1) backed by java.util.Random; getSamples draws cnt values from
 * it.
 */
package fire.smote

import java.util.Random

/*
		Generate multiple uniformly distributed random numbers
 */
object UniformDist {
  val uniform: Distribution[Double] = new Distribution[Double] {
    private val rand = new Random

    def get: Double = rand.nextDouble()
  }

  def getSamples(cnt: Int): List[Double] = {
    uniform.sample(cnt).toList
  }
}
