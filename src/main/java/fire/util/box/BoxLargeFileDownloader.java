package fire.util.box;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class BoxLargeFileDownloader {

  /**
   * Formatted with the API base URL and a file id; the response is either the file bytes (200) or
   * a 3xx redirect that downloadFile follows by hand.
   */
  private static final String DOWNLOAD_URL = "%s/2.0/files/%s/content";
  /**
   * Folder listings ask for up to 1000 entries per page; listFolderItemsPage appends "&offset=N"
   * to walk the rest.
   */
  private static final String FOLDER_ITEMS_URL =
      "%s/2.0/folders/%s/items?limit=1000";
  /**
   * Only used to pick the per-node folder name under ~/box_downloads in the instance download
   * method.
   */
  private int nodeId;

  public static BoxLargeFileDownloader getInstance(int nodeId) {
    return new BoxLargeFileDownloader(nodeId);
  }

  public BoxLargeFileDownloader(int nodeId) {
    this.nodeId = nodeId;
  }

  /**
   * Checks if a file exists at a Box "box://folder/file" path.
   *
   * @param accessToken Box API access token
   * @param path        box path (box://folder1/file.txt)
   * @return true if a file with the exact last-segment name exists in the folder
   */
  public static boolean checkFileExistsInBoxPath(String accessToken, String path)
      throws IOException {
    // Parse the path into folder chain and final name
    List<String> segments = BoxLargeFileUploader.parseBoxPath(path);

    // Find the folder ID for the folder path
    String folderId = BoxLargeFileUploader.getFolderIdFromBoxPath(accessToken, segments);

    // check if existing

    return isFileExistsInFolder(accessToken, folderId, segments.get(segments.size() - 1));
  }

  public void downloadFromBoxPath(String accessToken, String boxPath, Path localDir)
      throws IOException {
    if (accessToken == null || accessToken.trim().isEmpty()) {
      throw new IllegalArgumentException("Access token cannot be null or empty");
    }
    if (boxPath == null || boxPath.trim().isEmpty()) {
      throw new IllegalArgumentException("boxPath cannot be null or empty");
    }
    if (!boxPath.startsWith("box://") && !boxPath.startsWith("box:/")) {
      throw new IllegalArgumentException("boxPath must start with box:// or box:/");
    }

    // Ensure local directory exists
    Files.createDirectories(localDir);

    // Extract the path part after "box://" or "box:/"
    String relativePath;

    if(boxPath.startsWith("box://")) {
       relativePath = boxPath.substring("box://".length());
    } else {
      relativePath = boxPath.substring("box:/".length());
    }

    // Split into segments
    String[] segments = relativePath.split("/");
    if (segments.length == 0) {
      throw new IllegalArgumentException("Invalid box path: " + boxPath);
    }

    // Determine folder path and last segment (file or pattern)
    String lastSegment = segments[segments.length - 1];
    String[] folderSegments = Arrays.copyOf(segments, segments.length - 1);

    // Resolve the folder ID
    String folderId = resolveFolderPathToId(accessToken, folderSegments);
    if (folderId == null) {
      throw new IOException("Folder path not found in Box: " + String.join("/", folderSegments));
    }

    // If last segment contains wildcard -> pattern mode
    if (lastSegment.contains("*")) {
      downloadByPattern(accessToken, folderId, lastSegment, localDir);
    } else {
      downloadExactFile(accessToken, folderId, lastSegment, localDir);
    }
  }

  /**
   * Resolve folder path to folder ID by traversing from root (id=0).
   */
  private static String resolveFolderPathToId(String accessToken, String[] folderSegments)
      throws IOException {
    // "0" is the id the code uses for the root folder; an empty folder list returns it unchanged.
    String currentFolderId = "0"; // Start from root

    if (folderSegments == null || folderSegments.length == 0) {
      return currentFolderId;
    }

    for (String segment : folderSegments) {
      if (segment == null || segment.trim().isEmpty()) {
        continue;
      }

      // Each segment costs a full, possibly multi-page listing of the current folder before
      // descending one level.
      List<BoxItem> children = listFolderItems(accessToken, currentFolderId);
      String nextFolderId = null;
      for (BoxItem item : children) {
        // Type is compared case-insensitively but the name exactly; when several folders share the
        // name, the first listed one is taken.
        if ("folder".equalsIgnoreCase(item.type) && segment.equals(item.name)) {
          nextFolderId = item.id;
          break;
        }
      }

      if (nextFolderId == null) {
        // Returning null rather than throwing lets the caller report the whole folder path in its
        // own IOException.
        return null; // Folder not found
      }

      currentFolderId = nextFolderId;
    }

    return currentFolderId;
  }

  /**
   * Download files matching pattern like x_*_x
   */
  private static void downloadByPattern(String accessToken, String folderId,
                                        String pattern, Path localDir) throws IOException {
    System.out.println("Listing items in folder " + folderId + " for pattern: " + pattern);
    List<BoxItem> items = listFolderItems(accessToken, folderId);
    int count = 0;
    for (BoxItem item : items) {
      if (item == null) {
        continue;
      }
      // Each matching file is saved under its Box name in localDir, overwriting any local file of
      // the same name.
      if ("file".equalsIgnoreCase(item.type) && wildcardMatch(item.name, pattern)) {
        count++;
        Path dest = localDir.resolve(item.name);
        System.out.println("Downloading (pattern match): " + item.name + " -> " + dest.toString());
        downloadFile(accessToken, item.id, dest);
      }
    }
    // An empty match only prints a message and returns normally, unlike downloadExactFile, which
    // throws when nothing matches.
    if (count == 0) {
      System.out.println("No files matched pattern '" + pattern + "' in folder " + folderId);
    }
  }

  /**
   * Check whether a file with the exact name exists in the folder
   */
  private static boolean isFileExistsInFolder(String accessToken, String folderId,
                                              String fileName) throws IOException {
    List<BoxItem> items = listFolderItems(accessToken, folderId);
    for (BoxItem item : items) {
      if (item == null) {
        continue;
      }
      if ("file".equalsIgnoreCase(item.type) && fileName.equals(item.name)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Download exact file by name
   */
  private static void downloadExactFile(String accessToken, String folderId,
                                        String fileName, Path localDir) throws IOException {
    List<BoxItem> items = listFolderItems(accessToken, folderId);
    for (BoxItem item : items) {
      if (item == null) {
        continue;
      }
      if ("file".equalsIgnoreCase(item.type) && fileName.equals(item.name)) {
        Path dest = localDir.resolve(item.name);
        System.out.println("Downloading (exact match): " + item.name + " -> " + dest.toString());
        downloadFile(accessToken, item.id, dest);
        // The first file entry with the exact name wins; later duplicates are not downloaded.
        return;
      }
    }
    throw new FileNotFoundException("File '" + fileName + "' not found in folder " + folderId);
  }

  /**
   * Simple wildcard matcher supporting '*' (zero or more) and '?' (single char).
   */
  private static boolean wildcardMatch(String text, String pattern) {
    // convert to regex
    StringBuilder regex = new StringBuilder();
    // '.' is escaped so "a.csv" does not match "aXcsv"; every other character is quoted so it
    // matches literally.
    for (char c : pattern.toCharArray()) {
      // Example: "x_*_x" becomes Q-quoted x, Q-quoted _, ".*", Q-quoted _, Q-quoted x;
      // String.matches needs the whole name to match, so "x_data_x" matches but "x_data_x.csv"
      // does not.
      switch (c) {
        case '*':
          regex.append(".*");
          break;
        case '?':
          regex.append('.');
          break;
        case '.':
          regex.append("\\.");
          break;
        default:
          regex.append(Pattern.quote(String.valueOf(c)));
      }
    }
    return text.matches(regex.toString());
  }

  // -----------------------
  // Box HTTP helpers
  // -----------------------
  private static List<BoxItem> listFolderItems(String accessToken, String folderId)
      throws IOException {
    List<BoxItem> items = new ArrayList<>();
    // Pages are fetched until listFolderItemsPage signals the end by returning a negative offset.
    long offset = 0;
    while (offset >= 0) {
      offset = listFolderItemsPage(accessToken, folderId, offset, items);
    }
    return items;
  }

  // Reads one page into items and returns the next offset, or -1 when no pages remain.
  private static long listFolderItemsPage(String accessToken, String folderId, long offset,
      List<BoxItem> items) throws IOException {
    // The offset goes after the fixed "?limit=1000" query, so it is joined with '&'.
    URL url = new URL(String.format(FOLDER_ITEMS_URL, BoxAccessCodeUtil.apiUrl(), folderId)
        + "&offset=" + offset);
    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
    conn.setRequestProperty("Authorization", "Bearer " + accessToken.trim());
    conn.setRequestProperty("User-Agent", "BoxJavaDownloader/2.0");
    conn.setConnectTimeout(15000);
    conn.setReadTimeout(60000);

    try {
      int code = conn.getResponseCode();
      // Any non-200 status aborts the whole listing, so callers never see a partial item list.
      if (code != 200) {
        String err = readErrorStream(conn);
        throw new IOException("Cannot list folder items. HTTP " + code + " " + err);
      }
      InputStream in = null;
      try {
        in = conn.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
          sb.append(line);
        }
        String json = sb.toString();
        List<BoxItem> page = parseFolderItems(json);
        items.addAll(page);
        JSONObject root = json.trim().isEmpty() ? new JSONObject() : new JSONObject(json);
        // Example: with limit 1000 and total_count 2500, offsets go 0, 1000, 2000; from 2000 the
        // next would be 3000, which is at least 2500, so -1 ends the loop.
        long next = offset + root.optLong("limit", 0);
        // An empty page or a missing or zero "limit" (next <= offset) also stops paging, so a
        // listing that never advances cannot loop forever.
        return page.isEmpty() || next <= offset || next >= root.optLong("total_count", 0)
            ? -1 : next;
      } finally {
        // Closing is done by hand here, and a failed close is ignored so it cannot mask the result
        // or an earlier exception.
        if (in != null) {
          try {
            in.close();
          } catch (IOException ignore) {
          }
        }
      }
    } finally {
      conn.disconnect();
    }
  }

  // Minimal JSON parsing for folder items
  private static List<BoxItem> parseFolderItems(String json) {
    List<BoxItem> items = new ArrayList<>();
    if (json == null || json.trim().isEmpty()) {
      return items;
    }

    JSONObject root = new JSONObject(json);

    // A body without "entries" gives an empty page, which also ends paging in listFolderItemsPage.
    if (!root.has("entries")) {
      return items;
    }

    JSONArray entries = root.getJSONArray("entries");

    for (int i = 0; i < entries.length(); i++) {
      JSONObject o = entries.getJSONObject(i);
      BoxItem item = new BoxItem();

      // Absent keys leave the field null; the callers' constant-first comparisons such as
      // "file".equalsIgnoreCase(item.type) do not throw on a null type.
      if (o.has("id")) {
        item.id = o.getString("id");
      }

      if (o.has("name")) {
        item.name = o.getString("name");
      }

      if (o.has("type")) {
        item.type = o.getString("type");
      }

      items.add(item);
    }

    return items;
  }

  // Data class
  static class BoxItem {
    String id;
    String name;
    /**
     * Fields are filled from the listing JSON and compared by the download and lookup helpers.
     */
    String type; // "file" or "folder"
  }

  /**
   * Download a Box file by ID, sending Authorization header on first request.
   * If Box returns a 3xx redirect, the Location URL is requested again
   * (with the Authorization header) and written to the destination.
   */
  public static void downloadFile(String accessToken, String fileId, Path destination)
      throws IOException {

    if (accessToken == null || accessToken.trim().isEmpty()) {
      throw new IllegalArgumentException("Access token cannot be null or empty");
    }
    if (fileId == null || fileId.trim().isEmpty()) {
      throw new IllegalArgumentException("File ID cannot be null or empty");
    }

    // Creating the parent first lets the FileOutputStream below open a destination in a directory
    // that does not exist yet.
    Files.createDirectories(destination.getParent());

    URL url = new URL(String.format(DOWNLOAD_URL, BoxAccessCodeUtil.apiUrl(), fileId));
    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

    try {
      // Initial request WITH Authorization header
      conn.setRequestProperty("Authorization", "Bearer " + accessToken.trim());
      conn.setRequestProperty("User-Agent", "BoxJavaDownloader/2.0 (+https://yourapp.com)");
      conn.setConnectTimeout(15_000);
      conn.setReadTimeout(300_000);
      conn.connect();

      int responseCode = conn.getResponseCode();

      // Handle Box's 3xx -> follow redirect manually
      if (responseCode >= 300 && responseCode < 400) {
        String redirectUrl = conn.getHeaderField("Location");
        if (redirectUrl != null && !redirectUrl.isEmpty()) {
          // The first connection is released before the second request starts; the finally block
          // disconnects it again.
          conn.disconnect();
          downloadFromRedirectOverwrite(redirectUrl, accessToken, destination);
          return;
        } else {
          throw new IOException("Box returned redirect but no Location header");
        }
      }

      if (responseCode == 200) {
        // Get file size
        long totalSize = parseTotalSize(conn, 0);

        System.out.printf("Downloading to: %s%n", destination.toAbsolutePath());
        System.out.printf("Total size: %s%n", formatBytes(totalSize));

        // Starting at 0 with a total of -1 puts the tracker in its unknown-size mode: 0% and "?"
        // for the total.
        ProgressTracker progress = new ProgressTracker(totalSize, 0);

        try (InputStream in = conn.getInputStream();
             FileOutputStream fos = new FileOutputStream(destination.toFile(), false); // overwrite
             BufferedOutputStream out = new BufferedOutputStream(fos)) {

          // The 256 KB buffer bounds memory use regardless of file size, and progress is reported
          // once per read.
          byte[] buffer = new byte[256 * 1024];
          int read;
          while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            progress.update(read);
          }
          out.flush();
        }

        System.out.println("\nDownload completed successfully!");

      } else {
        String errorBody = readErrorStream(conn);
        // Status and body are both put into the message so Box's error details reach the caller.
        throw new IOException(String.format("Box returned HTTP %d %s%nResponse: %s",
            responseCode, conn.getResponseMessage(), errorBody.trim()));
      }

    } finally {
      conn.disconnect();
    }
  }

  /**
   * Downloads from Box's redirect URL, overwriting the destination file.
   */
  private static void downloadFromRedirectOverwrite(String redirectUrl, String accessToken, Path destination) throws IOException {
    URL url = new URL(redirectUrl);

    // For Box, downloads use Authorization: Bearer token
    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
    try {
      conn.setRequestProperty("Authorization", "Bearer " + accessToken.trim());
      conn.setConnectTimeout(15_000);
      // The redirected transfer gets a 15-minute read timeout, longer than the 5 minutes used on
      // the first request.
      conn.setReadTimeout(15 * 60 * 1000);
      conn.connect();

      // Any non-200 status, including a further redirect, fails the download; no progress is
      // printed on this path.
      if (conn.getResponseCode() != 200) {
        throw new IOException("Redirect download failed: HTTP " + conn.getResponseCode());
      }

      try (InputStream in = conn.getInputStream();
           // OVERWRITE file
           FileOutputStream fos = new FileOutputStream(destination.toFile(), false);
           BufferedOutputStream out = new BufferedOutputStream(fos)) {
        byte[] buffer = new byte[256 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
          out.write(buffer, 0, read);
        }
        out.flush();
      }

    } finally {
      conn.disconnect();
    }
  }


  private static long parseTotalSize(HttpsURLConnection conn, long existingSize) {
    String contentRange = conn.getHeaderField("Content-Range");
    if (contentRange != null && contentRange.contains("/")) {
      // Example: "bytes 0-99/1000" yields 1000, the full size, not the length of the range.
      return Long.parseLong(contentRange.split("/")[1]);
    } else {
      long contentLength = conn.getContentLengthLong();
      // A content length of 0 or unknown (-1) makes the size -1 instead of 0, which formatBytes
      // prints as "-1 B".
      return contentLength > 0 ? existingSize + contentLength : -1;
    }
  }

  private static String readErrorStream(HttpsURLConnection conn) {
    // getErrorStream returns null when there is no error body, which falls through to "<no body>".
    try (InputStream errorStream = conn.getErrorStream()) {
      if (errorStream != null) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        try {
          while ((length = errorStream.read(buffer)) != -1) {
            result.write(buffer, 0, length);
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
        // Whatever bytes were read before a read failure are still returned.
        return result.toString("UTF-8").trim();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return "<no body>";
  }

  private static String formatBytes(long bytes) {
    if (bytes < 1024) {
      return bytes + " B";
    }
    // Example: 1536 bytes gives exp = 1 and "1.5 KB"; any value below 1024, including -1, is
    // printed as whole bytes.
    int exp = (int) (Math.log(bytes) / Math.log(1024));
    String[] units = {"B", "KB", "MB", "GB", "TB"};
    return String.format("%.1f %s", bytes / Math.pow(1024, exp), units[exp]);
  }

  static class ProgressTracker {
    private final long total;
    private final AtomicLong done = new AtomicLong();

    ProgressTracker(long total, long alreadyDone) {
      // Long.MAX_VALUE stands for an unknown total, and update checks for it to show 0% and "?".
      this.total = total > 0 ? total : Long.MAX_VALUE;
      this.done.set(alreadyDone);
    }

    void update(int bytes) {
      // The count is kept in an AtomicLong, so the running total is updated atomically.
      long current = done.addAndGet(bytes);
      double percent = total == Long.MAX_VALUE ? 0 : current * 100.0 / total;

      int barLength = 50;
      // Example: 250 of 1000 bytes is 25%, so 0.25 * 50 = 12.5 truncates to 12 filled cells.
      int filled = (int) ((percent / 100) * barLength);
      // clamp to 0..barLength
      if (filled > barLength) {
        filled = barLength;
      } else if (filled < 0) {
        filled = 0;
      }

      String bar = repeat("\u2588", filled) + repeat(" ", barLength - filled);

      String sizeDone = formatBytes(current);
      String sizeTotal = (total == Long.MAX_VALUE) ? "?" : formatBytes(total);

      // The leading carriage return redraws the same console line each time; downloadFile prints a
      // newline at the end.
      System.out.printf("\r[%s] %.1f%% %s/%s", bar, percent, sizeDone, sizeTotal);
    }

    private static String repeat(String s, int count) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < count; i++) {
        sb.append(s);
      }
      return sb.toString();
    }
  }

  public static void main(String[] args) throws Exception {
  }

  public String downloadFromBoxPath(String accessToken, String boxPath, boolean isInteractiveMode)
      throws IOException {

    // Strip ONLY query string (for URLs with expiration tokens etc.)
    String cleanBoxPath = boxPath;
    // Anything after the first '?' is dropped before the path is used for both the local directory
    // name and the Box lookup.
    if (boxPath.contains("?")) {
      cleanBoxPath = boxPath.substring(0, boxPath.indexOf("?"));
    }

    String sanitizedPath = cleanBoxPath.replaceAll("[^a-zA-Z0-9/]", "_");

    Path tempDir = Paths.get(System.getProperty("user.home"), "box_downloads",
        String.valueOf(nodeId), sanitizedPath);

    // Clearing the directory keeps files from an earlier run out of the result, which matters most
    // for pattern downloads that return the whole directory.
    if (Files.exists(tempDir)) {
      System.out.println("Removing old download directory: " + tempDir.toAbsolutePath());
      deleteDirectoryRecursively(tempDir.toFile());
    }
    Files.createDirectories(tempDir);

    // Downloads ALL files for wildcard patterns, OR SPecific file for exact match
    downloadFromBoxPath(accessToken, cleanBoxPath, tempDir);

    // --- Parse relative path to get the filename/pattern ---
    // cleanBoxPath = "box:///folder/file*" or "box://folder/x_*_x"
    // Parse relative path
    String relativePath;
    if (cleanBoxPath.startsWith("box://")) {
      relativePath = cleanBoxPath.substring("box://".length());
      // example: "folder/file.txt" or "folder/x_*_x"
    } else {
      // Same prefix handling as the Path overload, so the last segment computed here is the same
      // file name or pattern that was downloaded.
      relativePath = cleanBoxPath.substring("box:/".length());
    }

    String[] segments = relativePath.split("/");
    String lastSegment = segments[segments.length - 1]; // may be a filename or wildcard pattern

    if (!lastSegment.contains("*")) {
      // Case 1: Exact file
      Path downloadedFile = tempDir.resolve(lastSegment);
      // For an exact name the returned path is tempDir plus that name, the file downloadExactFile
      // saved.
      return downloadedFile.toAbsolutePath().toString();
    } else {
      // Case 2: Pattern (wildcards like x_*_x)
      // Return the folder path where all files are downloaded
      return tempDir.toAbsolutePath().toString();
    }
  }

  private static void deleteDirectoryRecursively(File dir) {
    if (dir == null || !dir.exists()) {
      return;
    }
    // listFiles returns null on an I/O error or for a non-directory, so the loop is skipped then.
    File[] files = dir.listFiles();
    if (files != null) {
      for (File f : files) {
        if (f.isDirectory()) {
          deleteDirectoryRecursively(f);
        } else {
          if (!f.delete()) {
            System.out.println("Failed to delete file: " + f.getAbsolutePath());
          }
        }
      }
    }
    // The directory is deleted only after its contents; a failed delete is printed and not thrown,
    // so createDirectories later reuses what remains.
    if (!dir.delete()) {
      System.out.println("Failed to delete directory: " + dir.getAbsolutePath());
    }
  }


  // function to wait for file to be readable
  public void waitForFileReady(String filePath) throws Exception {
    Path path = Paths.get(filePath);
    // Ten tries 300 ms apart allow roughly three seconds for the file to appear and open.
    int retries = 10;
    int delayMs = 300;
    for (int i = 0; i < retries; i++) {
      if (Files.exists(path) && Files.isReadable(path)) {
        InputStream is = null;
        // The file counts as ready once an input stream can be opened on it; the stream is closed
        // again at once.
        try {
          is = Files.newInputStream(path);
          return;
        } catch (IOException e) {

          // Still not readable
        } finally {
         if(null != is)
         {
           try {
             is.close();
           } catch (IOException ioException) {

           }
         }
        }
      }

      try {
        // An interrupt during the wait is swallowed, and the loop moves on to the next try.
        Thread.sleep(delayMs);
      } catch (InterruptedException ignored) {

      }
    }

    throw new Exception("File not ready for reading after download: " + filePath);
  }

  public static boolean isBoxPath(String path) {
    if (path == null) {
      return false;
    }
    String lower = path.toLowerCase();
    // Box paths should start with: box:// or box:/
    return lower.startsWith("box://") || lower.startsWith("box:/");
  }

}
