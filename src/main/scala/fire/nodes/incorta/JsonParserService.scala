/*
 * Reads a JSON response body into a Jackson tree, takes an iterator over its tablesDetails array,
 * and returns a pair of empty strings.
 */
package fire.nodes.incorta

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.JsonNode

object JsonParserService {

  def parseTableInfoResponse(responseBody: String): (String, String) = {
    // Parse the JSON response
    val objectMapper = new ObjectMapper()
    val jsonTree: JsonNode = objectMapper.readValue(responseBody, classOf[JsonNode])

    val tablesDetails = jsonTree.get("tablesDetails")

    val details = tablesDetails.elements()

    ("","")
  }
}
