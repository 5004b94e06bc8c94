/*
 * Robolectric tests of AudioCacheService, driven through onStartCommand or direct calls, against
 * an HTTP server on the loopback address. The service starts worker services. runWorkers runs
 * them, and awaitBroadcast polls the main looper for the result broadcast, so tests go start,
 * runWorkers, awaitBroadcast. A listener logs status changes into statuses, and the server counts
 * audio fetches and keeps the last Accept header.
 */
package com.ixrador.lgunflkp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Body served for every path not ending in ".html"; tests compare downloaded files with it
	 * byte for byte.
	 */
	private static final byte[] AUDIO = { 'I', 'D', '3', 4, 0, 0, 1, 2, 3 };

	private final Application application = RuntimeEnvironment.getApplication();
	/**
	 * Each listener call as "uri=STATUS", in call order; every service from newService appends to
	 * this same list.
	 */
	private final List<String> statuses = new ArrayList<String>();
	/**
	 * Counts requests for ".mp3" paths, the 404 one included, so a test can tell whether a
	 * download reached the network.
	 */
	private final AtomicInteger fetches = new AtomicInteger();
	private volatile String acceptHeader;
	private HttpServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which url reads back from the bound address.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// ".html" paths get an HTML body typed text/html, the refused case; all others get
			// AUDIO as audio/mpeg.
			byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : AUDIO;
			if ( path.endsWith(".mp3") ) {
				fetches.incrementAndGet();
				acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
			}
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// A path ending "missing.mp3" answers 404 with the audio body, so only the status code
			// makes it fail.
			exchange.sendResponseHeaders(path.endsWith("missing.mp3") ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
		});
		server.start();
		service = newService();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private AudioCacheService newService() {
		// Kept so a test can destroy this service and build a fresh one.
		controller = Robolectric.buildService(AudioCacheService.class);
		AudioCacheService created = controller.create().get();
		created.setListener((fromURI, status) -> statuses.add(fromURI + "=" + status));
		return created;
	}

	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	/**
	 * Only String or Boolean values become extras; a null value sends the bare action. Returns the
	 * start mode from onStartCommand.
	 */
	private int start(String action, String extra, Object value) {
		Intent intent = new Intent(action);
		if ( value instanceof String ) { intent.putExtra(extra, (String) value); }
		if ( value instanceof Boolean ) { intent.putExtra(extra, (Boolean) value); }
		return service.onStartCommand(intent, 0, 1);
	}

	// Runs each service that was started as Android would: its intent parcelled, then onCreate and onStartCommand.
	private List<String> runWorkers() throws Exception {
		List<String> names = new ArrayList<String>();
		Intent started;
		// Drains every pending start request in order; names come back in the short form, such as
		// ".FileDownloader".
		while ( (started = shadowOf(application).getNextStartedService()) != null ) {
			Parcel parcel = Parcel.obtain();
			// The Parcel round trip rebuilds the extras, so an AudioCacheMap reaches a worker as a
			// new object from its CREATOR, not the service's instance.
			started.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			Intent delivered = Intent.CREATOR.createFromParcel(parcel);
			parcel.recycle();
			names.add(started.getComponent().getShortClassName());
			Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), delivered).create().startCommand(0, 1);
		}
		return names;
	}

	// Waits for the service's own broadcast, sent from the main looper once a worker's result is handled.
	private Intent awaitBroadcast(String action) throws Exception {
		// Up to 1000 tries 10 ms apart, about ten seconds, before failing; idling the main looper
		// lets the service handle worker broadcasts.
		for ( int i = 0; i < 1000; i++ ) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent found = lastBroadcast(action);
			if ( found != null ) { return found; }
			Thread.sleep(10);
		}
		fail("no broadcast " + action);
		return null;
	}

	private Intent lastBroadcast(String action) {
		Intent found = null;
		// Iterates a copy and keeps the newest match, so callers clear the list first when an
		// older broadcast could match.
		for ( Intent intent : new ArrayList<Intent>(shadowOf(application).getBroadcastIntents()) ) {
			if ( action.equals(intent.getAction()) ) { found = intent; }
		}
		return found;
	}

	private String download(String name, boolean autoplay) throws Exception {
		// Cleared first so an earlier DOWNLOADED broadcast is not taken for this one.
		shadowOf(application).clearBroadcastIntents();
		start(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, url(name));
		runWorkers();
		return awaitBroadcast(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
	}

	@Test
	public void boundClientSetsAndReadsItems() {
		AudioCacheService bound = ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();
		bound.setStatus("u", CacheItem.Status.READY);
		bound.setPath("u", "/cache/song.mp3");
		bound.setDownloaded("u", true);
		assertEquals(CacheItem.Status.READY, bound.getStatus("u"));
		assertEquals("/cache/song.mp3", bound.getPath("u"));
		assertEquals("song.mp3", bound.getFileName("u"));
		assertTrue(bound.isCached("u") && bound.contains("u"));
		bound.updateItem("u", 50, CacheItem.Status.DOWNLOADING);
		assertEquals(50, bound.getItem("u").progress);
		assertEquals(List.of("u=READY", "u=DOWNLOADING"), statuses);
		Intent change = lastBroadcast(AudioCacheService.BROADCAST_STATUS_CHANGE);
		// Each status change is also broadcast with the status name.
		assertEquals("DOWNLOADING", change.getStringExtra(AudioCacheService.EXTRA_STATUS));
		assertEquals(CacheItem.Status.NONE, bound.getStatus("other"));
		assertFalse(bound.contains("other") || bound.isCached("other"));
		assertEquals("", bound.getItem("other").path);
	}

	@Test
	public void startAndSetItemChangeNothing() {
		// START, and SET_ITEM with only a URI, start no worker, add no item and send no broadcast.
		assertEquals(Service.START_NOT_STICKY, start(AudioCacheService.ACTION_START, null, null));
		assertEquals(Service.START_NOT_STICKY, start(AudioCacheService.ACTION_SET_ITEM, AudioCacheService.EXTRA_FROM_URI, "u"));
		assertNull(shadowOf(application).getNextStartedService());
		assertFalse(service.contains("u"));
		assertTrue(shadowOf(application).getBroadcastIntents().isEmpty());
	}

	@Test
	public void downloadFetchesIntoTheCache() throws Exception {
		shadowOf(application).clearBroadcastIntents();
		// The third argument comes back as the autoplay flag of DOWNLOADED; true means the
		// download was queued.
		assertTrue(service.download(url("a.mp3"), false, true));
		assertEquals(CacheItem.Status.QUEUED, service.getStatus(url("a.mp3")));
		assertEquals(List.of(".FileDownloader"), runWorkers());
		Intent downloaded = awaitBroadcast(AudioCacheService.BROADCAST_DOWNLOADED);
		String path = service.createPath(url("a.mp3"));
		assertEquals(path, downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertTrue(downloaded.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
		assertEquals(path, lastBroadcast(AudioCacheService.BROADCAST_DOWNLOADING).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		// A good download reports QUEUED, then DOWNLOADING, then DOWNLOADED.
		assertEquals(List.of(url("a.mp3") + "=QUEUED", url("a.mp3") + "=DOWNLOADING", url("a.mp3") + "=DOWNLOADED"), statuses);
		assertTrue(service.isCached(url("a.mp3")));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertEquals("audio/*", acceptHeader);
		// Another URL gets another path.
		assertNotEquals(path, download("b.mp3", false));
	}

	@Test
	public void downloadOfACachedUrlAnswersFromTheCacheUnlessOverwritten() throws Exception {
		String path = download("a.mp3", false);
		shadowOf(application).clearBroadcastIntents();
		// A cached URL asked for again starts no worker; ALREADY_IN_CACHE carries the stored path
		// and the status becomes READY.
		start(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, url("a.mp3"));
		assertNull(shadowOf(application).getNextStartedService());
		Intent cached = lastBroadcast(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
		assertEquals(path, cached.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertEquals(CacheItem.Status.READY, service.getStatus(url("a.mp3")));
		// With the second argument true the file is fetched again: one fetch from the first
		// download plus this one makes two.
		assertTrue(service.download(url("a.mp3"), true, false));
		runWorkers();
		awaitBroadcast(AudioCacheService.BROADCAST_DOWNLOADED);
		assertEquals(2, fetches.get());
	}

	@Test
	public void refusedContentAndHttpErrorsLeaveNoFile() throws Exception {
		// A refused content type and an HTTP 404 both end in ERROR, uncached, with no file at the
		// item's path.
		for ( String name : new String[] { "page.html", "missing.mp3" } ) {
			shadowOf(application).clearBroadcastIntents();
			service.download(url(name), false, false);
			runWorkers();
			awaitBroadcast(AudioCacheService.BROADCAST_ERROR);
			assertEquals(CacheItem.Status.ERROR, service.getStatus(url(name)));
			assertFalse(service.isCached(url(name)));
			assertFalse(new File(service.getPath(url(name))).exists());
		}
	}

	@Test
	public void nothingStartsWithoutNetworkOrUrl() {
		ConnectivityManager manager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
		// An empty URL is refused even with a network; then the active network is removed and a
		// valid URL is refused too.
		assertFalse(service.download("", false, false));
		shadowOf(manager).setActiveNetworkInfo(null);
		assertFalse(service.download(url("a.mp3"), false, false));
		assertNull(shadowOf(application).getNextStartedService());
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		String path = download("a.mp3", false);
		// DELETED carries the URI and path; the file is gone and the item stays known as READY but
		// uncached.
		start(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, url("a.mp3"));
		Intent deleted = awaitBroadcast(AudioCacheService.BROADCAST_DELETED);
		assertEquals(url("a.mp3"), deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertEquals(path, deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertFalse(new File(path).exists() || service.isCached(url("a.mp3")));
		assertEquals(CacheItem.Status.READY, service.getStatus(url("a.mp3")));
	}

	@Test
	public void deleteOfAFolderFailsAndOfAGoneFileUncaches() throws Exception {
		File folder = new File(service.getCacheDirectory(), "folder");
		// The child makes the folder non-empty, so File.delete on it returns false.
		new File(folder, "inside").mkdirs();
		service.setPath("f", folder.getPath());
		service.setDownloaded("f", true);
		service.delete("f");
		Intent error = awaitBroadcast(AudioCacheService.BROADCAST_ERROR);
		// A failed delete names the path in the error and keeps the item cached.
		assertEquals("Unable to delete file " + folder.getPath(), error.getStringExtra(AudioCacheService.EXTRA_ERROR));
		assertTrue(service.isCached("f"));
		service.setPath("g", new File(folder, "gone").getPath());
		service.setDownloaded("g", true);
		// A path with no file still counts as deleted and uncaches the item.
		assertTrue(service.delete("g"));
		assertFalse(service.isCached("g"));
		assertEquals(CacheItem.Status.READY, service.getStatus("g"));
	}

	@Test
	public void saveWritesTheNamedOrDefaultFile() throws Exception {
		start(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "mine.dat");
		runWorkers();
		assertEquals("mine.dat", awaitBroadcast(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		shadowOf(application).clearBroadcastIntents();
		// Without a file name the service picks one, read back from the SAVED broadcast; both
		// files then exist in the app's files directory.
		start(AudioCacheService.ACTION_SAVE_CACHE, null, null);
		runWorkers();
		String name = awaitBroadcast(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME);
		assertTrue(application.getFileStreamPath("mine.dat").exists() && application.getFileStreamPath(name).exists());
	}

	/**
	 * Saves one item, destroys the service, then loads the file into a new one, so the items can
	 * only come from the file.
	 */
	private void saveAndLoadIntoNewService(String name) throws Exception {
		service.setPath("u", "/cache/u");
		service.setDownloaded("u", true);
		service.setStatus("u", CacheItem.Status.DOWNLOADED);
		start(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, name);
		runWorkers();
		awaitBroadcast(AudioCacheService.BROADCAST_SAVED);
		controller.destroy();
		service = newService();
		start(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, name);
		runWorkers();
		awaitBroadcast(AudioCacheService.BROADCAST_LOADED);
	}

	@Test
	public void loadBringsTheSavedItemsBack() throws Exception {
		saveAndLoadIntoNewService("c.dat");
		assertEquals("/cache/u", service.getPath("u"));
		assertTrue(service.isCached("u"));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus("u"));
		statuses.clear();
		service.setStatus("u", CacheItem.Status.READY);
		// The loader's map has no listener, yet the new service's listener and STATUS_CHANGE
		// broadcast still fire.
		assertEquals(List.of("u=READY"), statuses);
		assertEquals("READY", lastBroadcast(AudioCacheService.BROADCAST_STATUS_CHANGE).getStringExtra(AudioCacheService.EXTRA_STATUS));
	}

	@Test
	public void loadOfAnUnsavedNameKeepsTheCache() throws Exception {
		service.setDownloaded("u", true);
		// Loading a name never saved ends in ERROR and keeps the items already in memory.
		start(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "never.dat");
		runWorkers();
		awaitBroadcast(AudioCacheService.BROADCAST_ERROR);
		assertTrue(service.isCached("u"));
	}

	@Test
	public void loadAskedDuringASaveStartsAfterIt() throws Exception {
		start(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "d.dat");
		start(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "d.dat");
		// The load waits for the save: the first drain starts only the saver, and the loader
		// starts once SAVED has been handled.
		assertEquals(List.of(".AudioCacheSaver"), runWorkers());
		awaitBroadcast(AudioCacheService.BROADCAST_SAVED);
		assertEquals(List.of(".AudioCacheLoader"), runWorkers());
		assertEquals("d.dat", awaitBroadcast(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
	}

	@Test
	public void stoppingSavesToTheLastLoadedFile() throws Exception {
		saveAndLoadIntoNewService("e.dat");
		service.setPath("u", "/cache/changed");
		shadowOf(application).clearBroadcastIntents();
		// Destroying the service starts a saver by itself, awaited by the saver's own action. A
		// fresh service then loads e.dat and must see the change, so the save went to the last
		// loaded name.
		controller.destroy();
		assertEquals(List.of(".AudioCacheSaver"), runWorkers());
		awaitBroadcast("com.ixrador.lgunflkp.AudioCacheSaver.broadcast.SAVED");
		service = newService();
		start(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "e.dat");
		runWorkers();
		awaitBroadcast(AudioCacheService.BROADCAST_LOADED);
		assertEquals("/cache/changed", service.getPath("u"));
	}
}
