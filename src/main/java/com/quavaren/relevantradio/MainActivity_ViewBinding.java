/*
 * Binds MainActivity's layout to its fields and click handlers, and removes that binding on
 * demand. The constructor looks up each required view by id in the given source view. It assigns
 * fourteen of these views to the activity's fields and gives thirty-five views debounced click
 * listeners that forward to the activity's handler methods. unbind clears those fields and
 * listeners and may run only once per instance. The constructor must run after a layout holding
 * every one of these ids exists, because any id it cannot find fails the lookup.
 */
package com.quavaren.relevantradio;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talvetix.relevantradio.R;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * Keeps the bound activity and one reference to each view that got a listener, so that unbind can
 * undo exactly what the constructor set up.
 */
public class MainActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; unbind relies on null here to detect a second call.
   */
  private MainActivity target;

  /**
   * Each of these View fields holds a view that was given a click listener. They exist only so
   * unbind can detach that listener later, and the activity never sees them.
   */
  private View playButtonView;

  private View menuPlayerButtonView;

  private View mainMenuHomeView;

  private View mainMenuGiveView;

  private View mainMenuPodcastsView;

  private View mainMenuDownloadsView;

  private View mainMenuStoriesView;

  private View mainMenuResourcesView;

  private View mainMenuEventsView;

  private View mainMenuVideosView;

  private View mainMenuListenView;

  private View mainMenuStationsView;

  private View mainMenuConnectView;

  private View mainMenuAlarmView;

  private View mainMenuAdvertiseView;

  private View mainMenuSettingsView;

  private View mainMenuAmbassadorsView;

  private View prayerMenuHomeView;

  private View prayerMenuBasicView;

  private View prayerMenuBeforeMassView;

  private View prayerMenuAfterMassView;

  private View prayerMenuDevotionsView;

  private View prayerMenuLatinView;

  private View prayerMenuConfessionHelperView;

  private View prayerMenuAudioView;

  private View prayerMenuDownloadsView;

  private View prayerMenuMassNearView;

  private View prayerMenuMassTodayView;

  private View prayerMenuReadingsView;

  private View prayerMenuRequestView;

  private View prayerMenuCarolsView;

  private View mainShowCurrentView;

  private View mainShowNextView;

  private View mainMoreNewsButtonView;

  private View searchbarButtonView;

  /**
   * Every lookup is required. Butterknife's Utils throws IllegalStateException if an id is absent
   * or a view has the wrong type, so construction either binds everything or stops partway, with
   * the earlier activity fields already assigned.
   */
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    // The quoted description strings only feed the error message when a lookup fails; they play no
    // part in finding the view.
    target._drawerLayout = Utils.findRequiredViewAsType(source, R.id.mainDrawer, "field '_drawerLayout'", DrawerLayout.class);
    target._toolbar = Utils.findRequiredViewAsType(source, R.id.mainToolbar, "field '_toolbar'", Toolbar.class);
    target._mainMenu = Utils.findRequiredViewAsType(source, R.id.mainMenu, "field '_mainMenu'", RelativeLayout.class);
    target._prayerMenu = Utils.findRequiredViewAsType(source, R.id.prayerMenu, "field '_prayerMenu'", RelativeLayout.class);
    target._topBanner = Utils.findRequiredViewAsType(source, R.id.mainTopBanner, "field '_topBanner'", ViewPager.class);
    target._bottomBanner = Utils.findRequiredViewAsType(source, R.id.mainBottomBanner, "field '_bottomBanner'", ViewPager.class);
    target._shows = Utils.findRequiredViewAsType(source, R.id.mainShows, "field '_shows'", ViewPager.class);
    target._topStories = Utils.findRequiredViewAsType(source, R.id.mainTopStories, "field '_topStories'", ViewPager.class);
    target._pageIndicator = Utils.findRequiredViewAsType(source, R.id.mainPageIndicator, "field '_pageIndicator'", CirclePageIndicator.class);
    // view is reused for every clickable view: the view is fetched once, cast into an activity
    // field where one exists, stored in its matching View field, and then given a listener.
    View view;
    // The play button both fills a field and gets a handler, so it is found untyped first and then
    // cast, and one lookup serves both uses.
    view = Utils.findRequiredView(source, R.id.mainPlayButton, "field '_playButton' and method 'onPlayClick'");
    target._playButton = Utils.castView(view, R.id.mainPlayButton, "field '_playButton'", ImageButton.class);
    playButtonView = view;
    // DebouncingOnClickListener filters rapid repeat clicks, so a quick double tap reaches
    // onPlayClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // target here is the constructor parameter captured by the listener, not the field.
        // Clearing the field in unbind does not stop this call; only removing the listener does.
        target.onPlayClick();
      }
    });
    // _playerDivider is bound as a plain View with no cast, so a view of any type with this id is
    // accepted.
    target._playerDivider = Utils.findRequiredView(source, R.id.mainMenuPlayerDivider, "field '_playerDivider'");
    view = Utils.findRequiredView(source, R.id.mainMenuPlayButton, "field '_menuPlayerButton' and method 'onMenuPlayClick'");
    target._menuPlayerButton = Utils.castView(view, R.id.mainMenuPlayButton, "field '_menuPlayerButton'", ImageButton.class);
    menuPlayerButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMenuPlayClick();
      }
    });
    // _playerTitle and _searchEditText are only assigned to fields; they get no listener, so
    // unbind has no View field to clear for them.
    target._playerTitle = Utils.findRequiredViewAsType(source, R.id.mainMenuPlayerTitle, "field '_playerTitle'", TextView.class);
    target._searchEditText = Utils.findRequiredViewAsType(source, R.id.searchbar, "field '_searchEditText'", EditText.class);
    // All main-menu items share one handler, which receives the clicked view itself, so the
    // handler can tell the items apart only through that view.
    view = Utils.findRequiredView(source, R.id.mainMenuHome, "method 'onMainMenuItemClick'");
    mainMenuHomeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // castParam casts the clicked view to TextView and throws IllegalStateException if it is
        // not one. Every item wired to onMainMenuItemClick must therefore be a TextView in the
        // layout, or its first click fails.
        target.onMainMenuItemClick(Utils.castParam(p0, "doClick", 0, "onMainMenuItemClick", 0, TextView.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.mainMenuGive, "method 'onMainMenuItemClick'");
    mainMenuGiveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMainMenuItemClick(Utils.castParam(p0, "doClick", 0, "onMainMenuItemClick", 0, TextView.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.mainMenuPodcasts, "method 'onMainMenuItemClick'");
    mainMenuPodcastsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMainMenuItemClick(Utils.castParam(p0, "doClick", 0, "onMainMenuItemClick", 0, TextView.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.mainMenuDownloads, "method 'onMainMenuItemClick'");
    mainMenuDownloadsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMainMenuItemClick(Utils.castParam(p0, "doClick", 0, "onMainMenuItemClick", 0, TextView.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.mainMenuStories, "method 'onMainMenuItemClick'");
    mainMenuStoriesView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMainMenuItemClick(Utils.castParam(p0, "doClick", 0, "onMainMenuItemClick", 0, TextView.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.mainMenuResources, "method 'onMainMenuItemClick'");
    mainMenuResourcesView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMainMenuItemClick(Utils.castParam(p0, "doClick", 0, "onMainMenuItemClick", 0, TextView.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.mainMenuEvents, "method 'onMainMenuItemClick'");
    mainMenuEventsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMainMenuItemClick(Utils.castParam(p0, "doClick", 0, "onMainMenuItemClick", 0, TextView.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.mainMenuVideos, "method 'onMainMenuItemClick'");
    mainMenuVideosView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMainMenuItemClick(Utils.castParam(p0, "doClick", 0, "onMainMenuItemClick", 0, TextView.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.mainMenuListen, "method 'onMainMenuItemClick'");
    mainMenuListenView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMainMenuItemClick(Utils.castParam(p0, "doClick", 0, "onMainMenuItemClick", 0, TextView.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.mainMenuStations, "method 'onMainMenuItemClick'");
    mainMenuStationsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMainMenuItemClick(Utils.castParam(p0, "doClick", 0, "onMainMenuItemClick", 0, TextView.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.mainMenuConnect, "method 'onMainMenuItemClick'");
    mainMenuConnectView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMainMenuItemClick(Utils.castParam(p0, "doClick", 0, "onMainMenuItemClick", 0, TextView.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.mainMenuAlarm, "method 'onMainMenuItemClick'");
    mainMenuAlarmView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMainMenuItemClick(Utils.castParam(p0, "doClick", 0, "onMainMenuItemClick", 0, TextView.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.mainMenuAdvertise, "method 'onMainMenuItemClick'");
    mainMenuAdvertiseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMainMenuItemClick(Utils.castParam(p0, "doClick", 0, "onMainMenuItemClick", 0, TextView.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.mainMenuSettings, "method 'onMainMenuItemClick'");
    mainMenuSettingsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMainMenuItemClick(Utils.castParam(p0, "doClick", 0, "onMainMenuItemClick", 0, TextView.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.mainMenuAmbassadors, "method 'onMainMenuItemClick'");
    mainMenuAmbassadorsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMainMenuItemClick(Utils.castParam(p0, "doClick", 0, "onMainMenuItemClick", 0, TextView.class));
      }
    });
    // Prayer-menu items follow the same pattern as the main menu but go to onPrayerMenuItemClick,
    // which again requires each item to be a TextView.
    view = Utils.findRequiredView(source, R.id.prayerMenuHome, "method 'onPrayerMenuItemClick'");
    prayerMenuHomeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPrayerMenuItemClick(Utils.castParam(p0, "doClick", 0, "onPrayerMenuItemClick", 0, TextView.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.prayerMenuBasic, "method 'onPrayerMenuItemClick'");
    prayerMenuBasicView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPrayerMenuItemClick(Utils.castParam(p0, "doClick", 0, "onPrayerMenuItemClick", 0, TextView.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.prayerMenuBeforeMass, "method 'onPrayerMenuItemClick'");
    prayerMenuBeforeMassView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPrayerMenuItemClick(Utils.castParam(p0, "doClick", 0, "onPrayerMenuItemClick", 0, TextView.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.prayerMenuAfterMass, "method 'onPrayerMenuItemClick'");
    prayerMenuAfterMassView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPrayerMenuItemClick(Utils.castParam(p0, "doClick", 0, "onPrayerMenuItemClick", 0, TextView.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.prayerMenuDevotions, "method 'onPrayerMenuItemClick'");
    prayerMenuDevotionsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPrayerMenuItemClick(Utils.castParam(p0, "doClick", 0, "onPrayerMenuItemClick", 0, TextView.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.prayerMenuLatin, "method 'onPrayerMenuItemClick'");
    prayerMenuLatinView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPrayerMenuItemClick(Utils.castParam(p0, "doClick", 0, "onPrayerMenuItemClick", 0, TextView.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.prayerMenuConfessionHelper, "method 'onPrayerMenuItemClick'");
    prayerMenuConfessionHelperView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPrayerMenuItemClick(Utils.castParam(p0, "doClick", 0, "onPrayerMenuItemClick", 0, TextView.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.prayerMenuAudio, "method 'onPrayerMenuItemClick'");
    prayerMenuAudioView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPrayerMenuItemClick(Utils.castParam(p0, "doClick", 0, "onPrayerMenuItemClick", 0, TextView.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.prayerMenuDownloads, "method 'onPrayerMenuItemClick'");
    prayerMenuDownloadsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPrayerMenuItemClick(Utils.castParam(p0, "doClick", 0, "onPrayerMenuItemClick", 0, TextView.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.prayerMenuMassNear, "method 'onPrayerMenuItemClick'");
    prayerMenuMassNearView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPrayerMenuItemClick(Utils.castParam(p0, "doClick", 0, "onPrayerMenuItemClick", 0, TextView.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.prayerMenuMassToday, "method 'onPrayerMenuItemClick'");
    prayerMenuMassTodayView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPrayerMenuItemClick(Utils.castParam(p0, "doClick", 0, "onPrayerMenuItemClick", 0, TextView.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.prayerMenuReadings, "method 'onPrayerMenuItemClick'");
    prayerMenuReadingsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPrayerMenuItemClick(Utils.castParam(p0, "doClick", 0, "onPrayerMenuItemClick", 0, TextView.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.prayerMenuRequest, "method 'onPrayerMenuItemClick'");
    prayerMenuRequestView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPrayerMenuItemClick(Utils.castParam(p0, "doClick", 0, "onPrayerMenuItemClick", 0, TextView.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.prayerMenuCarols, "method 'onPrayerMenuItemClick'");
    prayerMenuCarolsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPrayerMenuItemClick(Utils.castParam(p0, "doClick", 0, "onPrayerMenuItemClick", 0, TextView.class));
      }
    });
    // The remaining four views call handlers that take no argument, so their view types are never
    // checked.
    view = Utils.findRequiredView(source, R.id.mainShowCurrent, "method 'onCurrentShowClick'");
    mainShowCurrentView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCurrentShowClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.mainShowNext, "method 'onNextShowClick'");
    mainShowNextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNextShowClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.mainMoreNewsButton, "method 'onMoreNewsClick'");
    mainMoreNewsButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMoreNewsClick();
      }
    });
    // Only this button triggers onSearchResults; _searchEditText has no listener of its own here.
    view = Utils.findRequiredView(source, R.id.searchbar_button, "method 'onSearchResults'");
    searchbarButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSearchResults();
      }
    });
  }

  /**
   * Undoes the binding in a fixed order: first the target reference, so a repeated call throws,
   * then the activity's fields, then every listener.
   */
  @Override
  public void unbind() {
    MainActivity target = this.target;
    // A second call is treated as an error, not a no-op, so callers must unbind exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this, code that touches these activity fields gets null and fails with
    // NullPointerException if it dereferences them without checking.
    target._drawerLayout = null;
    target._toolbar = null;
    target._mainMenu = null;
    target._prayerMenu = null;
    target._topBanner = null;
    target._bottomBanner = null;
    target._shows = null;
    target._topStories = null;
    target._pageIndicator = null;
    target._playButton = null;
    target._playerDivider = null;
    target._menuPlayerButton = null;
    target._playerTitle = null;
    target._searchEditText = null;

    // Removing each listener is what cuts the link from the views back to the activity, because
    // the listeners hold the captured target. Nulling the View field alone would leave them
    // attached. None of these fields can be null here, because a constructor that returned has set
    // all of them.
    playButtonView.setOnClickListener(null);
    playButtonView = null;
    menuPlayerButtonView.setOnClickListener(null);
    menuPlayerButtonView = null;
    mainMenuHomeView.setOnClickListener(null);
    mainMenuHomeView = null;
    mainMenuGiveView.setOnClickListener(null);
    mainMenuGiveView = null;
    mainMenuPodcastsView.setOnClickListener(null);
    mainMenuPodcastsView = null;
    mainMenuDownloadsView.setOnClickListener(null);
    mainMenuDownloadsView = null;
    mainMenuStoriesView.setOnClickListener(null);
    mainMenuStoriesView = null;
    mainMenuResourcesView.setOnClickListener(null);
    mainMenuResourcesView = null;
    mainMenuEventsView.setOnClickListener(null);
    mainMenuEventsView = null;
    mainMenuVideosView.setOnClickListener(null);
    mainMenuVideosView = null;
    mainMenuListenView.setOnClickListener(null);
    mainMenuListenView = null;
    mainMenuStationsView.setOnClickListener(null);
    mainMenuStationsView = null;
    mainMenuConnectView.setOnClickListener(null);
    mainMenuConnectView = null;
    mainMenuAlarmView.setOnClickListener(null);
    mainMenuAlarmView = null;
    mainMenuAdvertiseView.setOnClickListener(null);
    mainMenuAdvertiseView = null;
    mainMenuSettingsView.setOnClickListener(null);
    mainMenuSettingsView = null;
    mainMenuAmbassadorsView.setOnClickListener(null);
    mainMenuAmbassadorsView = null;
    prayerMenuHomeView.setOnClickListener(null);
    prayerMenuHomeView = null;
    prayerMenuBasicView.setOnClickListener(null);
    prayerMenuBasicView = null;
    prayerMenuBeforeMassView.setOnClickListener(null);
    prayerMenuBeforeMassView = null;
    prayerMenuAfterMassView.setOnClickListener(null);
    prayerMenuAfterMassView = null;
    prayerMenuDevotionsView.setOnClickListener(null);
    prayerMenuDevotionsView = null;
    prayerMenuLatinView.setOnClickListener(null);
    prayerMenuLatinView = null;
    prayerMenuConfessionHelperView.setOnClickListener(null);
    prayerMenuConfessionHelperView = null;
    prayerMenuAudioView.setOnClickListener(null);
    prayerMenuAudioView = null;
    prayerMenuDownloadsView.setOnClickListener(null);
    prayerMenuDownloadsView = null;
    prayerMenuMassNearView.setOnClickListener(null);
    prayerMenuMassNearView = null;
    prayerMenuMassTodayView.setOnClickListener(null);
    prayerMenuMassTodayView = null;
    prayerMenuReadingsView.setOnClickListener(null);
    prayerMenuReadingsView = null;
    prayerMenuRequestView.setOnClickListener(null);
    prayerMenuRequestView = null;
    prayerMenuCarolsView.setOnClickListener(null);
    prayerMenuCarolsView = null;
    mainShowCurrentView.setOnClickListener(null);
    mainShowCurrentView = null;
    mainShowNextView.setOnClickListener(null);
    mainShowNextView = null;
    mainMoreNewsButtonView.setOnClickListener(null);
    mainMoreNewsButtonView = null;
    searchbarButtonView.setOnClickListener(null);
    searchbarButtonView = null;
  }
}
