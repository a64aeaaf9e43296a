// Starts the app's launcher screen under Robolectric, the host here, with the stub server and the
// no-geocoder phone from stubs/, gives it a location fix, and prints the address it shows.
// Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.bratero.taksivilnius.R;
import com.bratero.taksivilnius.TaksivilniusActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
	/** Runs the main looper until the condition holds, for at most fifteen seconds. */
	public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}

	/** Gives the location service a fix at the point. */
	public static void simulateFix(Context context, double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	@Test
	public void start() throws Exception {
		StubServer.start();
		TaksivilniusActivity activity = Robolectric.buildActivity(TaksivilniusActivity.class).setup().get();
		TextView address = (TextView) activity.findViewById(R.id.addressField);
		String atCentre = idleUntil(() -> address.getText().length() > 0) ? address.getText().toString() : "";
		simulateFix(activity, 54.687157, 25.279651);
		idleUntil(() -> !address.getText().toString().equals(atCentre));
		System.out.println("Address at the map centre: " + atCentre);
		System.out.println("Address of the fix: " + address.getText());
	}
}
