/*
 * Records microphone takes as AAC in MPEG-4 files named by their start time and lists the saved
 * takes. It plays them through a bound media service, deletes checked rows and shares the latest
 * take by email. Recording needs the RECORD_AUDIO permission: a grant re-enters startRecording,
 * and a refusal shows a settings snackbar on the next resume. A one-second handler countdown from
 * 30 ends each take through stopRecording. That method restarts the background loader, which
 * rescans the folder, deletes unreadable takes or takes under one second, and keeps the four
 * newest. The service binding and stop receiver live from onStart to onStop, and the recorder is
 * released on every pause.
 */
package com.quavaren.relevantradio;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemClick;
import butterknife.Unbinder;

import com.google.android.material.snackbar.Snackbar;
import com.quavaren.media.MediaService;
import com.quavaren.relevantradio.loader.CompleteAsyncTaskLoader;
import com.quavaren.ui.MultiSelectionUtil;
import com.quavaren.ui.SnackbarBuilder;
import com.talvetix.relevantradio.R;
import com.talvetix.view.AlertDialogFragment;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Allows the user to record audio files and send them to a predetermined email address.
 */
public class PrayerRequestFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<PrayerRequestFragment.RecordAudioFile>>, MultiSelectionUtil.MultiChoiceModeListener {
  private static final String TAG = PrayerRequestFragment.class.getSimpleName();

  /**
   * Used both by generateFilePath and by the loader thread; SimpleDateFormat is not thread-safe,
   * so every use locks on this instance. Locale.US keeps the digits the same on any device, so
   * names written here parse back in the loader.
   */
  private static final SimpleDateFormat FILE_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
  /**
   * Read once when the class loads, so a later change of the system locale does not reach counts
   * and row dates until the process restarts.
   */
  private static final Locale ITEM_LOCALE = Locale.getDefault();

  @BindView(R.id.recordAudioSendButton)
  Button _sendButton;
  @BindView(R.id.recordAudioRecordButton)
  Button _recordButton;
  @BindView(R.id.recordAudioPreviewButton)
  Button _previewButton;

  @BindView(R.id.recordAudioStatus)
  TextView _counter;

  @BindView(R.id.recordAudioList)
  ListView _list;

  @BindString(R.string.feature_record_audio_item_name_format)
  String _itemNameFormat;
  @BindString(R.string.feature_record_audio_item_duration_format)
  String _itemDurationFormat;
  @BindString(R.string.feature_record_audio_selected_count_format)
  String _selectedCountFormat;

  @BindView(R.id.recordAudioContextOverlay)
  View _overlay;

  private Unbinder _unbinder;
  private RecordAudioFileAdapter _adapter;
  private MediaService _mediaService;
  private MultiSelectionUtil.Controller _multiSelectionController;

  private MediaRecorder _mediaRecorder;
  /**
   * _isRecording is true only between a successful start and stopRecording. _hasRecorded tells
   * whether _lastRecordingPath names a finished take with audio, and preview and send both check
   * it.
   */
  private boolean _isRecording = false;
  private boolean _isPlaying = false;
  private boolean _hasRecorded = false;
  /**
   * Set on a refused permission; onResume shows the settings snackbar once and clears it.
   */
  private boolean _wasPermissionDenied = false;
  
  private String _lastRecordingPath;
  private String _recordingDirectoryPath;
  /**
   * Seconds left in the current take, set to 30 at each start and counted down by
   * _countdownUpdate.
   */
  private int _countdownTime = 0;
  /**
   * Rows checked in the current action mode. It is kept by adding or subtracting one per change
   * and reset to zero when a mode is created.
   */
  private int _checkedFileCount = 0;
  /**
   * Tied to the looper of the thread that creates the fragment; the only callback posted to it is
   * _countdownUpdate.
   */
  private final Handler _handler = new Handler();

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View result = inflater.inflate(R.layout.fragment_prayer_request, container, false);
    _unbinder = ButterKnife.bind(this, result);

    // No take exists yet in this view, so preview and send stay off until startRecording succeeds.
    _previewButton.setEnabled(false);
    _sendButton.setEnabled(false);

    _adapter = new RecordAudioFileAdapter();
    _list.setAdapter(_adapter);
    
    _multiSelectionController = MultiSelectionUtil.attachMultiSelectionController(_list, (AppCompatActivity)getActivity(), this);
    // The controller writes its state in onSaveInstanceState and gets it back here after
    // recreation.
    _multiSelectionController.tryRestoreInstanceState(savedInstanceState);
    
    return result;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    Context context = requireContext();
    File baseDirectory;
    // External app storage when mounted, else internal. The loader repeats this check on each run,
    // so both use one PrayerRequestFiles folder while the storage state stays the same.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      baseDirectory = context.getExternalFilesDir(null);
    } else {
      baseDirectory = context.getFilesDir();
    }
    _recordingDirectoryPath = new File(baseDirectory, "PrayerRequestFiles").getPath();

    // Loader id 0 is the only loader; stopRecording and deletion restart it to rescan the folder.
    LoaderManager.getInstance(this).initLoader(0, null, this);
  }

  @Override
  public void onStart() {
    super.onStart();

    Context context = requireContext();
    // The connection fills _mediaService later, on its own callback, and until then playback
    // clicks do nothing.
    context.bindService(new Intent(context, MediaService.class), _mediaServiceConnection, Context.BIND_AUTO_CREATE);
    // Clears the playing state and the preview button when the media service broadcasts that it
    // stopped.
    LocalBroadcastManager.getInstance(context).registerReceiver(_playerReceiver, new IntentFilter("com.quavaren.media.STOPPED"));
  }



  @Override
  public void onResume() {
    super.onResume();
    if (_wasPermissionDenied) {
      _wasPermissionDenied = false;
      showPermissionInfo();
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    // stopRecording saves the current take and restarts the loader before the recorder is released
    // below, so leaving the screen keeps a partial clip.
    _handler.removeCallbacks(_countdownUpdate);
    stopPlaying();
    stopRecording();
    if (_mediaRecorder != null) {
      _mediaRecorder.release();
      _mediaRecorder = null;
    }
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    _multiSelectionController.saveInstanceState(outState);
  }

  @Override
  public void onStop() {
    super.onStop();

    Context context = requireContext();
    // onStart bound it, connected yet or not; _mediaService is nulled so stopPlaying does nothing
    // until the next connection.
    context.unbindService(_mediaServiceConnection);
    _mediaService = null;
    LocalBroadcastManager.getInstance(context).unregisterReceiver(_playerReceiver);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Finishes the controller while the bound views still exist, before unbind clears them.
    if (_multiSelectionController != null) {
      _multiSelectionController.finish();
      _multiSelectionController = null;
    }
    _unbinder.unbind();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == REQUEST_CODE_RECORD_AUDIO) {
      // An empty result, as for an interrupted request, is treated as a denial.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        startRecording();
      } else {
        Log.d(TAG, "RECORD_AUDIO permission denied: " + (grantResults.length > 0 ? grantResults[0] : -1));
        _wasPermissionDenied = true;
      }
    }
  }

  @Override
  public Loader<List<RecordAudioFile>> onCreateLoader(int id, Bundle args) {
    // Caps the list at 4 takes; the loader deletes older files from disk.
    return new RecordAudioFileLoader(getContext(), 4);
  }

  @Override
  public void onLoadFinished(@NonNull Loader<List<RecordAudioFile>> loader, @Nullable List<RecordAudioFile> data) {
    // A null list leaves the adapter empty.
    _adapter.setData(data);
  }

  @Override
  public void onLoaderReset(@NonNull Loader<List<RecordAudioFile>> loader) {
    // Data is cleared when the new data is set.
  }

  @Override
  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    return true;
  }

  @Override
  public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
    Log.d(TAG, "onItemCheckedStateChanged " + position + ", " + checked);
    // Counts up from the zero set in onCreateActionMode; for example, checking two rows and then
    // unchecking one gives 1 + 1 - 1 = 1 in the title.
    _checkedFileCount += (checked ? 1 : -1);
    mode.setTitle(String.format(ITEM_LOCALE, _selectedCountFormat, _checkedFileCount));
  }

  @Override
  public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    _checkedFileCount = 0;
    _overlay.setVisibility(View.VISIBLE);
    mode.getMenuInflater().inflate(R.menu.delete, menu);
    return true;
  }

  @Override
  public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    // Deletes the file of every checked row, ends the mode, then reloads so the list matches the
    // disk. A file whose delete fails is listed again after the reload.
    if (item.getItemId() == R.id.delete) {
      // Delete
      List<RecordAudioFile> checkedFiles = getCheckedFiles();
      for (RecordAudioFile file : checkedFiles) {
        //noinspection ResultOfMethodCallIgnored
        file.filePath.delete();
      }
      mode.finish();
      LoaderManager.getInstance(PrayerRequestFragment.this).restartLoader(0, null, PrayerRequestFragment.this);
      return true;
    }
    return false;
  }

  @Override
  public void onDestroyActionMode(ActionMode mode) {
    _overlay.setVisibility(View.GONE);
  }

  @OnItemClick(R.id.recordAudioList)
  public void onRecordingClick(int position) {
    // A tap plays that row's file; for the latest take startPlaying also requires _hasRecorded.
    RecordAudioFile item = _adapter.getItem(position);
    if (item != null) {
      startPlaying(item.filePath.getPath());
    }
  }

  @OnClick(R.id.recordAudioOnlineButton)
  public void onOnlinePrayerClick() {
    // Naming WebActivity makes the ACTION_VIEW intent explicit, so the prayer page opens inside
    // the app rather than in a browser.
    startActivity(new Intent(Intent.ACTION_VIEW,
          Uri.parse(getString(R.string.settings_prayer_request_link)),
          getContext(), WebActivity.class));
  }

  @OnClick(R.id.recordAudioRecordButton)
  public void onRecordClick() {
    if (_isRecording) {
      stopRecording();
    } else {
      startRecording();
    }
  }

  @OnClick(R.id.recordAudioPreviewButton)
  public void onPreviewClick() {
    if (_isPlaying) {
      stopPlaying();
    } else {
      startPlaying();
    }
  }

  @OnClick(R.id.recordAudioSendButton)
  public void onSendButton() {
    // Ends any running take first so the file is complete and _hasRecorded is current; with no
    // finished take nothing is sent.
    stopRecording();
    stopPlaying();
    if (!_hasRecorded) {
      return;
    }

    // Sends the most recent recording only, as an MPEG-4 audio stream that the mail app may read.
    Uri uri = FileProvider.getUriForFile(requireContext(), requireContext().getPackageName() + ".fileprovider", new File(_lastRecordingPath));
    String[] to = { getString(R.string.settings_prayer_request_email) };
    ShareCompat.IntentBuilder builder = new ShareCompat.IntentBuilder(requireActivity());
    builder.setType("audio/mp4");
    builder.setStream(uri);
    builder.setEmailTo(to);
    builder.setSubject(getString(R.string.feature_record_audio_email_subject));
    builder.setChooserTitle(R.string.feature_record_audio_chooser_title);
    // Lets the chosen mail app read the content Uri without needing storage permission.
    builder.getIntent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    builder.startChooser();
  }

  // ***** Implementation

  private void showPermissionInfo() {
    String packageName = requireContext().getPackageName();
    Uri uri = Uri.parse("package:" + packageName);
    // Opens this app's system details page, where the user can grant the microphone permission, as
    // a new task kept out of history and recents.
    final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY |
        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        .addCategory(Intent.CATEGORY_DEFAULT);
    SnackbarBuilder snackbarBuilder = new SnackbarBuilder(_recordButton, getString(R.string.feature_record_audio_no_permission, getString(R.string.app_name)), Snackbar.LENGTH_LONG);
    snackbarBuilder.setTextColor(ContextCompat.getColor(requireContext(), R.color.podcastTextColor));
    Snackbar snackbar = snackbarBuilder.build();
    snackbar.setAction(R.string.feature_record_audio_permission_settings, v -> {
      try {
        startActivity(intent);
      } catch (ActivityNotFoundException e) {
        // Ignored when no settings screen is available.
      }
    });
    snackbar.show();
  }

  private void startRecording() {
    // Without the permission, this asks for it and returns; onRequestPermissionsResult calls back
    // here on a grant. The rationale flag is only logged.
    if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.RECORD_AUDIO);
      Log.d(TAG, "Does not have RECORD_AUDIO permission, shouldShow = " + shouldShow);        requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, REQUEST_CODE_RECORD_AUDIO);
      return;
    }

    // A new timestamped name for each take, so earlier takes stay on disk and in the list.
    _lastRecordingPath = generateFilePath(_recordingDirectoryPath);

    // Playback is stopped before the microphone is taken, and _isPlaying is cleared here as well
    // as by the stop broadcast.
    MediaService.stop(requireContext());
    _isPlaying = false;

    // The recorder is reused across takes and recreated only after a release in onPause or after a
    // failure. Source, format, file and encoder are set in the order MediaRecorder requires before
    // prepare.
    if (_mediaRecorder == null) {
      _mediaRecorder = new MediaRecorder();
    }
    _mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    _mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
    _mediaRecorder.setOutputFile(_lastRecordingPath);
    _mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

    // On failure the recorder is released and dropped so the next press builds a new one. The
    // flags and buttons stay unchanged and an error dialog is shown.
    try {
      _mediaRecorder.prepare();
    } catch (IOException|IllegalStateException e) {
      Log.w(TAG, "Exception while preparing MediaRecorder: " + e.getMessage(), e);
      _mediaRecorder.release();
      _mediaRecorder = null;
      AlertDialogFragment.newInstance(R.string.feature_record_audio_error, false)
          .show(getChildFragmentManager(), "alert");
      return;
    }    

    _mediaRecorder.start();
    _isRecording = true;
    _recordButton.setSelected(true);
    // Preview and send turn on with the first started take and stay on; both later check
    // _hasRecorded themselves.
    _previewButton.setEnabled(true);
    _sendButton.setEnabled(true);

    // Update the counter
    _countdownTime = 30;
    // Posts the first tick at once, so the counter shows 30 immediately and the take stops about
    // 30 seconds later.
    _handler.post(_countdownUpdate);
  }

  private void stopRecording() {
    // Returns at once when no take is running, which lets onPause, send and playback call it
    // unconditionally.
    if (!_isRecording) {
      return;
    }
    _isRecording = false;
    _handler.removeCallbacks(_countdownUpdate);
    try {
      _mediaRecorder.stop();
    } catch (RuntimeException e) {
      // Stopped before any audio came: the empty file goes, and the next take gets a new recorder.
      Log.w(TAG, "No audio recorded: " + e.getMessage(), e);
      _mediaRecorder.release();
      _mediaRecorder = null;
      //noinspection ResultOfMethodCallIgnored
      new File(_lastRecordingPath).delete();
    }
    _counter.setText("");
    _recordButton.setSelected(false);
    // Marks the last path as a finished file that can be previewed and sent, when it holds audio.
    _hasRecorded = _mediaRecorder != null;
    // Rescans so a new take appears or an empty one disappears; the load may also delete the
    // oldest file beyond four.
    LoaderManager.getInstance(this).restartLoader(0, null, this);
  }

  private void startPlaying() {
    if (_lastRecordingPath != null) {
      startPlaying(_lastRecordingPath);
    }
  }

  private void startPlaying(String path) {
    // Any running take is finished first, so _hasRecorded is current for the check below.
    stopRecording();
    // Playback waits for the service binding; before it connects, clicks do nothing.
    if (_mediaService == null) {
      return;
    }
    // Any other file plays, but the latest take plays only once finished; for example, tapping its
    // row while _hasRecorded is false does nothing. The preview button is selected only when the
    // latest take plays.
    if (!path.equals(_lastRecordingPath) || _hasRecorded) {
      MediaService.playPodcast(requireContext(), Uri.fromFile(new File(path)), "Prayer Request");
      _isPlaying = true;
      _previewButton.setSelected(path.equals(_lastRecordingPath));
    }
  }

  private void stopPlaying() {
    // Acts only when a take is playing and the service is bound.
    if (_isPlaying && _mediaService != null) {
      MediaService.stop(requireContext());
      _isPlaying = false;
      _previewButton.setSelected(false);
    }
  }

  @NonNull
  private List<RecordAudioFile> getCheckedFiles() {
    // The checked-positions array can also hold rows that were unchecked, with false values, so
    // only true entries are taken. Each key is a row position in the adapter.
    SparseBooleanArray checked = _list.getCheckedItemPositions();
    int size = checked.size();
    List<RecordAudioFile> result = new ArrayList<>(size);
    for (int n=0; n<size; n++) {
      if (checked.valueAt(n)) {
        result.add(_adapter.getItem(checked.keyAt(n)));
      }
    }
    return result;
  }

  /**
   * Builds the output path for a new take, creating the folder first so MediaRecorder can open the
   * file.
   */
  private static String generateFilePath(String directory) {
    (new File(directory)).mkdirs();
    // The loader parses names with the same format on its own thread.
    synchronized (FILE_DATE_FORMAT) {
      return directory + File.separator + FILE_DATE_FORMAT.format(new Date()) + ".m4a";
    }
  }

  /**
   * Casting to LocalBinder hands back the service object itself, which works only for a service in
   * this process.
   */
  private final ServiceConnection _mediaServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      MediaService.LocalBinder binder = (MediaService.LocalBinder)service;
      _mediaService = binder.getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // onStop also nulls it, since this callback does not run on a normal unbind.
      _mediaService = null;
    }
  };

  private final BroadcastReceiver _playerReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Registered only from onStart to onStop, so a stop while the fragment is stopped is not
      // seen here.
      _isPlaying = false;
      _previewButton.setSelected(false);
    }
  };

  private final Runnable _countdownUpdate = new Runnable() {
    @Override
    public void run() {
      // Drops any pending copy of itself, so a second post cannot run two countdowns at once.
      _handler.removeCallbacks(this);
      _counter.setText(String.valueOf(_countdownTime));
      _countdownTime--;
      // Starting at 30, the ticks show 30 down to 0; the tick that shows 0 takes the value to -1
      // and stops the take.
      if (_countdownTime < 0) {
        stopRecording();
      } else {
        _handler.postDelayed(this, 1000L);
      }
    }
  };

  /**
   * One saved take: its file, its length in whole seconds and the time parsed from its name.
   */
  static class RecordAudioFile implements Comparable<RecordAudioFile> {
    public final File filePath;
    public final int duration;
    public final Date date;

    public RecordAudioFile(File filePath, int duration, Date date) {
      this.filePath = filePath;
      this.duration = duration;
      this.date = date;
    }

    @Override
    public int compareTo(RecordAudioFile o) {
      // The reversed comparison sorts newest first, so index 0 is the latest take and the limit
      // trims the oldest.
      return o.date.compareTo(date);
    }
  }

  /**
   * Runs off the main thread and rebuilds the list from disk each time; it also deletes files, so
   * each load can change the folder.
   */
  private static class RecordAudioFileLoader extends CompleteAsyncTaskLoader<List<RecordAudioFile>> {

    private static final String TAG = RecordAudioFileLoader.class.getSimpleName();

    private final Context _context;
    private final int _fileLimit;

    public RecordAudioFileLoader(Context context, int limit) {
      super(context);
      _context = context;
      _fileLimit = limit;
    }

    @Override
    public List<RecordAudioFile> loadInBackground() {
      File dir;
      // Must pick the same folder as onActivityCreated, by the same storage check.
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        dir = new File(_context.getExternalFilesDir(null), "PrayerRequestFiles");
      } else {
        dir = new File(_context.getFilesDir(), "PrayerRequestFiles");
      }
      // listFiles gives null when the folder does not exist yet or cannot be read; that case
      // becomes an empty list.
      File[] files = dir.listFiles();
      if (files == null) {
        files = new File[0];
      }
      List<RecordAudioFile> result = new ArrayList<>(files.length);
      for (File file : files) {
        String name = file.getName();
        // Cuts the name at the first dot before parsing; a name that does not fit the format falls
        // back to the file's modification time.
        int index = name.indexOf(".");
        if (index >= 0) {
          name = name.substring(0, index);
        }
        Date date;
        try {
          synchronized (FILE_DATE_FORMAT) {
            date = FILE_DATE_FORMAT.parse(name);
          }
        } catch (ParseException e) {
          Log.w(TAG, "ParseException getting date from file name: " + name, e);
          date = new Date(file.lastModified());
        }  
        // A file that cannot be opened, or that is shorter than one second, counts as 0 and is
        // deleted.
        int duration = getAudioFileDuration(file);
        if (duration > 0) {
          result.add(new RecordAudioFile(file, duration, date));
        } else {
          //noinspection ResultOfMethodCallIgnored
          file.delete();
        }
      }

      Collections.sort(result);

      // Limit number of files
      if (_fileLimit > 0) {
        // Keeps the first _fileLimit entries, newest first. For example, 6 files with a limit of 4
        // lose indexes 4 and 5, and both are deleted from disk; a limit of 0 or less keeps
        // everything.
        while (result.size() > _fileLimit) {
          //noinspection ResultOfMethodCallIgnored
          result.remove(_fileLimit).filePath.delete();
        }
      }

      return result;
    }

    private int getAudioFileDuration(File file) {
      // create returns null when the file cannot be opened as media. The length in milliseconds is
      // cut to whole seconds, so 1999 ms gives 1.
      MediaPlayer mp = MediaPlayer.create(_context, Uri.fromFile(file));
      if (mp == null) {
        return 0;
      }
      int duration = mp.getDuration() / 1000;
      mp.release();
      return duration;
    }
  }

  /**
   * Rows show a 1-based number, the length and the date, with backgrounds that alternate by
   * position.
   */
  private class RecordAudioFileAdapter extends ArrayAdapter<RecordAudioFile> {

    private final LayoutInflater _layoutInflater = LayoutInflater.from(getContext());
    private final SimpleDateFormat _dateFormat;

    public RecordAudioFileAdapter() {
      super(requireContext(), 0);

      // Get ordered date from system format
      char[] dateOrder = DateFormat.getDateFormatOrder(getContext());
      // The pattern follows the device's order of day, month and year; for example, an order of d,
      // M, y gives d-M-y.
      _dateFormat = new SimpleDateFormat(dateOrder[0] + "-" + dateOrder[1] + "-" + dateOrder[2], ITEM_LOCALE);
    }

    public void setData(@Nullable List<RecordAudioFile> data) {
      // Replaces the whole content on every load, so rows never mix old and new scans.
      clear();
      if (data != null) {
        addAll(data);
      }
    }

    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
      if (convertView == null) {
        convertView = _layoutInflater.inflate(R.layout.record_audio_list_item, parent, false);
      }

      // Reuses the holder tagged on a recycled row, or binds a new one for a freshly inflated row.
      Holder holder = Holder.get(convertView);

      RecordAudioFile item = getItem(position);
      if (item != null) {
        // Positions start at zero, so the first row is numbered 1.
        holder.name.setText(String.format(ITEM_LOCALE, _itemNameFormat, position + 1));
        holder.duration.setText(String.format(ITEM_LOCALE, _itemDurationFormat, item.duration));
        holder.date.setText(_dateFormat.format(item.date));
      }

      // Set on every bind, since a recycled row can move between odd and even positions.
      convertView.setBackgroundResource((position % 2) == 0 ? R.drawable.normal_selector :
          R.drawable.alternate_selector);

      return convertView;
    }
  }

  static class Holder {
    @BindView(R.id.recordAudioItemName)
    TextView name;
    @BindView(R.id.recordAudioItemDuration)
    TextView duration;
    @BindView(R.id.recordAudioItemDate)
    TextView date;

    /**
     * The view's tag stores the holder, so ButterKnife binds each inflated row only once.
     */
    public static Holder get(View view) {
      if (view.getTag() instanceof Holder) {
        return (Holder)view.getTag();
      }
      return new Holder(view);
    }

    private Holder(View view) {
      ButterKnife.bind(this, view);
      view.setTag(this);
    }
  }

  /**
   * Matches this fragment's permission request in onRequestPermissionsResult.
   */
  private static final int REQUEST_CODE_RECORD_AUDIO = 245;
}
