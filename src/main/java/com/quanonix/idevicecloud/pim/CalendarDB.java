package com.quanonix.idevicecloud.pim;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.text.TextUtils;

import com.quanonix.idevicecloud.common.Field;
import com.quanonix.idevicecloud.common.Item;
import com.quanonix.idevicecloud.common.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Turns iCloud-store events from an iOS calendar database into Item objects keyed by numeric field
 * ids; only events with a start date and a non-empty summary are kept.
 */
public class CalendarDB extends CloudDB {
	private final String TAG = getClass().getSimpleName();
	public List<Item> recordItem = new ArrayList<Item>();
	private int itemCount =0;
	
	public CalendarDB(String sFileName){
		super();
		recordItem.clear();
		sDBFileName = sFileName;
	}

	private String convertiOSDateTime(long iOSTime){
		String ret="";
		long  iOSStartTime=978307200L; // seconds at 00:00 Jan 1, 2001 UTC  Beginning of iOS epoch
		try{
			Date dt = new Date( (iOSTime+iOSStartTime)*1000L);
			// Formats in UTC, as the writer reads it whatever the phone's zone. Example: iOSTime 0
			// gives 978307200 Unix seconds, shown as "20010101 000000".
			SimpleDateFormat sdf = new SimpleDateFormat ("yyyyMMdd HHmmss");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			ret = sdf.format(dt);			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return ret;
			
	}
	private String convertiOStimeToISOtime(long iOSTime){
		String ret="";
		long  iOSStartTime=978307200L; // seconds at 00:00 Jan 1, 2001 UTC  Beginning of iOS epoch
		try{
			Date dt = new Date( (iOSTime+iOSStartTime)*1000L);
			SimpleDateFormat sdfDate = new SimpleDateFormat ("yyyyMMdd");
			SimpleDateFormat sdfTime = new SimpleDateFormat ("HHmmss"); 
			sdfDate.setTimeZone(TimeZone.getTimeZone("UTC"));
			sdfTime.setTimeZone(TimeZone.getTimeZone("UTC"));
		
			// Both formatters use UTC, which the literal Z marks. Example: 86400 gives
			// "20010102T000000Z".
			ret= sdfDate.format(dt) + "T" +  sdfTime.format(dt) + "Z";
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return ret;
	
	}
	
	private boolean buildRecordList(){
		boolean ret= true;
		
		try{
			// LEFT JOINs keep events lacking a location, recurrence or alarm. GROUP BY item.ROWID
			// folds an event's alarm rows into one, group_concat joining their trigger intervals
			// by commas, e.g. "-900,-3600"; other joined columns come from one of the grouped
			// rows.
			String sSql = "SELECT item.summary, loc.title as location, item.description"
				  +", item.start_tz, item.start_date, item.end_date as end, item.has_recurrences, item.all_day, item.availability"
				  +", rec.frequency, rec.interval, rec.count, rec.end_date as rec_end"
				  +", group_concat(ala.trigger_interval,',') AS reminder"
				  +" FROM Calendar cal, Store sto, CalendarItem item"
				  +" LEFT JOIN Location loc ON item.location_id=loc.ROWID"
				  +" LEFT JOIN Recurrence rec ON item.ROWID=rec.owner_id"
				  +" LEFT JOIN Alarm ala ON item.ROWID=ala.owner_id"
				  +" WHERE sto.name ='iCloud'"
				  +" AND cal.store_id=sto.ROWID AND item.calendar_id=cal.ROWID"
				  +" AND item.start_date is not null"
				  +" GROUP BY item.ROWID;";
			Cursor iosCur = mSQLiteDatabase.rawQuery(sSql, null);
			
			if(iosCur.moveToFirst())
			{
				do{
					String  title="";
					Item item = new Item();	
					Field uidField = new Field(); 
					uidField.SetInt(1, 0);
					item.AddField(uidField);
					
					//summary
					int colIndex = iosCur.getColumnIndex("summary");
					if(colIndex!=-1){
						title = iosCur.getString(colIndex);
						uidField = new Field(Integer.valueOf(11), title);			
						item.AddField(uidField);	
					}
					
					// Rows with a null or empty summary are dropped: neither added nor counted.
					if(!TextUtils.isEmpty(title)){
						//location
						colIndex = iosCur.getColumnIndex("location");
						if(colIndex!=-1){
							String location = iosCur.getString(colIndex);
							if(!TextUtils.isEmpty(location)){
								uidField = new Field(Integer.valueOf(13),location);	
								item.AddField(uidField);
							}	
						}
						
						//Description
						colIndex = iosCur.getColumnIndex("description");
						if(colIndex!=-1){
							String description = iosCur.getString(colIndex);
							// Unlike location, description is always emitted, with null becoming
							// an empty string.
							if(description == null)
								description = "";
							uidField = new Field(Integer.valueOf(12),description);
							item.AddField(uidField);
						}
						//availability
						colIndex = iosCur.getColumnIndex("availability");
						if(colIndex!=-1){
							int availability = iosCur.getInt(colIndex);
							uidField = new Field(Integer.valueOf(221),availability+"");
							item.AddField(uidField);
						}
						
						//start tz
						colIndex = iosCur.getColumnIndex("start_tz");
						if(colIndex!=-1){
							String start_tz = iosCur.getString(colIndex);
							if(start_tz != null){
								uidField = new Field(Integer.valueOf(218),start_tz);
								item.AddField(uidField);
							}
						}
						
						//IsAllDay
						colIndex = iosCur.getColumnIndex("all_day");
						if(colIndex!=-1){
							long all_day = iosCur.getLong(colIndex);
							uidField = new Field(Integer.valueOf(205),all_day+"");
							item.AddField(uidField);
						}
				
						//start_date
						colIndex = iosCur.getColumnIndex("start_date");
						if(colIndex!=-1){
							long start_date = iosCur.getLong(colIndex);
							// Values of 0 or below count as missing, so no date field is added for
							// them.
							if(start_date >0){
								String startDate = convertiOSDateTime(start_date);
								uidField = new Field(Integer.valueOf(101),startDate);
								item.AddField(uidField);
							}
						}
						
						//end_date
						colIndex = iosCur.getColumnIndex("end");
						if(colIndex!=-1){
							long end_date = iosCur.getLong(colIndex);
							if(end_date >0){
								String endDate = convertiOSDateTime(end_date);
								uidField = new Field(Integer.valueOf(102),endDate);
								item.AddField(uidField);
							}
						}
						
						//Recurrence
						boolean error = false;
						colIndex = iosCur.getColumnIndex("has_recurrences");
						if(colIndex!=-1){
							int hasRec = iosCur.getInt(colIndex);
							// Recurrence columns are read only when has_recurrences is at least 1.
							if(hasRec >=1){
								colIndex = iosCur.getColumnIndex("frequency");
								if(colIndex!=-1){
									int freq = iosCur.getInt(colIndex);
									/*RRULE*/
									uidField = new Field(Integer.valueOf(211),(freq+0)+"");

									//inner rule INTERVAL
									colIndex = iosCur.getColumnIndex("interval");
									if(colIndex!=-1){
										int interval = iosCur.getInt(colIndex);
										// INTERVAL becomes a property of the RRULE field and is
										// skipped when there is no frequency column.
										uidField.AddProperty(new Field(Integer.valueOf(213),interval+ ""));
									}
									item.AddField(uidField);
								}
									
								//count
								colIndex = iosCur.getColumnIndex("count");
								if(colIndex!=-1){
									int count = iosCur.getInt(colIndex);
									uidField = new Field(Integer.valueOf(208),count+"");
									item.AddField(uidField);
								}
									
								//rec end_date
								colIndex = iosCur.getColumnIndex("rec_end");
								if(colIndex!=-1){
									long end_date = iosCur.getLong(colIndex);
									if(end_date >0){
										// The recurrence end uses the ISO form, while event start
										// and end use "yyyyMMdd HHmmss".
										String endDate = convertiOStimeToISOtime(end_date);
										uidField = new Field(Integer.valueOf(104),endDate);
										item.AddField(uidField);
									}
								}	
							}
						}
								
						if(error){
							uidField = new Field(Integer.valueOf(211),"0");/*RRULE*/
							item.AddField(uidField);
						}
							
								
						/*get Reminder*/
						colIndex = iosCur.getColumnIndex("reminder");
						// With no alarms group_concat yields NULL, so no reminder field is added.
						if(colIndex!=-1 && !iosCur.isNull(colIndex)){
							String triggerInterval = iosCur.getString(colIndex);
							if(triggerInterval !=null){
								uidField = new Field(Integer.valueOf(105),triggerInterval);
								item.AddField(uidField);	
							}
						}
	
						// itemCount rises only alongside recordItem.add, so GetCount matches the
						// records collected.
						itemCount++;
						Logger.d(TAG, "buildRecordList, item= " + item.toString());
						recordItem.add(item);
					}//title 
						
				}while(iosCur.moveToNext());
			}
			iosCur.close();
		}catch(SQLiteDatabaseCorruptException ex){
			ex.printStackTrace();
			throw ex;
		}catch(Exception e){
			e.printStackTrace();
			ret=false;
		}
		return ret;
	
	}

	@Override
	public boolean Init() {
		boolean b = false;
		if(OpenDataBase(sDBFileName)){
			try {
		        b = buildRecordList();
	        }
	        catch ( SQLiteDatabaseCorruptException ex ) {
	        	UnInit();
	            throw ex;
	        }  
	        
		}
		
		return b;
	}
	@Override
	public void UnInit() {
		// recordItem is null after this, so read it first; a later Init cannot collect records
		// into it.
		recordItem = null;
		super.UnInit();
	}
	@Override
	public String ReadItem() {
		return "";
	}
	

	@Override
	public int GetCount() {
		return itemCount;
	}

}
