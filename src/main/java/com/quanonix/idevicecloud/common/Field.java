/*
 * A tagged value node holding an integer id, a string payload and a list of child Fields; it is
 * Serializable so that whole trees can be written out. Each setter resets the node, which also
 * clears its children, before storing the new id and payload. GetFieldSize walks the tree and
 * estimates its size at two bytes per character.
 */
package com.quanonix.idevicecloud.common;

import java.io.Serializable;
import java.util.ArrayList;

@SuppressWarnings("serial")
public class Field implements Serializable {
    public Integer m_nID;                            // 字段ID
    public String m_strBuffer;                         // 字段内容
    public ArrayList<Field> m_property;               // 属性

    public Field() {
        m_nID = 0;
        m_strBuffer = new String();
        m_property = new ArrayList<Field>();
        Reset();
    }

    public Field(Field objValue) {
        m_nID = 0;
        m_strBuffer = new String();
        m_property = new ArrayList<Field>();
        Reset();
        m_strBuffer = objValue.m_strBuffer;
        m_nID = objValue.m_nID;
        // Children are shared, not cloned: the list is new, but it holds the same Field objects as
        // objValue.
        this.m_property.addAll(objValue.m_property);
    }

    public Field(Integer id, String val) {
        m_nID = id;
        m_strBuffer = val;
        // Unlike the other constructors this one skips Reset, so val is kept as given, even if it
        // is null.
        m_property = new ArrayList<Field>();
    }

    private static final long serialVersionUID = 1L;

    public int GetFieldSize() {
        int iSize = 0;
        if (m_strBuffer != null) {
            if (m_nID == 0x13EF) {
                // photo data
                if (m_strBuffer.startsWith("fditem_")) {
                    // For this id, a buffer such as "fditem_x_1200" is sized by its trailing
                    // number, giving 1200 * 2 = 2400; a non-numeric tail throws
                    // NumberFormatException.
                    String strLen = m_strBuffer.substring(m_strBuffer.lastIndexOf("_") + 1);
                    long photoSize = Integer.parseInt(strLen);
                    iSize = (int) (iSize + (photoSize * 2));
                } else {
                    iSize = (int) (iSize + m_strBuffer.length() * 2);
                }
                Logger.d("Field", "get photo size: " + iSize);
            } else {
                iSize += m_strBuffer.length() * 2;
            }
        }

        // Child sizes are added recursively, and null entries are skipped.
        if (m_property != null) {
            int nCount = m_property.size();
            for (int i = 0; i < nCount; i++) {
                Field propertyField = m_property.get(i);
                if (propertyField != null) {
                    iSize += (propertyField.GetFieldSize());
                }
            }
        }
        return iSize;
    }

    public void Reset() {
        m_nID = 0;
        m_strBuffer = "";
        m_property.clear();
    }

    public ArrayList<Field> GetProperty() {
        return m_property;
    }

    public boolean AddProperty(Field field) {
        return m_property.add(field);
    }

    public boolean SetInt(int nID, int nData) {
        Reset();
        m_nID = nID;
        m_strBuffer = String.valueOf(nData);
        return true;
    }

    public int GetInt() {
    	// Throws NumberFormatException when the buffer does not hold a decimal integer.
    	return Integer.valueOf(m_strBuffer);
    }

    public Integer GetID() {
        return m_nID;
    }

    /**
     * Returns the whole buffer, encoded with the platform default charset.
     */
    public byte[] GetBinaryData(int nLen) {
        int len = m_strBuffer.length();
        //TODO:  limit dest buffer size
        return m_strBuffer.getBytes();
    }

    public boolean SetBinaryData(int nID, byte[] pData, int nLen) {
        boolean bSucc = false;
        if (pData != null && nLen > 0) {
            Reset();
            m_nID = nID;
            // Decodes at most nLen bytes with the default charset; a null array or an nLen of 0 or
            // less leaves the node unchanged and returns false.
            m_strBuffer = new String(pData, 0, Math.min(nLen, pData.length));
            bSucc = true;
        }
        return bSucc;
    }

    public boolean SetStringData(int nID, String strData) {
        Reset();
        m_nID = nID;
        m_strBuffer = strData;
        return true;
    }

    public boolean SetIntData(int nID, int nData) {
        Reset();
        m_nID = nID;
        m_strBuffer = String.valueOf(nData);

        return true;
    }

    public String GetStringData() {
        return m_strBuffer;
    }

    public int GetBufferLen() {
        // Gives the byte length in the default charset, which can differ from the character-based
        // count that GetFieldSize uses.
        return m_strBuffer.getBytes().length;
    }

}
