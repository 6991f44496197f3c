package fire.util.box;

import com.box.sdkgen.box.jwtauth.BoxJWTAuth;
import com.box.sdkgen.box.jwtauth.JWTConfig;
import com.box.sdkgen.networking.baseurls.BaseUrls;
import com.box.sdkgen.networking.network.NetworkSession;

import java.nio.file.Files;
import java.nio.file.Paths;

public class BoxAccessCodeUtil {

  /**
   * The Box API base URL, for the token and every folder and file call: the setting fire.box.api.url (system
   * property) or FIRE_BOX_API_URL (environment), else https://api.box.com.
   */
  public static String apiUrl() {
    String url = System.getProperty("fire.box.api.url", System.getenv("FIRE_BOX_API_URL"));
    return url == null || url.trim().isEmpty() ? "https://api.box.com" : url.trim().replaceAll("/+$", "");
  }

  private static NetworkSession networkSession() {
    return new NetworkSession().withCustomBaseUrls(new BaseUrls.Builder().baseUrl(apiUrl()).build());
  }

  /**
   * Resolve input into a valid access token
   */
  public static String resolveAccessToken(String input) throws Exception {
    if (input == null || input.trim().isEmpty()) {
      throw new IllegalArgumentException("Input cannot be null/empty");
    }
    input = input.trim();

    // Order matters: any trimmed input over 25 characters, with no "{" and no .json suffix, is
    // returned as a token and never parsed as config.
    if (isAccessToken(input)) {
      return input;
    }

    // A .json name that does not exist on disk falls through to the JSON-string parser.
    if (looksLikeFilePath(input)) {
      return tokenFromConfigPath(input);
    }

    return tokenFromConfigString(input);
  }

  private static boolean isAccessToken(String s) {
    // Simple heuristic: a long string that is neither a .json path nor JSON content
    return s.length() > 25 && !s.endsWith(".json") && !s.contains("{");
  }

  private static boolean looksLikeFilePath(String s) {
    return s.endsWith(".json") && Files.exists(Paths.get(s));
  }

  private static String tokenFromConfigPath(String filePath) throws Exception {
    JWTConfig jwtConfig = JWTConfig.fromConfigFile(filePath);
    BoxJWTAuth boxJWTAuth = new BoxJWTAuth(jwtConfig);
    // Each call makes a new JWT token request; no token is cached here.
    return boxJWTAuth.refreshToken(networkSession()).getAccessToken();
  }

  private static String tokenFromConfigString(String configJson) throws Exception {
    JWTConfig jwtConfig = JWTConfig.fromConfigJsonString(configJson);
    BoxJWTAuth boxJWTAuth = new BoxJWTAuth(jwtConfig);
    return boxJWTAuth.refreshToken(networkSession()).getAccessToken();
  }

  // --- Example test
  public static void main(String[] args) throws Exception {
    // JSON file path
    String configFilePath = "/Users/exampleuser/Downloads/box_app_config.json";
    String token = tokenFromConfigPath(configFilePath);
    System.out.println(token);
  }
}
