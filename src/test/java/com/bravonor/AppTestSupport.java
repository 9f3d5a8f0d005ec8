package com.bravonor;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bravonor.activities.MainActivity;
import com.bravonor.activities.WelcomeActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URI;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Starts the server stand-in on the port that the bravonor.host property names, for each test. */
public abstract class AppTestSupport {

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(URI.create(System.getProperty("bravonor.host")).getPort());
        // The sign-in stand-in's accounts start empty too, as the server's data does.
        new File(System.getProperty("bravonor.auth.registry")).delete();
        installContentProviders();
    }

    /** Creates the manifest's content providers, as Android does when the app's process starts. */
    @SuppressWarnings("unchecked")
    private static void installContentProviders() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers) {
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Starts the app from its launcher as a user does on a first run: through the intro's slides
     * to Start, and returns the lists screen it opens.
     */
    public static MainActivity startApp() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Button next = welcome.findViewById(R.id.btn_next);
        for (int i = 0; i < 3; i++) next.performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(welcome).getNextStartedActivity()).setup().get();
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        return main;
    }

    /** Signs the e-mail's account in through the sign-in stand-in, as its picker screen does. */
    public static void signIn(String email) throws Exception {
        FirebaseAuth.getInstance().signInWithEmail(email);
    }

    /**
     * Makes this app a fresh install on another device: its preferences, sign-in and database
     * are gone, and the content providers start again.
     */
    public static void newDevice() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (String name : new String[]{"app_preferences", "firebase_auth_stand_in", "firebase_iid_stand_in"}) {
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
        }
        AccountManager accountManager = AccountManager.get(context);
        for (Account account : accountManager.getAccounts()) {
            accountManager.removeAccountExplicitly(account);
        }
        context.deleteDatabase(AppConfig.DATABASE_NAME);
        installContentProviders();
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of the visible views below root, one a line. */
    public static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
