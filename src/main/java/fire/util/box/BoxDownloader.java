package fire.util.box;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class BoxDownloader {

    private static final String TOKEN = "YOUR_BOX_ACCESS_TOKEN";

    // ===================== ENTRY POINT =====================
    public static void downloadBoxFolder(String boxPath, String localFolderPath) throws Exception {
        if (!boxPath.startsWith("box://")) {
            throw new IllegalArgumentException("Path must start with box://");
        }

        String path = boxPath.substring("box://".length());
        boolean onlyExcel = path.endsWith("/*.xls") || path.endsWith("/*.xlsx");
        String folderName = onlyExcel ? path.substring(0, path.lastIndexOf('/')) : path;

        System.out.println("Looking for folder: " + folderName);
        if (onlyExcel) System.out.println("Will download only Excel files (.xls, .xlsx)");

        // Each segment replaces folderId with the matching child's id. A segment that finds no
        // folder, including an empty one from a doubled slash, throws before anything is
        // downloaded.
        String folderId = "0";
        for (String part : folderName.split("/")) {
            folderId = findFolderId(folderId, part);
        }
        System.out.println("Found folder ID: " + folderId);

        List<Item> items = listAllItems(folderId);

        Path localDir = Path.of(localFolderPath);
        Files.createDirectories(localDir);

        int count = 0;
        for (Item item : items) {
            // Subfolders are skipped, so only the target folder's own files are fetched.
            if (!"file".equals(item.type)) continue;
            boolean isExcel = item.name.toLowerCase().endsWith(".xls") ||
                              item.name.toLowerCase().endsWith(".xlsx");
            if (onlyExcel && !isExcel) continue;

            // Files are saved under their remote names, so a later item with the same name
            // overwrites an earlier one.
            Path filePath = localDir.resolve(item.name);
            System.out.println("Downloading: " + item.name + " (" + formatBytes(item.size) + ")");
            downloadFile(item.id, filePath.toString());
            count++;
        }

        System.out.println("\nDone! Downloaded " + count + " file(s) to: " + localFolderPath);
    }

    // ===================== FIND FOLDER =====================
    private static String findFolderId(String parentId, String folderName) throws Exception {
        List<Item> items = listAllItems(parentId);
        for (Item item : items) {
            // The requested segment is trimmed but the remote name is not, case is ignored, and
            // the first match in listing order wins.
            if ("folder".equals(item.type) && item.name.equalsIgnoreCase(folderName.trim())) {
                return item.id;
            }
        }
        throw new RuntimeException("Folder not found: " + folderName);
    }

    // ===================== LIST ALL ITEMS =====================
    private static List<Item> listAllItems(String folderId) throws Exception {
        List<Item> all = new ArrayList<>();
        // Items are fetched 1000 per page. The loop stops on an empty page, a missing total_count,
        // or once offset reaches the total. For example, a total of 2500 requests offsets 0, 1000
        // and 2000, then stops when offset becomes 3000.
        long offset = 0;
        while (true) {
            String url = BoxAccessCodeUtil.apiUrl() + "/2.0/folders/" + folderId + "/items?limit=1000&offset=" + offset + "&fields=id,name,type,size";
            String json = httpGet(url);
            List<Item> page = parseJsonItems(json);
            all.addAll(page);
            offset += 1000;
            String total = getJsonValue(json, "total_count");
            if (page.isEmpty() || total.isEmpty() || offset >= Long.parseLong(total)) break;
        }
        return all;
    }

    // ===================== HTTP GET =====================
    private static String httpGet(String urlStr) throws Exception {
        URL url = new URL(urlStr);
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setRequestProperty("Authorization", "Bearer " + TOKEN);
        conn.setRequestProperty("User-Agent", "BoxDownloader");

        // Any status other than 200 becomes a RuntimeException carrying the code and message.
        if (conn.getResponseCode() != 200) {
            throw new RuntimeException("HTTP " + conn.getResponseCode() + " " + conn.getResponseMessage());
        }

        try (InputStream in = conn.getInputStream()) {
            // Bytes are decoded with the platform default charset.
            return new String(in.readAllBytes());
        }
    }

    // ===================== PARSE JSON (MANUAL) =====================
    private static List<Item> parseJsonItems(String json) {
        List<Item> list = new ArrayList<>();
        int entriesStart = json.indexOf("\"entries\":[");
        if (entriesStart == -1) return list;

        int arrayStart = json.indexOf('[', entriesStart);
        // The array end is the last ']' in the whole response. Splitting on '},{' strips braces,
        // which are restored and then wrapped once more, so '{a},{b}' yields '{{a}}' and '{{b}}'.
        // getJsonValue tolerates this because it only searches for keys.
        int arrayEnd = json.lastIndexOf(']');
        if (arrayStart == -1 || arrayEnd == -1) return list;

        String entriesArray = json.substring(arrayStart + 1, arrayEnd);
        String[] rawItems = entriesArray.split("},\\{");

        for (int i = 0; i < rawItems.length; i++) {
            String raw = rawItems[i];
            if (i > 0) raw = "{" + raw;
            if (i < rawItems.length - 1) raw = raw + "}";

            String itemJson = "{" + raw.trim() + "}";
            try {
                String id = getJsonValue(itemJson, "id");
                String name = getJsonValue(itemJson, "name");
                String type = getJsonValue(itemJson, "type");
                long size = 0;
                if ("file".equals(type)) {
                    String sizeStr = getJsonValue(itemJson, "size");
                    size = sizeStr.isEmpty() ? 0 : Long.parseLong(sizeStr);
                }
                list.add(new Item(id, name, type, size));
            } catch (Exception e) {
                System.err.println("Failed to parse item: " + itemJson);
            }
        }
        return list;
    }

    /**
     * Finds the first occurrence of the key anywhere in the text and expects no space after the
     * colon. A quoted value ends at the next quote. Any other value ends at the next ',', '}' or
     * ']' and is trimmed, so '"size":2048,' gives '2048'. A missing key gives an empty string.
     */
    private static String getJsonValue(String json, String key) {
        String search = "\"" + key + "\":";
        int pos = json.indexOf(search);
        if (pos == -1) return "";

        int valueStart = pos + search.length();
        if (json.charAt(valueStart) == '"') {
            int valueEnd = json.indexOf('"', valueStart + 1);
            return valueEnd != -1 ? json.substring(valueStart + 1, valueEnd) : "";
        } else {
            int valueEnd = json.length();
            for (int i = valueStart; i < json.length(); i++) {
                char c = json.charAt(i);
                if (c == ',' || c == '}' || c == ']') {
                    valueEnd = i;
                    break;
                }
            }
            return json.substring(valueStart, valueEnd).trim();
        }
    }

    // ===================== DOWNLOAD FILE =====================
    private static void downloadFile(String fileId, String savePath) throws Exception {
        String url = BoxAccessCodeUtil.apiUrl() + "/2.0/files/" + fileId + "/content";
        URL u = new URL(url);
        HttpsURLConnection conn = (HttpsURLConnection) u.openConnection();
        conn.setRequestProperty("Authorization", "Bearer " + TOKEN);

        // For a 3xx reply, the Location target is requested once more with the token, and a
        // further redirect from it gets no special handling.
        if (conn.getResponseCode() >= 300 && conn.getResponseCode() < 400) {
            String realUrl = conn.getHeaderField("Location");
            conn.disconnect();
            u = new URL(realUrl);
            conn = (HttpsURLConnection) u.openConnection();
            conn.setRequestProperty("Authorization", "Bearer " + TOKEN);
        }

        // Creates any missing parent directories before the output stream opens the file.
        new File(savePath).getParentFile().mkdirs();
        try (InputStream in = conn.getInputStream();
             FileOutputStream out = new FileOutputStream(savePath)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    // ===================== FORMAT BYTES =====================
    private static String formatBytes(long bytes) {
        // Thresholds are powers of 1024. KB uses integer division, so 1536 bytes gives '1 KB',
        // while 1572864 gives '1.5 MB'.
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1048576) return (bytes / 1024) + " KB";
        if (bytes < 1073741824) return String.format("%.1f MB", bytes / 1048576.0);
        return String.format("%.1f GB", bytes / 1073741824.0);
    }

    // ===================== ITEM CLASS =====================
    static class Item {
        String id;
        String name;
        String type;
        long size;
        Item(String id, String name, String type, long size) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.size = size;
        }
    }

    // ===================== MAIN =====================
    public static void main(String[] args) throws Exception {
        downloadBoxFolder("box://Input Files/*.pdf", "./excel_files");
    }
}
