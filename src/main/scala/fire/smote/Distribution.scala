/*
 * Source of values of A: get draws one, and sample repeats it.
 */
package fire.smote

// Probability distribution
trait Distribution[A] {
  def get: A

  def sample(n: Int): List[A] = List.fill(n)(get)
}
