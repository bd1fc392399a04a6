/*
 * Builds a mission record from a JSONObject in which every key is required. Any missing or wrongly
 * typed value makes the constructor log the error and call reset, so the object is either fully
 * read or entirely in its sentinel state. toString lists every field for logging.
 */
package app.invoice;

import org.json.JSONException;
import org.json.JSONObject;

public class LimitationMissionItem {
    public int status;
    public int is_attended;
    public int total_times;
    public long start_at;
    public long end_at;
    public long last_update_time;
    public String id ;
    public String title ;
    public String url;
    public String img;

    public LimitationMissionItem(JSONObject jsonObject) {
        try {
            // Read in order, and the first failure jumps to the catch. Fields assigned before it
            // would keep real values without the reset below.
            status = jsonObject.getInt("status");
            is_attended = jsonObject.getInt("is_attended");
            total_times = jsonObject.getInt("total_times");
            start_at = jsonObject.getLong("start_at");
            end_at = jsonObject.getLong("end_at");
            last_update_time = jsonObject.getLong("last_update_time");
            id = jsonObject.getString("id");
            title = jsonObject.getString("title");
            url = jsonObject.getString("url");
            img = jsonObject.getString("img");
        } catch (JSONException e) {
            e.printStackTrace();
            // Overwrites every field, so partial data from before the failing key is never left
            // behind.
            reset();
        }
    }

    /**
     * Sets -1 for every number and "" for every string, so callers can detect a failed parse, e.g.
     * by checking status == -1.
     */
    public void reset() {
        status = -1;
        is_attended = -1;
        total_times = -1;
        start_at = -1;
        end_at = -1;
        last_update_time = -1;
        id  = "";
        title  = "";
        url  = "";
        img  = "";
    }


    @Override
    public String toString() {
        return "LimitationMissionItem{" +
                "status=" + status +
                ", is_attended=" + is_attended +
                ", total_times=" + total_times +
                ", start_at=" + start_at +
                ", end_at=" + end_at +
                ", last_update_time=" + last_update_time +
                ", id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", url='" + url + '\'' +
                ", img='" + img + '\'' +
                '}';
    }
}
