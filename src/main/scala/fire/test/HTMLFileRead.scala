/*
 * Declares an entry point whose main method accepts arguments but performs no work.
 */
package fire.test

object HTMLFileRead {

  def main(args: Array[String]): Unit = {

  }

}
