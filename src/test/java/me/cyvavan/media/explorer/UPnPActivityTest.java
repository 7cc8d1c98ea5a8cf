/*
 * Robolectric tests that drive UPnPActivity against a real UPnP registry in the same JVM. A fresh
 * UPnPService is created and its binder handed to bindService, and local devices added to that
 * registry then show up in the activity's list. A local ContentDirectory serves a fixed tree, so
 * browsing, icons, sizes, playback intents, the menu, wifi changes and teardown can all be
 * checked. Registry callbacks and browses run on other threads and post to the main looper, so the
 * tests poll with await, which sleeps and idles the looper in turn.
 */
package me.cyvavan.media.explorer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.content.pm.PackageInfo;
import android.net.*;
import android.net.wifi.WifiManager;
import android.os.*;
import android.view.View;
import android.widget.*;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import me.cyvavan.media.explorer.upnp.UPnPService;
import me.cyvavan.vplayer.t.plugs.upnp.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.binding.annotations.AnnotationLocalServiceBinder;
import org.teleal.cling.model.DefaultServiceManager;
import org.teleal.cling.model.meta.*;
import org.teleal.cling.model.types.*;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.support.contentdirectory.*;
import org.teleal.cling.support.model.*;
import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.*;

@RunWith(RobolectricTestRunner.class)
public class UPnPActivityTest {
	/** Root "0": folder "01" (holding "011"), a video, an audio file, an image, an item without resource. */
	public static class ContentDirectory extends AbstractContentDirectoryService {
		@Override
		public BrowseResult browse(String id, BrowseFlag flag, String filter, long first, long max, SortCriterion[] order) {
			DIDLContent didl = new DIDLContent();
			if (id.length() < 3)
				didl.addContainer(new Container(id + "1", id, id.equals("0") ? "Movies" : "Sub", null, new DIDLObject.Class("object.container"), 0));
			if (id.equals("0")) {
				// 1048576 bytes is exactly 1024 * 1024, which the size column shows as 1.00 MB;
				// the duration string is passed through as 0:01:30.
				didl.addItem(new VideoItem("v", id, "clip", null, new Res("video/mp4", 1048576L, "0:01:30", null, "http://media.test/clip.mp4")));
				didl.addItem(new AudioItem("a", id, "song", null, new Res("audio/mpeg", 1L, null, null, "http://media.test/song.mp3")));
				didl.addItem(new ImageItem("i", id, "photo", null, new Res("image/jpeg", 1L, null, null, "http://media.test/photo.jpg")));
				// No resource: UPnPItem gives it an empty Res, and tapping this row (position 5)
				// starts nothing.
				didl.addItem(new Item("e", id, "empty", null, new DIDLObject.Class("object.item")));
			}
			try {
				// Both counts are didl.getCount(): 5 for the root (one container and four items),
				// 1 for "01" and 0 for "011".
				return new BrowseResult(new DIDLParser().generate(didl), didl.getCount(), didl.getCount());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	private UPnPService service;
	private Registry registry;
	private ActivityController<UPnPActivity> controller;
	private UPnPActivity activity;
	private ListView list;

	@Before
	public void bindService() {
		// As the host does: the created service's binder goes to bindService.
		service = Robolectric.buildService(UPnPService.class).create().get();
		// onBind returns the service's LocalBinder, which also implements AndroidUpnpService, so
		// the test reaches the same registry the activity will get.
		IBinder binder = service.onBind(null);
		registry = ((AndroidUpnpService) binder).getRegistry();
		shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, UPnPService.class), binder);
		// Unbinding then does not call onServiceDisconnected, and the unbound connections can
		// still be counted afterwards.
		shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
	}

	@After
	public void stopService() {
		// Deactivates the UPnP stack after each test, so its threads do not carry over into the
		// next one.
		service.onDestroy();
	}

	private void start() {
		// setup runs create, start, post-create, resume and visible; the idle that follows runs
		// whatever those steps posted.
		controller = Robolectric.buildActivity(UPnPActivity.class).setup();
		activity = controller.get();
		list = (ListView) activity.findViewById(android.R.id.list);
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 250 tries 20 ms apart, about 5 seconds, idling the main looper after each sleep so
		// posted adapter changes land; the final assert fails the test if the condition never
		// held.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private LocalDevice device(String type, LocalService<?> service) throws Exception {
		// A random UDN keeps each device distinct for the registry and for UPnPItem.equals. The
		// type string doubles as the friendly name, which the list shows ("MediaServer"). A null
		// service gives a device without ContentDirectory.
		return new LocalDevice(new DeviceIdentity(new UDN(UUID.randomUUID())), new UDADeviceType(type, 1), new DeviceDetails(type), service);
	}

	private LocalDevice addServer() throws Exception {
		// read builds the service description from the class's annotations, and the manager must
		// be set so that actions can create and call ContentDirectory. addDevice then announces
		// the server to the registry listeners.
		LocalService<ContentDirectory> cds = new AnnotationLocalServiceBinder().read(ContentDirectory.class);
		cds.setManager(new DefaultServiceManager<ContentDirectory>(cds, ContentDirectory.class));
		LocalDevice server = device("MediaServer", cds);
		registry.addDevice(server);
		return server;
	}

	private View row(int position, int id) {
		// Asks the adapter for a fresh view without a convertView, so each call inflates and binds
		// a new row.
		return list.getAdapter().getView(position, null, list).findViewById(id);
	}

	private String text(int position, int id) {
		return ((TextView) row(position, id)).getText().toString();
	}

	private int icon(int position) {
		// The resource id that Robolectric records for a drawable created from a resource.
		return shadowOf(((ImageView) row(position, R.id.icon)).getDrawable()).getCreatedFromResId();
	}

	private void tap(int position) {
		// Runs the list's item click listener with no view and with both position and id set to
		// the position.
		list.performItemClick(null, position, position);
		idle();
	}

	private void browseServer() throws Exception {
		start();
		// Waits for the server row, opens it, then waits for six rows: the back row plus the
		// root's five children.
		addServer();
		await(() -> list.getCount() == 1);
		tap(0);
		await(() -> list.getCount() == 6);
	}

	private Intent started() {
		// Each call takes the next started intent off the queue, so a second call sees the one
		// after it.
		return shadowOf(activity).getNextStartedActivity();
	}

	private View instruction() {
		return activity.findViewById(R.id.instruction);
	}

	@Test
	public void opensTheScreen() {
		start();
		assertEquals(activity.getString(R.string.upnp_title), activity.getSupportActionBar().getTitle());
		assertEquals(View.VISIBLE, instruction().getVisibility());
	}

	@Test
	public void listsEachMediaServerOnceWhileItIsThere() throws Exception {
		start();
		LocalDevice server = addServer();
		await(() -> list.getCount() == 1);
		// The registry reports the server again, and a device without ContentDirectory.
		for (LocalDevice device : new LocalDevice[] { server, device("Printer", null) })
			registry.getListeners().forEach(listener -> listener.localDeviceAdded(registry, device));
		// The repeated add still leaves one row through UPnPItem.equals, and the printer is
		// filtered out for lacking ContentDirectory.
		idle();
		assertEquals(1, list.getCount());
		assertEquals("MediaServer", text(0, R.id.name));
		assertEquals(View.GONE, instruction().getVisibility());
		registry.removeDevice(server);
		// removeDevice reaches deviceRemoved, which drops the row found by device equality.
		await(() -> list.getCount() == 0);
	}

	@Test
	public void browsesTheRootAfterTheBackRow() throws Exception {
		browseServer();
		// Row 0 is the back row, named after the server and labelled as back in its size field.
		assertEquals("MediaServer", text(0, R.id.name));
		assertEquals(activity.getString(R.string.file_explorer_back), text(0, R.id.size));
		assertEquals("Movies", text(1, R.id.name));
		assertEquals("1.00 MB", text(2, R.id.size));
		assertEquals("0:01:30", text(2, R.id.duration));
		// Rows 0 to 4 are back, Movies, clip, song and photo; the image has no icon of its own and
		// gets file_unrecog.
		int[] icons = { R.drawable.file_back, R.drawable.file_folder, R.drawable.file_video, R.drawable.file_music, R.drawable.file_unrecog };
		for (int i = 0; i < icons.length; i++)
			assertEquals(icons[i], icon(i));
	}

	@Test
	public void movesThroughFolders() throws Exception {
		browseServer();
		// Row 1 opens Movies (back row plus Sub), row 1 again opens Sub, which holds only the back
		// row; back returns to Movies, whose back row carries its name, and tapping that back row
		// returns to the root.
		tap(1);
		await(() -> list.getCount() == 2 && text(1, R.id.name).equals("Sub"));
		tap(1);
		await(() -> list.getCount() == 1);
		activity.onBackPressed();
		await(() -> list.getCount() == 2 && text(0, R.id.name).equals("Movies"));
		tap(0);
		await(() -> list.getCount() == 6 && text(0, R.id.name).equals("MediaServer"));
		activity.onBackPressed();
		// Leaving for the device list needs no browse, so it is checked at once without await,
		// here and after the home button.
		assertEquals(1, list.getCount());
		tap(0);
		await(() -> list.getCount() == 6);
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(1, list.getCount());
	}

	@Test
	public void playsWithThePlayerOrAsksForIt() throws Exception {
		browseServer();
		// Row 5 has no URL, so nothing starts. Row 3 is the song: without the player package the
		// activity toasts and opens the market page. Once the package is installed, the video in
		// row 2 starts VideoActivity with its URL, title and fromStart.
		tap(5);
		assertNull(started());
		tap(3);
		assertEquals(activity.getString(R.string.install_vplayer), ShadowToast.getTextOfLatestToast());
		assertEquals("market://details?id=me.cyvavan.vplayer.t", started().getDataString());
		PackageInfo player = new PackageInfo();
		player.packageName = "me.cyvavan.vplayer.t";
		shadowOf(app.getPackageManager()).installPackage(player);
		tap(2);
		Intent intent = started();
		assertEquals(new ComponentName("me.cyvavan.vplayer.t", "me.cyvavan.vplayer.VideoActivity"), intent.getComponent());
		assertEquals("http://media.test/clip.mp4", intent.getDataString());
		assertEquals("clip", intent.getStringExtra("displayName"));
		assertTrue(intent.getBooleanExtra("fromStart", false));
	}

	@Test
	public void viewsAnImage() throws Exception {
		browseServer();
		// The image opens with a generic view intent that carries the resource's URL and MIME
		// type.
		tap(4);
		Intent intent = started();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://media.test/photo.jpg", intent.getDataString());
		assertEquals("image/jpeg", intent.getType());
	}

	@Test
	public void refreshes() {
		start();
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		idle();
		// The spinner, the refresh item's action view, takes the item's id.
		assertTrue(activity.findViewById(R.id.menu_refresh) instanceof ProgressBar);
		// One bound connection after the refresh: a refresh does not leave a second binding
		// behind.
		assertEquals(1, shadowApp.getBoundServiceConnections().size());
	}

	@Test
	public void opensAboutAndHelpAndQuits() {
		start();
		shadowOf(activity).clickMenuItem(R.id.menu_about);
		assertEquals(activity.getString(R.string.vplayer_about_upnp), started().getDataString());
		// Tapping the instruction opens the help page.
		instruction().performClick();
		assertEquals(activity.getString(R.string.vplayer_use_upnp), started().getDataString());
		shadowOf(activity).clickMenuItem(R.id.menu_quit);
		assertTrue(activity.isFinishing());
	}

	private void sendWifi(NetworkInfo.State state) {
		// Sets what ConnectivityManager reports for wifi, then broadcasts the connectivity change
		// so the activity's receiver reads the new state.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	@Test
	public void followsTheNetwork() throws Exception {
		ShadowWifiManager wifi = shadowOf(app.getSystemService(WifiManager.class));
		wifi.setWifiState(WifiManager.WIFI_STATE_DISABLED);
		start();
		assertTrue(shadowApp.getBoundServiceConnections().isEmpty());
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLING));
		idle();
		assertEquals(View.GONE, instruction().getVisibility());
		wifi.setWifiState(WifiManager.WIFI_STATE_ENABLED);
		sendWifi(NetworkInfo.State.CONNECTED);
		addServer();
		await(() -> list.getCount() == 1);
		sendWifi(NetworkInfo.State.DISCONNECTED);
		assertEquals(1, shadowApp.getUnboundServiceConnections().size());
		assertEquals(0, list.getCount());
		assertEquals(View.VISIBLE, instruction().getVisibility());
	}

	@Test
	public void leaves() {
		// Receivers must already be gone after pause alone; the listener and the binding are
		// checked only after destroy.
		start();
		controller.pause();
		assertTrue(shadowApp.getRegisteredReceivers().isEmpty());
		controller.stop().destroy();
		assertTrue(registry.getListeners().isEmpty());
		assertEquals(1, shadowApp.getUnboundServiceConnections().size());
	}
}
