package com.quanonix.idevicecloud.androidpim;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.Time;
import android.util.Log;

import com.quanonix.idevicecloud.Utility;
import com.quanonix.idevicecloud.common.Field;
import com.quanonix.idevicecloud.common.Item;
import com.quanonix.idevicecloud.common.RetCode;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Holds the probe results computed once in the constructor; the inner ReadTask reads them
 * directly, so they are set before any InitRead.
 */
public class G2Task extends CPim {
	public static final String LOGTAG = "G2Task";

	/**
	 * Tables of the com.htc.task.dm content provider; every read and write in this class goes
	 * through these URIs.
	 */
	public static final Uri URI_Account = Uri.parse("content://com.htc.task.dm/Account");
	public static final Uri URI_TaskAlert = Uri.parse("content://com.htc.task.dm/TaskAlert");
	public static final Uri URI_TaskList = Uri.parse("content://com.htc.task.dm/TaskList");
	public static final Uri URI_TaskSource = Uri.parse("content://com.htc.task.dm/TaskSource");
	public static final Uri URI_TodoTask = Uri.parse("content://com.htc.task.dm/TodoTask");
	public static final Uri URI_Place = Uri.parse("content://com.htc.task.dm/Place");
	public static final Uri URI_Attendee = Uri.parse("content://com.htc.task.dm/Attendee");

	/**
	 * Filled by GetDefAccountID with one id at most, the first com.htc.task account;
	 * getPhoneMemCounts builds its AccountId filter from it.
	 */
	private ArrayList<Integer> accountIDList = new ArrayList<Integer>();
	/**
	 * -1 means no account is known; SetAccount resets it and may create an account row.
	 */
	private int defAccountID = -1;
	private int defTasklistID = -1;

	/**
	 * A version is recognised only from the Place table's exact column list in GetDBVersion;
	 * DBVERSION_0 means unrecognised and makes Initialize fail.
	 */
	private static final int DBVERSION_0		= 0;
	private static final int DBVERSION_3		= 3;
	private static final int DBVERSION_6		= 6;

	private int taskDBVersion = DBVERSION_0;
	/**
	 * supportPeople decides whether attendees are read; the two sup flags decide whether optional
	 * columns appear in writes and in ReadTask's projections. All are set once by Initialize.
	 */
	private boolean supportPeople = false;
	private boolean supDueTimeSet = false;
	private boolean supReminderSetAndTime = false;

	/**
	 * False makes addnewItem return 1 and the two count methods return 0; DeleteAll and the read
	 * methods do not check it.
	 */
	private boolean bInitialized = false;

	public G2Task(Context context) {
		super(context);
		sAccountType = "com.htc.task";
		sAccountName = "My task";

		// Initialize queries the provider through cr at once, so cr must be usable by this point.
		bInitialized = Initialize();
		if (!bInitialized) Log.i(LOGTAG, "fail in intializing object of G2Task");
	}

	@Override
	public int DeleteAll() {
		try {
			if(cr != null)
				cr.delete(URI_TodoTask, null, null);
		} catch (Exception e) {
			return 1;
		}

		Log.i(LOGTAG, "delete all task records");

		return 0;
	}

	/**
	 * Returns 0 on success; 1 when not initialized, for null input, a failed transform or an
	 * exception; DERR_DATATYPE from the transform; DERR_WRITEDATA from the write steps.
	 */
	@Override
	public int addnewItem(Item objItem, boolean bLast) {
		int ret = 1;

		if (!bInitialized) return ret;

		if(objItem == null) return ret;

		try {
			ContentValues cvTask = new ContentValues();
			ContentValues cvAlert = new ContentValues();
			ContentValues cvPlace = new ContentValues();
			// An item carrying field 5500 is taken as a JSON task string in that field's first
			// entry; otherwise the item's generic fields are mapped.
			ArrayList<Field> fields = objItem.getFields(5500);
			if(fields == null) {
				// input a non-htc task item
				ret = TransformGeneralTask(objItem, cvTask, cvAlert);
			} else {
				// input a htc task content
				ret = TransformHtcTodoTask(fields.get(0).m_strBuffer, cvTask, cvAlert, cvPlace);
			}
			if (ret == 0 && cvTask.size() > 0) {
				int completed = 0;
				// Complete is read before the inserts because it decides below whether the alert
				// row is updated or inserted; getAsInteger also parses a string value such as "1".
				if(cvTask.containsKey("Complete")) {
					completed = cvTask.getAsInteger("Complete");
				}
				// Place values come only from the JSON path with DBVERSION_6; the place row is
				// written first so its _id can be stored in the task as PlaceId.
				if (cvPlace.size() > 0) {
					String poi = cvPlace.getAsString("POI");
					// CorrectPOI makes the name distinct from existing POI values, e.g. an
					// existing "Home" turns "Home" into "Home1".
					String newPoi = CorrectPOI(poi);
					if (newPoi == null || newPoi.isEmpty()) {
						Log.i(LOGTAG, "Null or Empty value is not permitted for POI.");
						return RetCode.PIMError.DERR_WRITEDATA;
					}
					if (!Utility.stringEquals(newPoi, poi)) {
						cvPlace.remove("POI");
						cvPlace.put("POI", newPoi);
						Log.i(LOGTAG, "corrected POI is " + newPoi);
					}
					Uri uriPlace = cr.insert(URI_Place, cvPlace);
					if (uriPlace == null) {
						Log.i(LOGTAG, "fail in inserting place entry ");
						return RetCode.PIMError.DERR_WRITEDATA;
					}

					// The insert returns a URI rather than the id, so the new row is queried back
					// to read its _id.
					Cursor curPlace = cr.query(uriPlace, new String[] { "_id" }, null, null, null);
					if (curPlace == null || !curPlace.moveToFirst()) {
						Log.i(LOGTAG, "fail in querying the _id of the place which has just been inserted ");
						if (curPlace != null) curPlace.close();
						return RetCode.PIMError.DERR_WRITEDATA;
					}
					cvTask.put("PlaceId", curPlace.getInt(0));
					curPlace.close();
				}
				Uri uriTask = cr.insert(URI_TodoTask, cvTask);
				if(uriTask == null) {
					Log.i(LOGTAG, "fail in inserting task entry ");
					ret = RetCode.PIMError.DERR_WRITEDATA;
				} else {
					// The task is recorded as written before the alert step, so it stays listed
					// even if the alert step then returns DERR_WRITEDATA.
					WrittenUri.add(uriTask);
					if (cvAlert.size() > 0) {
						// Queried back like the place to get the numeric _id that keys the alert
						// row.
						Cursor cur = cr.query(uriTask, new String[] { "_id" }, null, null, null);
						if (cur == null || !cur.moveToFirst()) {
							Log.i(LOGTAG, "fail in querying the _id of the task which has just been inserted ");
							if (cur != null) cur.close();
							return RetCode.PIMError.DERR_WRITEDATA;
						}
						int taskID = cur.getInt(0);
						cur.close();

						int updatedrows;
						// An incomplete task updates an alert row keyed by task_Id, so such a row
						// must already exist after the task insert. A completed task gets a new
						// alert row. Either way fewer than one affected row returns DERR_WRITEDATA.
						if(completed == 0) {
							updatedrows = cr.update(URI_TaskAlert,
									cvAlert,
									"task_Id"+ "=" + taskID, null);
						} else {
							// The inserted alert carries task_Id so ReadTaskAlert can find it by
							// that column.
							cvAlert.put("task_Id", taskID);
							Uri uriAlert = cr.insert(URI_TaskAlert, cvAlert);
							if(uriAlert == null) {
								Log.i(LOGTAG, "fail in inserting alert entry ");
								return RetCode.PIMError.DERR_WRITEDATA;
							} else {
								// A successful insert counts as one row so the shared check below
								// passes.
								updatedrows = 1;
							}
						}
						if (updatedrows < 1) {
							Log.i(LOGTAG, "fail in updating the alert record of the task which has just been inserted ");
							return RetCode.PIMError.DERR_WRITEDATA;
						}
					}
					ret = 0;
				}
			}
		} catch (Exception e) {
			Log.e(LOGTAG, "addnewItem Exception."+e.getMessage(),e.getCause());
			e.printStackTrace();
			ret = 1;
		}

		return ret;
	}

	@Override
	public int getCounts(){
		int count = 0;

		if (!bInitialized) return count;

        Cursor cur = cr.query(URI_TodoTask, null, "IsDeleted = 0 ", null, null);
        try {
            if (cur != null) {
                count = cur.getCount();
            }
        } catch (Exception e) {
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        Log.i("[task query]",String.format("the total count of task: %d", count));

		return count;
	}

	@Override
	public int getPhoneMemCounts(){
		int count = 0;

		if (!bInitialized) return count;

		// Builds an OR of AccountId terms; after a successful Initialize the list holds one id, so
		// id 3 gives the selection "(AccountId=3) and IsDeleted = 0".
		String strAccountID = "";
		for (int id: accountIDList) {
			String singleID = "AccountId=" + id;
			if (strAccountID.length() > 0) strAccountID += " or ";
			strAccountID += singleID;
		}

        Cursor cur = cr.query(URI_TodoTask, null, "("+ strAccountID +") and IsDeleted = 0", null, null);
        try {
            if (cur != null) {
                count = cur.getCount();
            }
        } catch (Exception e) {
			Log.e(LOGTAG, "getPhoneMemCounts Exception."+e.getMessage(),e.getCause());
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        Log.i("[task query]",String.format("the count of task in phone memory: %d", count));

		return count;
	}

	/**
	 * Resolves the account named by the superclass fields into defAccountID, creating an Account
	 * row if none matches, then finds or creates that account's first task list. Either id stays
	 * -1 when lookups and inserts fail, and exceptions are only printed. accountIDList and
	 * bInitialized are left unchanged.
	 */
	@Override
	public void SetAccount(String sType, String sName) {
		super.SetAccount(sType, sName);

		defAccountID	= -1;
		defTasklistID	= -1;

		String where = "";
		String[] whereArgs;

		// For the built-in type any account of that type matches and the name is ignored; for
		// other types both name and type must match.
		if(sAccountType.compareToIgnoreCase("com.htc.task")==0) {
			where = "accountType=?";
			whereArgs = new String[] { sAccountType };
		} else {
			where = "accountName=? and accountType=?";
			whereArgs = new String[] { String.valueOf(sAccountName), sAccountType };
		}

		try {
			Cursor cur = cr.query(URI_Account, new String[] {"_id"}, where, whereArgs, null);
			if (cur != null && cur.moveToFirst()) {
				defAccountID = cur.getInt(0);
			} else {
				// The new account points at the TaskSource row of the same type, or at source 1
				// when none is found.
				Cursor cur2 = cr.query(URI_TaskSource, new String[] {"_id"}, "AccountType=?", new String[] { sAccountType }, null);
				int tasksourceID = 1;
				if (cur2 != null && cur2.moveToFirst()) tasksourceID = cur2.getInt(0);
				if (cur2 != null) cur2.close();

				ContentValues cv = new ContentValues();
				cv.put("accountName", sAccountName);
				cv.put("accountType", sAccountType);
				cv.put("TaskSourceName", sAccountName);
				cv.put("TaskSourceId", tasksourceID);

				Uri uriAccount = cr.insert(URI_Account, cv);
				if (uriAccount != null) {
					Cursor cur3 = cr.query(uriAccount, new String[] {"_id"}, null, null, null);
					if (cur3 != null && cur3.moveToFirst()) {
						defAccountID = cur3.getInt(0);
					}
					if (cur3 != null) cur3.close();
				}
			}
			if (cur != null) cur.close();

			if (defAccountID != -1){
				// GetDefTaskListID searches by the defAccountID just resolved; a new list named
				// "List 1" is inserted only if the account has none.
				GetDefTaskListID();
				if (defTasklistID == -1) {
					ContentValues cv = new ContentValues();
					cv.put("AccountId", defAccountID);
					cv.put("ListName", "List 1");

					Uri uriTaskList = cr.insert(URI_TaskList, cv);
					if (uriTaskList != null) {
						Cursor cur4 = cr.query(uriTaskList, new String[] {"_id"}, null, null, null);
						if (cur4 != null && cur4.moveToFirst()) {
							defTasklistID = cur4.getInt(0);
						}
						if (cur4 != null) cur4.close();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the probes in order: version, Attendee table, optional columns, then account and list.
	 * Because && stops at the first false term, GetDefTaskListID runs only when an account was
	 * found, and it filters by the defAccountID that call just set. An unknown Place layout fails
	 * initialization even when account and list exist.
	 */
	private boolean Initialize() {
		boolean bSucceed = false;

		taskDBVersion = GetDBVersion();

		supportPeople = DoesThisTableExist(URI_Attendee);

		supDueTimeSet = IsThisFieldSupported(URI_TodoTask, "DueTimeSet");

		supReminderSetAndTime = IsThisFieldSupported(URI_TaskAlert, "reminderSet")
								&& IsThisFieldSupported(URI_TaskAlert, "reminderTime");

		bSucceed = (GetDefAccountID() == 0)
					&& (GetDefTaskListID() == 0)
					&& (taskDBVersion != DBVERSION_0);

		return bSucceed;
	}

	/**
	 * Takes the first com.htc.task account in the provider's row order as the default; returns 0
	 * when one exists, else 1 with defAccountID at -1.
	 */
	private int GetDefAccountID() {
		int ret = 1;

		accountIDList.clear();
		defAccountID = -1;

		Cursor taskaccount = cr.query(URI_Account, new String[] { "accountName", "_id" },
									 "accountType=\"com.htc.task\"", null, null);
		try {
			if (taskaccount != null) {
				if (taskaccount.moveToFirst() ) {
					defAccountID = taskaccount.getInt(1);
					accountIDList.add(Integer.valueOf(defAccountID));

					ret = 0;
				}
			}
		} catch (Exception e) {
			Log.e(LOGTAG, "GetDefAccountID Exception."+e.getMessage(),e.getCause());
			e.printStackTrace();
		} finally {
			if (taskaccount != null) {
				taskaccount.close();
			}
		}

		Log.i(LOGTAG, "accountID = " + String.valueOf(defAccountID) + " & ret = " + String.valueOf(ret));
		return ret;
	}

	/**
	 * Stores the first TaskList row for defAccountID; on no match it returns 1 and leaves
	 * defTasklistID unchanged, so a caller that needs to detect a miss resets it first, as
	 * SetAccount does.
	 */
	private int GetDefTaskListID() {
		int ret = 1;

		Cursor tasklist = cr.query(URI_TaskList, new String[] { "_id" },
								  "AccountId=" + defAccountID, null, null);
		try {
			if (tasklist != null) {
				if (tasklist.moveToFirst() ) {
					defTasklistID = tasklist.getInt(0);

					ret = 0;
				}
			}
		} catch (Exception e) {
			Log.e(LOGTAG, "GetDefTaskListID Exception."+e.getMessage(),e.getCause());
			e.printStackTrace();
		} finally {
			if (tasklist != null) {
				tasklist.close();
			}
		}

		Log.i(LOGTAG, "tasklistID = " + String.valueOf(defTasklistID) + " & ret = " + String.valueOf(ret));
		return ret;
	}

	/**
	 * Concatenates the column names, each followed by ", ", and compares the whole string ignoring
	 * case, so extra, missing or reordered columns yield DBVERSION_0.
	 */
	private int GetDBVersion() {
		int dbVer = DBVERSION_0;
		String columnNames = "";

		Cursor cur = cr.query(URI_Place, null, null, null, null);
		try {
			if (cur != null) {
				for (int i = 0; i < cur.getColumnCount(); i++) {
					String strColumn = cur.getColumnName(i) + ", ";
					columnNames += strColumn;
				}

				// the column set of table 'Place' tells the database version
				if ("POI, _id, last_update, ".equalsIgnoreCase(columnNames)) {
					dbVer = DBVERSION_3;
				} else if ("Address, Latitude, Longitude, POI, _id, last_update, ".equalsIgnoreCase(columnNames)) {
					dbVer = DBVERSION_6;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}

		Log.i(LOGTAG, "The list of column names of tabel 'Place' :" + columnNames);

		return dbVer;
	}

	/**
	 * A table counts as present when the query returns a cursor at all, empty or not.
	 */
	private boolean DoesThisTableExist(Uri tableURI) {
		boolean isExist = false;

		Cursor cur = cr.query(tableURI, null, null, null, null);
		if (cur != null) {
			isExist = true;
		}

		if (cur != null) {
			cur.close();
		}

		return isExist;
	}

	/**
	 * Projects only the named column, so a non-null cursor is taken to mean the column exists.
	 */
	private boolean IsThisFieldSupported(Uri tableURI, String fieldName) {
		boolean isExist = false;

		String[] columns = new String[] {fieldName};
		Cursor cur = cr.query(tableURI, columns, null, null, null);
		if (cur != null) {
			isExist = true;
		}

		if (cur != null) {
			cur.close();
		}

		return isExist;
	}

	/**
	 * Maps an Item's fields into task and alert values, using only the first entry of each field
	 * id. Returns 0, DERR_DATATYPE for calendar events, DERR_WRITEDATA for an empty field list, or
	 * 1 on any exception.
	 */
	private int TransformGeneralTask(Item item, ContentValues cvTask, ContentValues cvAlert) {
		int ret = 1;

		// Calendar events are refused with DERR_DATATYPE.
		boolean bEvent = G2Calendar.IsEvent(item);
		if (bEvent) {
			ret = RetCode.PIMError.DERR_DATATYPE;
			return ret;
		}

		// Title defaults to the literal text "null" unless field 11 has non-empty text.
		String title = "null";
		String description = "";
		Time tDEnd = null;
		Time tReminder = null;
		Time tRecurStart = null;
		String sRecurEndDate = null;
		int nRecurTimes = 0;
		boolean bHasAlarms = false;
		boolean bReminderTime = false;
		boolean bPriority = false;

		try {
			long lReminderTimer = -1;

			cvTask.clear();
			// The defaults from Initialize or SetAccount are written as they stand, even when
			// SetAccount left them at -1.
			cvTask.put("AccountId", defAccountID);
			cvTask.put("TaskListId", defTasklistID);

			cvAlert.clear();

			// Every time value below is parsed in the item's time zone, except UTCDueDate, which
			// is parsed as UTC.
			String strTZone = G2Calendar.getTimeZonefromFld(item);

			Enumeration<Integer> keys = item.m_objFieldArray.keys();
			while (keys.hasMoreElements()) {
				Integer fieldID = keys.nextElement();
				ArrayList<Field> arrayField = item.m_objFieldArray.get(fieldID);
				Field field = new Field();
				// A field id with an empty list rejects the whole item with DERR_WRITEDATA.
				if (arrayField.size() <= 0) {
					Log.w(LOGTAG, "The imported item object does no have field which id is " + fieldID);
					return RetCode.PIMError.DERR_WRITEDATA;
				}
				field = arrayField.get(0);
				// Fields 16, 13 and 12 are appended to one description in the order the keys come
				// back, with CRLF reduced to LF and no separator between them.
				if((fieldID == 16) || (fieldID == 13) || (fieldID == 12)) {
					description+=field.m_strBuffer.replace("\r\n", "\n");
				} else if (fieldID == 11) {
					String temp = field.m_strBuffer.replace("\r\n", "\n");
					if (temp.length() > 0) title = temp;
				} else if (fieldID == 102) {
					tDEnd = String2Time(field.m_strBuffer, strTZone);
					// Times are stored in whole seconds: toMillis divided by 1000, e.g.
					// 1700000000500 ms becomes 1700000000.
					if (tDEnd != null) cvTask.put("DueDate", tDEnd.toMillis(false)/1000);

					Time tDEndUTC = String2Time(field.m_strBuffer, "UTC");
					if (tDEndUTC != null) cvTask.put("UTCDueDate", tDEndUTC.toMillis(false)/1000);

					if (supDueTimeSet) {
						cvTask.put("DueTimeSet", 1);
					}
				} else if (fieldID == 101) {
					String2Time(field.m_strBuffer, strTZone);
				} else if (fieldID == 103) {
					tRecurStart = String2Time(field.m_strBuffer, strTZone);
					if (tRecurStart != null) cvTask.put("_recur_start_date", tRecurStart.toMillis(false)/1000);
				} else if (fieldID == 104) {
					String2Time(field.m_strBuffer, strTZone);
					// The raw string, not a parsed time, is handed to getRecurrenceRule.
					sRecurEndDate = field.m_strBuffer;
				} else if (fieldID == 202) {
					cvTask.put("Complete", field.m_strBuffer);
				} else if (fieldID == 206) {
					cvTask.put("priority", field.m_strBuffer);
					bPriority = true;
				} else if (fieldID == 208) {
					nRecurTimes = field.GetInt();
				} else if (fieldID == 201) {
					// Field 201 turns on alarms only when its integer is positive; its first
					// property is either field 105, giving an absolute reminder time, or field
					// 230, giving minutes before the due date.
					if (field.GetInt() > 0) {
						bHasAlarms = true;
						cvTask.put("ReminderSet", 1);
						if (field.m_property.size() > 0) {
							Field proFld = field.m_property.get(0);
							if (proFld.GetID() == 105) {
								tReminder = String2Time(proFld.m_strBuffer, strTZone);
								bReminderTime = true;
							} else if (proFld.GetID() == 230) {
								String strdtime = proFld.m_strBuffer;
								lReminderTimer = Long.parseLong(strdtime);
							}
						}
					}
				}
			}

			//Recurrence
			if(tRecurStart != null) {
				// Recurrence is derived only when field 103 gave a start time, and an empty rule
				// is not stored.
				String strData = G2Calendar.getRecurrenceRule(item, tRecurStart, nRecurTimes, sRecurEndDate);
				if(strData != null && strData.length()>0)
				{
					cvTask.put("Recurrence", strData);
				}
			}

			//Description
			if(description.length() > 0) {
				cvTask.put("Description", description);
			}

			//Title
			cvTask.put("Title", title);
			// Priority defaults to 1 when field 206 is absent.
			if(!bPriority) cvTask.put("priority", 1);

			// Without a due date the reminder time becomes the due date, so the alert's duedate is
			// filled too.
			if (tDEnd == null && tReminder != null) {
				tDEnd = tReminder;
				cvTask.put("DueDate", tDEnd.toMillis(false)/1000);
			}

			if (bHasAlarms) {
				cvAlert.put("taskTitle", title);
				if (tDEnd != null) cvAlert.put("duedate", tDEnd.toMillis(false)/1000);
				if (bReminderTime) {
					cvAlert.put("alarmTime", tReminder.toMillis(false)/1000);
					if (supReminderSetAndTime) {
						cvAlert.put("reminderSet", 1);
						cvAlert.put("reminderTime", tReminder.toMillis(false)/1000);
					}
					cvTask.put("ReminderTime", tReminder.toMillis(false)/1000);
					// reminderTimer is in seconds: computeReminderTime's result times 60.
					cvAlert.put("reminderTimer", G2Calendar.computeReminderTime(tDEnd, tReminder)*60L);
				} else if (lReminderTimer != -1) {
					// A lead of 15 minutes with a due date at second 36000 gives alarmTime 36000 -
					// 900 = 35100.
					cvAlert.put("alarmTime", tDEnd.toMillis(false)/1000 - 60*lReminderTimer);
					if (supReminderSetAndTime) {
						cvAlert.put("reminderSet", 1);
						cvAlert.put("reminderTime", tDEnd.toMillis(false)/1000 - 60*lReminderTimer);
					}
					cvTask.put("ReminderTime", tDEnd.toMillis(false)/1000 - 60*lReminderTimer);
					cvAlert.put("reminderTimer", 60*lReminderTimer);
				}
			}
			ret = 0;
		} catch (Exception e) {
			e.printStackTrace();
			ret = 1;
		}

		return ret;
	}

	/**
	 * Parses a JSON task, in the shape ReadTodoTask writes, into the three value sets; top-level
	 * keys are copied as task columns except TaskAlert, Place, contacts and Description. Returns 0
	 * on success; a missing ReminderSet, bad JSON or any failing getter returns 1.
	 */
	private int TransformHtcTodoTask(String todoTask, ContentValues cvTask, ContentValues cvAlert, ContentValues cvPlace) {
		try {
			JSONObject jsoTask = new JSONObject(todoTask);

			JSONObject jsoAlert = null;
			Iterator<String> keysObj = null;

			cvTask.clear();
			cvAlert.clear();
			cvPlace.clear();

			cvTask.put("AccountId", defAccountID);
			cvTask.put("TaskListId", defTasklistID);

			int reminderTime = -1;
			// ReminderSet is required, and alert values are taken only when it equals 1.
			int reminderSet = jsoTask.getInt("ReminderSet");

			String description = "";
			String attendeeNames = "";

			boolean bHasDueTimeSet = false;
			boolean bHasDueDate = false;
			Iterator<String> keysTask = jsoTask.keys();
			if (keysTask != null && keysTask.hasNext()) {
				while (keysTask.hasNext()) {
					String keytask = keysTask.next();

					if (keytask.equalsIgnoreCase("TaskAlert")) {
						if (reminderSet == 1) {
							// getString returns a nested object as its JSON text, which is parsed
							// again here.
							String str = jsoTask.getString(keytask);
							jsoAlert = new JSONObject(str);

							keysObj = jsoAlert.keys();
							if (keysObj != null && keysObj.hasNext()) {
								boolean bHasReminderSet = false;
								boolean bHasReminderTime = false;
								// alarmTime is required once the alert has keys, and it fills
								// reminderTime when that key is absent.
								reminderTime = jsoAlert.getInt("alarmTime");
								while (keysObj.hasNext()) {
									String keyalert = keysObj.next();
									if (keyalert.equalsIgnoreCase("reminderSet")) {
										bHasReminderSet = true;
										// Without provider support the reminderSet and
										// reminderTime keys are dropped; every other alert key is
										// copied as a string.
										if (!supReminderSetAndTime) {
											continue;
										}
									} else if (keyalert.equalsIgnoreCase("reminderTime")) {
										bHasReminderTime = true;
										if (!supReminderSetAndTime) {
											continue;
										}
									}
									cvAlert.put(keyalert, jsoAlert.getString(keyalert));
								}

								if (supReminderSetAndTime && !bHasReminderSet) cvAlert.put("reminderSet", reminderSet);
								if (supReminderSetAndTime && !bHasReminderTime) cvAlert.put("reminderTime", reminderTime);
							}
						}
					} else if (keytask.equalsIgnoreCase("Place") && taskDBVersion == DBVERSION_6) {
						String strPlace = jsoTask.getString(keytask);
						jsoAlert = new JSONObject(strPlace);

						keysObj = jsoAlert.keys();
						if (keysObj != null && keysObj.hasNext()) {
							while (keysObj.hasNext()) {
								String keyplace = keysObj.next();
								cvPlace.put(keyplace,
										jsoAlert.getString(keyplace));
							}
						}
					} else if (!keytask.equalsIgnoreCase("contacts")) {
						// contacts are not imported
						if (keytask.equalsIgnoreCase("Description")) {
							// Description is held back so it can be joined with attendeeNames
							// below before being stored.
							description = jsoTask.getString(keytask);
						} else if (keytask.equalsIgnoreCase("DueTimeSet")) {
							bHasDueTimeSet = true;
							if (supDueTimeSet) {
								cvTask.put(keytask, jsoTask.getString(keytask));
							}
						} else {
							if (keytask.equalsIgnoreCase("DueDate")) {
								bHasDueDate = true;
							}
							cvTask.put(keytask, jsoTask.getString(keytask));
						}
					}
				}

				// A due date without DueTimeSet makes DueTimeSet 1 when the column exists.
				if (supDueTimeSet && bHasDueDate && !bHasDueTimeSet) {
					cvTask.put("DueTimeSet", 1);
				}

				if (attendeeNames.length() > 0) {
					if (description.length() > 0)
						description += "\n";
					description += attendeeNames;
				}
				if (description.length() > 0) {
					cvTask.put("Description", description);
				}

				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 1;
	}

	/**
	 * Returns poi unchanged when no existing POI equals it, poi with the first free numeric suffix
	 * otherwise, null for null input, and an empty string on a query exception.
	 */
	private String CorrectPOI(String poi) {
		String ret = poi;

		if (ret == null) {
			Log.i(LOGTAG, "poi is null, this is not permitted.");
		} else {
			String where = " POI LIKE ? ";
			// The prefix LIKE fetches every existing name a suffixed form could collide with, e.g.
			// Home, Home1 and Home2 give Home3.
			Cursor cur = cr.query(URI_Place, new String[] {"POI"}, where, new String[] { poi + "%" }, null);
			try {
				if (cur != null && cur.moveToFirst()) {
					ArrayList<String> poiList = new ArrayList<String>();

					do {
						poiList.add(cur.getString(0));
					} while (cur.moveToNext());

					// append a number until the POI is unique
					int i = 1;
					while (poiList.contains(ret)) {
						ret = poi + String.valueOf(i++);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// An empty result makes addnewItem reject the place with DERR_WRITEDATA.
				ret = "";
			} finally {
				if (cur != null) {
					cur.close();
				}
			}

			Log.i(LOGTAG, "POI: " + ret);
		}

		return ret;
	}

	/**
	 * Created anew by each InitRead; ReadItem and UnInitRead return 1 until then.
	 */
	private ReadTask readTask = null;

	@Override
	public int InitRead() {
		readTask = new ReadTask(context);
		return (readTask == null) ? 1 : readTask.InitRead();
	}

	@Override
	public int UnInitRead() {
		return (readTask == null) ? 1 : readTask.UnInitRead();
	}

	@Override
	public int ReadItem(JSONObject job) {
		return (readTask == null) ? 1 : readTask.ReadItem(job);
	}

	/**
	 * Walks the non-deleted tasks of every com.htc.task account and writes each, with its alert,
	 * place and attendees, into a JSON object. It shares the outer probe results but keeps its own
	 * account list and a cursor that stays open between ReadItem calls until UnInitRead.
	 */
	private class ReadTask{
		public final String LOGTAG = "ReadTask";

	    /**
	     * Projection for TaskAlert rows; InitRead may append reminderSet and reminderTime.
	     */
	    public String[] TA_COLUMN_NAMES = {
		     "alarmTime"
		    ,"createTime"
		    ,"duedate"
		    ,"notifyTime"
		    ,"receivedTime"
		    ,"reminderTimer"
		    ,"state"
		    ,"taskTitle"
		    ,"last_update"
	    };

	    public String[] TT_COLUMN_NAMES = {
		     "DateCompleted"
		    ,"Description"
		    ,"DueDate"
		    ,"Extras"
		    ,"UTCStartDate"
		    ,"Importer"
		    ,"Complete"
		    ,"IsDeleted"
		    ,"IsDirty"
		    ,"ReminderSet"
		    ,"IsSyncing"
		    ,"PlaceId"
		    ,"Priority"
		    ,"Progress"
		    ,"Recurrence"
		    ,"_recur_dead_occur"
		    ,"_recur_regen"
		    ,"_recur_start_date"
		    ,"ReminderTime"
		    ,"ServerId"
		    ,"StartDate"
		    ,"Status"
		    ,"Title"
		    ,"UTCDueDate"
		    ,"_id"
		    ,"last_update"
	    };


		private Context mContext = null;
		private ContentResolver mCR = null;

		private Cursor mCurTask = null;
		/**
		 * True once the cursor has moved past its last row; ReadItem then returns 0 without
		 * filling the object.
		 */
		private boolean bCompleted = false;

	    /**
	     * Unlike the outer list, this one holds every com.htc.task account id.
	     */
	    private ArrayList<Integer> accountIDList = new ArrayList<Integer>();

		private boolean bInitialized = false;

		public ReadTask(Context context) {
			mContext = context;
			mCR = mContext.getContentResolver();
		}

		public int InitRead() {
			int ret = 1;

			mCurTask = null;
			bCompleted = false;

			// Reading needs at least one account and a known database version; otherwise 1 is
			// returned and no cursor is opened.
			bInitialized = (GetAccountID() == 0);
			if (bInitialized && taskDBVersion != DBVERSION_0) {
				String strAccountID = "";
				for (int id: accountIDList) {
					String singleID = "AccountId=" + id;
					if (strAccountID.length() > 0) strAccountID += " or ";
					strAccountID += singleID;
				}

				// The extra columns are appended only when the probes found them, so the
				// projection names them only then.
				if (supReminderSetAndTime) {
					String[] tempColArray = new String[TA_COLUMN_NAMES.length + 2];
					System.arraycopy(TA_COLUMN_NAMES, 0, tempColArray, 0, TA_COLUMN_NAMES.length);
					tempColArray[TA_COLUMN_NAMES.length] = "reminderSet";
					tempColArray[TA_COLUMN_NAMES.length + 1] = "reminderTime";
					TA_COLUMN_NAMES = tempColArray;
				}

				if (supDueTimeSet) {
					String[] tempColArray = new String[TT_COLUMN_NAMES.length + 1];
					System.arraycopy(TT_COLUMN_NAMES, 0, tempColArray, 0, TT_COLUMN_NAMES.length);
					tempColArray[TT_COLUMN_NAMES.length] = "DueTimeSet";
					TT_COLUMN_NAMES = tempColArray;
				}

		        Cursor cur = mCR.query(URI_TodoTask, TT_COLUMN_NAMES, "("+ strAccountID +") and IsDeleted = 0", null, null);
		        try {
		            if (cur != null){
			            mCurTask = cur;

			            // An empty result marks reading complete at once but still returns 0.
			            bCompleted = !mCurTask.moveToFirst();

			            ret = 0;
		            }
		        } catch (Exception e) {
					Log.e(LOGTAG, "InitRead Exception."+e.getMessage(),e.getCause());
		            e.printStackTrace();
		            ret = 1;
		        }
			} else {
				Log.i(LOGTAG,"fail in initializing accountID");
			}

			return ret;
		}

		public int UnInitRead() {
			// Closes and drops the cursor, after which ReadItem returns 1; returns 0 even when
			// nothing was open.
			if (mCurTask != null) {
				mCurTask.close();
				mCurTask = null;
			}

			return 0;
		}

		public int ReadItem(JSONObject job) {

			return ReadTodoTask(job);
		}

		/**
		 * Collects all com.htc.task account ids; returns 1 when there are none.
		 */
		private int GetAccountID() {
			int ret = 1;

			accountIDList.clear();

	        Cursor taskaccounts = mCR.query(URI_Account, new String[] { "_id" }, "accountType=\"com.htc.task\"", null, null);
			try {
				if (taskaccounts != null) {
					if (taskaccounts.moveToFirst()) {
						do {
							int accountID = taskaccounts.getInt(0);
							accountIDList.add(Integer.valueOf(accountID));
						} while (taskaccounts.moveToNext());

						ret = 0;
					}
				}
			} catch (Exception e) {
				Log.e(LOGTAG, "GetAccountID Exception."+e.getMessage(),e.getCause());
				e.printStackTrace();
			} finally {
				if (taskaccounts != null) {
					taskaccounts.close();
				}
			}

			Log.i(LOGTAG, "the number of accountID = " + String.valueOf(accountIDList.size()) + " & ret = " + String.valueOf(ret));
			return ret;
		}

		/**
		 * Fills jsoTask from the current row and advances the cursor. Returns 0 both for a written
		 * task and when no rows remain; in the second case jsoTask is left unchanged.
		 */
		private int ReadTodoTask(JSONObject jsoTask) {
			int ret = 1;
			try {
				if (mCurTask == null) {
					return ret;
				} else {
					if (!bCompleted) {
						JSONObject jsoAlert = null;
						JSONObject jsoPlace = null;

						//Insert all task properties
						int column = mCurTask.getColumnCount();
						for (int i = 0; i < column; i++) {
							// getString renders every column as text, so numbers arrive as
							// strings, and a null column gives a null value, which JSONObject.put
							// treats as removing the key.
							jsoTask.put(mCurTask.getColumnName(i), mCurTask.getString(i));
						}

						//Insert alert properties
						jsoAlert = new JSONObject();
						// A failed alert read returns before the cursor advances, so the next
						// ReadItem rereads the same row; jsoTask keeps the columns already put.
						if (ReadTaskAlert(jsoTask.getString("_id"), jsoAlert) != 0) {
							Log.i(LOGTAG, "fail in reading alert of task which id is " + jsoTask.getString("_id"));
							return ret;
						}
						jsoTask.put("TaskAlert", jsoAlert);

						//Insert place properties
						if (taskDBVersion == DBVERSION_6 && !jsoTask.isNull("PlaceId")) {
							String placeID = jsoTask.getString("PlaceId");
							if (placeID != null && placeID.length() > 0) {
								jsoPlace = new JSONObject();
								if (ReadPlace(placeID, jsoPlace) != 0) {
									Log.i(LOGTAG, "fail in reading place of task which id is " + jsoTask.getString("_id"));
									return ret;
								}
								jsoTask.put("Place", jsoPlace);
							}
						}
						// PlaceId is removed after use; _id stays until ReadAttendee has used it.
						jsoTask.remove("PlaceId");

						//Insert people
						if (supportPeople) {
							ReadAttendee(jsoTask.getString("_id"), jsoTask);
						}

						jsoTask.remove("_id");

						Log.i(LOGTAG, jsoTask.toString());

						// bCompleted becomes true when this was the final row.
						bCompleted = !mCurTask.moveToNext();

						ret = 0;
					} else {
						ret = 0;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				ret = 1;
			}

			return ret;
		}

		/**
		 * Copies the first alert row for the task into jsObj; when no row matches it still returns
		 * 0 and jsObj stays empty.
		 */
		private int ReadTaskAlert(String taskID, JSONObject jsObj) {
			int ret = 1;

			Cursor cur = mCR.query(URI_TaskAlert, TA_COLUMN_NAMES,"task_Id="+taskID,null,null);
			try {
				if (cur != null && cur.moveToFirst()) {
					int column = cur.getColumnCount();
					for (int i = 0; i < column; i++) {
						String columnName = cur.getColumnName(i);
						String strText = cur.getString(i);
						jsObj.put(columnName, strText);
					}
				}

				Log.i(LOGTAG, "ALERT: " + jsObj.toString());

				ret = 0;
			} catch (Exception e) {
				e.printStackTrace();
				ret = 1;
			} finally {
				if(cur != null) {
					cur.close();
				}
			}

			return ret;
		}

		/**
		 * Copies every Place column except _id; a missing row returns 0 with jsObj empty, and that
		 * empty object is still added as Place.
		 */
		private int ReadPlace(String placeID, JSONObject jsObj) {
			int ret = 1;

			Cursor cur = mCR.query(URI_Place, null, "_id=" + placeID, null, null);
			try {
				if (cur != null && cur.moveToFirst()) {
					int column = cur.getColumnCount();
					for (int i = 0; i < column; i++) {
						String columnName = cur.getColumnName(i);
						String strText = cur.getString(i);
						jsObj.put(columnName, strText);
					}

					jsObj.remove("_id");
				}

				Log.i(LOGTAG, "PLACE: " + jsObj.toString());

				ret = 0;
			} catch (Exception e) {
				e.printStackTrace();
				ret = 1;
			} finally {
				if(cur != null) {
					cur.close();
				}
			}

			return ret;
		}

		/**
		 * Puts each attendee row's first column under contact1, contact2 and so on inside a
		 * contacts object, which TransformHtcTodoTask skips on import; with no rows no contacts
		 * key is added.
		 */
		private int ReadAttendee(String taskID, JSONObject jsObj) {
			int ret = 1;

			Cursor cur = mCR.query(URI_Attendee, null, "todoTaskId=" + taskID, null, null);
			try {
				if (cur != null && cur.moveToFirst()) {
					int index = 1;
		    		JSONObject attendee = new JSONObject();
		    		do {
		    			attendee.put("contact" + String.valueOf(index++), cur.getString(0)); //Attendee
		    		} while (cur.moveToNext());

					jsObj.put("contacts", attendee); //Attendee
				}
				ret = 0;
			} catch (Exception e) {
				e.printStackTrace();
				ret = 1;
			} finally {
				if(cur != null) {
					cur.close();
				}
			}

			return ret;
		}
	}
}
