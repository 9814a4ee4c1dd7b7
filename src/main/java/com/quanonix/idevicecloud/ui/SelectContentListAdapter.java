/*
 * Shows the device's content items as checkable rows and keeps the selected subset in
 * mSelectedList, which the activity reads directly through getSelectedContentList. Selection
 * changes come from code (selectContent, selectItem, setSelectAll) or from the row check box.
 * User-driven changes are reported to the owning SelectContentListActivity through
 * onContentTypeCheckStatusChanged, so the context passed in must be that activity, since it is
 * cast to it.
 */
package com.quanonix.idevicecloud.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quanonix.idevicecloud.R;
import com.quanonix.idevicecloud.Utility;
import com.htc.lib1.cc.widget.HtcCheckBox;
import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.lib1.cc.widget.HtcListItemSingleText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class SelectContentListAdapter extends ArrayAdapter<ContentListItem>{
	private static final String TAG = SelectContentListAdapter.class.getSimpleName();
	int layoutResourceId;    
    Context mContext;
    /**
     * The same array handed to ArrayAdapter; row positions index into it.
     */
    ContentListItem[] data = null;
    boolean mSelectAll = false;
    /**
     * Selected items in the order they were added. getSelectedContentList returns this list
     * itself, so the activity sees later changes.
     */
    private List<ContentListItem>  mSelectedList = new ArrayList<ContentListItem>();
    
    /**
     * Caches a row's child views so recycled rows skip findViewById.
     */
    static class ViewHolder {
    	HtcListItemSingleText textViewContentType;
    	HtcListItem2LineText  textView2LineContentType;
        TextView textViewContentSize;
        HtcCheckBox checkBox;
    }

    public List<ContentListItem> getSelectedContentList()
    {
    	return mSelectedList;
    }
    
    /**
     * Replaces the selection with all items or with none; it neither refreshes the rows nor
     * notifies the activity.
     */
    public void setSelectAll(boolean all)
    {
    	mSelectAll = all;
    	mSelectedList.clear();
    	if(mSelectAll)
    	{
    		mSelectedList.addAll(Arrays.asList(data));
    	}
    }
    
    /**
     * Adds the item of the given type only when it is in data and not yet selected, then refreshes
     * the rows; unknown or duplicate types leave the selection unchanged. No callback is made, so
     * programmatic selection never raises the tip dialog.
     */
    public void selectContent(int nContentType)
    {
    	boolean found = false;
    	for(Iterator<ContentListItem> it = mSelectedList.iterator();it.hasNext();)
    	{
    		ContentListItem item = it.next();
    		if(item.nContentType == nContentType)
    		{
    			found = true;
    			break;
    		}
    	}
    	if(!found&&(data!=null))
    	{
    		for(int i = 0;i<data.length;i++)
    		{
    			ContentListItem item = data[i];
    			if(item.nContentType == nContentType)
    			{
    				mSelectedList.add(item);
    				notifyDataSetChanged();
    				break;
    			}
    		}
    	}
    }
    
    /**
     * Toggles the item at a list position, reports the new state to the activity and refreshes the
     * rows; the position must be within data.
     */
    public void selectItem(int postion)
    {
		if(!mSelectedList.contains(data[postion])){
			mSelectedList.add(data[postion]);
			((SelectContentListActivity)mContext).onContentTypeCheckStatusChanged(true,data[postion]);
		}else{
			mSelectedList.remove(data[postion]);
			((SelectContentListActivity)mContext).onContentTypeCheckStatusChanged(false,data[postion]);
		}
		notifyDataSetChanged();
    }
    
    
    public SelectContentListAdapter(Context mContext, int layoutResourceId, ContentListItem[] data) {
        super(mContext, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.data = data;
    }

    @Override
	public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            
            holder = new ViewHolder();
            holder.textViewContentType = (HtcListItemSingleText)row.findViewById(R.id.textView_content_description);
            holder.textView2LineContentType = (HtcListItem2LineText)row.findViewById(R.id.textView_2line_content_description);
            holder.textViewContentSize = (TextView)row.findViewById(R.id.textView_content_size);
            holder.checkBox = (HtcCheckBox)row.findViewById(R.id.checkBox_selectContent);
            row.setTag(holder);
        } else {
            holder = (ViewHolder)row.getTag();
        }
        if(data!=null){
	        ContentListItem contentItem = data[position];
	        // Type 3 uses the two-line view with a tip as its second line, and other types use the
	        // single-line view. The unused view is hidden so a recycled row shows only one of
	        // them.
	        if(contentItem.nContentType == 3){
	        	holder.textView2LineContentType.setPrimaryText(Utility.getContentDescription(mContext, contentItem.nContentType));
	        	holder.textView2LineContentType.setSecondaryText(R.string.smsTip);
	        	holder.textView2LineContentType.setSecondaryTextSingleLine(false);
	        	holder.textView2LineContentType.setVisibility(View.VISIBLE);
	        	holder.textViewContentType.setVisibility(View.GONE);
	        }else{
	        	holder.textViewContentType.setText(Utility.getContentDescription(mContext, contentItem.nContentType));
	        	holder.textViewContentType.setVisibility(View.VISIBLE);
	        	holder.textView2LineContentType.setVisibility(View.GONE);
	        }
	        
	        // A record count takes priority over a byte size; for example, a count of 120 shows "(
	        // 120 )". With neither above zero, the size view is hidden.
	        if(contentItem.nContentLength>0) {
		        holder.textViewContentSize.setText("( " + contentItem.nContentLength+" )");
		        holder.textViewContentSize.setVisibility(View.VISIBLE);
	        }
	        else if(contentItem.nTotalFileSize>0){
	        	holder.textViewContentSize.setText(Utility.formatReadableSize(contentItem.nTotalFileSize));
	        	holder.textViewContentSize.setVisibility(View.VISIBLE);
	        }
	        else
	        {
	        	holder.textViewContentSize.setText("");
	        	holder.textViewContentSize.setVisibility(View.GONE);
	        }
	        holder.checkBox.setChecked(mSelectedList.contains(data[position]));
	        // A new listener is bound on each call so it captures this row's position. The box has
	        // already changed its own checked state, so only the list is updated and the rows are
	        // not refreshed.
	        holder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HtcCheckBox chk = (HtcCheckBox)v;
					boolean bChecked = chk.isChecked();
					if(bChecked){
						if(!mSelectedList.contains(data[position])){
							mSelectedList.add(data[position]);
						}
					}else{
						mSelectedList.remove(data[position]);
					}
					((SelectContentListActivity)mContext).onContentTypeCheckStatusChanged(chk.isChecked(),data[position]);
				}});

        }
        return row;
    }
}
