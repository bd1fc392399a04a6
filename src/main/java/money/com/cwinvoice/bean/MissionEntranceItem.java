/*
 * Pairs a path string with an entrance type from MissionEntranceAdapter, exposed both as public
 * fields and through getters and setters. Two string constants are declared alongside them.
 */
package money.com.cwinvoice.bean;

import java.io.Serializable;

import money.com.cwinvoice.adapter.MissionEntranceAdapter;

public class MissionEntranceItem implements Serializable {
    public static final String LIMITATION = "limitation";
    public static final String ACHIEVEMENT_LIST = "achievement_list";
    public String path;
    public MissionEntranceAdapter.ENTRANCE_TYPE type;

    /**
     * Stores both values as given, with no null check.
     */
    public MissionEntranceItem(String path, MissionEntranceAdapter.ENTRANCE_TYPE type) {
        this.path = path;
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public MissionEntranceAdapter.ENTRANCE_TYPE getType() {
        return type;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setType(MissionEntranceAdapter.ENTRANCE_TYPE type) {
        this.type = type;
    }
}
