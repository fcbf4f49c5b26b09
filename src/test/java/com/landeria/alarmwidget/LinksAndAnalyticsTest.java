/*
 * Tests the links the settings screen opens and the Mixpanel events and profile updates it queues.
 * Each tap is judged by the activity intent it starts, read in order by started(), and by how many
 * queued events carry a given name. The in-app rating flow runs against a fake Play Store binder
 * that installPlayStore registers for binding. A Firebase test-lab setting read at restart shows
 * that an opted-out process queues nothing.
 */
package com.landeria.alarmwidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.DropDownPreference;

import org.junit.Test;

public class LinksAndAnalyticsTest extends AppTest {
  /**
   * Interface descriptor the Play Core client writes first in each request. The answer uses the
   * same name with Callback appended.
   */
  private static final String REVIEW_SERVICE = "com.google.android.play.core.inappreview.protocol.IInAppReviewService";

  /** The Play Store's side of the review flow: answers every request with a review dialog. */
  private void installPlayStore() {
    // The service the client binds to. Binding it hands back the Binder below.
    ComponentName service = new ComponentName("com.android.vending",
        "com.google.android.finsky.inappreviewservice.InAppReviewService");
    shadowOf(app).setComponentNameAndServiceForBindService(service, new Binder() {
      @Override
      protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Reads the request in the order the client wrote it: token, a string, an int flag for an
        // optional Bundle, then the callback binder. Skipping a field would misread every field
        // after it.
        data.enforceInterface(REVIEW_SERVICE);
        data.readString();
        if (data.readInt() != 0) {
          Bundle.CREATOR.createFromParcel(data);
        }
        IBinder callback = data.readStrongBinder();
        Bundle result = new Bundle();
        // The answer carries a confirmation_intent PendingIntent, which the third-opening test
        // finds on the launched dialog activity.
        result.putParcelable("confirmation_intent", PendingIntent.getActivity(app, 0,
            new Intent("review"), PendingIntent.FLAG_IMMUTABLE));
        Parcel answer = Parcel.obtain();
        // The callback receives its interface token, a 1 saying a Bundle follows, and the Bundle.
        // It is sent one-way, so no reply parcel is passed.
        answer.writeInterfaceToken(REVIEW_SERVICE + "Callback");
        answer.writeInt(1);
        result.writeToParcel(answer, 0);
        callback.transact(2, answer, null, IBinder.FLAG_ONEWAY);
        return true;
      }
    });
  }

  private Intent started() {
    // Removes and returns the next started activity, so successive calls check starts in order. It
    // gives null when none is left.
    return shadowOf(app).getNextStartedActivity();
  }

  @Test
  public void menuRatesSendsFeedbackAndEveryProLinkCarriesItsReferrer() throws Exception {
    // Registers an activity that answers mailto SENDTO, so the feedback item has something to
    // start.
    ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
    IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
    mailto.addDataScheme("mailto");
    mailto.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, mailto);
    Activity screen = HomeScreen.startLauncherActivity().get();

    ((Toolbar) screen.findViewById(R.id.my_toolbar)).showOverflowMenu();
    idle();
    assertEquals(1, events("tapped_settings").size());

    shadowOf(screen).clickMenuItem(R.id.rate_app);
    assertEquals("http://play.google.com/store/apps/details?id=com.landeria.alarmwidget",
        started().getDataString());
    shadowOf(screen).clickMenuItem(R.id.send_feedback);
    Intent feedback = started();
    assertEquals("mailto:", feedback.getDataString());
    assertArrayEquals(new String[] {app.getString(R.string.feedback_mail_to)},
        feedback.getStringArrayExtra(Intent.EXTRA_EMAIL));
    assertEquals("Feedback: Alarm Widget", feedback.getStringExtra(Intent.EXTRA_SUBJECT));

    // Each pro entry point adds its own medium and campaign: menu, the toolbar's first child, and
    // the pro label over a locked rectangle preview.
    shadowOf(screen).clickMenuItem(R.id.get_pro);
    assertEquals(FreeVersionTest.PRO_PAGE + "menu%26utm_campaign%3Dmenu", started().getDataString());
    ((ViewGroup) screen.findViewById(R.id.my_toolbar)).getChildAt(0).performClick();
    assertEquals(FreeVersionTest.PRO_PAGE + "toolbar%26utm_campaign%3Dtoolbar", started().getDataString());
    ((DropDownPreference) SettingsTest.preference(screen, "shape")).setValue("rectangle");
    screen.findViewById(R.id.only_pro_preview).performClick();
    assertEquals(FreeVersionTest.PRO_PAGE + "preview%26utm_campaign%3Dpreview", started().getDataString());

    for (String event : new String[] {"tapped_rate_me", "tapped_send_feedback"}) {
      assertEquals(event, 1, events(event).size());
    }
    // The three pro taps above are recorded under one event name.
    assertEquals(3, events("tapped_upgrade_to_proo").size());
  }

  @Test
  public void withoutAMailAppFeedbackIsOnlyTracked() throws Exception {
    Activity screen = HomeScreen.startLauncherActivity().get();

    shadowOf(screen).clickMenuItem(R.id.send_feedback);

    // With no mailto handler nothing is started, but the tap is still recorded.
    assertNull(started());
    assertEquals(1, events("tapped_send_feedback").size());
  }

  @Test
  public void fromTheThirdOpeningTheReviewFlowIsRequestedAndLaunched() throws Exception {
    installPlayStore();
    // Each pass opens a new screen in the same process. Only the third opening starts the rating
    // flow, and the flow is recorded once.
    for (int opening = 1; opening <= 3; opening++) {
      Activity screen = HomeScreen.startLauncherActivity().get();
      idle();
      Intent review = shadowOf(screen).getNextStartedActivity();
      if (opening < 3) {
        assertNull(review);
      } else {
        assertEquals("com.google.android.play.core.common.PlayCoreDialogWrapperActivity",
            review.getComponent().getClassName());
        assertTrue(review.hasExtra("confirmation_intent"));
      }
    }
    assertEquals(1, events("launched_review_flow").size());
  }

  @Test
  public void eventsCarryTheAppNameAndTheProfileGetsItsCounts() throws Exception {
    HomeScreen.startLauncherActivity().get();
    // Placing a circle widget after opening the screen queues a set_once profile update carrying
    // is_24_hour false next to the open event.
    HomeScreen.place(WidgetTest.CIRCLE);

    String opened = events("open_preferences").get(0);
    assertTrue(opened, opened.contains("\"app_name\":\"Alarm Widget\"") && opened.contains("\"source\":\"app\""));
    assertTrue(queued("people").stream().anyMatch(update -> update.contains("\"$set_once\"")
        && update.contains("\"is_24_hour\":false")));
  }

  @Test
  public void aTestLabDeviceIsOptedOutBeforeAnythingIsRecorded() throws Exception {
    // The setting is written before the restart so the starting process sees it. Afterwards not
    // even the alarm-intent-not-found event is queued.
    Settings.System.putString(app.getContentResolver(), "firebase.test.lab", "true");
    restartApp();

    HomeScreen.startLauncherActivity().get();

    assertTrue(events("show_alarm_intent_not_found").isEmpty());
    assertTrue(events("open_preferences").isEmpty());
  }
}
