/*
 * The host's part of the start: Robolectric stands in for Android. It starts the backend and Play
 * store stand-ins with their data from stubs/, launches NymTengamiActivity signed in with the
 * system properties accessToken and accountId, prints the fan-pack price that billing fetched, then
 * asks for the entitlement as the native game does when it starts, and waits for the answer, which
 * the native engine stand-in prints.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.PlayStore;
import com.welsarix.tengamipackage.NymTengamiActivity;
import com.welsarix.tengamipackage.R;
import com.welsarix.tengamipackage.authentication.NymAuthenticationHandler;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidHost {
  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(AndroidHost.class);
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void start() throws Exception {
    String accessToken = System.getProperty("accessToken");
    String accountId = System.getProperty("accountId");
    PlayStore.stock(Files.readString(Path.of("stubs/play-billing/catalogue.txt")));
    SubscriptionBackend backend;
    try (Reader accounts = Files.newBufferedReader(Path.of("stubs/host/accounts.properties"))) {
      backend = new SubscriptionBackend(apiUri(), accounts);
    }
    try {
      NymTengamiActivity activity = launch(accessToken, accountId);
      System.out.println("Fan-pack price: " + activity.m_billingHandler.getLocalisedSubscriptionPrice());
      runAndWait(() -> activity.m_entitlementHandler.performEntitlementRequest(accessToken, accountId, 1L));
    } finally {
      backend.stop();
    }
  }

  public static String apiUri() {
    return RuntimeEnvironment.getApplication().getString(R.string.api_uri);
  }

  /**
   * Grants the manifest's permission, as Android does at install, and launches the activity signed
   * in as given.
   */
  public static NymTengamiActivity launch(String accessToken, String accountId) {
    Application application = RuntimeEnvironment.getApplication();
    shadowOf(application).grantPermissions(Manifest.permission.INTERNET);
    Intent intent = new Intent(application, NymTengamiActivity.class)
        .putExtra(NymAuthenticationHandler.EXTRA_ACCESS_TOKEN, accessToken)
        .putExtra(NymAuthenticationHandler.EXTRA_ACCOUNT_ID, accountId);
    return Robolectric.buildActivity(NymTengamiActivity.class, intent).setup().get();
  }

  /**
   * Runs the action, then idles the main looper (Segment posts to it) until every thread with a
   * default name that started meanwhile (the handlers' request and callback threads) has ended.
   */
  public static void runAndWait(Runnable action) throws InterruptedException {
    Set<Thread> before = Set.copyOf(Thread.getAllStackTraces().keySet());
    action.run();
    long deadline = System.currentTimeMillis() + 30000;
    boolean running = true;
    while (running && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
      running = false;
      for (Thread thread : Thread.getAllStackTraces().keySet()) {
        running |= !before.contains(thread) && thread.getName().startsWith("Thread-");
      }
    }
  }
}
