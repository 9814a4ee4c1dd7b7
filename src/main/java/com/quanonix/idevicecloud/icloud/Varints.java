package com.quanonix.idevicecloud.icloud;

import com.quanonix.idevicecloud.Utility;

import java.util.ArrayList;

/**
 * Holds one field parsed by the native library: a type byte, a flag byte and the field's raw value
 * bytes.
 */
public class Varints {
	//type and flag
	static final String TAG = "Varints";
    public byte	type;
    public byte flag;
    
    //internal data
    private ArrayList<Byte> value;

    static {
        // Runs once when the class is first used, so the library is loaded before any native
        // method below is called.
        System.loadLibrary("IDeviceCloud");
    }
    
    void setType(byte newType) {
        type = newType;
    }
    
    void setFlag(byte newFlag) {
        flag = newFlag;
    }
    
    void setValue(ArrayList<Byte> newValue) {
        value = newValue;
    }
    
    public ArrayList<Byte> getValue() {
        return value;
    }
    
    public final String getHexString() {
        return Utility.bytesToHex(getValueByteArray());
    }
    
    public static String getHexString(ArrayList<Byte> dat) {
    	byte[] buf=Utility.ArrayListToByteArray(dat);
        return Utility.bytesToHex(buf);
    }
    
    public final String getUDID() {
    	return getHexString();
    }
    public static String getHashString(ArrayList<Byte> dat) {
    	return  getHexString(dat);
    }
    
    public final String getString() {
    	return Utility.ListByteToString(value);
    }
    
    public byte[] getValueByteArray()
    {
    	return Utility.ArrayListToByteArray(value);
    }
    
    //Func convert response byte array to Varint list.
    static native ArrayList<Varints> GetVarintItemList(byte[] response_bin, int size);

    static native ArrayList<Varints> GetVarintListNDK(byte[] response_bin, int size);

    public static ArrayList<Varints> GetVarintList(byte[] response_bin) {
        // A null array throws NullPointerException here, before native code is reached.
        return GetVarintItemList(response_bin, response_bin.length);
    }

    /**
     * bPro is not read; choosing this overload is what selects the NDK parser instead of
     * GetVarintItemList.
     */
    public static ArrayList<Varints> GetVarintList(byte[] response_bin, boolean bPro) {
        return GetVarintListNDK(response_bin, response_bin.length);
    }

    static native ArrayList<Varints> GetVarintItemListS(String responeFile);
    
    static native ArrayList<Varints> GetVarintListSNDK(String responeFile);

    public static ArrayList<Varints> GetVarintList(String responeFile) {
        return GetVarintItemListS(responeFile);
    }

    /**
     * As above, bPro is not read; the overload alone selects the NDK variant.
     */
    public static ArrayList<Varints> GetVarintList(String responeFile, boolean bPro) {
        return GetVarintListSNDK(responeFile);
    }

    static native ArrayList<String> GetUdidListNDK(byte[] buf, int size);

    public static ArrayList<String> GetUdidList(byte[] buf) {
        return GetUdidListNDK(buf, buf.length);
    }

    public static ArrayList<Byte> ToVarintsField(int ntype, int nflag,
                                                 ArrayList<Byte> objData) {
        byte[] buf = Utility.ArrayListToByteArray(objData);
        return ToVarintsFieldNDK(ntype, nflag, buf, buf.length);
    }

    static native ArrayList<Byte> ToVarintsFieldNDK(int ntype, int nflag,
                                                    byte[] objData, int size);

    // Collects the bytes of the varint at index pos (a byte without the high bit ends a varint).
    public static int ReadVarintInt(byte[] data, int pos) {
        // pos counts how many varints to skip. Example: data {0x96, 0x01, 0x05} with pos 1: the
        // first varint ends at 0x01, pos drops to 0 and resp restarts, then 0x05 ends the loop
        // with resp {0x05}.
        ArrayList<Byte> resp = new ArrayList<Byte>();
        int size = data.length;
        for (int i = 0; i < size; i++) {
            byte b = data[i];
            resp.add(b);
            if ((b & 0x80) != 0x80) {
                if (pos == 0) {
                    break;
                }
                pos--;
                // Restart so resp holds only the bytes of the varint now being read.
                resp = new ArrayList<Byte>();
            }
        }
        // If data runs out first, resp holds the bytes after the last terminator, and is empty
        // when data ends on one.
        return Utility.ListByteToUInt32(resp);
    }
}
