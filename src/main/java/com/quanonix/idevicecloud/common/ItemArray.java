/*
 * Holds a list of Items guarded by the object's own monitor, so each call runs under one lock. A
 * sequence of calls, such as GetItemCount followed by GetItemAt, is not atomic.
 */
package com.quanonix.idevicecloud.common;

import java.util.ArrayList;

public class ItemArray {
    public ArrayList<Item> m_objItemArray;

    public ItemArray() {
        m_objItemArray = new ArrayList<Item>();
    }

    public void Reset() {
        synchronized (this) {
            m_objItemArray.clear();
        }
    }

    public boolean AddItem(Item objItem) {
        synchronized (this) {
            boolean retVal = false;
            // An item with no counted fields and an empty serialized file name is dropped, yet the
            // call still reports true.
            if (objItem.GetFieldCount() <= 0 && objItem.msSerializedFileName.length() == 0)
                return true;
            retVal = m_objItemArray.add(objItem);
            return retVal;
        }
    }

    public boolean RemoveItem(int Index) {
        synchronized (this) {
            boolean res = false;

            // Index must not be negative; a negative value reaches remove and throws.
            if (Index < m_objItemArray.size() && m_objItemArray.remove(Index) != null)
            {
                res = true;
            }
            return res;
        }
    }

    public boolean AddItem(ArrayList<Item> objItemArray) {
        synchronized (this) {
            boolean retVal = false;
            retVal = m_objItemArray.addAll(objItemArray);
            return retVal;
        }
    }

    public int GetItemCount() {
        synchronized (this) {
            return m_objItemArray.size();
        }
    }

    public Item GetItemAt(int nIdx) {
        synchronized (this) {
            return m_objItemArray.get(nIdx);
        }
    }

}
