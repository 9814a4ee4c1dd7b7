/*
 * Counts the regular files under a DCIM folder on external storage whose location is derived from
 * sCfgPhoneInfo, walking subfolders recursively. A static helper also reports a byte figure from
 * StatFs. Delete-all and add return 0 and do nothing.
 */
package com.quanonix.idevicecloud.androidpim;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.quanonix.idevicecloud.Utility;
import com.quanonix.idevicecloud.common.Item;
import com.quanonix.idevicecloud.common.Logger;

import java.io.File;

public  class  G2File extends CPim {

	public G2File(Context context) {
		super(context);
	}

	@Override
	public int getCounts() {
		
		int nCount = 0;
		if(sCfgPhoneInfo.length()>0){
			// Commas are removed from sCfgPhoneInfo, then spaces from the whole path, so "a, b/"
			// yields root + "/ab/DCIM".
			String strdir =Environment.getExternalStorageDirectory().getPath()+"/"+sCfgPhoneInfo.replace(",", "")+"DCIM";
			strdir = strdir.replace(" ", "");
			nCount = getFileCount(strdir);
			Logger.i("[file query]", String.format("file count:%d", nCount));
		}
		return nCount;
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
	 * Returns 0 for a missing path, a non-directory or an unreadable listing. Otherwise it adds 1
	 * per regular file plus the recursive count of each subdirectory.
	 */
	private int getFileCount(String spath){
		File file= new File(spath);
		
		int nCount = 0;
		if (file==null || !file.exists() || !file.isDirectory()){
			Logger.i("G2File", spath+" does not exist.");
			return nCount;
		}
		File[] newfiles = file.listFiles();

		if(newfiles==null){
			return nCount;
		}
		File newfile;
		String newspath;
		for (int i = 0; i < newfiles.length; i++) { 
			newfile = newfiles[i];  
			
			if (newfile.isFile()){
				 nCount = nCount +1;
			} else if (newfile.isDirectory()){ 
				 // The child path is built by string concatenation from spath rather than from the
				 // File object.
				 newspath = spath + "/"+ newfile.getName(); 
				
				 nCount += getFileCount(newspath); 
			} 
		} 
		return nCount;
	}
	
	/**
	 * Computes the bytes in use, (total − available) blocks × block size. For example, 1000 total,
	 * 400 available and 4096-byte blocks give 2,457,600. It returns 0 unless storage is mounted.
	 */
	static long getSDfreesize() 
	{   
		long freesize=0;
		if (Utility.stringEquals(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED)) 
		{ 
			File path = Environment.getExternalStorageDirectory(); //取得sdcard文件路径      
			StatFs stat = new StatFs(path.getPath()); 
			long blockSize = stat.getBlockSize(); 
			long totalBlocks = stat.getBlockCount(); 
			long availableBlocks = stat.getAvailableBlocks(); 
			freesize = (totalBlocks-availableBlocks)*blockSize;
		}
		else if(Utility.stringEquals(Environment.getExternalStorageState(), Environment.MEDIA_REMOVED)){ 
		}
		return freesize; 
	}
	
	
	
	
}
