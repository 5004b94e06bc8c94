/*
 * Runs the audio download cache as an Android service: it wraps an AudioCacheStore keyed by source
 * URI, delegates the store interface to it, and turns start commands into downloads, deletions,
 * saves and loads. The work itself runs in the FileDownloader, AudioCacheSaver and
 * AudioCacheLoader services, whose result broadcasts come back through three inner receivers
 * registered in onCreate. Every status change the store reports is rebroadcast and handed to an
 * optional outside listener. A load requested while a save is running waits in pendingLoadFileName
 * until that save ends.
 */
package com.ixrador.lgunflkp;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implementing AudioCacheStore lets bound clients query and update items through the service; each
 * such call forwards to cache and returns an empty default once onDestroy has set cache to null.
 */
public class AudioCacheService extends Service implements AudioCacheStore {	

	/**
	 * The live store; onCreate replaces it when null or the EMPTY instance, and a LOADED broadcast
	 * swaps in the map it carries, so references taken earlier go stale after a load.
	 */
	AudioCacheStore cache = new AudioCacheMap();
	/**
	 * Kept here rather than on the store so it survives the store being replaced by a load; the
	 * store's own listener forwards to it.
	 */
	private AudioCacheStore.StatusListener statusListener;
	/**
	 * True from saveCache until the saver reports SAVED, CANCELLED or ERROR for savingFileName;
	 * loadCache defers while it is set.
	 */
	private boolean isSaving;
	private boolean isLoading;
	private final Handler handler = new Handler();
	/**
	 * Name of the file being saved, or empty; it filters saver broadcasts and stops saveCache from
	 * starting a second save of the same file.
	 */
	private String savingFileName;
	/**
	 * Name of the file being loaded, or empty; it filters loader broadcasts and stops a second
	 * load of the same file.
	 */
	private String loadingFileName;
	/**
	 * Starts empty, so if no load ever completes, the save in onDestroy does nothing.
	 */
	String lastLoadedFileName = "";
	/**
	 * Only the latest load requested during a save is kept; an earlier pending name is
	 * overwritten.
	 */
	String pendingLoadFileName = "";
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Mirrors the downloader's progress into the store and re-sends it under this service's own
	 * action names; broadcasts with an empty URI, or a URI the store does not contain, are
	 * dropped.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		  @Override
		  public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();
		    if ("com.ixrador.lgunflkp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
		    	String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
		    	if ( fromURI != null && fromURI.length()>0 && cache.contains(fromURI) ) {
		    		 String toPath = intent.getStringExtra(EXTRA_TO_PATH);
			    	 cache.setStatus(fromURI,CacheItem.Status.DOWNLOADING);
			    	 broadcastDownloading(fromURI,toPath);			
		    	}
		    }

		    if ("com.ixrador.lgunflkp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
		    	String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
		    	if ( fromURI != null && fromURI.length()>0 && cache.contains(fromURI) ) {
		    		 String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		    		 cache.setDownloaded(fromURI, true);
			    	 cache.setStatus(fromURI,CacheItem.Status.DOWNLOADED);
			    	 // The autoplay flag given to download travels through the downloader and is
			    	 // passed on unchanged in the DOWNLOADED broadcast.
			    	 boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			    	 broadcastDownloaded(fromURI,toPath,autoplay);	    	 
		    	}
		    }
		    else if ("com.ixrador.lgunflkp.FileDownloader.broadcast.CANCELLED".equals(action)) {
		    	String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
		    	if ( fromURI != null && fromURI.length()>0 && cache.contains(fromURI) ) {
			    	 cache.setStatus(fromURI,CacheItem.Status.CANCELLED);
		    	}
		    }
		    else if ("com.ixrador.lgunflkp.FileDownloader.broadcast.ERROR".equals(action)) {
		    	String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
		    	if ( fromURI != null && fromURI.length()>0 && cache.contains(fromURI) ) {
			    	 cache.setStatus(fromURI,CacheItem.Status.ERROR);
			    	 String errorMsg = intent.getStringExtra(EXTRA_ERROR);
			    	 // A missing or empty message selects the no-argument broadcastError, which
			    	 // sends no EXTRA_ERROR at all.
			    	 if ( errorMsg == null || errorMsg.length()==0 ) {
			    		 broadcastError();
			    	 }
			    	 else {
			    		 broadcastError(errorMsg);
			    	 }
		    	}
		    }
		  }
		}

	/**
	 * Ends the save phase on any of the saver's three outcomes; the file name must equal
	 * savingFileName, so a result for any other file does not clear the save in progress.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		  @Override
		  public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();
		    if ("com.ixrador.lgunflkp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
		    	String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	if ( filename != null && filename.equals(savingFileName) ) {
		    	 broadcastSaved(filename);
		    	 // isSaving must be cleared before the pending load starts; otherwise loadCache
		    	 // would park the name again and the reset just after it would drop the request.
		    	 isSaving = false;
		    	 savingFileName = "";
		    	 if ( pendingLoadFileName != null && pendingLoadFileName.length() > 0 ) {
		    		 loadCache(pendingLoadFileName);
		    		 pendingLoadFileName = "";
		    	 }
		    	}
		    }
		    else if ("com.ixrador.lgunflkp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
		    	String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	if ( filename != null && filename.equals(savingFileName) ) {
				 broadcastCancelled(filename);
				 isSaving = false;
				 savingFileName = "";
				 if ( pendingLoadFileName != null && pendingLoadFileName.length() > 0 ) {
		    		 loadCache(pendingLoadFileName);
		    		 pendingLoadFileName = "";
		    	 }
		    	}
		    }
		    else if ("com.ixrador.lgunflkp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
		    	String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	if ( filename != null && filename.equals(savingFileName) ) {
		    	 broadcastError();
		    	 isSaving = false;
		    	 savingFileName = "";
		    	 if ( pendingLoadFileName != null && pendingLoadFileName.length() > 0 ) {
		    		 loadCache(pendingLoadFileName);
		    		 pendingLoadFileName = "";
		    	 }
		    	}
		    }
		  }
		}

	/**
	 * Ends the load phase on the loader's outcomes, again only for the file named in
	 * loadingFileName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		  @Override
		  public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();
		    if ("com.ixrador.lgunflkp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
		    	String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	if ( filename != null && filename.equals(loadingFileName) ) {
			     lastLoadedFileName = filename;
		    	 // Adopts the map carried by the broadcast as the live store; the previous map,
		    	 // which held the listener, is no longer used, hence the listener is attached
		    	 // again below.
		    	 cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
		    	 // A pending request for this same file has just been satisfied, so it is cleared.
		    	 if ( filename.equals(pendingLoadFileName) ) {
		    		 pendingLoadFileName = "";
		    	 }
		    	 // Same forwarding as in onCreate: rebroadcast as STATUS_CHANGE, then pass to the
		    	 // outside listener if one is set.
		    	 cache.setListener(new AudioCacheStore.StatusListener() {
		    		     @Override
		    			  public void setStatus(String fromURI,CacheItem.Status status) {
		    		    	 broadcastStatusChange(fromURI,status);
		    				 if ( statusListener != null ) { statusListener.setStatus(fromURI, status); }
		    		    }
		    		 });
		    	 broadcastLoaded(filename);
		    	 isLoading = false;
		    	 loadingFileName = "";
		    	}
		    }
		    else if ("com.ixrador.lgunflkp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
		    	String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	// On cancel or error the current store stays in place and lastLoadedFileName keeps
		    	// its old value.
		    	if ( filename != null && filename.equals(loadingFileName) ) {
		    	 broadcastCancelled(filename);
		    	 isLoading = false;
		    	 loadingFileName = "";
		    	}
		    }
		    else if ("com.ixrador.lgunflkp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
		    	String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	if ( filename != null && filename.equals(loadingFileName) ) {
		    	 broadcastError();
		    	 isLoading = false;
		    	 loadingFileName = "";
		    	}
		    }
		  }
		}

	@Override
	public IBinder onBind(Intent intent) {
		// Hands bound clients a LocalBinder holding this service instance.
		return new LocalBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		// ConnectivityChecker gets its context here, before download consults isConnected.
		ConnectivityChecker.setContext(this);
		// Compared by reference: a null store or the EMPTY instance is replaced by a new
		// AudioCacheMap before the listener is attached.
		if (cache==null || cache==AudioCacheMap.EMPTY) { cache = new AudioCacheMap(); }
		cache.setListener(new AudioCacheStore.StatusListener() {
		    		     @Override
		    			  public void setStatus(String fromURI,CacheItem.Status status) {
		    		    	 broadcastStatusChange(fromURI,status);
		    				 if ( statusListener != null ) { statusListener.setStatus(fromURI, status); }
		    		    }
		    		 });
		// Each receiver is created and registered only while its field is null, and onDestroy
		// nulls the field after unregistering, so registrations and unregistrations stay paired.
		if ( downloaderReceiver == null ) {
			IntentFilter downloaderFilter = new IntentFilter("com.ixrador.lgunflkp.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.ixrador.lgunflkp.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.ixrador.lgunflkp.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.ixrador.lgunflkp.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if ( downloaderReceiver != null ) {
				registerLocalReceiver(downloaderReceiver, downloaderFilter);
				}
		}
		if ( saverReceiver == null ) {
			IntentFilter saverFilter = new IntentFilter("com.ixrador.lgunflkp.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.ixrador.lgunflkp.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.ixrador.lgunflkp.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if ( saverReceiver != null ) {
				registerLocalReceiver(saverReceiver, saverFilter);
				// A freshly registered saver receiver starts with no save in progress; the loader
				// state is reset the same way below.
				isSaving = false;
				savingFileName = "";
				}
		}
		if ( loaderReceiver == null ) {
			IntentFilter loaderFilter = new IntentFilter("com.ixrador.lgunflkp.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.ixrador.lgunflkp.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.ixrador.lgunflkp.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if ( loaderReceiver != null ) {
				registerLocalReceiver(loaderReceiver, loaderFilter);
				isLoading = false;
				loadingFileName = "";
				}
		}
	}

	/**
	 * On API 33 and later the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
	 * from other apps do not reach it; earlier versions use the plain overload.
	 */
	private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	@Override
	public void onDestroy() {
		if ( downloaderReceiver != null ) {
			  unregisterReceiver(downloaderReceiver);
			  downloaderReceiver = null;
			}
		if ( saverReceiver != null ) {
			  unregisterReceiver(saverReceiver);
			  saverReceiver = null;
			  isSaving = false;
	    	  savingFileName = "";
			}
		if ( loaderReceiver != null ) {
			  unregisterReceiver(loaderReceiver);
			  loaderReceiver = null;
			  isLoading = false;
	    	  loadingFileName = "";
			}
		// Runs after the saver receiver is unregistered, so this last save's result is not
		// observed; savingFileName was just reset, which lets it pass saveCache's same-name check.
		saveCache(lastLoadedFileName);
		if (cache!=null) {
			cache.setListener(null);
		}
		// From here the delegating methods return their empty defaults.
		cache = null;
		}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// SAVE_CACHE and LOAD_CACHE fall back to CACHE_FILENAME when no name is given, DOWNLOAD
		// reads overwrite and autoplay as false when absent, and any other action is ignored.
		String action = intent.getAction();
		// START and SET_ITEM need no handling here
		if ( !action.equals(AudioCacheService.ACTION_START) ) {
			if ( action.equals(AudioCacheService.ACTION_SAVE_CACHE) ) {
		        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		        if ( filename == null || filename.length() == 0) { filename = CACHE_FILENAME; }
				saveCache(filename);
			} else if ( action.equals(AudioCacheService.ACTION_LOAD_CACHE) ) {
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		        if ( filename == null || filename.length() == 0) { filename = CACHE_FILENAME; }
				loadCache(filename);
			} else if ( !action.equals(AudioCacheService.ACTION_SET_ITEM) ) {
				if ( action.equals(AudioCacheService.ACTION_DOWNLOAD) ) {
					String fromURI = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
					boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
					boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
					download(fromURI,overwrite,autoplay);
				} else if ( action.equals(AudioCacheService.ACTION_DELETE) ) {
					String fromURI = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
					delete(fromURI);
				}
			}
		}

		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// new start intents are pending.
		return START_NOT_STICKY;
	} 

	/**
	 * These store mutators forward to the live map and do nothing once onDestroy has cleared it.
	 */
	@Override
	public void updateItem(String fromURI,int progress, CacheItem.Status status) {
		if (cache!=null) { cache.updateItem(fromURI,progress, status); }
		
	}

	@Override
	public void setProgress(String fromURI,int progress) {
		if (cache!=null) { cache.setProgress(fromURI, progress); }
		
	}

	@Override
	public void setStatus(String fromURI,CacheItem.Status status) {
		if (cache!=null) { cache.setStatus(fromURI,status); }
		
	}

	@Override
	public void setPath(String fromURI,String path) {
		if (cache!=null) { cache.setPath(fromURI,path); }
	}

	@Override
	public void setDownloaded(String fromURI,boolean downloaded) {
		if (cache!=null) { cache.setDownloaded(fromURI,downloaded);
		} 
	 	
	}

	@Override
	public void setListener(StatusListener listener) {
		// Stored on the service, not the store, so a later load does not lose it.
		statusListener = listener;		
	}

	/**
	 * Returns true whenever a non-empty URI is cached, before any file is removed: an existing
	 * file goes to a DeleteFileTask whose callback resets the item or broadcasts an error, a
	 * missing file resets the item at once, and an empty path changes nothing.
	 */
	public boolean delete(final String fromURI) {
		 if ( cache != null && fromURI != null && fromURI.length() > 0 && isCached(fromURI) ) {
		      final String path = cache.getPath(fromURI);
		      if ( path != null && path.length() > 0 ) {
		      File file = new File(path);
		      if ( file.exists() ) {
		    	  DeleteFileTask.DeleteCallback callbacks = new DeleteFileTask.DeleteCallback() {
		  		     @Override
		  			  public void onDeleted(boolean deleted) {
		  		    	 if ( deleted ) {
		  		    		 // Success returns the item to READY with the downloaded flag off; its
		  		    		 // entry is not removed from the store.
		  		    		 cache.setDownloaded(fromURI, false);
		  		    		 cache.setStatus(fromURI, CacheItem.Status.READY);
		  		    		 broadcastDeleted(fromURI,path);
		  		    	 } else {
		  		    		 // The failing path is formatted into the resource string and sent
		  		    		 // with the URI.
		  		    		 String errorMsg = getString(R.string.unable_to_delete_file, path);
		  		    		 broadcastError(fromURI, errorMsg);
		  		    	 }
		  		    }
		  		 };
		  	      
		         DeleteFileTask deleteTask = new DeleteFileTask(callbacks);
		         deleteTask.execute(path);
		      }else{
		    	  cache.setDownloaded(fromURI, false);
		    	  cache.setStatus(fromURI, CacheItem.Status.READY);
		    	  }
		      }
		      return true;
		 }
		 return false;
	}

	/**
	 * Example: overwrite false, item cached and its file present gives READY plus ALREADY_IN_CACHE
	 * with no network use; a cached item whose file is gone falls through to a fresh download.
	 * Returns false for a null store, an empty URI, or no connectivity, leaving the status
	 * untouched.
	 */
	public boolean download(String fromURI,boolean overwrite,boolean autoplay) {
		if (cache!=null && fromURI != null && fromURI.length() > 0) {
			if ( !overwrite && cache.isCached(fromURI) ) {
				String cachedPath = cache.getPath(fromURI);
				if ( new File(cachedPath).exists() ) {
					cache.setStatus(fromURI,CacheItem.Status.READY);
					broadcastAlreadyInCache(fromURI,cachedPath,autoplay);
					return true;
				}
			}
			if ( ConnectivityChecker.isConnected() ) {		
				 cache.setStatus(fromURI,CacheItem.Status.QUEUED);
				 // The cache directory is created if missing so the downloader can write to the
				 // new path; the mkdirs result is not checked.
				 new File(cache.getCacheDirectory()).mkdirs();
				 // The new path is stored on the item first and read back from the store for the
				 // downloader's target extra.
				 String path = cache.createPath(fromURI);
				 cache.setPath(fromURI,path);
				 Intent downloader = new Intent(this, FileDownloader.class);
				 downloader.putExtra(EXTRA_FROM_URI, fromURI);
				 downloader.putExtra(EXTRA_TO_PATH, cache.getPath(fromURI));
				 downloader.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				 downloader.putExtra(EXTRA_AUTOPLAY, autoplay);
				 downloader.putExtra(EXTRA_OVERWRITE, overwrite);
				 ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				 unacceptableMimeTypes.add("text/html");
				 downloader.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
				 startService(downloader);
				 return true;
			} 
		}
		return false;
	}

	/**
	 * Like the other getters, this returns an empty value rather than failing once the store is
	 * cleared.
	 */
	@Override
	public String getFileName(String fromURI) {
		if (cache!=null) {
			return cache.getFileName(fromURI);
		}
		return "";
	}

	@Override
	public String getPath(String fromURI) {
		if (cache!=null) {
			return cache.getPath(fromURI);
		}
		return "";
	}

	@Override
	public CacheItem.Status getStatus(String fromURI) {
		if (cache!=null) {
			return cache.getStatus(fromURI);
		}
		return CacheItem.Status.NONE;
	}

	@Override
	public boolean isCached(String fromURI) {
		if (cache!=null) {
			return cache.isCached(fromURI);
		}
		return false;
	}

	@Override
	public boolean contains(String fromURI) {
		if (cache!=null) {
			return cache.contains(fromURI);
		}
		return false;
	}

	@Override
	public String createPath(String url) {
		if (cache!=null) {
			return cache.createPath(url);
		}
		return "";
	}

	@Override
	public String getCacheDirectory() {
		if (cache!=null) {
			return cache.getCacheDirectory();
		}
		return "";
	}

	@Override
	public CacheItem getItem(String fromURI) {
		if (cache!=null) {
			return cache.getItem(fromURI);
		}
		// A null store yields CacheItem.empty() instead of null.
		return CacheItem.empty();
	}
	
    /**
     * Skips empty names, a cleared store, and a file already being saved; the store is cast to
     * AudioCacheMap to go into the intent, so the live store must be of that class.
     */
    void saveCache(String filename) {
		if ( filename != null && filename.length() > 0 && cache!=null && !(filename.equals(savingFileName)) ) {
			Intent saver = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			saver.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
			saver.putExtra(EXTRA_FILENAME, filename);
    		// State is set before startService so the saver's result broadcast finds
    		// savingFileName already matching.
    		isSaving = true;
    		savingFileName = filename;
			startService(saver);
		}
	}
	
	/**
	 * Example: saveCache("a") sets isSaving, loadCache("b") parks "b" and returns; the SAVED
	 * broadcast for "a" clears isSaving and calls loadCache("b"), which starts the loader with
	 * loadingFileName "b".
	 */
	void loadCache(String filename) {
		// The deferral runs before the name and store checks, so even an empty name can be parked;
		// the saver receiver then ignores it.
		if ( isSaving ) { pendingLoadFileName = filename; return; }
		if ( filename != null && filename.length() > 0 && cache!=null && !(filename.equals(loadingFileName)) ) {
			Intent loader = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			loader.putExtra(EXTRA_FILENAME, filename);
			isLoading = true;
			loadingFileName = filename;
			startService(loader);
		    // A load that was parked and is now starting no longer needs to wait.
		    if ( filename.equals(pendingLoadFileName) ) {
		    	pendingLoadFileName = "";
		     }
		}
	}
    
    /**
     * Actions handled by onStartCommand.
     */
    static final String ACTION_START = "com.ixrador.lgunflkp.AudioCache.action.START";
	static final String ACTION_SAVE_CACHE = "com.ixrador.lgunflkp.AudioCache.action.SAVE_CACHE";
	static final String ACTION_LOAD_CACHE = "com.ixrador.lgunflkp.AudioCache.action.LOAD_CACHE";
    static final String ACTION_SET_ITEM = "com.ixrador.lgunflkp.AudioCache.action.SET_ITEM";
    static final String ACTION_DOWNLOAD = "com.ixrador.lgunflkp.AudioCache.action.DOWNLOAD";
    static final String ACTION_DELETE = "com.ixrador.lgunflkp.AudioCache.action.DELETE";
    /**
     * Broadcast actions this service sends for other parts of the app.
     */
    static final String BROADCAST_STATUS_CHANGE = "com.ixrador.lgunflkp.AudioCache.broadcast.STATUS_CHANGE";
    static final String BROADCAST_ALREADY_IN_CACHE = "com.ixrador.lgunflkp.AudioCache.broadcast.ALREADY_IN_CACHE";
    static final String BROADCAST_DOWNLOADING = "com.ixrador.lgunflkp.AudioCache.broadcast.DOWNLOADING";
    static final String BROADCAST_DOWNLOADED = "com.ixrador.lgunflkp.AudioCache.broadcast.DOWNLOADED";
    static final String BROADCAST_DELETED = "com.ixrador.lgunflkp.AudioCache.broadcast.DELETED";
    static final String BROADCAST_SAVED = "com.ixrador.lgunflkp.AudioCache.broadcast.SAVED";
    static final String BROADCAST_LOADED = "com.ixrador.lgunflkp.AudioCache.broadcast.LOADED";
	static final String BROADCAST_CANCELLED = "com.ixrador.lgunflkp.AudioCache.broadcast.CANCELLED";
	static final String BROADCAST_ERROR = "com.ixrador.lgunflkp.AudioCache.broadcast.ERROR";
    /**
     * Extra keys used both in this service's own broadcasts and in the intents exchanged with the
     * downloader, saver and loader services.
     */
    static final String EXTRA_FROM_URI = "com.ixrador.lgunflkp.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.ixrador.lgunflkp.extra.TO_PATH";
    static final String EXTRA_STATUS = "com.ixrador.lgunflkp.extra.STATUS";
    static final String EXTRA_ACCEPT_HEADER = "com.ixrador.lgunflkp.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixrador.lgunflkp.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_AUDIO_CACHE = "com.ixrador.lgunflkp.extra.AUDIO_CACHE";
    public static final String EXTRA_FILENAME = "com.ixrador.lgunflkp.extra.FILENAME";
    public static final String EXTRA_ERROR = "com.ixrador.lgunflkp.extra.ERROR_MESSAGE";
    public static final String EXTRA_ERROR_FILE = "com.ixrador.lgunflkp.extra.FILE";
    public static final String EXTRA_OVERWRITE = "com.ixrador.lgunflkp.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.ixrador.lgunflkp.extra.AUTOPLAY";

	/**
	 * Default cache file name when a save or load command names none.
	 */
	private static final String CACHE_FILENAME = "com.ixrador.lgunflkp_cache.dat";

	/**
	 * The status goes out as the enum's name string and the URI under EXTRA_ERROR_FILE, so
	 * receivers must read those keys.
	 */
	void broadcastStatusChange(String fromURI,CacheItem.Status status) {
		Intent statusChangeIntent = new Intent();
		statusChangeIntent.setAction(BROADCAST_STATUS_CHANGE);
		statusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusChangeIntent.putExtra(EXTRA_STATUS, status.name());
		statusChangeIntent.putExtra(EXTRA_ERROR_FILE, fromURI);
		sendBroadcast(statusChangeIntent);
	}

	/**
	 * Carries the same extras as DOWNLOADED, so a receiver can treat a cached file like a finished
	 * download.
	 */
	void broadcastAlreadyInCache(String fromURI,String toPath,boolean autoplay) {
		Intent alreadyInCacheIntent = new Intent();
		alreadyInCacheIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
		alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
		alreadyInCacheIntent.putExtra(EXTRA_FROM_URI, fromURI);
		alreadyInCacheIntent.putExtra(EXTRA_TO_PATH, toPath);
		alreadyInCacheIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(alreadyInCacheIntent);
	}
	
	void broadcastDownloading(String fromURI,String toPath) {
		Intent downloadingIntent = new Intent();
		downloadingIntent.setAction(BROADCAST_DOWNLOADING);
		downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
		downloadingIntent.putExtra(EXTRA_FROM_URI, fromURI);
		downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
		sendBroadcast(downloadingIntent);
	}
	
	void broadcastDownloaded(String fromURI,String toPath,boolean autoplay) {
		 Intent downloadedIntent = new Intent();
		 downloadedIntent.setAction(BROADCAST_DOWNLOADED);
		 downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		 downloadedIntent.putExtra(EXTRA_FROM_URI, fromURI);
	     downloadedIntent.putExtra(EXTRA_TO_PATH, toPath);
	     downloadedIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
	     sendBroadcast(downloadedIntent);
	}
	
	void broadcastDeleted(String fromURI,String toPath) {
		 Intent deletedIntent = new Intent();
		 deletedIntent.setAction(BROADCAST_DELETED);
		 deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		 deletedIntent.putExtra(EXTRA_FROM_URI, fromURI);
	     deletedIntent.putExtra(EXTRA_TO_PATH, toPath);
	     sendBroadcast(deletedIntent);
	}

	/**
	 * Shared by the save and load paths; the file name is the only way to tell which one was
	 * cancelled.
	 */
	void broadcastCancelled(String filename) {
		 Intent cancelledIntent = new Intent();
		 cancelledIntent.setAction(AudioCacheService.BROADCAST_CANCELLED);
		 cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		 cancelledIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
	     sendBroadcast(cancelledIntent);
	}
	
	void broadcastSaved(String filename) {
		 Intent savedIntent = new Intent();
		 savedIntent.setAction(AudioCacheService.BROADCAST_SAVED);
		 savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		 savedIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
	     sendBroadcast(savedIntent);
	}

	void broadcastLoaded(String filename) {
		 Intent loadedIntent = new Intent();
		 loadedIntent.setAction(AudioCacheService.BROADCAST_LOADED);
		 loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		 loadedIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
	     sendBroadcast(loadedIntent);
	}

	/**
	 * Message-only error, as sent for downloader failures that include a message.
	 */
	void broadcastError(String errorMsg) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_ERROR, errorMsg);
		sendBroadcast(errorIntent);
	}

	/**
	 * Carries an empty EXTRA_ERROR_FILE and no message.
	 */
	void broadcastError() {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_ERROR_FILE, "");
		sendBroadcast(errorIntent);
	}

	/**
	 * Names the failing URI as well as the message, as used when a delete fails.
	 */
	void broadcastError(String errorFile,String errorMsg) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_ERROR, errorMsg);
		errorIntent.putExtra(EXTRA_ERROR_FILE, errorFile);
		sendBroadcast(errorIntent);
	}

}
