/*
 * Reads the alarms of an iOS clock plist into AlarmSetting objects and writes each one into the
 * phone's alarm clock. parseAlarmFromPList fills one object per entry of the "Alarms" array and
 * gives defaults to the optional keys. addAlarmSettingToDevice turns a single setting into JSON
 * text, stores it as field 10000 of an Item and passes that Item to G2AlarmClock.addnewItem with
 * bLast set, so each alarm goes in on its own call.
 */
package com.quanonix.idevicecloud.androidpim;

import android.content.Context;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.quanonix.idevicecloud.common.Item;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * One alarm of an iOS backup (com.apple.mobiletimer.plist), written through G2AlarmClock.
 */
public class AlarmSetting {
    /**
     * Hour and minute are copied as the plist stores them; this class does no range check.
     */
    public int hour;
    public int minute;
    /** Repeat days as a bit mask, Monday = 1 to Sunday = 64; 0 rings once. */
    public int daysOfWeek;
    public boolean enabled;
    public String title;

    /** Reads the "Alarms" of the plist; throws when the file is not such a plist. */
    public static ArrayList<AlarmSetting> parseAlarmFromPList(String path) throws Exception {
        ArrayList<AlarmSetting> list = new ArrayList<AlarmSetting>();
        NSDictionary root = (NSDictionary) PropertyListParser.parse(new File(path));
        NSArray alarms = (NSArray) root.objectForKey("Alarms");
        if (alarms == null) {
            return list;
        }
        for (NSObject object : alarms.getArray()) {
            NSDictionary alarm = (NSDictionary) object;
            AlarmSetting setting = new AlarmSetting();
            // Hour and minute have no default: an entry that lacks either makes intValue throw, so
            // the whole call fails and no list is returned.
            setting.hour = ((NSNumber) alarm.objectForKey("hour")).intValue();
            setting.minute = ((NSNumber) alarm.objectForKey("minute")).intValue();
            NSObject days = alarm.objectForKey("daySetting");
            // A missing daySetting gives 0, an alarm that rings once.
            setting.daysOfWeek = days == null ? 0 : ((NSNumber) days).intValue();
            NSObject enabled = alarm.objectForKey("enabled");
            // A missing "enabled" key counts as enabled, so only an explicit false turns an alarm
            // off.
            setting.enabled = enabled == null || ((NSNumber) enabled).boolValue();
            NSObject title = alarm.objectForKey("title");
            // A missing title becomes "" so the "message" value written later is never null.
            setting.title = title == null ? "" : title.toJavaObject().toString();
            list.add(setting);
        }
        return list;
    }

    /** Writes the alarm into the phone's alarm clock; false when it is not written. */
    public static boolean addAlarmSettingToDevice(Context context, AlarmSetting setting) {
        try {
            JSONObject json = new JSONObject();
            // Every value is stored as text: 7:05 every Monday gives hour "7", minutes "5" and
            // daysofweek "1".
            json.put("hour", String.valueOf(setting.hour));
            json.put("minutes", String.valueOf(setting.minute));
            json.put("daysofweek", String.valueOf(setting.daysOfWeek));
            json.put("enabled", setting.enabled ? "1" : "0");
            json.put("message", setting.title);
            Item item = new Item();
            item.AddFieldString(10000, json.toString());
            // Only a return of 0 from addnewItem counts as written; any exception, from the JSON
            // or from the writer, also ends in false.
            return new G2AlarmClock(context).addnewItem(item, true) == 0;
        } catch (Exception e) {
            return false;
        }
    }
}
