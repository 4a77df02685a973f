/*
 * Full-screen Activity that plays one suggested video from the "suggestion" extra of the launching
 * Intent, then may show an end screen with a logo or a web page. onCreate reads stored settings
 * and parses the suggestion's click action into video, logo, click and link URLs and a close
 * threshold. It then builds the whole view tree in code, wires listeners, and starts two Handler
 * loops: a one-second progress tracker and a five-second play check. The tracker writes the
 * watched percentage into a SuggestionFinalStatesRequest saved through PreferencesStore, and shows
 * the close button once the threshold is passed. Completion, close and replay switch between the
 * video layout and the end layout, and a link opened for result finishes the page when it returns.
 * Volume changes go to the device music stream through AudioManager, and the level remembered by a
 * mute is reapplied on destroy when positive.
 */
package ir.tapsell.tapsellvideosdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import ir.tapsell.tapsellvideosdk.developer.DeveloperInterface;
import ir.tapsell.tapsellvideosdk.services.ApiUrls;
import ir.tapsell.tapsellvideosdk.services.asynchservices.core.HttpConnectionHelper;
import ir.tapsell.tapsellvideosdk.services.asynchservices.helper.HttpRequestSample;
import ir.tapsell.tapsellvideosdk.services.models.SuggestedCallToActionsItem;
import ir.tapsell.tapsellvideosdk.services.models.suggestionreport.SuggestionFinalStatesRequest;
import ir.tapsell.tapsellvideosdk.styledview.DonutProgress;
import ir.tapsell.tapsellvideosdk.styledview.StyledTextView;
import ir.tapsell.tapsellvideosdk.utils.DisplayUtils;
import ir.tapsell.tapsellvideosdk.utils.ImageResources;
import ir.tapsell.tapsellvideosdk.utils.PreferencesStore;
import ir.tapsell.tapsellvideosdk.utils.UiHelper;
import ir.tapsell.tapsellvideosdk.utils.ui.DefaultWebViewClient;
import ir.tapsell.tapsellvideosdk.utils.ui.WebViewDefaultInterface;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Playback state lives in plain fields. finishedBefore and videoPartDone survive recreation
 * through the instance-state Bundle. playedLongEnough, the parsed URLs and the threshold are
 * rebuilt from the Intent and the timers on each onCreate.
 */
public class VideoPage extends Activity {

    /**
     * Used when the action has no fifth field or an empty one. The tracked percent is computed
     * only while position is below duration, so it peaks at 99, and a threshold of 101 means
     * progress alone never reveals the close button.
     */
    private static final Integer defaultCloseThreshold = 101;
    /**
     * Request code for both link-opening startActivityForResult calls; onActivityResult finishes
     * the page when a result with this code comes back.
     */
    private static final Integer videoRequestCode = 0;
    private RelativeLayout rootLayout;
    private RelativeLayout videoLayout;
    private RelativeLayout videoOverlayLayout;
    private RelativeLayout endLayout;
    private RelativeLayout endContentLayout;
    private LinearLayout bottomBarLayout;
    private LinearLayout titleRowLayout;
    private FrameLayout logoFrameLayout;
    private VideoView videoView;
    private DonutProgress progressDonut;
    private ImageButton volumeButton;
    private ImageButton actionButton;
    private ImageButton closeButton;
    private ImageButton replayButton;
    private ImageButton endCloseButton;
    private ImageView topLogoImage;
    private ImageView topLogoBitmapImage;
    private ImageView endLogoImage;
    private StyledTextView titleText;
    private WebView webView;
    private String videoUrl;
    private String logoUrl = null;
    private String clickUrl = null;
    private String linkUrl = null;
    private Handler progressHandler;
    private Handler playCheckHandler;
    private Runnable progressRunnable;
    private Runnable playCheckRunnable;
    /**
     * Set once the video completes after a confirmed play. It is saved across recreation so
     * onCreate can go straight to the end screen.
     */
    private boolean finishedBefore = false;
    /**
     * Guards markSuggestionDone so the suggestion id is added to the store only once per instance;
     * also saved across recreation.
     */
    private boolean videoPartDone;
    private boolean reportClick = false;
    private boolean disableBack = false;
    /**
     * Set by the play check once it sees the video playing. While it is false, completion finishes
     * the page instead of counting the view and showing the end screen.
     */
    private boolean playedLongEnough = false;
    /**
     * Prefix width used by setupTitle: the bracket check needs "]" to sit exactly six characters
     * after "[".
     */
    private int titleBracketOffset = 7;
    private SuggestedCallToActionsItem suggestion;
    private SuggestionFinalStatesRequest finalStatesRequest;
    /**
     * Percent of the video that must be passed before the close button appears. parseActionOnClick
     * always overwrites it before tracking starts.
     */
    private Integer closeThreshold = 0;
    private PreferencesStore store;

    /**
     * Writes both flags under fixed keys. onRestoreInstanceState, onCreate and the listeners that
     * captured the Bundle all look them up by these same names.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            outState.putBoolean("isFinishedBefore", finishedBefore);
            outState.putBoolean("isVideoPartDone", videoPartDone);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Android calls this after onCreate, so the restored flags arrive too late for onCreate's
     * end-screen choice; that is why onCreate and the listeners also read the Bundle directly.
     * Both flags are always written together, so one key being present is taken to mean both are.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        try {
            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey("isFinishedBefore")) {
                    finishedBefore = savedInstanceState.getBoolean("isFinishedBefore");
                    videoPartDone = savedInstanceState.getBoolean("isVideoPartDone");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters. The store must exist before the final-states request is loaded, and the views
     * before anything touches them. The suggestion must be read before parseActionOnClick, whose
     * results setupTitle, setVideoUri and setupEndScreen all use.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = PreferencesStore.getInstance(this);
        finalStatesRequest = store.getSuggestionFinalStates();
        createViews();
        // The stored developer setting is only a default: a {{disable_back}} marker in the action
        // text, handled later in parseActionOnClick, turns it on regardless.
        String disableBackString = store.getString(DeveloperInterface.DISABLE_BACK_KEY);
        if (disableBackString != null) {
            disableBack = Boolean.parseBoolean(disableBackString);
        } else {
            disableBack = false;
        }
        // Every URL, the title and the icon shown on this page come from this serialized
        // SuggestedCallToActionsItem.
        suggestion = (SuggestedCallToActionsItem) getIntent().getSerializableExtra("suggestion");
        parseActionOnClick();
        setupTitle();
        setVideoUri(videoUrl);
        setupListeners(savedInstanceState);
        setupEndScreen();
        // Both loops start before playback begins. onStop cancels them and onRestart reposts them.
        startProgressTracking();
        startPlayCheck();
        // On a recreated instance finishedBefore is still false here, because restoration runs
        // later, so the saved Bundle is checked as well. A video that had completed before
        // recreation resumes at the end screen without replaying.
        if (finishedBefore || (savedInstanceState != null && savedInstanceState.containsKey("isFinishedBefore") && savedInstanceState.getBoolean("isFinishedBefore"))) {
            showEndScreen();
        } else {
            videoView.start();
        }
    }

    /**
     * Cancels both loops and pauses playback while the page is not visible; exceptions are only
     * logged.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            progressHandler.removeCallbacks(progressRunnable);
            playCheckHandler.removeCallbacks(playCheckRunnable);
            if (videoView.isPlaying()) {
                videoView.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Starts again what onStop stopped: the checks, and the video while it is on screen.
        progressHandler.postDelayed(progressRunnable, 100);
        // Once the play check has succeeded it does not reschedule itself, and this guard keeps it
        // from starting again.
        if (!playedLongEnough)
            playCheckHandler.postDelayed(playCheckRunnable, 5000);
        // The video resumes only when the video layout is showing; on the end screen it stays
        // paused.
        if (videoLayout.getVisibility() == View.VISIBLE)
            videoView.start();
    }

    /**
     * Puts back the music-stream level remembered by the mute button, so a mute made on this page
     * is undone when the page goes away. When the stored level is zero or less, the device volume
     * is left as it is.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        PreferencesStore preferencesStore = PreferencesStore.getInstance(this);
        int volume = preferencesStore.getLastAudioVolume();
        if (volume <= 0) {
            return;
        }
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    /**
     * A return from either link opened with videoRequestCode closes the page; request code 0x1d
     * also finishes it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == videoRequestCode) {
            finish();
        } else if (requestCode == 0x1d) {
            finish();
        }
    }

    /**
     * When back is disabled, by the stored setting or by the action marker, the press is
     * swallowed. Otherwise the default behaviour finishes the Activity.
     */
    @Override
    public void onBackPressed() {
        try {
            if (disableBack) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onBackPressed();
    }

    // The action holds "PlayVideo:::" followed by fields separated by ":::#:::"
    private void parseActionOnClick() {
        // Splits the action into positional fields: 0 video URL, 1 logo URL, 2 click URL, 3 link
        // URL, 4 close threshold percent. Empty fields become null or the default. For example,
        // "PlayVideo:::a.mp4:::#:::logo:::#:::click" gives three fields, so logoUrl and clickUrl
        // are set, linkUrl stays null and closeThreshold becomes 101. Logo and click are read only
        // together, so two fields leave both null; a non-numeric fifth field makes parseInt throw.
        String actionOnClick = suggestion.getActionOnClick().replace("PlayVideo:::", "");
        // The marker may sit anywhere in the text and is stripped before splitting, so it cannot
        // end up inside one of the URLs.
        if (actionOnClick.contains("{{disable_back}}")) {
            disableBack = true;
            actionOnClick = actionOnClick.replace("{{disable_back}}", "");
        }
        String[] params = actionOnClick.split(":::#:::");
        videoUrl = params[0];
        if(params.length >= 3) {
            logoUrl = params[1].length() == 0 ? null : params[1];
            clickUrl = params[2].length() == 0 ? null : params[2];
        }
        if(params.length > 3) {
            linkUrl = params[3].length() == 0 ? null : params[3];
        }
        if(params.length > 4) {
            closeThreshold = (params[4].length() == 0) ? defaultCloseThreshold : Integer.parseInt(params[4]);
        } else {
            closeThreshold = defaultCloseThreshold;
        }
    }

    /**
     * "[abcde]Name" has "[" at 0 and "]" at 6, and 6 - 7 + 1 = 0 matches, so the prefix is cut and
     * "Name" is shown. Brackets at any other distance leave the title whole, and only the first
     * "[" and first "]" are compared. If the custom font asset fails to load, the default typeface
     * stays.
     */
    private void setupTitle() {
        UiHelper.getInstance(this).showLogoWithSpecificDefault(suggestion.getIconUrl(), topLogoImage, ImageResources.defaultLogoDrawable);
        String title = suggestion.getTitle();
        if (title.contains("[") && title.contains("]") && title.indexOf("[") == title.indexOf("]") - titleBracketOffset + 1) {
            title = title.substring(title.indexOf("]") + 1);
        }
        titleText.setText(title);

        try {
            titleText.setTypeface(Typeface.createFromAsset(getAssets(), "bkoodb.ttf"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        titleText.setTextSize(20);
    }

    /**
     * Only sets the source; playback starts later, in onCreate or on replay.
     */
    private void setVideoUri(String url) {
        videoView.setVideoURI(Uri.parse(url));
    }

    /**
     * The saved Bundle is captured by the completion and action listeners, so besides the field
     * they also consult the flag as it was saved.
     */
    private void setupListeners(final Bundle savedState) {
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onVideoCompleted(savedState);
            }
        });

        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the video reveals the action button only when the action supplied a
                // link. Nothing in this class hides the button again afterwards.
                if (linkUrl == null) {
                    return;
                }
                actionButton.setVisibility(View.VISIBLE);
            }
        });

        // Reapplies the level saved by the last mute, so the video starts audible even if the
        // device was muted from this page before.
        PreferencesStore preferencesStore = PreferencesStore.getInstance(this);
        int volume = preferencesStore.getLastAudioVolume();
        if (volume > 0) {
            setVolume(volume);
        }
        updateVolumeIcon();

        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Muting first stores the current level and then sets zero; unmuting applies
                    // the level stored by the last mute.
                    if (getVolume() > 0) {
                        PreferencesStore preferencesStore = PreferencesStore.getInstance(VideoPage.this);
                        preferencesStore.setLastAudioVolume(getVolume());
                        setVolume(0);
                    } else {
                        PreferencesStore preferencesStore = PreferencesStore.getInstance(VideoPage.this);
                        int volume = preferencesStore.getLastAudioVolume();
                        setVolume(volume);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Brings back the video layout and restarts playback. startProgressTracking replaces the
        // old loop, but the play check is not restarted, so playedLongEnough keeps its earlier
        // value.
        replayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    showVideo();
                    videoView.start();
                    startProgressTracking();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (linkUrl == null) {
                    return;
                }

                try {
                    videoView.pause();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The link opens only if the suggestion is not yet marked done, or if the saved
                // Bundle says it was. Once a first tap or the close threshold has marked it done
                // in this instance, later taps only pause the video.
                if (!videoPartDone || (savedState != null && savedState.containsKey("isVideoPartDone") && savedState.getBoolean("isVideoPartDone"))) {
                    markSuggestionDone();
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
                    startActivityForResult(i, videoRequestCode);
                }
            }
        });
        // Without both a logo and a click URL there is no end screen to show, so closing ends the
        // page; otherwise it switches to the end screen.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (videoView != null && videoView.isPlaying()) {
                        videoView.pause();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (logoUrl == null || clickUrl == null) {
                    finish();
                } else {
                    showEndScreen();
                }
            }
        });
    }

    /**
     * The argument goes straight to AudioManager as a music-stream index, not scaled. Flag 0
     * changes the level without showing the system volume UI, and the change applies device-wide
     * to that stream.
     */
    private void setVolume(int percent) {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, percent, 0);
        updateVolumeIcon();
    }

    /**
     * Reads the live stream level, so the icon also reflects changes made outside this page
     * whenever it is next updated.
     */
    private void updateVolumeIcon() {
        if (getVolume() > 0) {
            volumeButton.setImageDrawable(ImageResources.volumeOnDrawable);
        } else {
            volumeButton.setImageDrawable(ImageResources.volumeOffDrawable);
        }
    }

    /**
     * Returns the current music-stream index; the mute logic treats zero as muted.
     */
    private int getVolume() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        return (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * showVideo and showEndScreen always set the two layouts opposite each other, so exactly one
     * of them is visible.
     */
    private void showVideo() {
        videoLayout.setVisibility(View.VISIBLE);
        endLayout.setVisibility(View.GONE);
    }

    /**
     * Posts a self-repeating task on a fresh Handler, first after 100 ms and then every second.
     * The task does its view work inside runOnUiThread.
     */
    private void startProgressTracking() {
        try {
            // A replay starts a new tracker, so the one before stops here.
            if (progressHandler != null)
                progressHandler.removeCallbacks(progressRunnable);
            progressHandler = new Handler();
            progressRunnable = new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The bottom bar with title and logo covers the screen only while the
                            // position is zero and the suggestion is neither confirmed played nor
                            // done. As soon as any of these changes, the overlay with the controls
                            // takes its place.
                            if (videoView.getCurrentPosition() == 0 && !playedLongEnough && !videoPartDone) {
                                showBottomBar();
                            } else {
                                hideBottomBar();
                            }
                            // A zero duration skips the block, so there is no division by zero.
                            // Position equal to duration also skips it, which keeps percent below
                            // 100.
                            if (videoView.getDuration() != 0 && videoView.getCurrentPosition() < videoView.getDuration()) {
                                // The product is widened to long before dividing, so position
                                // times the donut maximum cannot overflow int.
                                progressDonut.setProgress((int) (((long) videoView.getCurrentPosition() * progressDonut.getMax()) / videoView.getDuration()));
                                // Example: at 15000 ms of 60000 ms, percent is 100 * 15000 / 60000
                                // = 25 by integer division and passedDuration is 25.0. The latter
                                // is saved on every tick for this suggestion id under
                                // "passedDuration".
                                Integer percent = 100 * videoView.getCurrentPosition() / videoView.getDuration();
                                Double passedDuration = (videoView.getCurrentPosition() * 100.0) / videoView.getDuration();
                                finalStatesRequest.updateSuggestionExtraInfo(suggestion.getSuggestionId(), "passedDuration", passedDuration.toString());
                                store.saveSuggestionFinalStates(finalStatesRequest);
                                showCloseIfPastThreshold(percent);
                            }
                        }
                    });
                    // Reposted after each run, so the loop stops only when onStop or the next
                    // startProgressTracking removes it.
                    progressHandler.postDelayed(this, 1000);
                }
            };
            progressHandler.postDelayed(progressRunnable, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The comparison is strict. With a threshold of 50, percent 50 keeps the button hidden, while
     * 51 shows it and marks the suggestion done. This runs on every tick, but the videoPartDone
     * guard makes the marking happen once.
     */
    private void showCloseIfPastThreshold(Integer percent) {
        if (percent > closeThreshold) {
            closeButton.setVisibility(View.VISIBLE);
            markSuggestionDone();
        }
    }

    /**
     * The overlay, which holds the video view and the controls, is made invisible rather than
     * gone, so it keeps its size while the bar is shown.
     */
    private void showBottomBar() {
        bottomBarLayout.setVisibility(View.VISIBLE);
        videoOverlayLayout.setVisibility(View.INVISIBLE);
    }

    private void hideBottomBar() {
        bottomBarLayout.setVisibility(View.GONE);
        videoOverlayLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Completion counts only after the play check has seen the video playing; otherwise the page
     * just finishes. A counted completion sets finishedBefore and marks the suggestion done if
     * needed. It then finishes the page, or shows the end screen when both logo and click URLs
     * exist.
     */
    private void onVideoCompleted(Bundle savedState) {
        if (playedLongEnough) {
            finishedBefore = true;
            if (!videoPartDone || (savedState != null && savedState.containsKey("isVideoPartDone") && savedState.getBoolean("isVideoPartDone"))) {
                markSuggestionDone();
            }
            if (logoUrl == null || clickUrl == null) {
                finish();
            } else {
                showEndScreen();
            }
        } else {
            finish();
        }
    }

    private void showEndScreen() {
        videoLayout.setVisibility(View.GONE);
        endLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Adds this suggestion's id to the store's always-OK list and sets the guard. Later calls from
     * the threshold, from completion or from the action button then return at once.
     */
    private void markSuggestionDone() {
        if (videoPartDone) {
            return;
        }
        PreferencesStore preferencesStore = PreferencesStore.getInstance(this);
        preferencesStore.addAlwaysOkId(suggestion.getSuggestionId().toString());
        videoPartDone = true;
    }

    /**
     * Chooses one of two end screens from the click URL. With the {{show_web_view}} marker, it
     * shows the web page at the URL without the marker and hides the logo content, including its
     * replay and close buttons; the page loads now, while the end layout is still hidden.
     * Otherwise it shows the logo and wires the content tap and close button; a null clickUrl also
     * takes this branch.
     */
    private void setupEndScreen() {
        if(clickUrl != null && clickUrl.contains("{{show_web_view}}")) {
            webView.setVisibility(View.VISIBLE);
            setupWebView();
            endContentLayout.setVisibility(View.GONE);
            String completeUrl = clickUrl.replace("{{show_web_view}}", "");
            webView.loadUrl(completeUrl);
        } else {
            UiHelper.getInstance(this).showLogoWithSpecificDefault(logoUrl, endLogoImage, ImageResources.defaultLogoDrawable);
            endContentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the logo reads callToActionId, developerAppId, suggestionId and
                    // link from the click URL's query. It reports the first three with a request
                    // and then opens link for result. A malformed click URL stops here without
                    // reporting, and missing keys pass null into the request.
                    Map<String, String> params = null;
                    try {
                        params = parseUrlParams(new URL(clickUrl));
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        return;
                    }
                    sendCallToAction(params.get("callToActionId"), params.get("developerAppId"), params.get("suggestionId"));
                    if (reportClick) {
                        PreferencesStore preferencesStore = PreferencesStore.getInstance(VideoPage.this);
                        preferencesStore.addAlwaysOkId(suggestion.getSuggestionId().toString());
                    }
                    // A missing or unusable link is caught and logged, and the end screen stays
                    // open.
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(params.get("link")));
                        startActivityForResult(i, videoRequestCode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            endCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * Splits the query on "&", skips parts with no "=", and URL-decodes keys and values as UTF-8.
     * A later duplicate key overwrites the value but keeps the first position. For "a=1&b&c=x%20y"
     * the result is {a=1, c=x y}. A URL without a query fails on the split, and any failure
     * returns an empty map, never null.
     */
    private Map<String, String> parseUrlParams(URL url) {
        try {
            Map<String, String> queryPairs = new LinkedHashMap<String, String>();
            String query = url.getQuery();
            String[] pairs = query.split("&");
            for (String pair : pairs) {
                int idx = pair.indexOf("=");
                if (idx < 0)
                    continue;
                queryPairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
            }
            return queryPairs;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new LinkedHashMap<String, String>();
    }

    /**
     * Turns on JavaScript and exposes a WebViewDefaultInterface to page scripts under the name
     * "JSInterface"; DefaultWebViewClient is set as the view's client.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        // Enable Javascript
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Zoom settings
        webView.getSettings().setBuiltInZoomControls(false);

        webView.addJavascriptInterface(new WebViewDefaultInterface(VideoPage.this), "JSInterface");
        webView.setWebViewClient(new DefaultWebViewClient(VideoPage.this));

    }

    /**
     * Reports the end-screen click without waiting for an answer. The three ids go to the
     * extra-click URL in POST_BODY mode, and both the success and failure callbacks discard the
     * result.
     */
    private void sendCallToAction(String callToActionId, String developerAppId, String suggestionId) {
        Map<String, String> args = new HashMap<String, String>();
        args.put("callToActionId", callToActionId);
        args.put("developerAppId", developerAppId);
        args.put("suggestionId", suggestionId);
        HttpRequestSample<Void, Void> clickRequest = new HttpRequestSample<Void, Void>(ApiUrls.videoExtraClickDoneUrl(), args, "POST_BODY", this) {

            @Override
            public Void successfull(String result, Void input) {
                return null;
            }

            @Override
            public Void failed(int responseCode, Void input) {
                return null;
            }
        };
        HttpConnectionHelper.getInstance().makeHttpConnection(clickRequest, this);
    }

    /**
     * Polls every 5000 ms until it catches the video playing, then sets playedLongEnough and stops
     * rescheduling; a paused or unprepared video keeps it polling. Example: the first check runs
     * 5000 ms after onCreate; if the video is playing then, the flag becomes true, otherwise the
     * next check runs 5000 ms later.
     */
    private void startPlayCheck() {
        playCheckRunnable = new Runnable() {
            @Override
            public void run() {
                if (videoView == null || !videoView.isPlaying()) {
                    playCheckHandler.postDelayed(playCheckRunnable, 5000);
                } else {
                    playedLongEnough = true;
                }
            }
        };
        playCheckHandler = new Handler();
        playCheckHandler.postDelayed(playCheckRunnable, 5000);
    }

    /**
     * Builds the whole hierarchy in code. The root holds videoLayout, with the overlay (video,
     * progress ring, volume, action and close buttons) and then the bottom bar, and endLayout,
     * with the logo content (logo, close, replay) and then the web view. Later children of a
     * RelativeLayout draw on top, so the bottom bar covers the overlay and the web view covers the
     * logo content.
     */
    private void createViews() {

        rootLayout = new RelativeLayout(this);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        videoLayout = new RelativeLayout(this);
        videoLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        videoLayout.setVisibility(View.VISIBLE);

        videoOverlayLayout = new RelativeLayout(this);
        videoOverlayLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        videoOverlayLayout.setVisibility(View.VISIBLE);

        videoView = new VideoView(this);
        RelativeLayout.LayoutParams videoViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        videoViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        videoViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        videoViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        videoViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        videoView.setLayoutParams(videoViewParams);

        videoOverlayLayout.addView(videoView);

        progressDonut = new DonutProgress(this, null, 0, new DonutProgress.Attrs(null,
                null,
                null,
                Color.rgb(255, 165, 0),
                DisplayUtils.dpToPx(getResources(), 3),
                DisplayUtils.dpToPx(getResources(), 3),
                DisplayUtils.spToPx(getResources(), 12),
                Color.rgb(255, 165, 0),
                null,
                null,
                null));
        RelativeLayout.LayoutParams progressDonutParams = new RelativeLayout.LayoutParams((int) DisplayUtils.dpToPx(getResources(), 40), (int) DisplayUtils.dpToPx(getResources(), 40));
        progressDonutParams.setMargins((int) DisplayUtils.dpToPx(getResources(), 5), (int) DisplayUtils.dpToPx(getResources(), 5), (int) DisplayUtils.dpToPx(getResources(), 5), (int) DisplayUtils.dpToPx(getResources(), 5));
        progressDonutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        progressDonutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        progressDonut.setLayoutParams(progressDonutParams);
        // The ring shows this starting value of 3 until the first progress tick overwrites it.
        progressDonut.setProgress(3);
        videoOverlayLayout.addView(progressDonut);

        volumeButton = new ImageButton(this);
        RelativeLayout.LayoutParams volumeButtonParams = new RelativeLayout.LayoutParams((int) DisplayUtils.dpToPx(getResources(), 30), (int) DisplayUtils.dpToPx(getResources(), 30));
        volumeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        volumeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        volumeButtonParams.setMargins((int) DisplayUtils.dpToPx(getResources(), 8), (int) DisplayUtils.dpToPx(getResources(), 8), (int) DisplayUtils.dpToPx(getResources(), 8), (int) DisplayUtils.dpToPx(getResources(), 8));
        volumeButton.setLayoutParams(volumeButtonParams);
        volumeButton.setPadding(0, 0, 0, 0);
        volumeButton.setScaleType(ImageView.ScaleType.FIT_XY);
        // Starts with the off icon; setupListeners then calls updateVolumeIcon so it matches the
        // real level.
        volumeButton.setImageDrawable(ImageResources.volumeOffDrawable);
        volumeButton.setBackgroundColor(Color.TRANSPARENT);
        videoOverlayLayout.addView(volumeButton);

        actionButton = new ImageButton(this);
        RelativeLayout.LayoutParams actionButtonParams = new RelativeLayout.LayoutParams((int) DisplayUtils.dpToPx(getResources(), 30), (int) DisplayUtils.dpToPx(getResources(), 30));
        actionButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        actionButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        actionButtonParams.setMargins((int) DisplayUtils.dpToPx(getResources(), 8), (int) DisplayUtils.dpToPx(getResources(), 8), (int) DisplayUtils.dpToPx(getResources(), 8), (int) DisplayUtils.dpToPx(getResources(), 8));
        actionButton.setLayoutParams(actionButtonParams);
        actionButton.setPadding(0, 0, 0, 0);
        actionButton.setScaleType(ImageView.ScaleType.FIT_XY);
        actionButton.setImageBitmap(ImageResources.actionBitmap);
        actionButton.setBackgroundColor(Color.TRANSPARENT);
        // Hidden until a tap on the video while a link URL is set.
        actionButton.setVisibility(View.GONE);
        videoOverlayLayout.addView(actionButton);

        closeButton = new ImageButton(this);
        RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams((int) DisplayUtils.dpToPx(getResources(), 30), (int) DisplayUtils.dpToPx(getResources(), 30));
        closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        closeButtonParams.setMargins((int) DisplayUtils.dpToPx(getResources(), 8), (int) DisplayUtils.dpToPx(getResources(), 8), (int) DisplayUtils.dpToPx(getResources(), 8), (int) DisplayUtils.dpToPx(getResources(), 8));
        closeButton.setLayoutParams(closeButtonParams);
        closeButton.setPadding(0, 0, 0, 0);
        closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
        closeButton.setImageBitmap(ImageResources.closeBitmap);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        // Hidden until the watched percent passes closeThreshold.
        closeButton.setVisibility(View.GONE);
        videoOverlayLayout.addView(closeButton);
        videoLayout.addView(videoOverlayLayout);

        bottomBarLayout = new LinearLayout(this);
        LinearLayout.LayoutParams bottomBarLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        bottomBarLayout.setOrientation(LinearLayout.VERTICAL);
        bottomBarLayout.setLayoutParams(bottomBarLayoutParams);
        bottomBarLayout.setBackgroundDrawable(ImageResources.bottomBarBackground);
        // Weights are out of 100. The title row takes 50, leaving the lower half of the bar empty.
        // Inside the row, padding, title, logo frame and padding take 20, 40, 20 and 20.
        bottomBarLayout.setWeightSum(100);

        titleRowLayout = new LinearLayout(this);
        LinearLayout.LayoutParams titleRowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        titleRowLayoutParams.weight = 50;
        titleRowLayout.setLayoutParams(titleRowLayoutParams);
        titleRowLayout.setWeightSum(100);
        titleRowLayout.setOrientation(LinearLayout.HORIZONTAL);

        View titleSidePadding1 = new View(this);
        LinearLayout.LayoutParams titleSidePadding1Params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        titleSidePadding1Params.weight = 20;
        titleSidePadding1.setLayoutParams(titleSidePadding1Params);

        titleRowLayout.addView(titleSidePadding1);

        titleText = new StyledTextView(this);
        LinearLayout.LayoutParams titleTextParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        titleTextParams.weight = 40;
        titleTextParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        titleText.setLayoutParams(titleTextParams);
        titleText.setPadding(0, 0, (int) DisplayUtils.dpToPx(getResources(), 3), 0);
        titleText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        titleText.setTextColor(Color.WHITE);
        titleRowLayout.addView(titleText);

        logoFrameLayout = new FrameLayout(this);
        LinearLayout.LayoutParams logoFrameLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        logoFrameLayoutParams.weight = 20;
        logoFrameLayout.setLayoutParams(logoFrameLayoutParams);

        topLogoImage = new ImageView(this);
        FrameLayout.LayoutParams topLogoImageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        topLogoImageParams.gravity = Gravity.CENTER;
        topLogoImage.setLayoutParams(topLogoImageParams);
        topLogoImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        topLogoImage.setImageDrawable(ImageResources.defaultLogoDrawable);
        logoFrameLayout.addView(topLogoImage);

        // Drawn over topLogoImage in the same FrameLayout, so this fixed bitmap lies on top of
        // whatever logo setupTitle loads.
        topLogoBitmapImage = new ImageView(this);
        FrameLayout.LayoutParams topLogoBitmapImageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        topLogoBitmapImageParams.gravity = Gravity.CENTER;
        topLogoBitmapImage.setLayoutParams(topLogoBitmapImageParams);
        topLogoBitmapImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        topLogoBitmapImage.setImageBitmap(ImageResources.logoOverlayBitmap);
        logoFrameLayout.addView(topLogoBitmapImage);

        titleRowLayout.addView(logoFrameLayout);

        View titleSidePadding2 = new View(this);
        LinearLayout.LayoutParams titleSidePadding2Params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        titleSidePadding2Params.weight = 20;
        titleSidePadding2.setLayoutParams(titleSidePadding2Params);

        titleRowLayout.addView(titleSidePadding2);

        bottomBarLayout.addView(titleRowLayout);

        videoLayout.addView(bottomBarLayout);

        rootLayout.addView(videoLayout);

        endLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams endLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        endLayout.setLayoutParams(endLayoutParams);
        // Starts hidden; showEndScreen is the only call that makes it visible.
        endLayout.setVisibility(View.GONE);
        endLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        endContentLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams endContentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        endContentLayout.setLayoutParams(endContentLayoutParams);
        endContentLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        endLogoImage = new ImageView(this);
        RelativeLayout.LayoutParams endLogoImageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        endLogoImage.setLayoutParams(endLogoImageParams);
        endLogoImage.setImageDrawable(ImageResources.defaultLogoDrawable);
        endContentLayout.addView(endLogoImage);

        endCloseButton = new ImageButton(this);
        RelativeLayout.LayoutParams endCloseButtonParams = new RelativeLayout.LayoutParams((int) DisplayUtils.dpToPx(getResources(), 40), (int) DisplayUtils.dpToPx(getResources(), 40));
        endCloseButtonParams.setMargins((int) DisplayUtils.dpToPx(getResources(), 3), (int) DisplayUtils.dpToPx(getResources(), 3), (int) DisplayUtils.dpToPx(getResources(), 3), (int) DisplayUtils.dpToPx(getResources(), 3));
        endCloseButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        endCloseButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        endCloseButton.setLayoutParams(endCloseButtonParams);
        endCloseButton.setPadding(0, 0, 0, 0);
        endCloseButton.setImageBitmap(ImageResources.endCloseBitmap);
        endCloseButton.setBackgroundColor(Color.TRANSPARENT);
        endCloseButton.setScaleType(ImageView.ScaleType.FIT_XY);
        endContentLayout.addView(endCloseButton);

        replayButton = new ImageButton(this);
        RelativeLayout.LayoutParams replayButtonParams = new RelativeLayout.LayoutParams((int) DisplayUtils.dpToPx(getResources(), 30), (int) DisplayUtils.dpToPx(getResources(), 30));
        replayButtonParams.setMargins((int) DisplayUtils.dpToPx(getResources(), 3), (int) DisplayUtils.dpToPx(getResources(), 3), (int) DisplayUtils.dpToPx(getResources(), 3), (int) DisplayUtils.dpToPx(getResources(), 3));
        replayButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        replayButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        replayButton.setLayoutParams(replayButtonParams);
        replayButton.setPadding(0, 0, 0, 0);
        replayButton.setImageBitmap(ImageResources.replayBitmap);
        replayButton.setBackgroundColor(Color.TRANSPARENT);
        replayButton.setScaleType(ImageView.ScaleType.FIT_XY);
        endContentLayout.addView(replayButton);

        endLayout.addView(endContentLayout);

        //Web View
        webView = new WebView(this);
        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(webViewParams);
        // Stays hidden unless setupEndScreen finds the web-view marker in the click URL.
        webView.setVisibility(View.GONE);
        endLayout.addView(webView);

        rootLayout.addView(endLayout);

        setContentView(rootLayout);
    }

}
