/*
 * Holds the settings of one element animation, either a swing (a slight shake with angle, distance
 * and size) or a clock (frame stepping in a direction), plus the UI type and duration or period.
 * getAnim builds it from an element's JSON, and getIdStr turns its parameters into a string key.
 */
package org.belnofen.widget.provider.view.support;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.belnofen.widget.provider.Provider;

public class AnimInfo {
    public static final String SWING = "swing";
    public static final String CLOCK = "clock";
    public static final String TEXT = "text";
    public static final String IMAGE = "image";
    //动画类型：swing轻微抖动，clock掉帧
    private String anim = SWING;
    //动画ui类型：text文字，image图片
    private String type;
    //swing角度
    private int angle;
    //swing距离
    private int distance;
    //swing大小
    private String size;
    //动画时长/周期
    private int time;
    //clock方向：s顺时针 n逆时针
    private String sOrN;

    /**
     * Swing constructor: sOrN stays null.
     */
    public AnimInfo(String type, String size, int angle, int distance, int time) {
        this.anim = SWING;
        this.type = type;
        this.size = size;
        this.angle = angle;
        this.distance = distance;
        this.time = time;
    }

    /**
     * Clock constructor: size stays null and angle and distance stay 0.
     */
    public AnimInfo(String type, String sOrN, int time) {
        this.anim = CLOCK;
        this.type = type;
        this.sOrN = sOrN;
        this.time = time;
    }

    /**
     * 获取AnimInfo的字符串唯一标识
     * @return 标识
     */
    public String getIdStr() {
        // Only the fields of the current anim kind go into the key. For example, size "2x2", angle
        // 10, distance 5 and time 3 give "swing_2x2_10_5_3", and a counter-clockwise clock with
        // time 3 gives "clock_n_3". Any other anim value set through setAnim yields just "_" plus
        // the time, e.g. "_3".
        String str = "";
        if (SWING.equals(anim)) {
            str += "swing_" + size + "_" + angle + "_" + distance;
        } else if (CLOCK.equals(anim)) {
            str += "clock_" + sOrN;
        }
        str += "_" + time;
        return str;
    }

    /**
     * Only the first entry of "animations" is read. With no entries, or an unknown type, the
     * result is null. Missing angle or distance default to 0, and a missing duration or period
     * defaults to 3. Any exception while reading, such as a first entry that is not an object,
     * also gives null.
     */
    public static AnimInfo getAnim(Provider provider, JSONObject elementObj) {
        String type = elementObj.getString("type");
        JSONArray anims = elementObj.getJSONArray("animations");
        AnimInfo info = null;
        JSONObject anim = null;
        String animType = null;
        try {
            if (anims != null && !anims.isEmpty()) {
                anim = anims.getJSONObject(0);
                animType = anim.getString("type");
            }
            if (SWING.equals(animType)) {
                Integer angle = anim.getInteger("angle");
                angle = angle != null ? angle : 0;
                Integer distance = anim.getInteger("distance");
                distance = distance != null ? distance : 0;
                Integer time = anim.getInteger("duration");
                time = time != null ? time : 3;
                info = new AnimInfo(type, provider.getSize(), angle, distance, time);
            }
            if (CLOCK.equals(animType)) {
                // getBooleanValue yields false when the key is absent, so a clock defaults to
                // clockwise "s".
                boolean negative = anim.getBooleanValue("negative");
                Integer time = anim.getInteger("period");
                time = time != null ? time : 3;
                info = new AnimInfo(type, negative ? "n" : "s", time);
            }
        } catch (Exception e) {
            info = null;
        }
        return info;
    }

    public int getAngle() {
        return angle;
    }

    public String getAnim() {
        return anim;
    }

    public int getDistance() {
        return distance;
    }

    public String getSize() {
        return size;
    }

    public int getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

    public String getsOrN() {
        return sOrN;
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

    public void setAnim(String anim) {
        this.anim = anim;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setsOrN(String sOrN) {
        this.sOrN = sOrN;
    }
}
