/*
 * Runs one audio playlist screen: it builds or loads the track list, shows it in a RecyclerView,
 * and forwards play, pause, seek, shuffle, repeat, download, ringtone and share requests to bound
 * services. onStart binds AudioService and AudioCacheService and registers three local broadcast
 * receivers, and onStop unbinds and unregisters them, so the receivers exist only between those
 * two calls. Playlists built or expanded by the playlist manager service arrive through
 * PlaylistManagerReceiver, are reconciled with the service's playlist by syncServicePlaylist and
 * reach the list through updateAdapter. Player state flows back through AudioServiceReceiver and
 * refreshPlayerUi into the seek bar, time labels, title and play/pause buttons. Shuffle and repeat
 * modes are kept in shared preferences and read before the playlist or service values.
 */
package com.lorrolia.djlaylaylay;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class Audioplayer_1610860105_5698e5514f extends AndromoActivity implements PlaylistAdapter.ItemClickListener, View.OnClickListener,
		PlaylistAdapter.ContextMenuCreator{

	private static boolean initialized = true;

	//region Parents
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Delegates to the shared static checker with the fixed key "material"; the checker is static,
	 * so every instance of this screen shares it.
	 */
	@Override
	protected boolean isParentReachable(){return parentChecker.isReachable(this, "material");}
	@Override
	public String[] getParentClassNamesArray()
	{
		// The class names come from a string-array resource, so the list of parent screens is
		// changed in resources, not here.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	//endregion Parents

	@Override
	protected void setContentView() {
		// Inflates audio_main, which must contain the recycler, the music_controls stub and the ad
		// layout that onCreate looks up.
		setContentView(R.layout.audio_main);
	}

	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by onToolbarSwatchReady when the swatch background is not white, and then used as
	 * the background of the music controls bar.
	 */
	private int toolbarColor;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Each receiver field is null while unregistered; onStart creates and registers it only when
	 * null, and onStop unregisters it and sets it back to null, so it is never registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Takes bindService's return value in onStart, so a failed bind stays false and is tried again
	 * at the next onStart; it becomes false again on disconnect or in onStop.
	 */
	private boolean cacheServiceBound;
	/**
	 * At most one sync task is kept; a new cache connection cancels the previous one, and onStop
	 * cancels and drops it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing; it is saved
	 * across recreation and compared with the no_track string before the title is overwritten.
	 */
	private String statusText;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private View trackInfoView;
	/**
	 * The track info dialog's contents; showTrackInfo fills them and onSaveInstanceState stores
	 * them, so a recreated activity can rebuild the open dialog in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; it survives recreation as a Parcelable, and a non-null
	 * value at onCreate means the progress dialog restarts the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task; it is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	PendingTask pendingTask;
	/**
	 * Compared with a live item's uri in isNewTrackHtml; an equal value skips the stream probe and
	 * shows empty metadata. It is restored and saved with the instance state.
	 */
	volatile String lastBad7Html;
	/**
	 * True when the playlist comes through the playlist manager (load, expand, save on stop);
	 * false when onCreate builds it directly from the resource arrays.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, a connection or updateAdapter plays track 0 and then clears the flag; onCreate
	 * resets it to false.
	 */
	private boolean shouldAutoPlay;
	private boolean configRetained;
	/**
	 * The refresh menu item, or null when the menu has not been created yet or the item was
	 * removed; startRefreshAnimation needs it to attach the spinner.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a refresh animation asked for before the menu existed, so onCreateOptionsMenu can
	 * start it; it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set from Playlist.isExpandable
	 * and saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * -1 means not yet resolved; onCreate fills it once from ResourceUtils and share texts use it
	 * for the fallback title.
	 */
	int themeId = -1;
	// Permission request codes for the ringtone, notification and alarm context menu actions
	private final static int REQUEST_RINGTONE = 1;
	private final static int REQUEST_NOTIFICATION = 2;
	private final static int REQUEST_ALARM = 3;
	/**
	 * Both pending fields use -1 for "nothing pending" and carry the requested action and playlist
	 * index across the rationale dialog, the system settings screen and the permission prompt.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestPosition = -1;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private final static int PERMISSION_REQUEST_FOR_SETTINGS = 50;
	/**
	 * Dialog ids for showDialog; they live in a separate id space from the permission request
	 * codes, so DIALOG_TRACK_INFO sharing a value with REQUEST_NOTIFICATION does not clash.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GET_TRACK_INFO = 3;
	private final static String EVENT_PREFIX = "Audio";
	/**
	 * Refreshed from PodcastPreferences at every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private Playlist playlist;
	private PlaylistSession activeSession;
	/**
	 * One Toast is reused so a new message replaces the text of the one on screen instead of
	 * queuing another.
	 */
	private Toast toast = null;
	/**
	 * Both colors start from the same literal and are replaced by applyThemeColors; active tints
	 * the controls and enabled modes, inactive tints disabled shuffle and repeat indicators.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBound is true while the player connection is up; bindPending is set when bindService
	 * is called, so onStart does not bind a second time before the connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * True while the track info dialog is open; OK or cancel clears it, and onSaveInstanceState
	 * reads it to decide whether to capture the scroll offset.
	 */
	boolean showingTrackInfo;
	/**
	 * These flags gate the matching context-menu entries and actions and the share action in the
	 * options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Flipped by each blink tick so the current-time label alternates between visible and
	 * invisible.
	 */
	private boolean indicatorVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the thread that constructed it;
	 * metadata callbacks use it to reach the dialogs.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" intent extra; -1 means none, and it is consumed once by
	 * the first connection or updateAdapter that can use it.
	 */
	private int autoPlayTrackIndex = -1;

	// Used to display progress
	private SeekBar seekBar;
	/**
	 * These views are looked up lazily and cached; onStop clears trackTitleView and seekBar so
	 * they are looked up again after restart.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1610860105_5698e5514f_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return EVENT_PREFIX;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base onCreate must run first because it sets the content view that every
		// findViewById below depends on.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audioplayer_1610860105_5698e5514f_activity_title);

		// Inflate music controls layout
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is absent once inflated, so this block runs only on the first inflation; NO_ID
		// keeps the inflated layout's own id, and the stub is hidden if inflation yields nothing.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null)
				stub.setVisibility(View.GONE);
		}

		// The play and pause buttons are cached in fields because updatePlayButtons toggles their
		// visibility later; the other control buttons only need their click listener.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// The layout must contain R.id.recycler; a fixed size tells the RecyclerView that item
		// changes do not resize the list itself.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1)
			themeId = ResourceUtils.getThemeId(this);

		// Set when a track info fetch was in progress at recreation, which shortens the playlist
		// load below.
		boolean hadPendingShowTask = false;
		// Restores the track info dialog state, the status text and the refresh flags saved by
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				hadPendingShowTask = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved status text back into the title view right away, before any service
			// state arrives.
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
		}

		shouldAutoPlay = false;
		// A load already running in the manager service is left alone; otherwise this screen
		// decides between a managed playlist and one built from resources.
		if (!Audioplayer_1610860105_5698e5514f_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The delay is the load's maximum age: 0 when a track info dialog was open or
				// being fetched, otherwise one day, 86,400,000 ms.
				long delay = showingTrackInfo || hadPendingShowTask ? 0 : TimeUnit.DAYS.toMillis(1);
				loadPlaylist(delay);
			} else {
				// Builds the playlist directly from four parallel string arrays; a null array or
				// any length mismatch leaves items null, giving a playlist with no tracks.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Audioplayer_1610860105_5698e5514f/playlist_0";
				builder.status = Playlist.Builder.Status.RUNNING;
				Resources resources = getResources();
				String[] files = resources.getStringArray(R.array.Audioplayer_1610860105_5698e5514f_track_files);
				String[] titles = resources.getStringArray(R.array.Audioplayer_1610860105_5698e5514f_track_titles);
				String[] descriptions = resources.getStringArray(R.array.Audioplayer_1610860105_5698e5514f_track_descriptions);
				String[] types = resources.getStringArray(R.array.Audioplayer_1610860105_5698e5514f_track_types);
				builder.items = null;
				build:
				{
					if (files != null && titles != null && descriptions != null && types != null
							&& files.length == titles.length && files.length == descriptions.length
							&& files.length == types.length) {
						builder.items = new ArrayList<>(files.length);
						for (int i = 0; i < files.length; i++) {
							// Stop adding tracks once the build has been cancelled
							if (builder.status == Playlist.Builder.Status.CANCELLED)
								break build;
							// valueOf throws IllegalArgumentException when a types entry is not
							// the exact name of an AudioItem.Type constant.
							AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
							AudioItem.Builder itemBuilder = new AudioItem.Builder();
							itemBuilder.uri = files[i];
							itemBuilder.title = titles[i];
							itemBuilder.description = descriptions[i];
							itemBuilder.type = type;
							builder.items.add(itemBuilder.build());
						}
					}
					// Reached when the block completes without a cancel, including the
					// mismatched-array case, so the playlist is marked DONE even with no items.
					builder.timestamp = System.currentTimeMillis();
					builder.status = Playlist.Builder.Status.DONE;
				}
				builder.source = Playlist.Source.AUTOMATIC;
				// Modes come from getShuffleMode and getRepeatMode, which prefer the stored
				// preferences, so a rebuilt playlist keeps the user's last choices.
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				// updateAdapter attaches the new playlist to the list and runs the autoplay
				// checks.
				updateAdapter();
			}
		} else {
			// On a fresh start while the manager is busy, the flags are derived here; after
			// recreation the saved values are kept.
			if (savedInstanceState == null) {
				needRefreshAction = Playlist.isExpandable(this);
				playlistExpandable = needRefreshAction;
			}
			// If an expansion is running, the spinner is requested; before the menu exists this
			// only sets startProgressWhenReady.
			if (Audioplayer_1610860105_5698e5514f_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout ad = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, ad);
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// White is the marker that tells applyThemeColors to take the toolbar theme's text color.
		applyThemeColors(Color.WHITE);
	}

	/**
	 * Colors the control icons and time labels: a white argument means use the toolbar theme's
	 * text color, any other value is used as the active color; the inactive color is the theme's
	 * secondary text color derived from it.
	 */
	private void applyThemeColors(int backgroundPrimary)
	{
		if(backgroundPrimary == Color.WHITE)
		{
			int toolbarThemeResId = AttrUtils.getResourceId(this, R.attr.toolbar_theme);
			if(toolbarThemeResId != 0) {
				activeColor = AttrUtils.getTextColor(AttrUtils.getThemedContext(this, toolbarThemeResId));
			}
		}
		else
		{
			activeColor = backgroundPrimary;
		}

		// Without a toolbar theme the inactive color stays equal to the active one, so disabled
		// modes look the same as enabled ones.
		inactiveColor = activeColor;
		int toolbarThemeResId = AttrUtils.getResourceId(this, R.attr.toolbar_theme);
		if(toolbarThemeResId != 0) {
			inactiveColor = AttrUtils.getSecondaryTextColor(AttrUtils.getThemedContext(this, toolbarThemeResId), activeColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if(play != null)
			play.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if(pause != null)
			pause.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if(trackTitle != null)
			trackTitle.setTextColor(activeColor);
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if(timeCurrent != null)
			timeCurrent.setTextColor(activeColor);
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if(prev != null)
			prev.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		ImageView next = (ImageView)findViewById(R.id.next);
		if(next != null)
			next.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if(indicatorShuffle != null)
			indicatorShuffle.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if(indicatorRepeat != null)
			indicatorRepeat.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if(timeTotal != null)
			timeTotal.setTextColor(activeColor);
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundPrimary, int textColorPrimary)
	{
		if(backgroundPrimary != Color.WHITE) {
			toolbarColor = backgroundPrimary;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColorPrimary);
	}

	/**
	 * Receives the AudioService instance through a binder that exposes a reference to the service;
	 * the reference may yield null, so later steps check audioService.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service) {
			@SuppressWarnings("unchecked")
			final ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// The UI is refreshed before the playlist handoff so the blink check below sees the
			// buttons and labels already updated.
			refreshPlayerUi();

			//do checks after refreshing ui
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
				startBlink();

			// An empty service gets this screen's playlist; a service already on the same playlist
			// donates its instance so both share one object and the list shows the service's
			// current track. Any other service playlist is left in place.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A requested track index wins over shouldAutoPlay; both are cleared so a later
				// reconnection does not start playback again.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					shouldAutoPlay = false;
				} else if (shouldAutoPlay) {
					playTrack(0);
					shouldAutoPlay = false;
				}
			}

			// Icons are refreshed last, after the service can supply modes when the stored ones
			// are missing.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			@SuppressWarnings("unchecked")
			final ServiceBinder binder = (ServiceBinder) service;
			// The cache service is reached the same way, through the binder's service reference.
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			// Switches the cache service to "audio_cache.dat". A cache open under another
			// non-empty name is saved before the switch. A cache with an empty name is merged into
			// "audio_cache.dat" (setCurrent with true). No cache at all switches with false.
			if (audioCacheService.cacheMap != null) {
				if (!"audio_cache.dat".equals(audioCacheService.currentFileName)) {
					if (audioCacheService.currentFileName != null && audioCacheService.currentFileName.length() > 0) {
						audioCacheService.save(audioCacheService.currentFileName);
						audioCacheService.setCurrent("audio_cache.dat", false);
					} else {
						audioCacheService.setCurrent("audio_cache.dat", true);
					}
				}
			} else {
				audioCacheService.setCurrent("audio_cache.dat", false);
			}

			boolean notFound = false;
			SharedPreferences prefs = audioCacheService.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				// The key is "notfound_" plus the file name. Once that flag is true, the loader is
				// not started again.
				notFound = prefs.getBoolean("notfound_" + "Audioplayer_1610860105_5698e5514f_cache.dat", false);
			}

			// The per-screen cache file is merged into the shared one (MERGE_AND_DELETE true)
			// unless it was already found missing or is itself the current file.
			if (!notFound && !"Audioplayer_1610860105_5698e5514f_cache.dat".equals(audioCacheService.currentFileName)) {
				Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
				intent.putExtra("com.lorrolia.djlaylaylay.extra.FILENAME", "Audioplayer_1610860105_5698e5514f_cache.dat");
				intent.putExtra("com.lorrolia.djlaylaylay.extra.MERGE_AND_DELETE", true);
				audioCacheService.startService(intent);
			}

			// Brings the cache records in line with the files on disk; onStop cancels it.
			if (cacheSyncTask != null)
				cacheSyncTask.cancel(true);
			// The task reads playlist, audioService and audioCacheService through activity, so the
			// field must be set before execute.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audioplayer_1610860105_5698e5514f.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// Losing the cache service also drops the active playlist session.
			activeSession = null;
		}

	};

	@Override
	public void onStart() {
		super.onStart();

		// Read at every start so a setting changed elsewhere takes effect when the user returns.
		streamType = PodcastPreferences.getPlayerType(this);

		// START intent with the player type extra; BIND_AUTO_CREATE creates the service if it is
		// not running.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.lorrolia.djlaylaylay.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.lorrolia.djlaylaylay.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		if (audioServiceReceiver == null) {
			// Receivers listen on the local broadcast manager only, so they receive broadcasts
			// sent inside this app.
			IntentFilter intentFilter = new IntentFilter("com.lorrolia.djlaylaylay.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.lorrolia.djlaylaylay.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.lorrolia.djlaylaylay.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.lorrolia.djlaylaylay.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.lorrolia.djlaylaylay.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.lorrolia.djlaylaylay.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.lorrolia.djlaylaylay.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.lorrolia.djlaylaylay.Audioplayer_1610860105_5698e5514f.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.lorrolia.djlaylaylay.Audioplayer_1610860105_5698e5514f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.lorrolia.djlaylaylay.Audioplayer_1610860105_5698e5514f.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.lorrolia.djlaylaylay.Audioplayer_1610860105_5698e5514f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.lorrolia.djlaylaylay.Audioplayer_1610860105_5698e5514f.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// Draws the controls from whatever is known now; with no service yet this shows the
		// disabled, zeroed state until the connection arrives.
		refreshPlayerUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For a managed playlist, restarting from the background checks the manager's status: an
		// EXPANDED status triggers a fresh expansion, a SAVED one a reload with a one-day maximum
		// age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audioplayer_1610860105_5698e5514f_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(TimeUnit.DAYS.toMillis(1));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		// Saves the list scroll position and playlist state each time the screen loses focus, so
		// restoreListPosition has a value on return.
		super.onPause();
		saveListState();
		configRetained = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout ad = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, ad);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves a managed playlist unless the manager is already saving it.
		if (playlistExpandable && !Audioplayer_1610860105_5698e5514f_PlaylistManager.isSaving(this))
			savePlaylist();

		// Cancelling interrupts the background pass; it checks isCancelled between items and stops
		// early.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind whose connection has not arrived yet, or has been lost, is unbound too.
		if (serviceBound || bindPending) {
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping the cached views makes refreshPlayerUi and setTrackTitle look them up again
		// after restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Each tick flips the current-time label between visible and hidden; startBlink and stopBlink
	 * schedule and stop the ticks through the timer.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (indicatorVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				indicatorVisible = !indicatorVisible;
			}
		}
	});

	@Override
	public void onDestroy() {
		// Cancels an unfinished metadata fetch and drops its item before the activity goes away.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// it.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves every field onCreate restores; the scroll offset is written only while the track
		// info dialog is open, otherwise onCreate reads the default 0.
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Sends the manager an EXPAND request with the four resource array ids and the json file name,
	 * after setting a skeleton playlist (id, source, modes, class name, no items) as the manager's
	 * current playlist. The manager's PLAYLIST_EXPANDED broadcast later delivers the filled
	 * playlist, and the save flag asks it to write the file afterwards.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.lorrolia.djlaylaylay.Audioplayer_1610860105_5698e5514f.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audioplayer_1610860105_5698e5514f_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Audioplayer_1610860105_5698e5514f/playlist_0";
		builder.source = Playlist.Source.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audioplayer_1610860105_5698e5514f_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.lorrolia.djlaylaylay.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1610860105_5698e5514f_track_files);
		intent.putExtra("com.lorrolia.djlaylaylay.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1610860105_5698e5514f_track_titles);
		intent.putExtra("com.lorrolia.djlaylaylay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1610860105_5698e5514f_track_descriptions);
		intent.putExtra("com.lorrolia.djlaylaylay.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1610860105_5698e5514f_track_types);
		intent.putExtra("com.lorrolia.djlaylaylay.PlaylistManager.extra.FILENAME", "Audioplayer_1610860105_5698e5514f_playlist.json");
		intent.putExtra("com.lorrolia.djlaylaylay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Shows the refresh spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		startRefreshAnimation();
	}

	@Override
	public final void onTrackSelected(int position) {
		// Negative positions, such as those reported for no valid row, are ignored.
		if (position < 0)
			return;
		playTrack(position);
		Analytics.logEvent("Audio", "Play", "Audioplayer_1610860105_5698e5514f");
	}

	/**
	 * Sets the current index, hands the playlist to the service and sends a play intent with that
	 * index; nothing is played unless both the adapter item and the service exist.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.lorrolia.djlaylaylay.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing the cached title view makes refreshPlayerUi set the title again from
				// the service's now-playing text.
				trackTitleView = null;
				// If the connection was lost, the play intent is reused to bind again; otherwise
				// the controls are refreshed at once.
				if (!serviceBound) {
					bindPending = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else
					refreshPlayerUi();
			}
		}
	}

	private SharedPreferences getPrefs()
	{
		// A named preferences file for shuffle and repeat modes, separate from the
		// activity-private file used for the list position.
		return getSharedPreferences("com.lorrolia.djlaylaylay.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the repeat mode to the service, the local playlist and the icon, then stores it with
	 * commit, which writes synchronously before returning.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Shuffles the local playlist, then gives the service's playlist the same order when the sizes
	 * agree (or the service has no items), so both walk the tracks identically. For example a
	 * 10-entry order and 10 service items are copied; with 12 service items the service shuffles
	 * on its own.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean didClone = false;
				if (playlist != null) {
					if (playlist.shuffleOrder != null)
						if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size()) {
							servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
							didClone = true;
						}
				}
				if (!didClone)
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Stored preference first; readRepeatMode returns null only when the preferences object is
	 * null, since a missing key yields OFF, so the playlist and service fallbacks are reached only
	 * then.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = readRepeatMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the final default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = readShuffleMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private Playlist.RepeatMode readRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
			// constant name.
			mode = Playlist.RepeatMode.valueOf(s);
		}
		return mode;
	}

	private Playlist.ShuffleMode readShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
			// constant name.
			mode = Playlist.ShuffleMode.valueOf(s);
		}
		return mode;
	}

	/**
	 * Scrolls to the index stored by saveListState in the activity's own preferences, 0 when none
	 * was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share entry is promoted to an always-visible toolbar icon, or removed entirely when
		// sharing is off.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists; a spinner requested before the
		// menu existed starts now that the item is known.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry matching the current mode each time the menu opens, so it
		// follows changes made from the control buttons.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int itemId;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					itemId = R.id.shuffle_mode_off;
				else
					itemId = R.id.shuffle_mode_on;
				MenuItem item = shuffleSubMenu.findItem(itemId);
				if (item != null)
					item.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId;
				// The default label sits with OFF, so any other mode checks the "off" entry.
				switch (mode) {
					default:
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem item = repeatSubMenu.findItem(itemId);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean eventHandled = false;
		switch (item.getItemId()) {
			case R.id.refresh: {
				saveListState();
				expandPlaylist();
				Analytics.logEvent("Audio", "Refresh", "Audioplayer_1610860105_5698e5514f");
				eventHandled = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off: {
				// Repeat changes from the menu need a loaded playlist; without one the item falls
				// through to super.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					eventHandled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					eventHandled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					eventHandled = true;
				}
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				eventHandled = true;
				break;
			}
			// With no active service the text comes from the playlist's current item; otherwise it
			// is the service's now-playing text, skipping the no_track placeholder, followed by
			// the item's uri when it has a link. For example "Song" with a link item becomes the
			// listening_to text for "Song", a space, then the uri.
			case R.id.share: {
				String shareText = "";
				if (audioService == null || !audioService.isActive()) {
					if (playlist != null && playlist.getCurrentIndex() != -1)
						shareText = buildNowPlayingText(playlist.getCurrentItem());
				} else {
					String trackInfo = audioService.getNowPlayingText();
					if (trackInfo != null && trackInfo.length() > 0 && !trackInfo.equals(getString(R.string.no_track)))
						shareText = getString(R.string.listening_to, trackInfo);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasLink()) {
						if (shareText.length() > 0)
							shareText += " ";
						shareText += currentItem.uri;
					}
				}
				// With nothing found, the share text falls back to the app title in the
				// listening_to format.
				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, ResourceUtils.getTitle(this, themeId));
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				eventHandled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				eventHandled = true;
				break;
			}
		}

		// Returns true for handled items; everything else is passed to the base class.
		return eventHandled || super.onOptionsItemSelected(item);
	}

	private void saveListState() {
		if (layoutManager != null) {
			// Stores the first fully visible row; -1, returned when no row is fully visible, is
			// stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", index);
					if (playlist != null) {
						// Also records the playlist's state name and current index next to the
						// list position.
						edit.putString("playerState", playlist.state.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * True only when both service and playlist exist and the service's playlist passes
	 * playlist.isSameAs.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isPlaying = false;
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (playlist.isSameAs(servicePlaylist))
				isPlaying = true;
		}
		return isPlaying;
	}

	/**
	 * Replaces the refresh icon with an indeterminate ProgressBar; without a menu item yet, the
	 * request is kept in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
			startProgressWhenReady = false;
		} else
			startProgressWhenReady = true;
	}

	/**
	 * Clearing the action view restores the refresh icon, and any deferred start is cancelled too.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, null);
		startProgressWhenReady = false;
	}

	// Context menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info,
	// 11 download and play, 12 download, 13 cancel download, 14 play, 15 resume, 16 pause, 17 stop,
	// 18 rewind, 19 delete download
	@Override
	public final void populateContextMenu(ContextMenu menu, int pos) {
		// Every menu item uses the playlist position as its id, which onContextItemSelected reads
		// back as the track index.
		if(playlist != null && playlist.isValidIndex(pos)) {
			AudioItem item = playlist.getItem(pos);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, pos, Menu.NONE, R.string.audio_context_menu_track_info);
				// Pause and stop act on this playlist's current track in the service; rewind also
				// clears the saved position of another track.
				boolean isCurrentItem = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
				boolean playing = isCurrentItem && audioService.isPlaying();
				boolean paused = isCurrentItem && audioService.isPaused();
				// Exactly one of resume or play appears unless the current track is playing, in
				// which case pause appears instead.
				if (paused)
					menu.add(15, pos, Menu.NONE, R.string.audio_context_menu_resume);
				else if (!playing)
					menu.add(14, pos, Menu.NONE, R.string.audio_context_menu_play);
				if (playing)
					menu.add(16, pos, Menu.NONE, R.string.audio_context_menu_pause);
				if (playing || paused)
					menu.add(17, pos, Menu.NONE, R.string.audio_context_menu_stop);
				// Without the cache service an empty record is used, so no download, rewind or
				// delete entries appear unless the track is current.
				CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.uri) : CacheItem.empty();
				if (playing || paused || cacheItem.position > 0)
					menu.add(18, pos, Menu.NONE, R.string.audio_context_menu_rewind);
				// Downloads are offered for a cacheable track that is not live, by its cache record.
				if (item.isCacheable() && !item.type.isLive()) {
					if (cacheItem.status == CacheItem.CacheState.QUEUED || cacheItem.status == CacheItem.CacheState.DOWNLOADING) {
						menu.add(13, pos, Menu.NONE, R.string.audio_context_menu_cancel_download);
					} else if (!cacheItem.downloaded) {
						menu.add(11, pos, Menu.NONE, R.string.audio_context_menu_download_and_play);
						menu.add(12, pos, Menu.NONE, R.string.audio_context_menu_download);
					}
				}
				if (cacheItem.downloaded)
					menu.add(19, pos, Menu.NONE, R.string.audio_context_menu_delete_download);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry appears only on devices with a phone radio, as reported by
			// isPhoneDevice.
			if (ringtoneEnabled) {
				if (isPhoneDevice())
					menu.add(1, pos, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
				menu.add(2, pos, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, pos, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, pos, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist position set by populateContextMenu; -1 goes to super.
		int id = item.getItemId();
		if (id != -1) {
			int groupId = item.getGroupId();
			// Group 6 (track info) is handled in the else branch; every other group is dispatched
			// by number below.
			if (groupId != 6) {
				Intent intent = null;
				boolean eventHandled = false;
				switch (groupId) {
					case 1:
						if(ringtoneEnabled){
							// Write-settings access is checked first because setting a ringtone
							// needs it; storage permission is requested only once that is granted.
							if (canWriteSettings())
								requestStoragePermission(REQUEST_RINGTONE, id);
							else
								requestSettingsPermission(REQUEST_RINGTONE, id);
						}
						break;
					case 2:
						if(notificationEnabled){
							if (canWriteSettings())
								requestStoragePermission(REQUEST_NOTIFICATION, id);
							else
								requestSettingsPermission(REQUEST_NOTIFICATION, id);
						}
						break;
					case 3:
						if(alarmEnabled){
							if (canWriteSettings())
								requestStoragePermission(REQUEST_ALARM, id);
							else
								requestSettingsPermission(REQUEST_ALARM, id);
						}
						break;
					case 4:
						if(shareEnabled){
							if (playlist != null) {
								AudioItem pi = playlist.getItem(id);
								if (pi != null) {
									String shareText = buildNowPlayingText(pi);
									if (shareText.length() == 0)
										shareText = getString(R.string.listening_to, ResourceUtils.getTitle(this, themeId));
									intent = new Intent(android.content.Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, shareText);
								} else
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							} else
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							if (intent != null)
								startActivity(intent);
						}
						break;
					case 11:
						// Download the track and play it when ready
						if (playlist != null) {
							AudioItem pi = playlist.getItem(id);
							if (pi != null && pi.isCacheable()) {
								if (!pi.type.isLive()) {
									// The play intent is wrapped in a PendingIntent given to the
									// cache service so playback starts once the download
									// completes. It carries the playlist id, the manager's action
									// prefix and a second PendingIntent that reloads the playlist
									// file; each wrapper gets its own RequestCodes value so the
									// two are distinct PendingIntents.
									final int requestCode = RequestCodes.next();
									final String trackTitle = pi.title;
									Intent actionIntent = new Intent("com.lorrolia.djlaylaylay.audio.action.PLAY", null, this, AudioService.class);
									actionIntent.putExtra("com.lorrolia.djlaylaylay.extra.TRACK_INDEX", id);
									actionIntent.putExtra("com.lorrolia.djlaylaylay.extra.PLAYER_TYPE", 0);
									actionIntent.putExtra("com.lorrolia.djlaylaylay.extra.PLAYLIST_ID", playlist.id);
									actionIntent.putExtra("com.lorrolia.djlaylaylay.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1610860105_5698e5514f_PlaylistManager.getActionPrefix());
									if (trackTitle != null && !trackTitle.isEmpty())
										actionIntent.putExtra("com.lorrolia.djlaylaylay.extra.TITLE", trackTitle);
									Intent loadIntent = Audioplayer_1610860105_5698e5514f_PlaylistManager.createLoadIntent(this, "Audioplayer_1610860105_5698e5514f_playlist.json");
									actionIntent.putExtra("com.lorrolia.djlaylaylay.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
									PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, actionIntent, 0);
									if (pendingIntent != null) {
										// A bound cache service is called directly; otherwise the
										// same request is sent as a DOWNLOAD intent that starts
										// the service.
										if (audioCacheService != null) {
											audioCacheService.download(pi.uri, false, true, pendingIntent);
										} else {
											Intent cacheIntent = new Intent("com.lorrolia.djlaylaylay.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											cacheIntent.putExtra("com.lorrolia.djlaylaylay.extra.FROM_URI", pi.uri);
											cacheIntent.putExtra("com.lorrolia.djlaylaylay.extra.AUTOPLAY", true);
											cacheIntent.putExtra("com.lorrolia.djlaylaylay.extra.AUTOPLAY_INTENT", pendingIntent);
											startService(cacheIntent);
										}
										Analytics.logEvent("Audio", "Play", "Audioplayer_1610860105_5698e5514f");
									} else
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					case 12:
						// Download the track
						if (playlist != null) {
							AudioItem pi = playlist.getItem(id);
							if (pi != null && pi.isCacheable()) {
								if (!pi.type.isLive()) {
									if (audioCacheService != null) {
										audioCacheService.download(pi.uri);
									} else {
										Intent cacheIntent = new Intent("com.lorrolia.djlaylaylay.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.lorrolia.djlaylaylay.extra.FROM_URI", pi.uri);
										cacheIntent.putExtra("com.lorrolia.djlaylaylay.extra.AUTOPLAY", false);
										startService(cacheIntent);
									}
								}
							}
						}
						break;
					case 13:
						// Cancel a queued or running download
						if (playlist != null && audioCacheService != null) {
							AudioItem pi = playlist.getItem(id);
							if (pi != null) {
								String fromUri = pi.uri;
								if (audioCacheService.cacheMap != null && fromUri != null && fromUri.length() > 0) {
									// The cancel goes to FileDownloader only while the record is
									// queued or downloading, with a timestamp and the current
									// cache file name.
									CacheItem.CacheState state = audioCacheService.cacheMap.getItem(fromUri).status;
									if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
										Intent cancelIntent = new Intent("com.lorrolia.djlaylaylay.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
										cancelIntent.putExtra("com.lorrolia.djlaylaylay.extra.FROM_URI", fromUri);
										cancelIntent.putExtra("com.lorrolia.djlaylaylay.extra.TIMESTAMP", System.currentTimeMillis());
										cancelIntent.putExtra("com.lorrolia.djlaylaylay.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFileName);
										audioCacheService.startService(cancelIntent);
									}
								}
							}
						}
						break;
					case 14: {
						playTrack(id);
						Analytics.logEvent("Audio", "Play", "Audioplayer_1610860105_5698e5514f");
						break;
					}
					// Resume uses the same play path as play; the service is handed the playlist
					// and told the index.
					case 15:
						playTrack(id);
						Analytics.logEvent("Audio", "Play", "Audioplayer_1610860105_5698e5514f");
						break;
					case 16:
						// Pause the current track
						if (audioService != null && playlist != null) {
							// Pause and stop act only when the chosen row is the service's current
							// track on this playlist; other rows do nothing.
							boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
							if (isCurrentItem) {
								audioService.retryCount = 0;
								audioService.setAutoPlay(false);
								Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(audioIntent);
							}
						}
						break;
					case 17:
						// Stop the current track
						if (audioService != null && playlist != null) {
							boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
							if (isCurrentItem) {
								audioService.retryCount = 0;
								audioService.setAutoPlay(false);
								Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(audioIntent);
							}
						}
						break;
					case 18:
						// Rewind the track to the start
						if (audioService != null && playlist != null) {
							boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
							// For the current track playback seeks to 0 and the saved position is
							// cleared; for any other track only the saved cache position is reset,
							// and the list is redrawn so its rewind state updates.
							if (isCurrentItem) {
								audioService.retryCount = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (audioCacheService != null)
									audioCacheService.setPosition(playlist.getItemUri(id), 0);
								eventHandled = true;
							} else if (audioCacheService != null) {
								audioCacheService.setPosition(playlist.getItemUri(id), 0);
								eventHandled = true;
							}
							if (eventHandled) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
									adapter.notifyDataSetChanged();
							}
						}
						break;
					case 19:
						// Delete the downloaded track
						if (playlist != null) {
							AudioItem pi = playlist.getItem(id);
							if (pi != null) {
								if (audioCacheService != null) {
									audioCacheService.delete(pi.uri);
								} else {
									Intent cacheIntent = new Intent("com.lorrolia.djlaylaylay.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.lorrolia.djlaylaylay.extra.FROM_URI", pi.uri);
									startService(cacheIntent);
								}
							}
						}
						break;
					default:
						return super.onContextItemSelected(item);
				}
			} else if (playlist != null) {
				AudioItem pi = playlist.getItem(id);
				if (pi != null) {
					pendingItem = pi;
					showDialog(DIALOG_GET_TRACK_INFO);
				}
			}
			// Any handled group returns true, even when its checks found nothing to do.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Ends in one of three ways: permission already granted sets the sound at once and clears the
	 * pending values; a rationale dialog asks first; otherwise the system prompt opens and
	 * onRequestPermissionsResult finishes the work.
	 */
	private void requestStoragePermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		// The track position is the context menu item id, and setRingtone uses it as the playlist
		// index.
		pendingRequestPosition = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								final String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
								// The request uses pendingRequestCode, set above, so
								// onRequestPermissionsResult can tell which sound type was wanted.
								ActivityCompat.requestPermissions(Audioplayer_1610860105_5698e5514f.this, permissions, pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRequestPosition = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingRequestPosition = -1;
								break;
						}
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), listener, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestPosition = -1;
					}
				});
			} else {
				final String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
				ActivityCompat.requestPermissions(this, permissions, requestCode);
			}
		} else {
			switch (requestCode) {
				case REQUEST_RINGTONE:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRequestPosition = -1;
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves both buttons and tells them apart by the which argument;
		// dismissing the dialog goes to the cancel listener, which also clears the pending values.
		AlertDialog alert = new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
		alert.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingRequestPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case REQUEST_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case REQUEST_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingRequestPosition, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending values are cleared for every request code, including ones passed to super.
		pendingRequestCode = -1;
		pendingRequestPosition = -1;
	}

	private void requestSettingsPermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingRequestPosition = position;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.lorrolia.djlaylaylay"));

						startActivityForResult(intent, PERMISSION_REQUEST_FOR_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingRequestPosition = -1;
						break;
					default:
						pendingRequestCode = -1;
						pendingRequestPosition = -1;
						break;
				}
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestPosition = -1;
			}
		});
	}

	private boolean canWriteSettings()
	{
		// Before Android M the write-settings permission is granted at install, so true is
		// returned there.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private void setTotalTime(String time) {
		// The label is looked up on first use and cached; a missing view makes the call do
		// nothing.
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * May be called from a task callback, so the dialog work is posted to the handler; the pending
	 * task and item are cleared first so a later cancel does not touch a finished fetch.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					// TrackMetadata.empty() is compared by reference, so only that exact instance
					// counts as no metadata.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String eol = System.getProperty("line.separator");
						// With a song title the dialog title is the item title, two line
						// separators, then the song title; for example item "Radio" and song
						// "Tune" give "Radio", a blank line, "Tune".
						if (metadata.getSongTitle().length() > 0)
							trackInfoTitle = item.title + eol + eol
									+ metadata.getSongTitle();
						else
							trackInfoTitle = item.title;
						// Listener counts come from a live stream's status page; a file has tags instead.
						trackInfoShoutcast = !item.type.isLive() ? "" : new StringBuilder()
								.append(getString(metadata.status != 0 ? R.string.metadata_status_online
										: R.string.metadata_status_offline)).append(eol)
								.append(getString(R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners)).append(eol)
								.append(getString(R.string.metadata_peak_listeners,
										metadata.peakListeners)).append(eol)
								.append(getString(R.string.metadata_max_listeners,
										metadata.maxListeners)).append(eol)
								.append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// With null metadata these become empty strings and their sections are hidden;
					// otherwise the metadata values are used as they are.
					trackInfoArtist = metadata != null ? metadata.artist : "";
					trackInfoAlbum = metadata != null ? metadata.album : "";
					trackInfoYear = metadata != null ? metadata.year : "";
					trackInfoDescription = item.description;
					// A new dialog starts at the top; only a restored dialog uses a saved scroll
					// offset.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// showDialog triggers onPrepareDialog, which copies these fields into the
					// dialog views.
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	private boolean isNewTrackHtml(String html) {
		// A null uri never counts as new, and neither does one equal to lastBad7Html.
		return (html != null) && !html.equals(lastBad7Html);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d;
		switch (id) {
			case DIALOG_GET_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				d = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and clears pendingItem so a
				// recreation does not restart it.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								if (pendingTask != null) {
									pendingTask.cancel(true);
									pendingTask = null;
									pendingItem = null;
									removeDialog(DIALOG_GET_TRACK_INFO);
								}
							}
						});
				break;
			}
			case DIALOG_TRACK_INFO: {
				// The inflated view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// OK and cancel both clear showingTrackInfo so the dialog
										// is not treated as open when the activity is recreated.
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

									@Override
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								});
				d = builder.create();
				break;
			}
			default:
				d = super.onCreateDialog(id);
				break;
		}
		return d;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_GET_TRACK_INFO: {
				// Each showing of the progress dialog, including one restored after recreation,
				// starts a new fetch for pendingItem.
				final AudioItem item = pendingItem;
				if (item != null) {
					// Live streams go to the probe task unless their uri matches lastBad7Html,
					// which shows empty metadata straight away.
					if (item.type.isLive()) {
						if (isNewTrackHtml(item.uri)) {
							pendingItem = item;
							StreamInfoTask.Callback callback = new StreamInfoTask.Callback() {

								@Override
								public void onMetadataLoaded(TrackMetadata metadata) {
									showTrackInfo(item, metadata);
								}

							};
							StreamProbeTask probeTask = new StreamProbeTask(callback);
							pendingTask = probeTask;
							probeTask.execute(item.uri);
						} else
							showTrackInfo(item, TrackMetadata.empty());
					} else {
						pendingItem = item;
						StreamInfoTask.Callback callback = new StreamInfoTask.Callback() {
							@Override
							public void onMetadataLoaded(TrackMetadata metadata) {
								showTrackInfo(item, metadata);
							}
						};
						// Bundled assets are read through an AssetFileDescriptor; any other uri is
						// fetched by the stream info task.
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							pendingTask = task;
							try {
								// A dialog restored while the playlist is still loading has no folder yet.
								String folder = playlist != null ? playlist.folder : null;
								String file = item.uri;
								String path;
								// An empty or null folder uses the uri as the asset path;
								// otherwise for example folder "audio" and uri "a.mp3" give
								// "audio/a.mp3".
								if (folder == null || "".equals(folder))
									path = file;
								else
									path = folder + '/' + file;
								AssetFileDescriptor fd = getAssets().openFd(path);
								task.execute(fd);
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GET_TRACK_INFO);
											Toast.makeText(Audioplayer_1610860105_5698e5514f.this, getString(R.string.track_info_not_available), Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else {
							StreamInfoTask infoTask = new StreamInfoTask(callback);
							pendingTask = infoTask;
							infoTask.execute(item.uri);
						}
					}
				} else {
					// With no item there is nothing to fetch; the progress dialog is removed and
					// an error toast shown, both posted to the handler.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GET_TRACK_INFO);
								showToast(getString(R.string.error_no_playlist));
							}
						});
					}
				}
				break;
			}
			case DIALOG_TRACK_INFO: {
				// Each section (artist, album, year, listener stats, description) shows its
				// heading, divider and text only when its string is non-empty, and otherwise hides
				// all three.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							titleText.setText(trackInfoTitle);
						else
							titleText.setText(getString(R.string.track_has_no_title));
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the description has been
								// laid out; scrolling earlier would be limited by the old content
								// height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				break;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the settings screen continues with the storage step only if write access
		// is now granted and a request is still pending; denial clears the pending values.
		if (requestCode == PERMISSION_REQUEST_FOR_SETTINGS)
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestPosition != -1)
					requestStoragePermission(pendingRequestCode, pendingRequestPosition);
			}
			else {
				pendingRequestCode = -1;
				pendingRequestPosition = -1;
			}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Without a telephony manager the device is assumed to be a phone; PHONE_TYPE_NONE marks a
	 * device without a phone radio.
	 */
	private boolean isPhoneDevice() {
		boolean isPhone = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			int phoneType = manager.getPhoneType();
			isPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return isPhone;
	}

	/**
	 * Checks in order mounted storage, playlist, valid index, item, live type, and phone radio for
	 * ringtones, showing a specific toast at the first failure; otherwise SetRingtoneService gets
	 * the item, the playlist folder and the sound type.
	 */
	private void setRingtone(int index, int type) {
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.lorrolia.djlaylaylay.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.lorrolia.djlaylaylay.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.lorrolia.djlaylaylay.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeLabel(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Only the three RingtoneManager types used by setRingtone are accepted; any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		String typeLabel = null;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeLabel = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeLabel = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeLabel = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "
						+ type);
		}
		return typeLabel;
	}

	private static boolean isExternalStorageMounted() {
		// Unlike CacheSyncTask, a read-only mount does not count here.
		String storageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(storageState);
	}

	/**
	 * Appends whichever details exist in album, artist, year order, separated by commas: ("Song",
	 * "Art", "Alb", "1999") gives "Song (Alb, Art, 1999)", ("Song", "Art", null, "") gives "Song
	 * (Art)", and no details give just "Song".
	 */
	private static CharSequence expandBuildText(String title, String artist,
												String album, String year) {
		CharSequence expanded = title;
		boolean hasAlbum = album != null && album.length() > 0;
		boolean hasArtist = artist != null && artist.length() > 0;
		boolean hasYear = year != null && year.length() > 0;
		if (hasAlbum || hasArtist || hasYear) {
			StringBuilder sb = new StringBuilder();
			sb.append(title).append(" (");
			if (hasAlbum) {
				sb.append(album);
				if (hasArtist)
					sb.append(", ").append(artist);
				if (hasYear)
					sb.append(", ").append(year);
			} else if (hasArtist) {
				sb.append(artist);
				if (hasYear)
					sb.append(", ").append(year);
			} else if (hasYear)
				sb.append(year);
			sb.append(")");
			expanded = sb;
		}
		return expanded;
	}

	/**
	 * Uses the expanded title plus the uri for link items, or the bare uri when the title is
	 * empty, and always wraps the result in the listening_to format.
	 */
	private String buildNowPlayingText(AudioItem pi) {
		String nowPlayingText = "";
		if (pi != null) {
			if (pi.title != null && pi.title.length() > 0) {
				String title = pi.title;
				String album = pi.album;
				String artist = pi.artist;
				String year = pi.year;
				CharSequence text = expandBuildText(title, artist, album, year);
				String newTitle = text.toString();
				if (pi.hasLink()) {
					if (newTitle.length() > 0)
						newTitle += " ";
					newTitle += pi.uri;
				}
				nowPlayingText = newTitle;
			} else {
				if (pi.uri != null && pi.uri.length() > 0)
					nowPlayingText = pi.uri;
			}
		}
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		int id = view.getId();
		// Play sends the local current index, 0 without a playlist; pause and stop forward to the
		// service, and each of these needs a bound service.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.lorrolia.djlaylaylay.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.lorrolia.djlaylaylay.extra.PLAYER_TYPE", 0);
				startService(intent);
				Analytics.logEvent("Audio", "Play", "Audioplayer_1610860105_5698e5514f");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service plays this playlist the move goes to the service; otherwise only
			// the local index moves and the list is redrawn, without starting playback.
			boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
			if (isPlayingThisPlaylist) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
			if (isPlayingThisPlaylist) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between the two modes and shows the matching toast.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Needs the seek bar; when the service is playing this playlist the controls are enabled and
	 * filled from its position, duration and title, otherwise everything is reset to 0:00 and
	 * no_track.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
			if (audioService != null && isPlayingThisPlaylist) {
				seekBar.setEnabled(true);

				if (audioService.isActive()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when the view was dropped, nothing is shown yet
					// or the placeholder is showing, so an error or custom text is kept.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int position = audioService.getCurrentPosition();
					// -1 from the service means no position yet and is shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}


					// Starts the one-second progress loop only while audio is playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onProgressChanged(SeekBar bar, int progress,
												  boolean fromUser) {
						// Only user drags seek, and only when this playlist is the one playing;
						// the time label follows the drag either way.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});

				boolean isPlaying = audioService.isPlaying();
				updatePlayButtons(isPlaying);
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Updates the seek bar and time once a second and reschedules itself only while the service
	 * plays; it stops when playback pauses or onStop drops the seek bar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}

	};

	private void setTrackTitle(String title) {
		// statusText is updated even without a view so the text survives recreation through
		// onSaveInstanceState.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);

	}

	// Starts blinking the current time while playback is paused
	private void startBlink() {
		if (blinkTimer != null) {
			// The running flag keeps a second call from scheduling a second blink sequence.
			if (!blinkTimer.running) {
				blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.interval);
				blinkTimer.running = true;
			}
		}
	}

	// Stops blinking and leaves the current time visible
	private void stopBlink() {
		// Does nothing until the current-time view has been looked up, so the blink is only
		// stopped once that label exists.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Asks the manager service to load the json file, accepting a saved copy no older than
	 * maxAgeMillis; the result arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an
	 * expansion.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		Intent intent = new Intent("com.lorrolia.djlaylaylay.Audioplayer_1610860105_5698e5514f.PlaylistManager.action.LOAD",
				null, this, Audioplayer_1610860105_5698e5514f_PlaylistManager.class);
		intent.putExtra("com.lorrolia.djlaylaylay.PlaylistManager.extra.FILENAME", "Audioplayer_1610860105_5698e5514f_playlist.json");
		intent.putExtra("com.lorrolia.djlaylaylay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.lorrolia.djlaylaylay.Audioplayer_1610860105_5698e5514f.PlaylistManager.action.SAVE",
				null, this, Audioplayer_1610860105_5698e5514f_PlaylistManager.class);
		intent.putExtra("com.lorrolia.djlaylaylay.PlaylistManager.extra.FILENAME", "Audioplayer_1610860105_5698e5514f_playlist.json");
		// The playlist is handed over through the manager's static current-playlist slot before
		// the SAVE request starts the service.
		Audioplayer_1610860105_5698e5514f_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayButtons(boolean isPlaying) {
		// Pause shows only while this playlist is playing; in every other case play shows, so
		// exactly one of the two is visible.
		boolean playingThis = isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			if (playingThis)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			if (playingThis)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
				// SHUFFLE keeps the current drawable and only recolors it; any mode other than
				// SHUFFLE shows the sequential look.
				default:
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(AttrUtils.getColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;
			if ("com.lorrolia.djlaylaylay.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.lorrolia.djlaylaylay.extra.STATE");
				// valueOf throws IllegalArgumentException if the state extra is not a
				// PlaybackState constant name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					case Paused:
						updatePlayButtons(false);
						startBlink();
						break;
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayButtons(false);
						stopBlink();
						// A stop clears the title to empty unless the placeholder is already
						// showing.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						// The pause button appears as soon as preparation starts, before audio
						// plays.
						updatePlayButtons(true);
						stopBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Playing:
						// A full refresh restarts the progress loop and sets the duration for the
						// new track.
						refreshPlayerUi();
						updatePlayButtons(true);
						stopBlink();
						break;
					default:
						break;
				}
				// Every state change redraws the list so row indicators match the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.lorrolia.djlaylaylay.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are applied only when the seek bar is already cached.
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.lorrolia.djlaylaylay.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.lorrolia.djlaylaylay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent
						.getStringExtra("com.lorrolia.djlaylaylay.extra.NOW_PLAYING_TEXT");
				// Empty text shows the placeholder; non-empty text is blanked while the service is
				// stopped, unless the placeholder is showing.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.lorrolia.djlaylaylay.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.lorrolia.djlaylaylay.broadcast.ERROR".equals(action)) {
				String error = intent
						.getStringExtra("com.lorrolia.djlaylaylay.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lorrolia.djlaylaylay.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.lorrolia.djlaylaylay.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Hands the new playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Four outcomes: no service playlist, or one equal field by field to this screen's, hands
		// newPlaylist over directly; a different playlist that newPlaylist.isSameAs does not match
		// is left alone; otherwise the service's current track is located in newPlaylist before
		// the handover.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				boolean same = true;
				Playlist current = playlist;
				if (current != servicePlaylist) {
					if (current != null) {
						if (!ObjectUtils.areEqual(servicePlaylist.className, current.className) ||
								!ObjectUtils.areEqual(servicePlaylist.id, current.id) ||
								!ObjectUtils.areEqual(servicePlaylist.source, current.source) ||
								!ObjectUtils.areEqual(servicePlaylist.folder, current.folder) ||
								!ObjectUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode) ||
								!ObjectUtils.areEqual(servicePlaylist.createdTime, current.createdTime) ||
								!ObjectUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode) ||
								!ObjectUtils.areEqual(servicePlaylist.loadedTime, current.loadedTime) ||
								!ObjectUtils.areEqual(servicePlaylist.items, current.items) ||
								!ObjectUtils.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder))
							same = false;
					} else
						same = false;
				}
				if (!same) {
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					// The service's index is kept only if it still points at the service's current
					// item; otherwise the item is searched by equals, then by uri ignoring case.
					// For example a service playing "a.mp3" at index 3 that appears at index 5 in
					// the new list selects 5.
					int preservedIndex = servicePlaylist.getCurrentIndex();
					if (preservedIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(preservedIndex), audioService.getCurrentItem())) {
						AudioItem preservedItem = audioService.getCurrentItem();
						preservedIndex = -1;
						if (preservedItem != null) {
							if (newPlaylist.items != null) {
								for (int i = 0; i < newPlaylist.items.size(); i++) {
									if (preservedItem.equals(newPlaylist.items.get(i))) {
										preservedIndex = i;
										break;
									}
								}
							}
							if (preservedIndex == -1) {
								String uri = preservedItem.uri;
								if (newPlaylist.items != null && uri != null) {
									for (int i = 0; i < newPlaylist.items.size(); i++) {
										if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
											preservedIndex = i;
											break;
										}
									}
								}
							}
						}
					}
					if (newPlaylist.isValidIndex(preservedIndex))
						newPlaylist.setCurrentIndex(preservedIndex);
				}
				// Copies the service's playback state so the new playlist reflects what is
				// actually playing.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lorrolia.djlaylaylay.Audioplayer_1610860105_5698e5514f.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Captured before playlist is replaced, because afterwards the comparison would be
				// made against the new playlist.
				boolean isPlayingThisPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audioplayer_1610860105_5698e5514f_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					// The stored modes override whatever the loaded file held, so the user's
					// current choices win.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist is written back through the manager at once.
					savePlaylist();
					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					refreshPlayerUi();
					//do checks after refreshing ui
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
						startBlink();
				}

			} else if ("com.lorrolia.djlaylaylay.Audioplayer_1610860105_5698e5514f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// A file that could not be loaded is rebuilt by expanding the resource arrays.
				expandPlaylist();
			} else if ("com.lorrolia.djlaylaylay.Audioplayer_1610860105_5698e5514f.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean isPlayingThisPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audioplayer_1610860105_5698e5514f_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Same handling as a load, except no save, since the expand request already
					// asked the manager to save, and the refresh spinner is stopped.
					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				stopRefreshAnimation();
			} else if ("com.lorrolia.djlaylaylay.Audioplayer_1610860105_5698e5514f.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

			} else if ("com.lorrolia.djlaylaylay.Audioplayer_1610860105_5698e5514f.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent
						.getStringExtra("com.lorrolia.djlaylaylay.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a status text that is not a
					// PlaylistStatus name; only ERROR_EXPANDING changes anything, by stopping the
					// spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * The first call creates the adapter with this activity as click listener, context-menu
	 * creator and context; later calls only swap its playlist.
	 */
	private void updateAdapter() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		if(playlist != null && audioService != null)
		{
			// Autoplay starts only when the service is stopped, or paused on another playlist, so
			// a track already playing or paused here is not restarted; the request is consumed
			// either way.
			if(autoPlayTrackIndex >= 0)
			{
				boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
				{
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				shouldAutoPlay = false;
			}
			else if(shouldAutoPlay)
			{
				boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
				{
					playTrack(0);
				}
				shouldAutoPlay = false;
			}
		}
	}

	/**
	 * Reconciles the cache records of this playlist's tracks with the files on disk and with what
	 * the player is doing, off the main thread, and reports whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audioplayer_1610860105_5698e5514f activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			Playlist pl = activity.playlist;
			if (pl != null && activity.audioCacheService != null) {
				boolean externalMounted = false;
				String storageState = Environment.getExternalStorageState();
				// Read-only storage still counts, since only file existence is checked.
				if (Environment.MEDIA_MOUNTED.equals(storageState)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
					externalMounted = true;
				}
				boolean cacheEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// The current item is known only when the service plays this playlist;
					// otherwise AudioItem.empty() stands in and no row matches as current.
					boolean haveCurrentItem = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = haveCurrentItem ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);

						if (item == null)
							continue;

						String fromUri = item.uri;
						boolean targetIsCurrentItem = false;
						// Uris are normalized and compared ignoring case, so two spellings of one
						// track count as the same row.
						if (currentItem != null && item.uri != null && currentItem.uri != null)
							targetIsCurrentItem = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(
									AudioItem.normalizeUri(currentItem.uri));

						if (activity.audioCacheService.contains(fromUri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
							// A record marked downloaded whose file is gone, or whose storage is
							// unmounted, is marked not downloaded. A DOWNLOADED record is marked
							// downloaded if its file exists and NONE if not.
							if (cacheItem.downloaded) {
								boolean fileExists = false;
								if (externalMounted) {
									AudioCacheService svc = activity.audioCacheService;
									String fileName = cacheItem.fileName;
									if (svc != null && fileName != null && fileName.length() > 0) {
										String fullPath = svc.getPath(fromUri);
										File f = new File(fullPath);
										if (f.exists())
											fileExists = true;
									}
								}
								if (!fileExists) {
									activity.audioCacheService.setDownloaded(fromUri, false);
									changed = true;
								}
							} else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = false;
								if (externalMounted) {
									AudioCacheService svc = activity.audioCacheService;
									String fileName = cacheItem.fileName;
									if (svc != null && fileName != null && fileName.length() > 0) {
										String fullPath = svc.getPath(fromUri);
										File f = new File(fullPath);
										if (f.exists())
											fileExists = true;
									}
								}
								if (fileExists) {
									activity.audioCacheService.setDownloaded(fromUri, true);
								} else {
									activity.audioCacheService.setStatus(fromUri,
											CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.status;
							// With auto download enabled, a queued cacheable, non-live track is
							// handed to the downloader during the pass.
							if (cacheEnabled && state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable()) {
									if (!item.type.isLive()) {
										activity.audioCacheService.download(item.uri);
									}
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!haveCurrentItem || !targetIsCurrentItem)) {
								activity.audioCacheService.setStatus(fromUri,
										CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current track's status follows the player (STREAMING, PLAYING or
						// PAUSED) whether or not a cache record already existed.
						if (haveCurrentItem && targetIsCurrentItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a player only the file checks run; a downloaded record whose file
					// exists is left untouched.
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String fromUri = item.uri;
						if (activity.audioCacheService.contains(fromUri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
							if (cacheItem.downloaded) {
								boolean fileExists = false;
								if (externalMounted) {
									AudioCacheService svc = activity.audioCacheService;
									String fileName = cacheItem.fileName;
									if (svc != null && fileName != null && fileName.length() > 0) {
										String fullPath = svc.getPath(fromUri);
										File f = new File(fullPath);
										if (f.exists())
											fileExists = true;
									}
								}
								if (fileExists) {
									continue;
								}
								activity.audioCacheService.setDownloaded(fromUri, false);
								changed = true;
							} else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = false;
								if (externalMounted) {
									AudioCacheService svc = activity.audioCacheService;
									String fileName = cacheItem.fileName;
									if (svc != null && fileName != null && fileName.length() > 0) {
										String fullPath = svc.getPath(fromUri);
										File f = new File(fullPath);
										if (f.exists())
											fileExists = true;
									}
								}
								if (fileExists) {
									activity.audioCacheService.setDownloaded(fromUri, true);
								} else {
									activity.audioCacheService.setStatus(fromUri,
											CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}

					}
				}
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on UI thread
			boolean changed = isCancelled() ? false : (Boolean) result;
			if (changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView
							.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}


}
