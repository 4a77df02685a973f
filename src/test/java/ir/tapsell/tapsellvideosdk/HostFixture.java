package ir.tapsell.tapsellvideosdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import adserver.AdServer;
import ir.tapsell.tapsellvideosdk.developer.DeveloperInterface;
import ir.tapsell.tapsellvideosdk.services.asynchservices.core.HttpConnectionHelper;

/**
 * Per test: a fresh ad stand-in that api.base points at, the SDK's singletons forgotten, and a plain
 * host activity whose user granted READ_PHONE_STATE.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostFixture {
    protected AdServer server;
    protected ActivityController<Activity> hostController;
    protected Activity host;
    protected AndroidHost androidHost;

    /** As the host app: initialises the SDK and asks it to show an ad. */
    protected void show(int minAward, int type) {
        // init runs on every show, so each test gets the developer key without a separate setup
        // step.
        DeveloperInterface sdk = DeveloperInterface.getInstance(host);
        sdk.init("dev-key-1", host);
        sdk.showNewVideo(host, DeveloperInterface.TAPSELL_DIRECT_ADD_REQUEST_CODE, minAward, type);
    }

    /**
     * The package is registered in Robolectric's package manager. Installing a name again with a
     * higher versionCode changes the version the SDK sees.
     */
    protected static void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The last request the server saw on the path. */
    protected AdServer.Request last(String path) {
        // This compares the exact path and keeps the latest match. It returns null if the server
        // never saw the path.
        AdServer.Request found = null;
        for (AdServer.Request request : server.requests) {
            if (request.path.equals(path))
                found = request;
        }
        return found;
    }

    @Before
    public void startHost() throws Exception {
        // Port 0 lets the system choose a free port, so each test's server has its own base.
        server = AdServer.start(0);
        // The base changes with the port, so it is set anew for each test.
        System.setProperty("api.base", server.base());
        // The SDK singletons would otherwise carry keys, caches and queues over from the previous
        // test.
        AndroidHost.resetSdk();
        // The permission is granted by default. DeveloperInterfaceTest denies it to cover the path
        // without it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        hostController = Robolectric.buildActivity(Activity.class).setup();
        host = hostController.get();
        androidHost = new AndroidHost(hostController);
    }

    @After
    public void stopHost() throws Exception {
        // lets requests still running end before the next test's queue starts
        long end = System.currentTimeMillis() + 5000;
        // Waits at most 5000 ms. step() drives the loop that delivers callbacks, and the 5 ms
        // sleep keeps the wait from spinning.
        while (!HttpConnectionHelper.getInstance().isEmpty() && System.currentTimeMillis() < end) {
            androidHost.step();
            Thread.sleep(5);
        }
        androidHost.close();
        // The server is stopped only after the queue has drained, so requests still in flight do
        // not fail into the next test.
        server.stop();
        // Cleared so that tests that do not use this fixture see no stale base.
        System.clearProperty("api.base");
    }
}
