/*
 * Gson-mapped mission record. Every value, counts and points included, is a string with a default
 * that applies only when its key is absent. The helpers compare the period type and the usage
 * counts as text.
 */
package app.invoice;

import com.google.gson.annotations.SerializedName;

public class MissionItem {
    
    @SerializedName("id")
    public String itemId = "";

    @SerializedName("command")
    public String command = "";

    @SerializedName("title")
    public String title = "";

    /**
     * Kept as text, e.g. "0", and not parsed here.
     */
    @SerializedName("point")
    public String point = "0";

    @SerializedName("app_path")
    public String appPath = "";

    @SerializedName("person_use_times")
    public String personUseTimes = "0";

    @SerializedName("used_times")
    public String usedTimes = "0";

    @SerializedName("status")
    public String status = "0";

    @SerializedName("img_dark")
    public String imgDark = "";

    @SerializedName("img_light")
    public String imgLight = "";

    @SerializedName("unit")
    public String unit = "次";

    @SerializedName("commit")
    public String commit = "";

    @SerializedName("period_type")
    public String periodType = "";

    public String getCommand() {
        return command;
    }
    public String getAppPath() {
        // Gson sets the field to null when the JSON holds an explicit null, which bypasses the ""
        // default; this getter turns that back into "".
        if(appPath == null) {
            return "";
        }
        return appPath;
    }
    public String getTitle(){
        return title;
    }
    public String getImgLight() {
        return imgLight;
    }

    public boolean isDayPeriod(){
        // Exact, case-sensitive match on "day"; the default "" gives false here and in
        // isLifePeriod.
        if(periodType.equals("day")){
            return true;
        }
        return  false;
    }

    public boolean isLifePeriod(){
        if(periodType.equals("life")){
            return true ;
        }
        return false;
    }
    public String getPersonUseTimes(){
        return personUseTimes;
    }
    public String getUsedTimes(){
        return usedTimes;
    }
    public boolean isAllUsed(){
        // Text comparison, so "3" and "03" differ. The defaults "0" and "0" give true.
        if(personUseTimes.equals(usedTimes)){
            return true;
        }
        return false ;
    }
    public String getStatus(){
        return status;
    }

    public String getPoint() {
        return point;
    }
}
