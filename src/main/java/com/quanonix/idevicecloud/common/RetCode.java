/*
 * Integer result codes grouped by area: general results from 0 to 4, communication errors from
 * 100, parser errors from 10001 and PIM errors from 20002, plus network-state values that reuse 0
 * to 3. All are compile-time constants, so code that compares against them gets the values inlined
 * and must be rebuilt when one changes.
 */
package com.quanonix.idevicecloud.common;

public class RetCode {

    public static final int DERR_SUCCEED = 0;
    public static final int DERR_UNKNOWN = 1;
    public static final int ERROR_PARAMETER = 2;
    public static final int ERROR_PARSEXML = 3;
    public static final int ERROR_CANCEL = 4;

    /**
     * These are non-static inner classes, but their constants are still reached as
     * RetCode.CommucationError.DERR_TIMEOUT without an instance, because static final primitive
     * constants are allowed there.
     */
    public class CommucationError {
        //网络错误码
        public static final int DERR_TIMEOUT = 100;
        public static final int DERR_RECVDATA = 101;          //recv data error
        public static final int DERR_SENDDATA = 102;          //send data error
        public static final int DERR_CONNECT = 103;          //socket connect error
        public static final int DERR_OPENBT = 104;          //open bluetooth connect error
        public static final int DERR_NEEDPW = 105;          //maybe device open lock code
        public static final int DERR_SDFAIL = 106;          //send data fail
        public static final int DERR_CONREFUSED = 107;  //connection refused
        public static final int DERR_ABORTBYPEER = 108;     //connection aort by peer
        public static final int DERR_FETCHUUIDS = 109;      //fetch Bluetooth UUIDS failed
        public static final int DERR_CONNECTIONAORT = 110;  //connection is being aborted by computer
    }

    public class NetWorkState {
        /**
         * These are states, not errors, and they overlap the general codes: 0 here means no
         * connection, while DERR_SUCCEED is also 0, so a bare int cannot tell them apart.
         */
        public static final int Network_Noconnect = 0;
        public static final int Network_WIFI = 1;
        public static final int Network_MOBILE = 2;
        public static final int Network_Other = 3;
    }

    public class ParserError {
        /**
         * Shares the name DERR_DATATYPE with PIMError but has a different value, so qualify it by
         * its class.
         */
        public static final int DERR_DATATYPE = 10001;    //data type error,it is not 98
        public static final int DERR_DATANOTFULL = 10002;                //data is not full
        public static final int DERR_LSMSNOTFULL = 10003;                //long message is not full
        public static final int DERR_LSMSUDHI = 10004;
        public static final int DERR_PARSEPDU = 10005;
        public static final int DERR_PARSESMSNUM = 10006;
        public static final int DERR_PARTOFDATA = 10007;        //处理回来的数据不完整
        public static final int DERR_NODATALEFT = 10008;        //处理后剩余的数据为空,但是是98开头的数据,暂时没有想到会有这种情况出现
        public static final int DERR_DECODING = 10009;            //unparsed content while decoding
    }

    public class PIMError {
        /**
         * PIM codes start at 20002; 20001 has no name here.
         */
        public static final int DERR_MODULE = 20002;
        public static final int DERR_DEVICETYPE = 20003;
        public static final int DERR_DATATYPE = 20004;
        public static final int DERR_CHECKSUM = 20005;
        /**
         * DERR_TIMEOUT here is 20006, not the 100 of CommucationError.
         */
        public static final int DERR_TIMEOUT = 20006;
        public static final int DERR_OPENPORT = 20007;
        public static final int DERR_LINKPHONE = 20008;
        public static final int DERR_WRITEPORT = 20009;
        public static final int DERR_READPORT = 20010;
        public static final int DERR_PACKAGE = 20011;
        public static final int DERR_FULL = 20012;
        public static final int DERR_DECODE = 20013;
        public static final int DERR_ENCODE = 20014;
        public static final int DERR_REQUEST = 20015;
        public static final int DERR_INQUIRE = 20016;
        public static final int DERR_NORESPONSE = 20017;
        public static final int DERR_COMINGCALL = 20018;
        public static final int DERR_WRITEDATA = 20019;
        public static final int DERR_READDATA = 20020;
        /**
         * PIM cancellation is 20021, separate from the general ERROR_CANCEL of 4.
         */
        public static final int DERR_CANCEL = 20021;
        public static final int DERR_ACCESS = 20022;
        public static final int DERR_NOFILE = 20023;
        public static final int DERR_LOADDLL = 20024;
        public static final int DERR_INITIALIZE = 20025;
        public static final int DERR_DUPLICATE = 20026;
        public static final int DERR_DUPLICATENAME = 20027;
        public static final int DERR_NONETWORK = 20028;
        /**
         * Values jump from 20028 to 20030 here, so 20029 is not a defined code.
         */
        public static final int DERR_ACCESSDEFFOLDER = 20030;
        public static final int DERR_OVERLONGFILENAME = 20031;
        public static final int DERR_DIRECTORYNOTEMPTY = 20032;
        public static final int DERR_COPYRIGHTPROTECTED = 20033;
        public static final int DERR_DISMATCHDATA = 20034;      //CL data not match with NX end
        public static final int DERR_TOOLARGEEXCEPTION = 20035; //value can't be saved on sql server
        public static final int DERR_OPERAPPEXCEPTION = 20036;
    }
}
