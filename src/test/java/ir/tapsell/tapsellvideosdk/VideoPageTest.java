/*
 * Checks VideoPage, which plays a video suggestion and then shows an end screen with a link. Each
 * test builds its own page from a suggestion whose action string holds the video, logo, click and
 * landing URLs, and resets the stored final states first. Playback is then driven through
 * Robolectric's VideoView and main looper. The tests cover when close appears, early completion,
 * the end-screen click report and link, web view click URLs, back handling and the sound button.
 */
package ir.tapsell.tapsellvideosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ir.tapsell.tapsellvideosdk.developer.DeveloperInterface;
import ir.tapsell.tapsellvideosdk.services.models.SuggestedCallToActionsItem;
import ir.tapsell.tapsellvideosdk.services.models.suggestionreport.SuggestionFinalStatesRequest;
import ir.tapsell.tapsellvideosdk.utils.ImageResources;
import ir.tapsell.tapsellvideosdk.utils.PreferencesStore;

import java.time.Duration;

public class VideoPageTest extends HostFixture {
    private static final String SUGGESTION_ID = "6f1c2a9e-3b1d-4c55-9a0e-2d7f5b8c1a01";

    private ActivityController<VideoPage> page;

    /** Opens VideoPage on a video suggestion whose click URL is the given one. */
    private VideoPage open(String back, String clickUrl) {
        // Fields are joined by :::#:::. The back marker is put right before the video URL, which
        // is how {{disable_back}} reaches the page.
        String action = "PlayVideo:::" + back + "http://127.0.0.1/ad.mp4:::#:::" + server.base() + "/media/logo.png:::#:::" + clickUrl
                + ":::#:::" + server.base() + "/landing:::#:::50";
        SuggestedCallToActionsItem item = new Gson().fromJson("{\"suggestionId\":\"" + SUGGESTION_ID + "\",\"title\":\"Ad\","
                + "\"completionStrategy\":\"Always\",\"suggestionValidationRule\":\"None\"}", SuggestedCallToActionsItem.class);
        item.setActionOnClick(action);
        item.init();
        // Each page starts from an empty set of saved final states.
        PreferencesStore.getInstance(host).saveSuggestionFinalStates(new SuggestionFinalStatesRequest());
        page = Robolectric.buildActivity(VideoPage.class,
                new Intent(host, VideoPage.class).putExtra("suggestion", item)).setup();
        // A new AndroidHost bound to this page, so step, runUntil and external follow it.
        androidHost = new AndroidHost(page);
        return page.get();
    }

    private VideoPage open() {
        // From this click URL, the click report later carries the suggestion id and developerAppId
        // 7, and /landing is the link that gets opened.
        return open("", server.base() + "/click?callToActionId=0b7e4d12-8a61-4f3c-b2d9-5e6a7c8d9f01&developerAppId=7&suggestionId="
                + SUGGESTION_ID + "&link=" + server.base() + "/landing");
    }

    private static int visibility(VideoPage page, String view) {
        // Reads a private view field by name. Renaming that field in VideoPage breaks this at run
        // time, not at compile time.
        return AndroidHost.<View>field(page, view).getVisibility();
    }

    @Test
    public void closeShowsPastTheThresholdAndMarksTheAdDone() {
        VideoPage page = open();
        VideoView videoView = AndroidHost.field(page, "videoView");
        shadowOf(videoView).setDuration(10000);
        // At 4000 of a 10000 duration, after a second of looper time, close is still gone and the
        // id is not yet stored as always-ok.
        videoView.seekTo(4000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, visibility(page, "closeButton"));
        assertFalse(PreferencesStore.getInstance(host).getAlwaysOkIds().contains(SUGGESTION_ID));
        // A full pause, stop, restart, start and resume cycle must leave the video playing before
        // the next seek.
        this.page.pause().stop().restart().start().resume();
        assertTrue(videoView.isPlaying());
        // At 6000 of 10000, close shows and the id is stored as always-ok, which the next
        // suggestions request sends as done.
        videoView.seekTo(6000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, visibility(page, "closeButton"));
        assertTrue(PreferencesStore.getInstance(host).getAlwaysOkIds().contains(SUGGESTION_ID));
        AndroidHost.<View>field(page, "closeButton").performClick();
        // Clicking close at this point shows the end screen rather than finishing the page.
        assertEquals(View.VISIBLE, visibility(page, "endLayout"));
    }

    @Test
    public void endedBeforeThePlayCheckClosesWithoutTheEndScreen() {
        VideoPage page = open();
        VideoView videoView = AndroidHost.field(page, "videoView");
        // When completion fires before any playback time has passed, the page finishes at once and
        // the end screen never shows.
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        assertTrue(page.isFinishing());
        assertEquals(View.GONE, visibility(page, "endLayout"));
    }

    @Test
    public void endScreenClickIsReportedAndOpensTheLinkAndReplayGoesBack() throws Exception {
        VideoPage page = open();
        // Playing to 6000 of 10000, past the point where close shows, leads to the end screen.
        androidHost.watchVideo(page, 10000, 6000);
        assertEquals(View.VISIBLE, visibility(page, "endLayout"));
        AndroidHost.<View>field(page, "endContentLayout").performClick();
        // The report is sent asynchronously, so the test waits for it before reading its body.
        androidHost.runUntil("the click report", () -> last("/api/v1/suggestions/video-extra-click/done/") != null);
        String report = last("/api/v1/suggestions/video-extra-click/done/").body;
        assertTrue(report, report.contains("\"suggestionId\":\"" + SUGGESTION_ID + "\"") && report.contains("\"developerAppId\":\"7\""));
        Intent link = androidHost.external.get(0);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(server.base() + "/landing", link.getDataString());

        // Replay goes back to the video layout, hides the end screen and starts playing again.
        AndroidHost.<View>field(page, "replayButton").performClick();
        assertEquals(View.VISIBLE, visibility(page, "videoLayout"));
        assertEquals(View.GONE, visibility(page, "endLayout"));
        assertTrue(AndroidHost.<VideoView>field(page, "videoView").isPlaying());
        // After pause and stop, a bottom bar set visible must still be visible after three seconds
        // of looper time; nothing may hide it on a stopped page.
        this.page.pause().stop();
        AndroidHost.<View>field(page, "bottomBarLayout").setVisibility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, visibility(page, "bottomBarLayout"));
    }

    @Test
    public void endScreenClickOnAClickUrlWithoutASchemeDoesNothing() {
        // Because the click URL has no scheme, an end-screen click must start nothing, checked
        // after one step.
        VideoPage page = open("", "www.example.com/click?link=x");
        androidHost.watchVideo(page, 10000, 6000);
        AndroidHost.<View>field(page, "endContentLayout").performClick();
        androidHost.step();
        assertTrue(androidHost.external.isEmpty());
    }

    @Test
    public void showWebViewClickUrlLoadsInTheWebView() {
        // The {{show_web_view}} suffix is stripped: the web view loads the URL before it and takes
        // the end content's place.
        VideoPage page = open("", server.base() + "/offer{{show_web_view}}");
        assertEquals(View.VISIBLE, visibility(page, "webView"));
        assertEquals(View.GONE, visibility(page, "endContentLayout"));
        assertEquals(server.base() + "/offer", shadowOf(AndroidHost.<WebView>field(page, "webView")).getLastLoadedUrl());
    }

    @Test
    public void backIsKeptWhenDisabledByTheHostOrTheAd() {
        VideoPage page = open();
        // Without either kind of back disabling, back finishes the page.
        page.onBackPressed();
        assertTrue(page.isFinishing());

        page = open("{{disable_back}}", server.base() + "/click?link=x");
        page.onBackPressed();
        assertFalse(page.isFinishing());

        // This setting lives on the SDK singleton, which the fixture forgets before each test, so
        // it does not carry into other tests.
        DeveloperInterface.getInstance(host).setBackDisability(true);
        page = open();
        page.onBackPressed();
        assertFalse(page.isFinishing());
    }

    @Test
    public void soundButtonMutesAndRestores() {
        AudioManager audio = (AudioManager) host.getSystemService(Context.AUDIO_SERVICE);
        // The volume is set to 5 before the page opens, so the mute to 0 and the restore to 5 can
        // be told apart.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        VideoPage page = open();
        ImageButton volumeButton = AndroidHost.field(page, "volumeButton");
        // assertSame requires the button to hold the very drawables kept in ImageResources.
        assertSame(ImageResources.volumeOnDrawable, volumeButton.getDrawable());
        volumeButton.performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertSame(ImageResources.volumeOffDrawable, volumeButton.getDrawable());
        volumeButton.performClick();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertSame(ImageResources.volumeOnDrawable, volumeButton.getDrawable());
    }
}
