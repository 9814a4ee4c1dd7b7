/*
 * Lets the content adapter report a check or uncheck to its screen.
 */
package com.quanonix.idevicecloud.ui;

public interface SelectContentListAdapterCallback 
{
	public void onContentTypeCheckStatusChanged(boolean bChecked,ContentListItem item);
}
