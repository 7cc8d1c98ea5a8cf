/*
 * Holds the UPnPItem rows for one browse level: either the device list or a folder's contents led
 * by a back row. UPnPActivity owns one adapter for devices and one for content, setting the parent
 * item before each clear(true) so the back row gets its name. getView reuses cached rows per
 * position and setRow picks the label and icon by item type. notifyDataSetChanged calls back into
 * the activity so the instruction view tracks whether the list is empty.
 */
package me.cyvavan.media.explorer;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.yixia.zi.utils.ImageFetcher;
import com.yixia.zi.utils.Media;
import com.yixia.zi.utils.StringHelper;
import com.yixia.zi.utils.UIUtils;

import java.util.ArrayList;
import java.util.WeakHashMap;

import me.cyvavan.media.explorer.upnp.UPnPItem;
import me.cyvavan.vplayer.t.plugs.upnp.R;

public class UPnPBrowsingAdapter extends BaseAdapter {
	private ArrayList<UPnPItem> mObjects;
	private LayoutInflater mInflater;
	private ImageFetcher mImageFetcher;
	/**
	 * Used only to refresh the activity's empty view on each data change.
	 */
	private UPnPActivity mUPnP;

	/**
	 * getView ignores convertView and reuses rows from this per-position cache instead. setRow
	 * clears a cached row's icon before setting the item's own.
	 */
	private WeakHashMap<Integer, View> mCache = new WeakHashMap<Integer, View>();

	public UPnPBrowsingAdapter(UPnPActivity context) {
		mObjects = new ArrayList<UPnPItem>();
		mInflater = LayoutInflater.from(context);
		mImageFetcher = UIUtils.getImageFetcher(context);
		mUPnP = context;
	}

	@Override
	public int getCount() {
		return mObjects.size();
	}

	@Override
	public UPnPItem getItem(int position) {
		return mObjects.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	private void setRow(FileExplorerRow row, int position) {
		UPnPItem item = getItem(position);
		String name = item.getName();
		row.name.setText(name);
		row.info.setVisibility(View.GONE);
		row.duration.setText("");
		row.icon.setImageDrawable(null);

		// -1 means no bundled icon; device rows load a remote icon instead.
		int resId = -1;
		// Row 0 of a non-top list is the back entry from clear(true), drawn with the back icon and
		// label whatever its type.
		if (position == 0 && !getIsTop()) {
			resId = R.drawable.file_back;
			row.size.setText(R.string.file_explorer_back);
			row.info.setVisibility(View.VISIBLE);
		} else {
			// item types: 0 device, 1 container, 2 playable item
			int type = item.getType();
			if(type == 0) {
				String uri = item.getIconByDevice();
				if(!TextUtils.isEmpty(uri))
					mImageFetcher.loadThumbnailImage(uri, row.icon);
			} else if(type == 1) {
				resId = R.drawable.file_folder;
			} else if(type == 2) {
				String url = item.getUrl();
				String duration = item.getDuration();
				row.duration.setText(duration);
				row.size.setText(StringHelper.generateFileSize(item.getSize()));
				row.info.setVisibility(View.VISIBLE);
				// The URL and then the name are tested, video before audio; anything else gets the
				// unrecognised icon.
				if((url != null && Media.isVideo(url)) || Media.isVideo(name)) {
					resId = R.drawable.file_video;
				} else if((url != null && Media.isAudio(url)) || Media.isAudio(name)) {
					resId = R.drawable.file_music;
				} else {
					resId = R.drawable.file_unrecog;
				}
			}
		}
		
		if (resId != -1) {
			row.icon.setImageResource(resId);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A cached row for this position is rebound through its holder tag; otherwise a new row is
		// inflated and tagged.
		View row = mCache.get(position);
		FileExplorerRow fileExplorerRow;
		if (row == null) {
			row = mInflater.inflate(R.layout.file_explorer_browsing_row, null);
			fileExplorerRow = new FileExplorerRow(row);
		    row.setTag(fileExplorerRow);
		} else {
			fileExplorerRow = (FileExplorerRow) row.getTag();
		}
		setRow(fileExplorerRow, position);
		mCache.put(position, row);
		return row;
	}
	
	private UPnPItem mParentItem;
	
	/**
	 * Top level means no parent item, as in the device list.
	 */
	public boolean getIsTop() {
		return mParentItem == null;
	}

	private UPnPItem mDeviceItem;

	public void setParentItem(UPnPItem item) {
		mParentItem = item;
	}

	public UPnPItem getParentItem() {
		return mParentItem;
	}

	public void setDeviceItem(UPnPItem item) {
		mDeviceItem = item;
	}

	public UPnPItem getDeviceItem() {
		return mDeviceItem;
	}

	/**
	 * Unlike insert, add and remove below, this notifies, which also updates the empty view.
	 */
	protected void addAll(UPnPItem... items) {
		for (UPnPItem value : items) {
			mObjects.add(value);
		}
		notifyDataSetChanged();
	}

	/**
	 * Remove all elements from the list.
	 * @param hasAddBack whether to add a back entry named after the parent item
	 */
	public void clear(boolean hasAddBack) {
		// hasAddBack needs a parent item set first; the back row then makes the count 1, so the
		// instruction view hides.
		synchronized (mObjects) {
			mObjects.clear();
			if(hasAddBack) {
				mObjects.add(new UPnPItem(mParentItem.name));
			}
			notifyDataSetChanged();
		}
	}
	
	public int getPosition(UPnPItem item) {
		return mObjects.indexOf(item);
	}

	public void insert(UPnPItem object, int index) {
		mObjects.add(index, object);
	}

	public void add(UPnPItem object) {
		mObjects.add(object);
	}

	public void remove(UPnPItem object) {
		mObjects.remove(object);
	}

	public void destroy() {
		if(mImageFetcher != null) {
			mImageFetcher.closeCache();
		}
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Every data change also re-checks the activity's instruction view.
		super.notifyDataSetChanged();
		mUPnP.displayEmptyView();
	}
}
