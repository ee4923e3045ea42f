package lib.dorbetia.vap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The callback ids in the config JSON the script passes to play; -1 (no callback) when absent.
 */
public class VapConfig {
    private final int finishCallbackId;
    private final int clickCallbackId;

    public VapConfig(String config) throws JSONException {
        JSONObject json = config == null || config.length() == 0 ? new JSONObject() : new JSONObject(config);
        finishCallbackId = json.optInt("finishCallbackId", -1);
        clickCallbackId = json.optInt("clickCallbackId", -1);
    }

    public int getFinishCallbackId() {
        return finishCallbackId;
    }

    public int getClickCallbackId() {
        return clickCallbackId;
    }
}
