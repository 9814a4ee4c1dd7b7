/*
 * Builds one calendar event from a JSON object, inserts it into the Android calendar provider,
 * then inserts one reminder per usable alarm under the new event's id. The target calendar id
 * lives in ncal_id, which SetAccount refreshes through GetCalendarID. SetAccount therefore has to
 * run before addnewItem, or events go to calendar 1. Each URI the provider returns is appended to
 * WrittenUri. The count, delete-all and Item-based add overrides return 0 without touching the
 * provider.
 */
package com.quanonix.idevicecloud.androidpim;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.Time;

import com.quanonix.idevicecloud.Utility;
import com.quanonix.idevicecloud.common.Item;
import com.quanonix.idevicecloud.common.Logger;
import com.quanonix.idevicecloud.common.RetCode;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public  class  G2CalendarWS extends CPim{

	private static final  String TAG="G2CalendarWS";

	/**
	 * Written as calendar_id on every event; it stays 1 unless GetCalendarID finds a selected
	 * calendar matching the account.
	 */
	private int ncal_id = 1;

	public G2CalendarWS(Context context) {
		super(context);
	}
	
	/**
	 * Returns the object already held in m_pim, cast to this class. It creates a new instance from
	 * the given context only when m_pim is null; otherwise the context argument is not used.
	 */
	public G2CalendarWS getInstance(Context context) {
		if (m_pim != null) {
			return (G2CalendarWS) m_pim;
		} else {
			m_pim = new G2CalendarWS(context);
			return (G2CalendarWS) m_pim;
		}
	}
	
	@Override
	public int getCounts() {
		return 0;
	}

	@Override
	public int DeleteAll() {
		return 0;
	}
	
	@Override
	public int addnewItem(Item objItem, boolean bLast){
		return 0;
		
	}
	
	/**
	 * Returns 0 on success, DERR_WRITEDATA when the event or a reminder insert fails, and 1 on any
	 * exception. Only the first element of "Event" and of "Recurrence" is read.
	 */
	public int addnewItem(JSONObject jObject){
		// Stays 0 unless an insert returns null or an exception reaches the outer catch.
		int nRet = 0;
		try {
			ContentValues values = new ContentValues();				
			values.clear();
			boolean bHasAlarm = false;
			if(jObject.has("Event")){
				JSONArray jArrEvent = jObject.getJSONArray("Event");
				if(jArrEvent != null && jArrEvent.length() > 0){
					JSONObject jObjSub = jArrEvent.getJSONObject(0);
					if(jObjSub.has("title"))
						values.put("title", Utility.preventNull(jObjSub.getString("title")));
					if(jObjSub.has("location"))
						values.put("eventLocation", 
								Utility.preventNull(jObjSub.getString("location")));
					if(jObjSub.has("description"))
						values.put("description", 
								Utility.preventNull(jObjSub.getString("description")));
					// Start, end and zone are written only when all three keys are present; an
					// empty tz falls back to the device's default zone ID.
					if(jObjSub.has("tz") && jObjSub.has("startDate") && jObjSub.has("endDate")){
						String sTimeZone = jObjSub.getString("tz");
						if(TextUtils.isEmpty(sTimeZone))
							sTimeZone= TimeZone.getDefault().getID();
						JSONArray jArrEventdt = jObjSub.getJSONArray("startDate");
						JSONArray jArrEventdtend = jObjSub.getJSONArray("endDate");
						
					    java.util.Calendar cal = java.util.Calendar.getInstance(TimeZone.getTimeZone(sTimeZone));
					    // clear() also zeroes milliseconds, so the computed instant is exact to
					    // the minute; it is cleared again before the end date is set.
					    cal.clear();
					    // Array elements 1 to 5 are year, 1-based month, day, hour and minute, and
					    // element 0 is ignored; for example a month of 3 becomes Calendar index 2.
					    cal.set(jArrEventdt.getInt(1), jArrEventdt.getInt(2) - 1, jArrEventdt.getInt(3), jArrEventdt.getInt(4), jArrEventdt.getInt(5), 0);
						values.put("dtstart", cal.getTimeInMillis());
						cal.clear();
						
					    cal.set(jArrEventdtend.getInt(1), jArrEventdtend.getInt(2) - 1, jArrEventdtend.getInt(3), jArrEventdtend.getInt(4), jArrEventdtend.getInt(5), 0);
						values.put("dtend", cal.getTimeInMillis());
						values.put("eventTimezone",sTimeZone);
					}
					if(jObjSub.has("allDay")){//json bool
						boolean bAllday = jObjSub.getBoolean("allDay");
						if(bAllday)
							values.put("allDay", 1);
						else
							values.put("allDay", 0);
					}
					values.put("calendar_id", ncal_id); 
					values.put("hasExtendedProperties", 0);
				}
			}
			
			// The flag is recorded before the insert, because reminders can only be added once the
			// event id is known.
			if(jObject.has("Alarm") && jObject.getJSONArray("Alarm").length() > 0){
				bHasAlarm = true;
				values.put("hasAlarm", 1);
			}
			

			// Builds the RRULE text in a fixed order, each part ending in ";". For example, freq
			// "weekly", interval 2 and weekDays ["MO","WE"] give
			// "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;".
			if(jObject.has("Recurrence") && jObject.getJSONArray("Recurrence").length() > 0){
				JSONObject jObjSub = jObject.getJSONArray("Recurrence").getJSONObject(0);
				String rrule = "";
				if(jObjSub.has("weekStart") && !TextUtils.isEmpty(jObjSub.getString("weekStart")))
					rrule+="WKST="+jObjSub.getString("weekStart").toUpperCase()+";";
				if(jObjSub.has("freq") && !TextUtils.isEmpty(jObjSub.getString("freq")))
					rrule+=("FREQ="+jObjSub.getString("freq").toUpperCase())+";";
				// A value that is not an int is dropped silently, and the remaining parts are
				// still built.
				if(jObjSub.has("count")){
					try {
						rrule+=("COUNT="+jObjSub.getInt("count"))+";";
					} catch (Exception e) {}
				}


				if(jObjSub.has("interval")){
					try {
						rrule+=("INTERVAL="+jObjSub.getInt("interval"))+";";
					} catch (Exception e) {}
				}

				// The byDay integers are joined with commas and emitted as BYMONTHDAY, so [1,15]
				// gives "BYMONTHDAY=1,15;".
				if(jObjSub.has("byDay")){
					try {
						JSONArray array = jObjSub.getJSONArray("byDay");
						if(array!= null && array.length()>0){
							String byDay="";
							byDay+=String.valueOf(array.getInt(0));
							for(int i = 1; i< array.length(); i++){
								byDay+=","+String.valueOf(array.getInt(i));
							}
							rrule+=("BYMONTHDAY="+byDay)+";";
						}
					} catch (Exception e) {}
				}

				if(jObjSub.has("byMonth")){
					try {
						JSONArray array = jObjSub.getJSONArray("byMonth");
						if(array!= null && array.length()>0){
							String byMonth="";
							byMonth+=String.valueOf(array.getInt(0));
							for(int i = 1; i< array.length(); i++){
								byMonth+=","+String.valueOf(array.getInt(i));
							}
							rrule+=("BYMONTH="+byMonth)+";";
						}
					} catch (Exception e) {}
				}
				
				// Elements 1 to 5 are passed to Time.set in reverse order (minute down to year),
				// with seconds set to 0 and the month made 0-based.
				if(jObjSub.has("until")){
					try {
						JSONArray array = jObjSub.getJSONArray("until");
						Time time = new Time();
						// new Time() uses the device's default zone, and format2445 renders the
						// result in compact iCalendar date-time form.
						time.set(0, array.getInt(5), array.getInt(4), array.getInt(3), array.getInt(2) - 1, array.getInt(1));
						rrule+=("UNTIL="+time.format2445())+";";
					} catch (Exception e) {}
				}
				
			
				
				if(jObjSub.has("weekDays")){
					try {
						JSONArray array = jObjSub.getJSONArray("weekDays");
						if(array!= null && array.length()>0){
							String weekdays="";
							// The prefix goes only before the first weekday. "last" gives -1, and
							// anything else contributes its first character, so frequencyDays
							// "2nd" with ["MO","FR"] gives "BYDAY=2MO,FR;".
							if(jObjSub.has("frequencyDays")){
								String sFreDays = Utility.preventNull(jObjSub.getString("frequencyDays"));
								if(!TextUtils.isEmpty(sFreDays)){
									if(sFreDays.equalsIgnoreCase("last")){
										weekdays+="-1";
									}else{
										weekdays+=sFreDays.substring(0, 1);
									}
								}
								
							}
							Logger.i(TAG, "1 weekDays="+weekdays);
							weekdays+=array.getString(0);
							Logger.i(TAG, "2 weekDays="+weekdays);
							for(int i = 1; i< array.length(); i++){
								weekdays+=","+array.getString(i);
							}
							rrule+=("BYDAY="+weekdays)+";";
						}
					} catch (Exception e) {}
				}


				// The rrule column is set only when at least one part was produced.
				if(rrule!=null && !TextUtils.isEmpty(rrule))
					values.put("rrule", rrule);
			}
			// The insert runs even when no Event entry was present, and in that case values lacks
			// calendar_id.
			Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
			Logger.i(TAG, "addnewItem values="+values.toString());
			if(uri != null){
				Logger.d(TAG, "eventUri="+uri.toString());
				WrittenUri.add(uri);
				//add reminder
				if( bHasAlarm ){
					// The same ContentValues is reused for every reminder: event_id comes from the
					// new event URI's last segment, and only minutes is overwritten per alarm.
					JSONArray jAlarm = jObject.getJSONArray("Alarm");
					values.clear();
					values.put("event_id", uri.getLastPathSegment());
					for(int i=0;i < jAlarm.length(); i++){
						JSONObject jObjSub = jAlarm.getJSONObject(i);
						// Alarms without a measurement object are skipped.
						if( jObjSub.has("measurement")){							
							JSONObject jmeasure = jObjSub.getJSONObject("measurement");
							long minutesPrior = 0;
							// Minutes are counted only for alarms set before the event; otherwise
							// the reminder uses 0. For example, 1 day and 2 hours gives 1440 + 120
							// = 1560.
							if (((jmeasure).getBoolean("before"))) {
								minutesPrior = jmeasure.getInt("weeks") * 7 * 24 * 60 + jmeasure.getInt("days") * 24 * 60
										+ jmeasure.getInt("hours") * 60 + jmeasure.getInt("minutes");
							}
							// Capped at one week, so 2 weeks (20160) becomes 10080.
							if ( minutesPrior > 7 * 24 * 60)
								minutesPrior = 10080;
							// a value of -1 means the alarm is skipped
							if(minutesPrior==-1)
								continue;
							values.put("minutes", minutesPrior);
							Uri reminderUri = cr.insert(CalendarContract.Reminders.CONTENT_URI, values);
							Logger.i(TAG, values.toString());
							if(reminderUri != null){
								WrittenUri.add(reminderUri);
							}else{
								Logger.w(TAG, "INSERT Event  Reminder failed ,Event id :"+uri.getLastPathSegment());
								// A failed reminder marks the result but does not stop the
								// remaining alarms.
								nRet = RetCode.PIMError.DERR_WRITEDATA; 
							}
							
						}
					}
					
				}
				
			}else{
				Logger.e(TAG, "INSERT EVENT FAILED!");
				nRet = RetCode.PIMError.DERR_WRITEDATA; 
			}
		} catch (Exception e) {
			Logger.e(TAG, "addnewItem Exception"+e.getMessage());
			e.printStackTrace();
			// The event and any reminders inserted before the exception remain, and their URIs are
			// still in WrittenUri.
			nRet = 1;
		}
		
		return nRet;
	}

	/**
	 * The calendar id is looked up right after the account fields are set, because GetCalendarID
	 * compares against them.
	 */
	@Override
	public void SetAccount(String AccountType,String AccountName) {
		super.SetAccount(AccountType,AccountName);
		GetCalendarID();
	}
	
	/**
	 * Scans the selected calendars and takes the _id of the first row whose sync account type and
	 * name match the current account. If nothing matches, or no rows come back, ncal_id keeps its
	 * previous value.
	 */
	private void GetCalendarID(){
	    String[] projection = new String[]{"_id",
				"_sync_account",
				"_sync_account_type"
				};
	    
		String selection = "selected=1";
	    
	    try{

	    	Cursor managedCursor = cr.query(CalendarContract.Calendars.CONTENT_URI, projection, selection, null, null);
	    	if (managedCursor != null && managedCursor.moveToFirst()) {
	    		Logger.i(TAG, "Listing Selected Calendars Only");
	    	      
	    	      do {
	    	        String calsyncaccount; 
	    	        String calsyncaccounttype;
	    	        String calId;
	    	        
                    int col = managedCursor.getColumnIndex("_sync_account");
                    calsyncaccount = managedCursor.getString(col);
                    col = managedCursor.getColumnIndex("_sync_account_type");
                    calsyncaccounttype = managedCursor.getString(col);
                    col = managedCursor.getColumnIndex("_id");
                    calId = managedCursor.getString(col);
	    	        
	    	        if (Utility.stringEquals(sAccountType,calsyncaccounttype)
	    	        		&& Utility.stringEquals(sAccountName,calsyncaccount)){
	    	        	ncal_id = Integer.parseInt(calId);
	    	        	break;
	    	        }
	    	        
	    	      } while (managedCursor.moveToNext());              
	    	}
	    	else {
	    		Logger.i(TAG, "No Calendars");
	    	}
	    	if (managedCursor != null)
	    		managedCursor.close();

	    }catch (IllegalArgumentException e){
	    	e.printStackTrace();        
	    }
	}
}
