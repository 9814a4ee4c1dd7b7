/*
 * Binds an array of ContentListItem objects to list rows, showing each item's content type, action
 * text, progress and a status icon. Rows are recycled through a ViewHolder kept in the view's tag,
 * so child lookups happen only when a row is first inflated. The status icon is either a progress
 * image or a drawable from Utility, tinted with the theme color only for the connected indicator.
 */
package com.quanonix.idevicecloud.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.quanonix.idevicecloud.R;
import com.quanonix.idevicecloud.Utility;
import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cc.widget.HtcListItem2LineTextProgressBar;

public class TransferContentListAdapter extends ArrayAdapter<ContentListItem>
{
	private static final String TAG = TransferContentListAdapter.class.getSimpleName();
	
	int layoutResourceId;
	ContentListItem data[] = null;
	
	boolean mSelectAll;
	Context mContext;
	
	public TransferContentListAdapter(Context context, int layoutResourceId, ContentListItem[] data) 
	{
		super(context, layoutResourceId, data);
		
		mSelectAll = false;
		
		this.layoutResourceId = layoutResourceId;
		this.mContext = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
	    View row = convertView;
	    ViewHolder holder = null;
	    
	    if(row == null)
	    {
	        // The context given to the constructor must be an Activity, or this cast throws
	        // ClassCastException.
	        LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
	        row = inflater.inflate(R.layout.transfer_content_list_item, null);
	        
	        holder = new ViewHolder();
	        holder.l2txt = (HtcListItem2LineTextProgressBar)row.findViewById(R.id.ListTransferringContentEntry);
	        holder.imageViewStatus = (ImageView)row.findViewById(R.id.imageView_transfer_content_result);
	        
	        // The holder stored here is what the else branch reads back when convertView is
	        // reused.
	        row.setTag(holder);
	    }
	    else
	    {
	        holder = (ViewHolder)row.getTag();
	    }
	    
	    // With null data, a recycled row is returned still showing its previous item.
	    if(data != null)
	    {
			// Position must lie inside data, or this throws ArrayIndexOutOfBoundsException.
			ContentListItem contentItem = data[position];
			
			holder.l2txt.setPrimaryText(Utility.getContentDescription(mContext, contentItem.nContentType));
			holder.l2txt.setSecondaryText(Utility.getransferContentActionDescription(mContext, contentItem));
			
			// A finished, failed or canceled item hides the bar. Earlier statuses show
			// nTotalPercentage against a maximum of 100.
			if (contentItem.nStatus >= ContentListItem.STATUS_FINISHED_SUCCESS)
			{
				holder.l2txt.getProgressBar().setVisibility(View.GONE);
			}
			else
			{
				holder.l2txt.getProgressBar().setVisibility(View.VISIBLE);
				holder.l2txt.getProgressBar().setMax(100);
				holder.l2txt.getProgressBar().setProgress(contentItem.nTotalPercentage);
			}
			
			int resID = Utility.getransferContentStatusResourceId(contentItem.nStatus);
			
			// -1 means the status has no fixed icon; the filter is cleared first because a
			// recycled view may still carry the connected tint.
			if (resID == -1)
			{
				holder.imageViewStatus.clearColorFilter();
				ImageViewUtil.setProgressImage(holder.imageViewStatus);
		        
			}
			else
			{
				holder.imageViewStatus.setImageResource(resID);
				// Drops any animation left on a recycled view that last showed the progress image.
				holder.imageViewStatus.setAnimation(null);
				
				// Only the connected indicator is tinted, multiplying its pixels by the common
				// theme color.
				if (resID == R.drawable.icon_indicator_connected)
				{
					int mColor = HtcCommonUtil.getCommonThemeColor(mContext, 6);
					holder.imageViewStatus.setColorFilter(mColor, android.graphics.PorterDuff.Mode.MULTIPLY);
				}
				else
					holder.imageViewStatus.clearColorFilter();
			}
	    }

	    return row;
	}
	
	class ViewHolder
	{
	    HtcListItem2LineTextProgressBar l2txt;
	    ImageView imageViewStatus;
	}
}
