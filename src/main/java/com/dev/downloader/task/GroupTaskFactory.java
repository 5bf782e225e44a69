package com.dev.downloader.task;

import com.dev.downloader.model.SubStore;

import org.json.JSONObject;

/**
 * Makes the job of a queued request, and cuts a large appended list into batches.
 */
public class GroupTaskFactory {
    /** Lines of a downlist that one append batch reads. */
    static final int BATCH = 500;

    public static GroupTask newGroupTask(SubStore subStore) {
        return new GroupTask(subStore.jsonObject, subStore.callback);
    }

    /**
     * An appended "downlist" of more than BATCH lines becomes one request per BATCH lines
     * (offset/count windows); anything else stays whole.
     */
    public static JSONObject[] splitIfNeed(JSONObject jsonObject) throws Exception {
        JSONObject downlist = jsonObject.optJSONObject("downlist");
        if (downlist == null || downlist.optInt("count") <= BATCH) {
            return new JSONObject[]{jsonObject};
        }
        int offset = downlist.optInt("offset");
        int count = downlist.optInt("count");
        int parts = (count + BATCH - 1) / BATCH;
        JSONObject[] ret = new JSONObject[parts];
        for (int i = 0; i < parts; i++) {
            JSONObject part = new JSONObject(jsonObject.toString());
            JSONObject dl = part.getJSONObject("downlist");
            dl.put("offset", offset + i * BATCH);
            dl.put("count", Math.min(BATCH, count - i * BATCH));
            part.remove("downfile");
            if (i == 0 && jsonObject.has("downfile")) {
                part.put("downfile", jsonObject.get("downfile"));
            }
            ret[i] = part;
        }
        return ret;
    }
}
