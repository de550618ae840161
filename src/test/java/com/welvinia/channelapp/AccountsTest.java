/*
 * Robolectric tests of the account and subscription flows: log-in, sign-up, subscription status
 * from the store and from the server, the welcome, intro and link screens, and purchase results
 * from the Google store service. One reset runs before and after every test: a test server with
 * the viewer unpaid, no owned store purchases and a cleared store factory. Helpers wait for
 * asynchronous results, started activities and alert dialogs instead of expecting them at once.
 */
package com.welvinia.channelapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.welvinia.channelapp.func.PromiseFuture;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * Both flags must be set on intents that open the category list, so it replaces the whole back
     * stack.
     */
    private static final int NEW_TASK_CLEAR_TASK = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;

    /**
     * Running after as well as before keeps a failed test's leftovers out of the next one.
     */
    @Before
    @After
    public void resetAccountsState() throws Exception {
        TestSupport.startServer();
        // The viewer account starts unpaid; tests mark it paid with the same call.
        TestSupport.stubServer("setPaid", "viewer", false);
        BillingClient.ownedPurchases.clear();
        setStore(false);
    }

    /**
     * Uses reflection to reset IAPService.Factory's private static instance to null and its
     * initialized flag to the given value, so no cached store carries into the next lookup.
     */
    private static void setStore(boolean initialized) throws Exception {
        for (String name : new String[] {"instance", "initialized"}) {
            Field field = IAPService.Factory.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("initialized") ? initialized : null);
        }
    }

    private static void own(String sku) throws Exception {
        // Records an owned purchase for the given product id in the billing test stub.
        BillingClient.ownedPurchases.add(new Purchase("{\"productId\":\"" + sku + "\",\"purchaseState\":1}", ""));
    }

    /**
     * Waits until the promise settles and returns its value, or its error on failure, so tests can
     * assert on either outcome.
     */
    private static Object await(PromiseFuture<?> promise) {
        AtomicReference<Object> result = new AtomicReference<>();
        promise.then(value -> { result.set(value); return null; }, error -> { result.set(error); return null; });
        TestSupport.waitFor(() -> result.get() != null);
        return result.get();
    }

    /**
     * Logs in as the viewer against the test server and stores the returned auth token where
     * savedToken reads it.
     */
    private static void saveViewerToken() throws Exception {
        Context context = ChannelApplication.getContext();
        String url = context.getString(R.string.iwsBaseUrl) + "?cmd=login&Type=subscriber&SiteID="
                + context.getString(R.string.iwsSiteID);
        String token = new LoginXmlParser().parse(XmlDownloader.postStream(url, "Username=viewer&Password=secret1")).getAuthToken();
        // commit writes synchronously, so the token is in place before the caller continues.
        context.getSharedPreferences("Subscription", 0).edit().putString("AuthToken", token).commit();
    }

    private static String savedToken() {
        return ChannelApplication.getContext().getSharedPreferences("Subscription", 0).getString("AuthToken", "");
    }

    /**
     * Waits for the next started intent and consumes it, so successive calls see successive
     * activities.
     */
    private static Intent started(Activity activity) {
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /**
     * Resets the recorded dialogs first, so the one returned is raised by this click and not an
     * earlier one.
     */
    private static AlertDialog dialogAfter(View button) {
        ShadowAlertDialog.reset();
        button.performClick();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * A wrong password must show the server's message and save no token. The right one saves a
     * token and opens the category list with the task cleared.
     */
    @Test
    public void logInSavesTokenAndOpensCategoriesWrongPasswordShowsServerError() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.usernameInput, "viewer");
        type(login, R.id.passwordInput, "wrong");
        assertEquals("Invalid username or password.", message(dialogAfter(login.findViewById(R.id.loginButton))));
        assertEquals("", savedToken());

        type(login, R.id.passwordInput, "secret1");
        login.findViewById(R.id.loginButton).performClick();
        Intent categories = started(login);
        assertEquals(CategoryListActivity.class.getName(), className(categories));
        // Masking checks that both flags are present while allowing any others.
        assertEquals(NEW_TASK_CLEAR_TASK, categories.getFlags() & NEW_TASK_CLEAR_TASK);
        assertFalse(savedToken().isEmpty());
    }

    @Test
    public void signUpNeedsTermsShowsServerErrorThenMakesAccountAndOpensCongrats() {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        Button signUpButton = signUp.findViewById(R.id.signupButton);
        assertFalse(signUpButton.isEnabled());
        ((CheckBox) signUp.findViewById(R.id.termsInput)).setChecked(true);
        assertTrue(signUpButton.isEnabled());

        // The time suffix gives a new username on each run, so it is never already taken.
        type(signUp, R.id.usernameInput, "newviewer" + System.nanoTime());
        type(signUp, R.id.emailInput, "new@example.com");
        type(signUp, R.id.passwordInput, "pass1");
        type(signUp, R.id.password2Input, "pass2");
        assertEquals("The passwords do not match.", message(dialogAfter(signUpButton)));

        type(signUp, R.id.password2Input, "pass1");
        signUpButton.performClick();
        assertEquals(CongratsActivity.class.getName(), className(started(signUp)));
        assertFalse(savedToken().isEmpty());
    }

    /**
     * With no saved token and no owned purchase the status is NONE. A token for an unpaid viewer
     * gives EXPIRED, and a paid one gives SUBSCRIBED. An owned store purchase then gives
     * SUBSCRIBED even while the server says unpaid.
     */
    @Test
    public void subscriptionStatusChecksStoreFirstThenSavedToken() throws Exception {
        assertEquals(SubscriptionUtil.Status.NONE, await(SubscriptionUtil.hasSubscription()));
        saveViewerToken();
        assertEquals(SubscriptionUtil.Status.EXPIRED, await(SubscriptionUtil.hasSubscription()));
        TestSupport.stubServer("setPaid", "viewer", true);
        assertEquals(SubscriptionUtil.Status.SUBSCRIBED, await(SubscriptionUtil.hasSubscription()));

        TestSupport.stubServer("setPaid", "viewer", false);
        own("monthly_pass");
        // Drops the cached store so the newly owned purchase is seen.
        setStore(false);
        assertEquals(SubscriptionUtil.Status.SUBSCRIBED, await(SubscriptionUtil.hasSubscription()));
    }

    @Test
    public void welcomeListsStoreSubscriptionPurchaseFailsUnpaidOrOpensCongratsWhenOwned() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ViewGroup container = welcome.findViewById(R.id.subscriptionButtonContainer);
        // Waits until a button is added after the container's first child; exactly one store
        // product button is expected.
        TestSupport.waitFor(() -> container.getChildCount() > 1);
        assertEquals(2, container.getChildCount());
        Button monthly = (Button) container.getChildAt(1);
        assertEquals("Monthly Pass: $4.99 per month", monthly.getText().toString());

        // With nothing owned, the purchase fails and a dialog with the failure title is shown.
        AlertDialog failure = dialogAfter(monthly);
        assertEquals(welcome.getString(R.string.iapPurchaseFailureTitle), shadowOf(failure).getTitle().toString());

        // Once the product is owned, the same button leads to the congratulations screen.
        own("monthly_pass");
        monthly.performClick();
        assertEquals(CongratsActivity.class.getName(), className(started(welcome)));
    }

    @Test
    public void signUpWithoutStoreRoutesInAppThenLinkScreenOnTvThenSubscribeUrl() throws Exception {
        // With the factory marked initialized and no instance, the welcome screen offers a
        // get-started button instead of products, and it opens sign-up.
        setStore(true);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Button getStarted = (Button) ((ViewGroup) welcome.findViewById(R.id.subscriptionButtonContainer)).getChildAt(1);
        assertEquals(welcome.getString(R.string.getStartedButton), getStarted.getText().toString());
        getStarted.performClick();
        assertEquals(SignUpActivity.class.getName(), className(started(welcome)));

        Resources base = welcome.getResources();
        // Resources that report inAppSignups as false and pass every other boolean through; the
        // wrapper context below hands them to startNonIAPSignUp.
        Resources noInAppSignups = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                return id != R.bool.inAppSignups && super.getBoolean(id);
            }
        };
        Context settings = new ContextWrapper(welcome) {
            @Override
            public Resources getResources() {
                return noInAppSignups;
            }
        };
        // In television mode the non-store sign-up opens the link screen, and in normal mode it
        // opens the subscribe URL with ACTION_VIEW.
        shadowOf((UiModeManager) welcome.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        // The wrapper's base is welcome, so the started intent is recorded on welcome.
        SubscriptionUtil.startNonIAPSignUp(settings);
        assertEquals(SignUpLinkActivity.class.getName(), className(started(welcome)));

        shadowOf((UiModeManager) welcome.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
        SubscriptionUtil.startNonIAPSignUp(settings);
        Intent view = started(welcome);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(welcome.getString(R.string.subscribeUrl), view.getDataString());
    }

    @Test
    public void congratsOpensCategoriesWithTaskCleared() {
        CongratsActivity congrats = Robolectric.buildActivity(CongratsActivity.class).setup().get();
        congrats.findViewById(R.id.congratsButton).performClick();
        Intent categories = started(congrats);
        assertEquals(CategoryListActivity.class.getName(), className(categories));
        assertEquals(NEW_TASK_CLEAR_TASK, categories.getFlags() & NEW_TASK_CLEAR_TASK);
    }

    @Test
    public void signUpLinkScreenShowsItsText() {
        SignUpLinkActivity link = Robolectric.buildActivity(SignUpLinkActivity.class).setup().get();
        // The link screen's first content child is expected to be the TextView.
        TextView text = (TextView) ((ViewGroup) link.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(link.getString(R.string.fireTvSubscribeText), text.getText().toString());
    }

    @Test
    public void subscriberQuestionYesLogsInNoWelcomes() {
        SubscriberActivity question = Robolectric.buildActivity(SubscriberActivity.class).setup().get();
        question.findViewById(R.id.yesButton).performClick();
        assertEquals(LoginActivity.class.getName(), className(started(question)));
        question.findViewById(R.id.noButton).performClick();
        assertEquals(WelcomeActivity.class.getName(), className(started(question)));
    }

    @Test
    public void introSubscribesOrLogsInAndSendsSubscribedViewerToCategories() throws Exception {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Lets pending start-up work run before the buttons are clicked.
        TestSupport.idle();
        intro.findViewById(R.id.subscribeButton).performClick();
        assertEquals(WelcomeActivity.class.getName(), className(started(intro)));
        intro.findViewById(R.id.loginButton).performClick();
        assertEquals(LoginActivity.class.getName(), className(started(intro)));

        saveViewerToken();
        TestSupport.stubServer("setPaid", "viewer", true);
        // A fresh intro with a paid viewer's token opens the categories on its own and finishes
        // itself.
        IntroActivity subscribed = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals(CategoryListActivity.class.getName(), className(started(subscribed)));
        assertTrue(subscribed.isFinishing());
    }

    @Test
    public void videoDetailsShowPlayForPaidViewerOnMembersOnly() throws Exception {
        String url = ChannelApplication.getContext().getString(R.string.baseUrl) + "?cmd=getVideos&CategoryID=10";
        Video membersOnly = null;
        // Looks up the video titled Members Only in category 10 on the test server; if the title
        // appears more than once, the last match is kept.
        for (Video video : new VideoXmlParser().parse(XmlDownloader.getStream(url))) {
            if (video.getTitle().equals("Members Only")) {
                membersOnly = video;
            }
        }
        saveViewerToken();
        TestSupport.stubServer("setPaid", "viewer", true);
        Intent intent = VideoDetailsActivity.createIntent(ChannelApplication.getContext(), membersOnly);
        VideoDetailsActivity details = Robolectric.buildActivity(VideoDetailsActivity.class, intent).setup().get();
        View buttons = details.findViewById(R.id.allButtons);
        // Waits until the button group becomes visible before checking which buttons it shows.
        TestSupport.waitFor(() -> buttons.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, details.findViewById(R.id.playVideoButton).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.subscribeButton).getVisibility());
    }

    /**
     * Builds a BillingResult through its non-public constructor by reflection, with the given
     * response code and an empty message.
     */
    private static BillingResult billingResult(int code) throws Exception {
        Constructor<BillingResult> constructor = BillingResult.class.getDeclaredConstructor(int.class, String.class);
        constructor.setAccessible(true);
        return constructor.newInstance(code, "");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void purchaseResultsRejectSecondOutstandingAndSupplantCachedStatus() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GoogleIAPService store = new GoogleIAPService();
        IAPService.Subscription monthly = ((List<IAPService.Subscription>) await(store.getSubscriptions())).get(0);
        assertEquals(false, await(store.hasSubscription()));

        PromiseFuture<IAPService.PurchaseResult> first = store.purchase(activity, monthly);
        // A second purchase started while the first is still pending is rejected with
        // IllegalStateException, and the first then settles as FAILURE.
        assertTrue(await(store.purchase(activity, monthly)) instanceof IllegalStateException);
        assertEquals(IAPService.PurchaseResult.FAILURE, await(first));

        PromiseFuture<IAPService.PurchaseResult> canceled = store.purchase(activity, monthly);
        // Feeds the billing callback directly with a cancel code and no purchase list.
        store.onPurchasesUpdated(billingResult(BillingClient.BillingResponseCode.USER_CANCELED), null);
        assertEquals(IAPService.PurchaseResult.CANCELED, await(canceled));

        PromiseFuture<IAPService.PurchaseResult> owned = store.purchase(activity, monthly);
        // ITEM_ALREADY_OWNED counts as success and caches the status, so hasSubscription returns
        // an already-completed future holding true.
        store.onPurchasesUpdated(billingResult(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), null);
        assertEquals(IAPService.PurchaseResult.SUCCESS, await(owned));
        PromiseFuture<Boolean> cached = store.hasSubscription();
        assertTrue(cached.isDone());
        assertEquals(true, await(cached));
    }

    @Test
    public void onlyHonoredSkusCountAsSubscriptions() throws Exception {
        // A product id the store service does not honor leaves hasSubscription false.
        own("unknown_pass");
        assertEquals(false, await(new GoogleIAPService().hasSubscription()));
    }
}
