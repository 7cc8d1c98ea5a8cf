/*
 * Lets the user browse UPnP media servers on the local Wi-Fi network and open what they hold. When
 * Wi-Fi is enabled it binds UPnPService, registers DeviceListRegistryListener to fill the device
 * adapter, and starts a search. Tapping a device switches the list to a shared content adapter and
 * browses the ContentDirectory root; tapping folders browses deeper, and back climbs the parent
 * links. Media opens in an image viewer or the external player, or sends the user to its market
 * page when the player is missing. A handler hides the progress indicator after a timeout, and a
 * broadcast receiver binds or unbinds the service as Wi-Fi connects or disconnects.
 */
package me.cyvavan.media.explorer;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.yixia.zi.utils.Media;
import com.yixia.zi.utils.ToastHelper;

import me.cyvavan.media.explorer.upnp.ContentBrowseActionCallback;
import me.cyvavan.media.explorer.upnp.DeviceListRegistryListener;
import me.cyvavan.media.explorer.upnp.UPnPItem;
import me.cyvavan.media.explorer.upnp.UPnPService;
import me.cyvavan.vplayer.t.plugs.upnp.R;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.UDAServiceType;
import org.teleal.cling.support.model.container.Container;
import org.teleal.common.util.MimeType;

@SuppressLint("HandlerLeak")
public class UPnPActivity extends SherlockFragmentActivity implements View.OnClickListener,	AdapterView.OnItemClickListener {
	private View mInstruction;
	private ListView mList;
	/**
	 * The only message the hide handler gets: showProgressBar schedules it after a delay and
	 * hideProgressBar sends it at once.
	 */
	private static final int MESSAGE_HIDE_PROGRESS = 0;
	private UPnPBrowsingAdapter mLastAdapter;
	private UPnPBrowsingAdapter mAdapterDevice;
	/**
	 * Created lazily on the first device tap and reused for every device and folder; each browse
	 * delivers its results into this adapter.
	 */
	private UPnPBrowsingAdapter mAdapterContent;
	private DeviceListRegistryListener deviceListRegistryListener;
	/**
	 * Package of the external player, used for the install check, the explicit component and the
	 * market link.
	 */
	private static final String VPLAYER = "me.cyvavan.vplayer.t";
	private MenuItem mRefreshItem;

	/**
	 * Shared by all instances; registered in onResume and unregistered in onPause, so network
	 * changes are only handled while the activity is in front.
	 */
	private static final IntentFilter mIntentFilter;
	private AndroidUpnpService upnpService;
	/**
	 * True only between a bindService call that returned true and the matching unbind; it guards
	 * unbindService and keeps the receiver from binding twice.
	 */
	private boolean mBindServiceSucceed = false;

	static {
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
	}

	/**
	 * The listener is added before the search starts, so devices that answer that search reach the
	 * device adapter.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			upnpService = (AndroidUpnpService) service;
			upnpService.getRegistry().addListener(deviceListRegistryListener);
			upnpService.getControlPoint().search();
		}

		// With no service, startReceivedContent shows progress but sends no browse request.
		public void onServiceDisconnected(ComponentName className) {
			upnpService = null;
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_explorer);

		mList = (ListView) findViewById(android.R.id.list);
		mInstruction = findViewById(R.id.instruction);
		mInstruction.setOnClickListener(this);
		mList.setOnItemClickListener(this);

		initActionBar();

		// The listener must exist before startService, because onServiceConnected registers it.
		mAdapterDevice = new UPnPBrowsingAdapter(this);
		deviceListRegistryListener = new DeviceListRegistryListener(this, mAdapterDevice);
		startService();
		setAdapter(mLastAdapter == null ? mAdapterDevice : mLastAdapter);
	}

	private void initActionBar(){
		ActionBar bar = getSupportActionBar();
		if(bar != null) {
			bar.setTitle(R.string.upnp_title);
			bar.setDisplayShowTitleEnabled(true);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The refresh item is kept so setRefreshActionButtonState can swap in a spinner; until the
		// menu exists that method does nothing.
		new MenuInflater(this).inflate(R.menu.menu_local, menu);
		mRefreshItem = menu.findItem(R.id.menu_refresh);

		return super.onCreateOptionsMenu(menu);
	}

	public void onClick(View v) {
		if(v.getId() == R.id.instruction) {
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.vplayer_use_upnp)));
			startActivity(intent);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				// Home jumps straight to the device list, however deep the browse.
				resetAdapter();
				result = true;
				break;
			case R.id.menu_refresh:
				// Unbinding and rebinding reconnects the service, and onServiceConnected then runs
				// a fresh search; with Wi-Fi off only the spinner shows, until its timeout.
				showProgressBar();
				restartService();
				result = true;
				break;
			case R.id.menu_about:
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.vplayer_about_upnp)));
				startActivity(intent);
				result = true;
				break;
			case R.id.menu_quit:
				finish();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
	
	/**
	 * A progress layout replaces the item's icon while refreshing and is set only once; null
	 * restores the normal icon.
	 */
	public void setRefreshActionButtonState(boolean refreshing) {
        if (mRefreshItem != null) {
            if (refreshing) {
                if (mRefreshItem.getActionView() == null)
                	mRefreshItem.setActionView(R.layout.indeterminate_progress);
            } else {
            	mRefreshItem.setActionView(null);
            }
        }
    }

	@Override
	public void onResume() {
		super.onResume();
		listMediaServer();
		registerReceiver(mReceiver, mIntentFilter);
	}

	@Override
	public void onPause() {
		super.onPause();
		hideProgressBar();
		unregisterReceiver(mReceiver);
	}

	/**
	 * "0" is the root object id that the UPnP ContentDirectory service defines, so browsing it
	 * lists a server's top level.
	 */
	private Container createRootContainer(Service service) {
		Container rootContainer = new Container();
		rootContainer.setId("0");
		rootContainer.setTitle("Content Directory on " + service.getDevice().getDisplayString());
		return rootContainer;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Which adapter is showing tells the level: the device adapter means a device was tapped,
		// any other means a content row.
		UPnPBrowsingAdapter adapter = (UPnPBrowsingAdapter) mList.getAdapter();
		UPnPItem content = adapter.getItem(position);

		if (adapter == mAdapterDevice) {
			if (mAdapterContent == null) {
				mAdapterContent = new UPnPBrowsingAdapter(this);
			}

			// The device entry becomes the parent, so clear(true) below names the back row after
			// it and onBackPressed can detect the root level by its type.
			mAdapterContent.setParentItem(content);
			mAdapterContent.setDeviceItem(content);

			mAdapterContent.clear(true);
			setAdapter(mAdapterContent);
			Service service = content.getDevice().findService(new UDAServiceType("ContentDirectory"));
			startReceivedContent(service, createRootContainer(service));
		} else {
			// In content lists clear(true) always puts the back entry at row 0, so tapping it acts
			// as back.
			if(position == 0) {
				onBackPressed();
				return;
			}
			if (content.isContainer) {
				// Linking the folder to the current parent before descending is what lets
				// onBackPressed climb one level again.
				content.setParent(adapter.getParentItem());
				adapter.setParentItem(content);
				adapter.clear(true);
				startReceivedContent(content.getService(), content.getContainer());
			} else {
				String name = content.name.trim();
				String url = content.playRes.getValue();
				if(url != null) {
					MimeType mimeType = content.playRes.getProtocolInfo().getContentFormatMimeType();
					// Image MIME types go to any viewer with the type set; everything else needs
					// the external player.
					if(mimeType.getType().startsWith("image")) {
						startPic(url, mimeType.toString());
					} else if(checkVPlayer()) {
						// Plays from the start with saveUri false, loopCount 1 and parentId -1.
						startPlayer(url, name, true, false, 1, -1);
					} else {
						ToastHelper.showToast(this, R.string.install_vplayer);  
						Intent intent = new Intent(Intent.ACTION_VIEW);  
						intent.setData(Uri.parse("market://details?id=" + VPLAYER));  
						startActivity(intent);
					}
				}
			}
		}
	}
	
	private boolean checkVPlayer() {
		boolean result = false;
		try {
			// NameNotFoundException means the player isn't installed, so the result stays false.
			getPackageManager().getApplicationInfo(VPLAYER, 0);
			result = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return result;
	}
	
	private void startPic(String filePath, String mimeType) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setDataAndType(Uri.parse(filePath), mimeType);
	    startActivity(intent);
	}
	
	/**
	 * Empty override: every setTitle call, including those from listMediaServer, leaves the title
	 * set in initActionBar.
	 */
	@Override
	public void setTitle(CharSequence title) {
	}
	
	private void startPlayer(String url, String name, boolean fromStart,
			boolean saveUri, int loopCount, int parentId) {
		final Intent intent = new Intent();
		intent.setData(Uri.parse(url));
		// URLs that Media.isNative rejects always start from the beginning; others keep the
		// caller's value.
		fromStart = !Media.isNative(url) ? true : fromStart;
		intent.setComponent(new ComponentName(VPLAYER, "me.cyvavan.vplayer.VideoActivity"));
		intent.setAction("me.cyvavan.vplayer.action.VIEW");
		intent.putExtra("fromStart", fromStart);
		intent.putExtra("savePosition", true);
		intent.putExtra("saveUri", saveUri);
		intent.putExtra("startPosition", -1f);
		intent.putExtra("loopCount", loopCount);
		if(name != null) {
			intent.putExtra("displayName", name);
		}
		intent.putExtra("parentId", parentId);

		startActivity(intent);
	}

	private void setAdapter(UPnPBrowsingAdapter adapter) {
		if(mList != null) {
			mList.setAdapter(adapter);
			listMediaServer();
			displayEmptyView();
		}
	}

	/**
	 * Picks the parent item's name as title when the current adapter has one, otherwise the app
	 * title.
	 */
	protected void listMediaServer() {
		if(mList != null) {
			UPnPBrowsingAdapter adapter = (UPnPBrowsingAdapter) mList.getAdapter();
			if(adapter != null) {
				UPnPItem item = adapter.getParentItem();
				if(item != null) {
					setTitle(item.name);
					return;
				}
			}
			setTitle(getString(R.string.upnp_title));
		}
	}

	@Override
	public void onBackPressed() {
		if(mList != null) {
			UPnPBrowsingAdapter adapter = (UPnPBrowsingAdapter) mList.getAdapter();
			// On the device list, or with no adapter, back falls through to the default behaviour.
			if(adapter != null && adapter != mAdapterDevice) {
				UPnPItem parentItem = adapter.getParentItem();
				if(parentItem != null) {
					// type 0 is a device entry
					if(parentItem.getType() == 0) {
						setAdapter(mAdapterDevice);
						return;
					}
					// Steps up one level. Example: showing device D > A > B, the parent is B and
					// B's parent is A, so A is re-browsed and becomes the parent; one more back
					// from A finds D, a device, so the root container is browsed instead.
					UPnPItem grandparent = parentItem.getParent();
					adapter.setParentItem(grandparent);
					adapter.clear(true);
					
					Service service = grandparent.getService();
					Container container = grandparent.getContainer();
					if(grandparent.getType() == 0) {
						service = grandparent.getDevice().findService(new UDAServiceType("ContentDirectory"));
						container = createRootContainer(service);
					}
					startReceivedContent(service, container );
					return;
				}
			}
		}
		super.onBackPressed();
	}

	/**
	 * The browse runs asynchronously through the control point, with results written into
	 * mAdapterContent whichever level asked.
	 */
	private void startReceivedContent(Service service, Container container) {
		listMediaServer();
		showProgressBar();
		if (upnpService != null) {
			upnpService.getControlPoint().execute(new ContentBrowseActionCallback(this, service, container, mAdapterContent));
		}
	}

	/**
	 * The instruction view stands in for an empty or missing list.
	 */
	public void displayEmptyView() {
		if(mInstruction != null) {
			if (mList == null || mList.getAdapter() == null || mList.getAdapter().getCount() == 0) {
				mInstruction.setVisibility(View.VISIBLE);
			} else {
				mInstruction.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Each call cancels any pending hide and reschedules it, so the latest delay wins: a 30 s
	 * Wi-Fi wait followed by a bind resets the hide to 10 s from the bind.
	 */
	private void showProgressBar(long delay) {
		setSupportProgressBarIndeterminateVisibility(true);
		mHideProgressBarHandle.removeMessages(MESSAGE_HIDE_PROGRESS);
		mHideProgressBarHandle.sendEmptyMessageDelayed(MESSAGE_HIDE_PROGRESS, delay);
	}

	private void showProgressBar() {
		showProgressBar(10000);
	}

	/**
	 * Acts only if a hide is pending, sending it at once so the handler hides the spinner and
	 * re-checks the empty view.
	 */
	private void hideProgressBar() {
		if (mHideProgressBarHandle.hasMessages(MESSAGE_HIDE_PROGRESS)) {
			mHideProgressBarHandle.removeMessages(MESSAGE_HIDE_PROGRESS);
			mHideProgressBarHandle.sendEmptyMessage(MESSAGE_HIDE_PROGRESS);
		}
	}
	
	@Override
	public void setSupportProgressBarIndeterminateVisibility(boolean visible) {
		setRefreshActionButtonState(visible);
		super.setSupportProgressBarIndeterminateVisibility(visible);
	}

	private Handler mHideProgressBarHandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			setSupportProgressBarIndeterminateVisibility(false);
			displayEmptyView();
		}
	};
	
	public void resetAdapter() {
		setAdapter(mAdapterDevice);
	}

	public UPnPBrowsingAdapter getAdapter() {
		return mList == null ? null : (UPnPBrowsingAdapter) mList.getAdapter();
	}

	@Override
	public void onDestroy() {
		// The registry listener is removed before unbinding, while the service is still reachable.
		if (upnpService != null) {
			upnpService.getRegistry().removeListener(deviceListRegistryListener);
		}
		stopService();
		if(mAdapterDevice != null) {
			mAdapterDevice.destroy();
		}
		super.onDestroy();
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				// While Wi-Fi is turning on, a longer 30 s spinner is shown and the instruction
				// hidden.
				if (intent.getExtras().getInt(WifiManager.EXTRA_WIFI_STATE) == WifiManager.WIFI_STATE_ENABLING) {
					showProgressBar(30000);
					if(mInstruction != null)
						mInstruction.setVisibility(View.GONE);
				}
			} else {
				// Connectivity changes are judged by the Wi-Fi network's state alone: connected
				// binds if not bound; disconnected unbinds, empties the device list without a back
				// row and returns to it; other states are ignored.
				ConnectivityManager connectivityManager = 
						(ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo nInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo.State state = nInfo.getState();
				if (state == NetworkInfo.State.CONNECTED) {
					if (!mBindServiceSucceed) {
						startService();
					}
				} else if (state == NetworkInfo.State.DISCONNECTED) {
					stopService();
					mAdapterDevice.clear(false);
					resetAdapter();
				}
			}
		}
	};

	/**
	 * Only WIFI_STATE_ENABLED counts; enabling or any other state gives false.
	 */
	private boolean getWifiStateEnabled() {
		boolean result = false;
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		switch (wifi.getWifiState()) {
			case WifiManager.WIFI_STATE_ENABLED:
				result = true;
				break;
			default:
				break;
		}
		return result;
	}

	private boolean startService() {
		boolean result = false;
		if (getWifiStateEnabled()) {
			// Binding uses the application context, and stopService must unbind through the same
			// one; the return value tracks the Wi-Fi check, while the bind outcome is kept in
			// mBindServiceSucceed.
			mBindServiceSucceed = getApplicationContext().bindService(
				new Intent(this, UPnPService.class), serviceConnection, Context.BIND_AUTO_CREATE);
			result = true;
			showProgressBar();
		}
		return result;
	}

	private void stopService() {
		if (mBindServiceSucceed) {
			getApplicationContext().unbindService(serviceConnection);
			mBindServiceSucceed = false;
		}
	}

	public void restartService() {
		stopService();
		startService();
	}
}
