package com.valmevo.radiobelgium.activities;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.media.session.MediaControllerCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.valmevo.radiobelgium.R;
import com.valmevo.radiobelgium.adapters.AboutAdapter;
import com.valmevo.radiobelgium.adapters.MainFragmentPagerAdapter;
import com.valmevo.radiobelgium.feedback.InitialFeedbackDialogFragment;
import com.valmevo.radiobelgium.fragments.NowPlayingFragment;
import com.valmevo.radiobelgium.radio.RadioPlayerService;

import java.util.Arrays;

/**
 * Tabs for stations, discoveries and history, with the now playing bar and panel sliding up from
 * the bottom. While started it is bound to RadioPlayerService and hands a media controller on the
 * service's session to both NowPlayingFragments.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = MainActivity.class.getSimpleName();

    private SlidingUpPanelLayout slidingUpPanelLayout;
    private RadioPlayerService radioPlayerService;
    private MediaControllerCompat mediaControllerCompat;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A binding without the local binder counts as not bound.
            if (!(binder instanceof RadioPlayerService.LocalBinder)) {
                return;
            }
            radioPlayerService = ((RadioPlayerService.LocalBinder) binder).getService();
            try {
                mediaControllerCompat = new MediaControllerCompat(MainActivity.this, radioPlayerService.getMediaSession().getSessionToken());
            } catch (RemoteException e) {
                Log.e(TAG, "Could not create a MediaControllerCompat", e);
            }
            setNowPlayingMediaController(mediaControllerCompat);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            clearService();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new MainFragmentPagerAdapter(this, getSupportFragmentManager()));
        ((TabLayout) findViewById(R.id.tab_layout)).setupWithViewPager(viewPager);

        slidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        slidingUpPanelLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // The bar fades out as the full panel slides in. A hidden panel gives a negative
                // offset, hence the cap.
                View barView = getNowPlayingFragment(R.id.fragment_now_playing_bar).getView();
                barView.setAlpha(Math.min(1f, 1f - slideOffset));
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // The invisible bar must not take the taps meant for the full panel below it.
                View barView = getNowPlayingFragment(R.id.fragment_now_playing_bar).getView();
                barView.setVisibility(newState == SlidingUpPanelLayout.PanelState.EXPANDED ? View.INVISIBLE : View.VISIBLE);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Started as well as bound, so playback goes on after the activity unbinds.
        Intent intent = new Intent(this, RadioPlayerService.class);
        startService(intent);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        clearService();
        unbindService(serviceConnection);
        super.onStop();
    }

    private void clearService() {
        setNowPlayingMediaController(null);
        mediaControllerCompat = null;
        radioPlayerService = null;
    }

    private NowPlayingFragment getNowPlayingFragment(int id) {
        return (NowPlayingFragment) getSupportFragmentManager().findFragmentById(id);
    }

    private void setNowPlayingMediaController(MediaControllerCompat mediaController) {
        getNowPlayingFragment(R.id.fragment_now_playing).setMediaController(mediaController);
        getNowPlayingFragment(R.id.fragment_now_playing_bar).setMediaController(mediaController);
    }

    /**
     * The bound service, or null while not bound.
     */
    public RadioPlayerService getRadioPlayerService() {
        return radioPlayerService;
    }

    /**
     * A controller on the bound service's media session, or null while not bound.
     */
    public MediaControllerCompat getMediaControllerCompat() {
        return mediaControllerCompat;
    }

    public SlidingUpPanelLayout getSlidingUpPanelLayout() {
        return slidingUpPanelLayout;
    }

    /**
     * Hides the whole panel, bar included, or shows it collapsed again.
     */
    public void setShouldHideBar(boolean shouldHideBar) {
        slidingUpPanelLayout.setPanelState(shouldHideBar
                ? SlidingUpPanelLayout.PanelState.HIDDEN
                : SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    @Override
    public void onBackPressed() {
        SlidingUpPanelLayout.PanelState state = slidingUpPanelLayout.getPanelState();
        if (state == SlidingUpPanelLayout.PanelState.EXPANDED || state == SlidingUpPanelLayout.PanelState.ANCHORED) {
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_item_main_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        } else if (id == R.id.menu_item_main_feedback) {
            // A framework DialogFragment, so the framework fragment manager.
            new InitialFeedbackDialogFragment().show(getFragmentManager(), InitialFeedbackDialogFragment.class.getName());
            return true;
        } else if (id == R.id.menu_item_main_about) {
            showAboutDialog();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The header row with the version, then the support e-mail and the website, each opening its
     * intent when tapped.
     */
    private void showAboutDialog() {
        final AboutAdapter adapter = new AboutAdapter(this, Arrays.asList(
                new AboutAdapter.SocialOption(android.R.drawable.ic_dialog_email, R.string.about_social_email_title, new Runnable() {
                    @Override
                    public void run() {
                        startIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.support_email))));
                    }
                }),
                new AboutAdapter.SocialOption(android.R.drawable.ic_menu_view, R.string.about_social_website_title, new Runnable() {
                    @Override
                    public void run() {
                        startIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.website_url))));
                    }
                })
        ));
        new AlertDialog.Builder(this)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The header has no item and takes its own taps.
                        Object item = adapter.getItem(which);
                        if (item != null) {
                            ((AboutAdapter.SocialOption) item).onClick.run();
                        }
                    }
                })
                .show();
    }

    private void startIntent(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app handles it, so nothing happens.
        }
    }
}
