/*
 * A record made of Fields grouped by id: the table maps each id to the list of Fields carrying it,
 * so several values can share one id. AddField and its typed helpers append to that list,
 * GetItemSize sums the field sizes, and AppendItem copies another record's fields in by reference.
 * The two file-name strings start empty, and ItemArray checks one of them when deciding whether to
 * keep an item.
 */
package com.quanonix.idevicecloud.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

@SuppressWarnings("serial")
public class Item implements Serializable {
    public Hashtable<Integer, ArrayList<Field>> m_objFieldArray;               // 字段数组
    public String msSerializedFileName;
    public String msSerializedPhotoName;

    public Item() {
    	msSerializedFileName = "";
    	msSerializedPhotoName = "";
        m_objFieldArray = new Hashtable<Integer, ArrayList<Field>>();
    }

    private static final long serialVersionUID = 1L;

    public int GetItemSize() {
        int iSize = 0;
        if (m_objFieldArray == null || m_objFieldArray.isEmpty()) {
            return iSize;
        }
        ArrayList<Field> fieldList;
        Field curField;

        Enumeration<ArrayList<Field>> enumFieldList = m_objFieldArray.elements();
        while (enumFieldList.hasMoreElements()) {
            fieldList = enumFieldList.nextElement();
            int nCount = fieldList.size();
            for (int i = 0; i < nCount; i++) {
                curField = fieldList.get(i);
                iSize += curField.GetFieldSize();
            }
        }
        return iSize;
    }

    public void Reset() {

        m_objFieldArray.clear();
    }

    public boolean AddField(Field objField) {
        ArrayList<Field> arrlist;
        // A new id gets a fresh list; an existing id keeps its list, so the put below stores the
        // same list again.
        if(m_objFieldArray.containsKey(objField.GetID())) {
        	arrlist = m_objFieldArray.get(objField.GetID());
        	arrlist.add(objField);
        }else {
        	arrlist = new ArrayList<Field>();
        	arrlist.add(objField);
        }
        m_objFieldArray.put(objField.GetID(), arrlist);
        return true;
    }

    public int GetFieldCount() {
        int fldCount = 0;
        Enumeration<ArrayList<Field>> enm = m_objFieldArray.elements();
        while(enm.hasMoreElements()) {
        	ArrayList<Field> arrlist = enm.nextElement();
        	int nCount = arrlist.size();
            for(int j=0; j<nCount; j++) {
	        	Field tmpField = arrlist.get(j);
	
	        	// The count depends on the id. For 0xFC1 a field counts as its children plus one,
	        	// and for the three ids below it counts only its children. For any other id the
	        	// whole list counts once by its size and the loop stops, so a list of three such
	        	// Fields adds 3, not 9.
	        	if(tmpField.GetID() == 0xFC1)
	        	{
	        		fldCount += tmpField.m_property.size() + 1;
	        	}
	        	else if((tmpField.GetID() == 0x13EE)||
	        			(tmpField.GetID() == 0x13EC)||
	        			(tmpField.GetID() == 0x13ED)
	        			)
	        	{
	        		fldCount += tmpField.m_property.size();
	        	}
	        	else
	        	{
	        		fldCount += arrlist.size();
	        		break;
	        	}
            }
        }

        return fldCount;
    }

    public ArrayList<Field> getFields(int nID) {
        // Returns null for an id that has no fields.
        return m_objFieldArray.get(nID);
    }

    public boolean AddFieldBinary(int nID, byte[] pszData, int nLen) {
        // Rejects id 0 and a null array before the field is built.
        if (nID == 0 || pszData == null) {
            return false;
        }

        Field field = new Field();
        field.SetBinaryData(nID, pszData, nLen);

        return this.AddField(field);
    }

    public boolean AddFieldString(int nID, String strData) {
        Field field = new Field();
        field.SetStringData(nID, strData);

        return this.AddField(field);
    }

    public boolean AddFieldIntData(int nID, int nData) {
        Field field = new Field();
        String strData = String.valueOf(nData);
        field.SetStringData(nID, strData);

        return this.AddField(field);
    }

    public void DeleteField(int nID) {
        // Removes every field with this id in one step.
        m_objFieldArray.remove(nID);
    }
    
    public void AppendItem(Item item) {
    	Item sameItem = this;
    	Item anotherItem = item;
    	ArrayList<Field> fieldList;
        Enumeration<ArrayList<Field>> enumFieldList = anotherItem.m_objFieldArray.elements();
        while (enumFieldList.hasMoreElements()) {
            fieldList = enumFieldList.nextElement();
            int nCount = fieldList.size();
            for (int i = 0; i < nCount; i++) {
            	Field curField = fieldList.get(i);
                // Fields are shared by reference, so a later change to one affects both items.
                sameItem.AddField(curField);
            }
        }
    }
}
