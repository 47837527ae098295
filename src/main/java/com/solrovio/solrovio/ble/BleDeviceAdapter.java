/*
 * Backs a list of scanned Bluetooth devices, each wrapped in a LocalBleDevice and identified by
 * its BleDevice key. Rows show a custom name saved in preferences when one matches, else the
 * scanned name. The position stored by selectedItemPosition decides which row shows its selection
 * and detail icons, and a tap on that detail icon passes the row's BleDevice to the registered
 * listener.
 */
package com.solrovio.solrovio.ble;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solrovio.solrovio.R;
import com.solrovio.solrovio.util.JsonUtils;
import com.solrovio.solrovio.util.SharepreferenceUtil;
import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;

import java.util.ArrayList;
import java.util.List;

public class BleDeviceAdapter extends BaseAdapter {
	private Context context;
	/**
	 * -1 means no selection; values 0 and up index foundBleDevices.
	 */
	private int defaultSelection = -1;
	private List<LocalBleDevice> foundBleDevices;
	private OnDeviceClickListener mListener;

	public BleDeviceAdapter(Context context) {
		this.context = context;
		foundBleDevices = new ArrayList<LocalBleDevice>();
	}

	public void addDevice(BleDevice bleDevice) {
		LocalBleDevice localBleDevice = new LocalBleDevice(bleDevice, false, false);
		// Removing by key first means a device reported again by a scan replaces its old entry and
		// moves to the end instead of being listed twice.
		removeDevice(localBleDevice);
		foundBleDevices.add(localBleDevice);
	}

	public void removeDevice(LocalBleDevice localDevice) {
		for (int i = 0; i < foundBleDevices.size(); i++) {
			BleDevice bleDevice = foundBleDevices.get(i).getBleDevice();
			if (localDevice.getBleDevice().getKey().equals(bleDevice.getKey())) {
				foundBleDevices.remove(i);
			}
		}
	}

	public List<LocalBleDevice> getFoundBleDevices() {
		// Returns the live list itself, so callers that change it change what the adapter shows.
		return foundBleDevices;
	}

	public void clearConnectedDevice() {
		for (int i = 0; i < foundBleDevices.size(); i++) {
			BleDevice bleDevice = foundBleDevices.get(i).getBleDevice();
			if (BleManager.getInstance().isConnected(bleDevice)) {
				foundBleDevices.remove(i);
				// Stepping i back after a removal re-checks the entry that shifted into slot i:
				// with [A, B] both connected, removing A moves B to 0 and i returns to 0.
				i--;
			}
		}
	}

	public void clearScanDevice() {
		for (int i = 0; i < foundBleDevices.size(); i++) {
			BleDevice bleDevice = foundBleDevices.get(i).getBleDevice();
			if (!BleManager.getInstance().isConnected(bleDevice)) {
				foundBleDevices.remove(i);
				i--;
			}
		}
	}

	public void clear() {
		// The first pass drops connected entries and the second the rest, so the list ends empty
		// unless a device's connection state changes between the passes.
		clearConnectedDevice();
		clearScanDevice();
	}

	@Override
	public int getCount() {
		return foundBleDevices.size();
	}

	@Override
	public LocalBleDevice getItem(int position) {
		if (position >= foundBleDevices.size())
			return null;
		return foundBleDevices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	class ViewHolder {
		ImageView img_blue;
		ImageView right_back;
		ImageView ble_detail;
		TextView txt_name;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView != null) {
			viewHolder = (ViewHolder) convertView.getTag();
		} else {
			convertView = View.inflate(context, R.layout.item_blelist_layout, null);
			viewHolder = new ViewHolder();
			convertView.setTag(viewHolder);
			viewHolder.img_blue = convertView.findViewById(R.id.select_btn);
			viewHolder.right_back = convertView.findViewById(R.id.right_back);
			viewHolder.ble_detail = convertView.findViewById(R.id.ble_device_info);
			viewHolder.txt_name = convertView.findViewById(R.id.ble_name);
		}
		final LocalBleDevice bleDevice = getItem(position);

		String customName = getCustomNameString(bleDevice);

		viewHolder.txt_name.setText(customName);

		// A defaultSelection of -1 means no row is selected. Binding a row syncs its choose flag
		// with the selection.
		if (defaultSelection == position) {
			viewHolder.img_blue.setVisibility(View.VISIBLE);
			foundBleDevices.get(position).setChoose(true);
			viewHolder.ble_detail.setVisibility(View.VISIBLE);
			viewHolder.right_back.setVisibility(View.VISIBLE);
		} else {
			viewHolder.img_blue.setVisibility(View.INVISIBLE);
			foundBleDevices.get(position).setChoose(false);
			viewHolder.ble_detail.setVisibility(View.INVISIBLE);
			viewHolder.right_back.setVisibility(View.INVISIBLE);
		}

		// The listener is set on every bind because recycled rows move between positions; it
		// captures the device for this position.
		viewHolder.ble_detail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onDetail(bleDevice.getBleDevice());
				}
			}
		});

		return convertView;
	}

	public void setOnDeviceClickListener(OnDeviceClickListener listener) {
		this.mListener = listener;
	}

	public interface OnDeviceClickListener {
		void onDetail(BleDevice device);
	}

	public int getDefaultSelection() {
		return defaultSelection;
	}

	public void selectedItemPosition(final int position) {
		// Only stores the position; the caller must trigger a redraw for the row icons to change.
		defaultSelection = position;
	}

	public void notifyDataSetChanged(ListView listView, int position) {
		/* 第一个可见的位置 */
		int firstVisiblePosition = listView.getFirstVisiblePosition();
		/* 最后一个可见的位置 */
		int lastVisiblePosition = listView.getLastVisiblePosition();

		/* 在看见范围内才更新，不可见的滑动后自动会调用getView方法更新 */
		if (position >= firstVisiblePosition && position <= lastVisiblePosition) {
			/*
			 * 获取指定位置view对象
			 */
			View view = listView.getChildAt(position - firstVisiblePosition);
			// Child views are indexed from the first visible row: with rows 3 to 7 visible,
			// position 5 is child 2. Only the name is refreshed here, not the selection icons.
			ViewHolder viewHolder = (ViewHolder) view.getTag();

			LocalBleDevice bleDevice = getFoundBleDevices().get(position);

			String customName = getCustomNameString(bleDevice);

			viewHolder.txt_name.setText(customName);
		}
	}

	private String getCustomNameString(LocalBleDevice bleDevice) {
		String customName;
		// The value "1" is the default when nothing is saved under localDevice, and then each row
		// shows its scanned name.
		String jsonString = (String) SharepreferenceUtil.get(context,"localDevice","1");
		if (TextUtils.equals(jsonString,"1")){
			customName = bleDevice.getBleDevice().getName();
		}else {
			// An empty saved list leaves the name empty. For saved [X, Y] and a row matching Y, X
			// sets the scanned name, then Y replaces it with its custom name and ends the loop; no
			// match keeps the scanned name.
			customName = "";
			List<LocalBleDevice> localBleDevices = JsonUtils.getInstance().jsonToList(jsonString, LocalBleDevice.class);
			for (LocalBleDevice localBleDevice : localBleDevices) {
				if (localBleDevice.getKey().equals(bleDevice.getBleDevice().getKey())){
					customName = localBleDevice.getCustomName();
					break;
				}else {
					customName = bleDevice.getBleDevice().getName();
				}
			}
		}
		return customName;
	}
}
