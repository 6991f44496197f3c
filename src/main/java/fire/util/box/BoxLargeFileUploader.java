package fire.util.box;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Box path helpers: a "box://folder1/folder2/file.txt" path split into its segments, and the ID of the folder
 * that holds its last segment.
 */
public class BoxLargeFileUploader {

  /**
   * "box://a/b/file.txt" (or "box:/a/b/file.txt") gives [a, b, file.txt]; empty segments are dropped.
   */
  public static List<String> parseBoxPath(String boxPath) {
    if (boxPath == null || !(boxPath.startsWith("box://") || boxPath.startsWith("box:/"))) {
      throw new IllegalArgumentException("boxPath must start with box:// or box:/");
    }
    String relativePath = boxPath.startsWith("box://") ? boxPath.substring("box://".length())
        : boxPath.substring("box:/".length());
    List<String> segments = new ArrayList<>();
    for (String segment : relativePath.split("/")) {
      if (!segment.trim().isEmpty()) {
        segments.add(segment);
      }
    }
    if (segments.isEmpty()) {
      throw new IllegalArgumentException("Invalid box path: " + boxPath);
    }
    return segments;
  }

  /**
   * The ID of the folder named by every segment but the last, walked from the root folder (ID 0) by exact name.
   *
   * @throws FileNotFoundException when a folder on the way does not exist
   */
  public static String getFolderIdFromBoxPath(String accessToken, List<String> segments) throws IOException {
    String folderId = "0";
    for (String name : segments.subList(0, segments.size() - 1)) {
      String next = null;
      JSONArray entries = listFolder(accessToken, folderId);
      for (int i = 0; i < entries.length() && next == null; i++) {
        JSONObject entry = entries.getJSONObject(i);
        if ("folder".equals(entry.optString("type")) && name.equals(entry.optString("name"))) {
          next = entry.getString("id");
        }
      }
      if (next == null) {
        throw new FileNotFoundException("Folder '" + name + "' not found in Box folder " + folderId);
      }
      folderId = next;
    }
    return folderId;
  }

  // Every entry of the folder, read page by page.
  private static JSONArray listFolder(String accessToken, String folderId) throws IOException {
    JSONArray entries = new JSONArray();
    long offset = 0;
    while (true) {
      JSONObject page = listFolderPage(accessToken, folderId, offset);
      JSONArray pageEntries = page.getJSONArray("entries");
      for (int i = 0; i < pageEntries.length(); i++) {
        entries.put(pageEntries.get(i));
      }
      offset += 1000;
      if (pageEntries.length() == 0 || offset >= page.optLong("total_count", 0)) break;
    }
    return entries;
  }

  private static JSONObject listFolderPage(String accessToken, String folderId, long offset) throws IOException {
    URL url = new URL(BoxAccessCodeUtil.apiUrl() + "/2.0/folders/" + folderId + "/items?limit=1000&offset=" + offset);
    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
    conn.setRequestProperty("Authorization", "Bearer " + accessToken.trim());
    conn.setConnectTimeout(15000);
    conn.setReadTimeout(60000);
    try {
      int code = conn.getResponseCode();
      InputStream in = code == 200 ? conn.getInputStream() : conn.getErrorStream();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      if (in != null) {
        try (InputStream stream = in) {
          stream.transferTo(body);
        }
      }
      if (code != 200) {
        throw new IOException("Cannot list Box folder " + folderId + ". HTTP " + code + " " + body.toString("UTF-8"));
      }
      return new JSONObject(body.toString("UTF-8"));
    } finally {
      conn.disconnect();
    }
  }
}
