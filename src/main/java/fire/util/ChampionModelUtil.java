package fire.util;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import fire.util.http.HTTPutil;

/**
 * Fetches the champion model path for a given job id from the backend API.
 *
 * <p>The backend returns a JSON payload with three fields:
 * <ul>
 *   <li>{@code Path} – path of the champion model</li>
 *   <li>{@code ChampionModelUuid} – UUID of the champion model</li>
 *   <li>{@code Message} – message returned with the response</li>
 * </ul>
 */
public final class ChampionModelUtil {

    private static final Gson GSON = new Gson();

    private ChampionModelUtil() {
    }

    public static ChampionModelResponse fetchChampionModel(String postBackUrl, String jobId) throws Exception {
        // Every occurrence of the marker is replaced, e.g. host/messageFromSparkJob with job 7
        // becomes host/api/v1/champion-model/7.
        String apiUrl = postBackUrl.replace("messageFromSparkJob", "api/v1/champion-model/" + jobId);
        String json = HTTPutil.sendGet(apiUrl);
        // Gson returns null for an empty body, which is why the check below is needed.
        ChampionModelResponse resp = GSON.fromJson(json, ChampionModelResponse.class);
        if (resp == null) {
            throw new Exception("Champion model API returned null response");
        }
        // A blank path counts as failure, and the backend message becomes the exception text when
        // present.
        if (resp.path == null || resp.path.trim().isEmpty()) {
            throw new Exception(resp.message != null ? resp.message : "Champion model path is empty");
        }
        return resp;
    }

    public static class ChampionModelResponse {
        @SerializedName("Path")
        @Expose
        private String path;

        @SerializedName("Message")
        @Expose
        private String message;

        @SerializedName("ChampionModelUuid")
        @Expose
        private String championModelUuid;

        public String getPath() {
            return path;
        }

        public String getMessage() {
            return message;
        }

        public String getChampionModelUuid() {
            return championModelUuid;
        }
    }
}
