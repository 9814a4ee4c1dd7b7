/*
 * Renders each DeviceInfo as a two-line row, the phone name above the last update time, with a
 * radio button checked only on the selected position. The selected index lives here, and changing
 * it redraws the list. Rows are recycled, with their child views cached in a holder kept in the
 * row's tag.
 */
package com.quanonix.idevicecloud.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.quanonix.idevicecloud.R;
import com.quanonix.idevicecloud.icloud.DeviceInfo;
import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.lib1.cc.widget.HtcRadioButton;

public class DeviceListAdapter extends ArrayAdapter<DeviceInfo> {
	int layoutResourceId;
	Context mContext;
	DeviceInfo[] data = null;
	/**
	 * -1 means none; setSelectItemIndex stores only indices that fit data.
	 */
	private int nSelItem = -1;

	public DeviceListAdapter(Context context, int layoutResourceId,
			DeviceInfo[] data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.mContext = context;
		this.data = data;

	}

	public void setSelectItemIndex(int nIndex) {
		try {
			// an out-of-range index throws here and leaves the selection unchanged
			DeviceInfo infor = data[nIndex];
			nSelItem = nIndex;
			notifyDataSetChanged();
		} catch (Exception ex) {

		}
	}

	public int getSelectItemIndex() {
		return nSelItem;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		WeatherHolder holder = null;

		if (row == null) {
			// Casting the context to Activity means the adapter must be built with an Activity.
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new WeatherHolder();
			holder.l2txt = (HtcListItem2LineText) row.findViewById(R.id.ListTextBackupEntry);

			holder.btnradio = (HtcRadioButton) row.findViewById(R.id.radioButtonBackupEntry);

			// Keeping the holder in the tag spares a findViewById on each reused row.
			row.setTag(holder);
		} else {
			holder = (WeatherHolder) row.getTag();
		}

		DeviceInfo deviceItem = data[position];
		holder.l2txt.setPrimaryText(deviceItem.phoneName);
		holder.l2txt.setSecondaryText(mContext.getString(R.string.lastUpdateTime) + " " + deviceItem.lastUpdateTime);
		// The check is set both ways because a recycled row keeps its previous state.
		if (nSelItem == position)
			holder.btnradio.setChecked(true);
		else
			holder.btnradio.setChecked(false);

		return row;
	}

	class WeatherHolder {
		HtcListItem2LineText l2txt;
		HtcRadioButton btnradio;
	}
}
