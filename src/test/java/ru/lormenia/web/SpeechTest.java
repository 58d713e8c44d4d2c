/*
 * Robolectric tests of reading a work aloud, both through the main screen's speak menu item and
 * through SpeakTextService. openWork drives the app to the work page and hands the text in through
 * the page's "Briefly" JavaScript interface. After that, the menu item's enabled state and title
 * show whether there is something to speak and whether speech is running. Time spent speaking is
 * kept in the default shared preferences under "speakTime" and checked against
 * TTSPlayer.MAX_FREE_SPEAK_TIME. The service test plays sections through a shadow MediaPlayer
 * whose clips are registered by speech().
 */
package ru.lormenia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import ru.lormenia.web.tts.TTSPlayer;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {

    private static final String WORK = "http://lormenia.ru/gogol/mertvye-dushi";

    @Before
    public void russianVoice() {
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ru"));
    }

    /** Starts the app, lets the engine report ready, and opens the work page, which hands on the text. */
    private static MainActivity openWork(String text) throws Exception {
        MainActivity activity = Host.startApp();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine does not report its own start-up, so calling its listener with SUCCESS
        // is what makes the app treat the voice as ready.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The WebView argument is null, so the app's client must not need it to handle a link to
        // the work.
        Host.webView(activity).getWebViewClient().shouldOverrideUrlLoading(null, WORK);
        Host.loadPage(activity);
        // Loading the work page must end with the app running a javascript: URL in it, and only
        // after that is the Briefly interface called.
        assertTrue(Host.webView(activity).getLastLoadedUrl().startsWith("javascript:"));
        Object page = Host.webView(activity).getJavascriptInterface("Briefly");
        Method setText = page.getClass().getMethod("setText", String.class);
        // getMethod finds only public methods, but the interface object's class may not be public,
        // and invoke would then throw IllegalAccessException without this.
        setText.setAccessible(true);
        setText.invoke(page, text);
        return activity;
    }

    private static MenuItem speakItem(MainActivity activity) {
        return Host.menu(activity).findItem(R.id.menu_speak);
    }

    @Test
    public void workIsSpokenSectionBySectionAndStopEndsIt() throws Exception {
        // The two sections are separated by a blank line, and the spoken list below shows the text
        // is split there, one utterance per section.
        MainActivity activity = openWork("Первая часть.\n\nВторая часть.");
        assertTrue(speakItem(activity).isEnabled());
        assertEquals(activity.getString(R.string.menu_speak), speakItem(activity).getTitle());

        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.menu_speak);
        // One task starts speaking, and the 50 ms sleep before the remaining tasks run is what
        // lets the recorded speakTime reach the at-least-50 check below.
        shadowOf(Looper.getMainLooper()).runOneTask();
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals(Arrays.asList("Первая часть.", "Вторая часть."), shadowOf(tts).getSpokenTextList());
        assertEquals(activity.getString(R.string.menu_stop), speakItem(activity).getTitle());
        long spent = PreferenceManager.getDefaultSharedPreferences(activity).getLong("speakTime", 0);
        assertTrue(spent >= 50);

        shadowOf(activity).clickMenuItem(R.id.menu_speak);
        assertTrue(shadowOf(tts).isStopped());
        // The title flips back only once the progress listener hears that an utterance is done, so
        // the test delivers onDone itself after stopping.
        shadowOf(tts).getUtteranceProgressListener().onDone("uniqueid");
        assertEquals(activity.getString(R.string.menu_speak), speakItem(activity).getTitle());
    }

    @Test
    public void usedUpBudgetIsKeptAcrossStarts() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("speakTime", TTSPlayer.MAX_FREE_SPEAK_TIME).commit();
        MainActivity activity = openWork("Первая часть.\n\nВторая часть.");
        assertFalse(speakItem(activity).isEnabled());
    }

    @Test
    public void pageWithoutTextGivesNothingToSpeak() throws Exception {
        // The literal string "null", not a null reference, must count as no text.
        MainActivity activity = openWork("null");
        assertFalse(speakItem(activity).isEnabled());
    }

    private static DataSource speech(String text) {
        // The URL must match the one the service requests exactly, apart from the text, or the
        // shadow player has no clip for it.
        DataSource source = DataSource.toDataSource("http://tts.voicetech.yandex.net/tts?"
                + "format=mp3&quality=hi&platform=web&application=translate&lang=ru_RU&text=" + text);
        // MediaInfo(1000, 0) gives each clip a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
        return source;
    }

    @Test
    public void speechServiceShowsWorkAndPlaysSectionsInTurn() {
        String first = "Первая часть.";
        speech(first);
        DataSource second = speech("Вторая часть.");
        DataSource other = speech("Другая книга.");
        MediaPlayer[] player = new MediaPlayer[1];
        // A one-element array lets the lambda record the player it creates, since a lambda can
        // only capture effectively final locals.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = mediaPlayer);
        PendingIntent pi = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);

        SpeakTextService.startSpeak("Николай Гоголь", "Мёртвые души", first + "\n\nВторая часть.", pi,
                RuntimeEnvironment.getApplication());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Start ids 1, 2 and 3 number the three commands that this one service instance receives.
        ServiceController<SpeakTextService> service = Robolectric.buildService(SpeakTextService.class, started)
                .create().startCommand(0, 1);

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Николай Гоголь", shadowOf(notification).getContentTitle());
        assertEquals("Мёртвые души", shadowOf(notification).getContentText());
        // The player may reach STARTED only after startCommand returns, so its state is polled.
        Host.waitFor(() -> shadowOf(player[0]).getState() == ShadowMediaPlayer.State.STARTED);

        // Advancing the main looper by one second runs the 1000 ms first clip to its end, after
        // which the second section must be playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Host.waitFor(() -> second.equals(shadowOf(player[0]).getDataSource())
                && shadowOf(player[0]).getState() == ShadowMediaPlayer.State.STARTED);

        // A new request while speaking replaces the current work, so the next clip is the other
        // book's.
        SpeakTextService.startSpeak("Михаил Булгаков", "Мастер и Маргарита", "Другая книга.", pi,
                RuntimeEnvironment.getApplication());
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        Host.waitFor(() -> other.equals(shadowOf(player[0]).getDataSource())
                && shadowOf(player[0]).getState() == ShadowMediaPlayer.State.STARTED);

        // An empty text ends speaking: the service leaves the foreground, and after destroy the
        // player is released, which the shadow shows as END.
        SpeakTextService.startSpeak("Николай Гоголь", "Мёртвые души", "", pi, RuntimeEnvironment.getApplication());
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 3);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        service.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
    }
}
