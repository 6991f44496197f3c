/*
 * Holds a path and a message that Gson maps to and from the JSON keys "Path" and "Message"; toJSON
 * serializes an instance and the companion's fromJSON parses one back.
 */
package fire.nodes.h2o

import com.google.gson.Gson
import com.google.gson.annotations.{Expose, SerializedName}

import scala.beans.BeanProperty

class ChampionModelResponse {
  @SerializedName("Path")
  @Expose
  @BeanProperty
  var path: String = _
  @SerializedName("Message")
  @Expose
  @BeanProperty
  var message: String = _

  def toJSON: String = {
    val gson: Gson = new Gson
    gson.toJson(this)
  }
}

object ChampionModelResponse {

  def fromJSON(json: String): ChampionModelResponse = {
    val gson: Gson = new Gson
    gson.fromJson(json, classOf[ChampionModelResponse])
  }

}
