/*
 * Shows either a sign-in form or a channel browser, builds every view in code, and runs the
 * catalogue, guide, login and playback requests on one background thread whose results are posted
 * back to the main thread. A generation counter is bumped whenever the screen is rebuilt or the
 * activity is destroyed. Each background task captures it as a token and drops its result if the
 * token no longer matches. Navigation, category chips, search text and sort choice change the
 * shared section, category and query fields and then call filter(), which recomputes the visible
 * channels and the visibility of every panel. While the activity is started and signed in, a quiet
 * catalogue refresh is reposted every minute through the main-thread handler.
 */
package com.zalvanex.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity implements ChannelAdapter.Actions {
    /**
     * Single-threaded, so login, registration, catalogue, guide and playback requests run one at a
     * time in submission order, and a slow request delays every later one.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper and used only to post and cancel the periodic refresh runnable.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Full catalogue from the last successful load. It is replaced only on the main thread, and
     * filter() derives the visible list from it every time.
     */
    final ArrayList<Channel> channels = new ArrayList<>();
    /**
     * loadingCatalog keeps load() to one fetch at a time, opening stops repeated taps from
     * starting several playback requests, started is true between onStart and onStop, and
     * signInShown marks the sign-in form as the current content.
     */
    boolean tv, signedIn, loadingCatalog, opening, started, destroyed, signInShown;
    /**
     * section is compared against Home, Live, Guide, Favourites and Recent. A category of "All"
     * applies no group filter, and an empty query applies no name filter.
     */
    String section = "Home", category = "All", query = "";
    // Bumped whenever the screen is rebuilt so stale background results are ignored.
    int generation;

    AppApi api;
    ViewingState state;
    UpdateNotice updates;

    LinearLayout categories;
    LinearLayout libraryTabs, timeBar, focusPanel, nav, searchBox, headingRow;
    GuideHeader guideHeader;
    HomeScreen home;
    TextClock clock;
    TextView favouritesTab, recentTab, timeRange, focusName, focusProgram, sortButton;
    ImageButton layoutButton;
    HorizontalScrollView categoryScroll;
    TextView title, subtitle, message, empty;
    ProgressBar loading;
    EditText search;
    ImageButton reload;
    FrameLayout listFrame;
    RecyclerView list;
    GridLayoutManager grid;
    ChannelAdapter adapter;
    /**
     * Latest timeline that was fetched successfully; it stays null until one arrives and is kept
     * when a later guide fetch fails.
     */
    GuideData guide;
    /**
     * Hour offset of the guide window from the current half hour; the earlier and later buttons
     * keep it between -1 and 1.
     */
    int guideOffset;
    CategoryPicker categoryPicker;

    /**
     * One shared instance, so that schedule(), signIn() and onStop() can cancel it with
     * removeCallbacks; it reloads without showing the spinner.
     */
    final Runnable refresh = () -> load(false);

    /**
     * Kept as a separate non-final method so that a subclass can supply another client; onCreate
     * calls it before anything else uses api.
     */
    AppApi createApi() { return new AppApi(); }

    /**
     * The start section comes from state.startSection(tv) unless a saved bundle overrides it. The
     * browser is built first and a visible load is started; a 401 from that load swaps in the
     * sign-in form.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        api = createApi();
        updates = new UpdateNotice(this, api);
        state = new ViewingState(this);
        tv = isTelevision();
        section = state.startSection(tv);
        if (saved != null) {
            section = saved.getString("section", "Home");
            category = saved.getString("category", "All");
            query = saved.getString("query", "");
        }
        showChannels();
        load(true);
    }

    /**
     * Compares only the UI mode type bits, so night-mode bits in uiMode do not affect the result.
     * It is re-read on every configuration change.
     */
    boolean isTelevision() {
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Only the three navigation fields are saved; the catalogue and guide are fetched again rather
     * than restored.
     */
    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("section", section);
        state.putString("category", category);
        state.putString("query", query);
    }

    /**
     * Bumping the generation discards any catalogue, details or playback reply still in flight for
     * the old screen. Clearing loadingCatalog lets the load() that follows a successful sign-in
     * start at once.
     */
    void signIn() {
        generation++; signedIn = false; loadingCatalog = false; signInShown = true; handler.removeCallbacks(refresh);
        LinearLayout root = Ui.column(this); root.setBackgroundColor(Ui.BG); Ui.inset(this, root);
        ScrollView scrollContainer = new ScrollView(this);
        scrollContainer.setFillViewport(true);
        LinearLayout card = Ui.column(this); card.setGravity(Gravity.CENTER); Ui.pad(card, 24, 32, 24, 32);
        LinearLayout panel = Ui.column(this);
        panel.setBackground(Ui.shape(this, Ui.SURFACE, Ui.BORDER, 24)); Ui.pad(panel, 24, 28, 24, 28);
        LinearLayout.LayoutParams panelLayout = Ui.lp(this, -1, -2); if (tv) panelLayout.width = Ui.dp(this, 440);
        card.addView(panel, panelLayout);
        LinearLayout header = Ui.row(this); Ui.brand(header, tv); panel.addView(header);
        Ui.gap(panel, 34);
        panel.addView(Ui.text(this, "Good TV.\nOne place.", 34, Ui.TEXT, true));
        Ui.gap(panel, 10);
        panel.addView(Ui.text(this, "Live channels, your favourites and what’s on next.", 15, Ui.MUTED, false));
        Ui.gap(panel, 30);
        EditText email = input("Email address", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText password = input("Password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        email.setAutofillHints(View.AUTOFILL_HINT_EMAIL_ADDRESS);
        password.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
        panel.addView(email, Ui.lp(this, -1, 47)); Ui.gap(panel, 14);
        panel.addView(password, Ui.lp(this, -1, 47)); Ui.gap(panel, 18);
        TextView errorText = Ui.text(this, "", 13, Ui.ERROR, false);
        errorText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        panel.addView(errorText); Ui.gap(panel, 10);
        TextView signInButton = Ui.pill(this, "Sign in", true);
        panel.addView(signInButton, Ui.lp(this, -1, 52)); Ui.gap(panel, 14);
        TextView create = Ui.pill(this, "Create account", false); create.setOnClickListener(view -> register());
        panel.addView(create, Ui.lp(this, -1, 48));
        scrollContainer.addView(card);
        root.addView(scrollContainer, new LinearLayout.LayoutParams(-1, -1)); setContentView(root);
        // Only emptiness is checked here. The server's ApiError message is shown as it is, and any
        // other exception gets a generic connection message.
        signInButton.setOnClickListener(view -> {
            String emailValue = email.getText().toString().trim(), passwordValue = password.getText().toString();
            if (emailValue.isEmpty() || passwordValue.isEmpty()) { errorText.setText("Enter your email address and password."); return; }
            // The token is taken at the moment of the tap, so a reply that arrives after onDestroy
            // or another rebuild is ignored.
            signInButton.setEnabled(false); signInButton.setText("Signing in…"); int token = generation;
            io.execute(() -> {
                try {
                    api.login(emailValue, passwordValue);
                    // On success the password field is cleared before the browser replaces this
                    // form, and a visible load fetches the catalogue for the new session.
                    runOnUiThread(() -> { if (!destroyed && generation == token) { password.setText(""); signedIn = true; showChannels(); load(true); } });
                } catch (Exception failure) {
                    runOnUiThread(() -> { if (!destroyed && generation == token) { errorText.setText(failure instanceof AppApi.ApiError ? failure.getMessage() : "Unable to connect. Try again."); signInButton.setEnabled(true); signInButton.setText("Sign in"); } });
                }
            });
        });
    }

    /**
     * The positive button gets a null listener at build time and its real listener in the show
     * listener. A click then does not dismiss the dialog automatically, so the form stays open
     * after a validation or server error.
     */
    void register() {
        LinearLayout form = Ui.column(this); Ui.pad(form, 20, 12, 20, 12);
        EditText name = input("Your name", InputType.TYPE_CLASS_TEXT);
        EditText email = input("Email address", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText password = input("Password (10+ characters)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        form.addView(name, Ui.lp(this, -1, 48));
        Ui.gap(form, 12); form.addView(email, Ui.lp(this, -1, 48));
        Ui.gap(form, 12); form.addView(password, Ui.lp(this, -1, 48));
        Ui.gap(form, 12); TextView status = Ui.text(this, "", 13, Ui.MUTED, false); form.addView(status);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Create account").setView(form)
                .setPositiveButton("Create", null).setNegativeButton("Cancel", null).create();
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String nameValue = name.getText().toString().trim(), emailValue = email.getText().toString().trim(), passwordValue = password.getText().toString();
            // The name and email are trimmed, but the password is not. For example, a
            // nine-character password, or an address that Patterns.EMAIL_ADDRESS rejects, stops
            // here with the status message.
            if (nameValue.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(emailValue).matches() || passwordValue.length() < 10) {
                status.setText("Enter your name, email and a password of at least 10 characters."); return;
            }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false); status.setText("Creating account…");
            io.execute(() -> {
                try {
                    JSONObject response = api.register(nameValue, emailValue, passwordValue);
                    // The result is applied only while the dialog is still showing. A true
                    // "pending" flag in the response selects the approval message instead of the
                    // sign-in message.
                    runOnUiThread(() -> { if (!destroyed && dialog.isShowing()) { password.setText(""); dialog.dismiss(); new AlertDialog.Builder(this).setTitle("Account created").setMessage(response.optBoolean("pending") ? "Your account is waiting for administrator approval. Sign in after it is approved." : "You can now sign in with your email and password.").setPositiveButton("OK", null).show(); } });
                } catch (Exception failure) {
                    // Re-enabling the Create button lets the user correct the form and submit
                    // again without reopening the dialog.
                    runOnUiThread(() -> { if (!destroyed && dialog.isShowing()) { status.setText(failure instanceof AppApi.ApiError ? failure.getMessage() : "Could not create account. Try again."); dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); } });
                }
            });
        }));
        dialog.show();
    }

    /**
     * A single-line field with the app's text colours and interactive background, shared by the
     * sign-in form, the registration form and the search box.
     */
    EditText input(String hint, int type) {
        EditText field = new EditText(this); field.setSingleLine(); field.setHint(hint); field.setInputType(type);
        field.setTextColor(Ui.TEXT); field.setHintTextColor(Ui.MUTED); field.setTextSize(15); Ui.pad(field, 16, 0, 16, 0);
        field.setBackground(Ui.interactive(this, false));
        return field;
    }

    /**
     * Rebuilds the whole browser. On TV the workspace is a row with a side navigation column; on
     * phones it is a column, and a bottom navigation bar is appended to the root. Every view field
     * is reassigned, so views from the previous build are left detached.
     */
    void showChannels() {
        // Every view is rebuilt below, so the generation is bumped to make stale background
        // results ignore the old views. A fetch still running drops its result, so loadingCatalog
        // is cleared too, or it would block every later load. The category signature is cleared so
        // the new chip row is always filled.
        generation++; categorySignature = ""; loadingCatalog = false; signInShown = false;
        LinearLayout root = Ui.column(this); root.setBackgroundColor(Ui.BG); Ui.inset(this, root);
        LinearLayout top = Ui.row(this); Ui.pad(top, tv ? 26 : 20, tv ? 12 : 8, tv ? 26 : 16, tv ? 12 : 8);
        Ui.brand(top, tv, true); top.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        if (tv) {
            // The clock appears only on TV, so the clock field stays null on phones.
            clock = new TextClock(this); clock.setFormat12Hour("EEE, h:mm a"); clock.setFormat24Hour("EEE, HH:mm");
            clock.setTextSize(12); clock.setTextColor(Ui.MUTED); Ui.pad(clock, 12, 0, 14, 0);
            top.addView(clock);
        }
        ImageButton searchAction = Ui.bareIcon(this, "search", "Search all channels");
        // navigate("Live") clears the query and category first, so the search starts across all
        // channels; then the field is focused and the soft keyboard is requested.
        searchAction.setOnClickListener(view -> { navigate("Live"); search.requestFocus(); ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(search, InputMethodManager.SHOW_IMPLICIT); });
        top.addView(searchAction, Ui.lp(this, 44, 44));
        reload = Ui.bareIcon(this, "refresh", "Refresh channels"); reload.setOnClickListener(view -> load(false));
        // The same reload button goes into the top bar on TV and into the search box on phones, so
        // it is added to exactly one parent.
        if (tv) top.addView(reload, Ui.lp(this, 44, 44));
        ImageButton settings = Ui.bareIcon(this, "account", "Your settings");
        settings.setOnClickListener(view -> startActivity(new Intent(this, SettingsActivity.class)));
        top.addView(settings, Ui.lp(this, 44, 44));
        root.addView(top);

        LinearLayout workspace = tv ? Ui.row(this) : Ui.column(this);
        root.addView(workspace, new LinearLayout.LayoutParams(-1, 0, 1));
        // On phones this column is never attached; it is replaced by the bottom bar further down,
        // before renderNavigation() first fills nav.
        nav = Ui.column(this); if (tv) { Ui.pad(nav, 14, 18, 14, 14); workspace.addView(nav, Ui.lp(this, 150, -1)); }
        LinearLayout content = Ui.column(this); Ui.pad(content, tv ? 14 : 18, tv ? 8 : 12, tv ? 28 : 18, 0);
        workspace.addView(content, tv ? new LinearLayout.LayoutParams(0, -1, 1) : new LinearLayout.LayoutParams(-1, 0, 1));
        headingRow = Ui.row(this);
        LinearLayout headingText = Ui.column(this);
        title = Ui.text(this, "Live TV", tv ? 32 : 30, Ui.TEXT, true); title.setLetterSpacing(-.035f);
        subtitle = Ui.text(this, "", 12, Ui.MUTED, false);
        headingText.addView(title); Ui.gap(headingText, 5); headingText.addView(subtitle);
        headingRow.addView(headingText, new LinearLayout.LayoutParams(0, -2, 1));
        sortButton = Ui.text(this, "Sort", 12, Ui.MUTED, true); sortButton.setGravity(Gravity.CENTER); sortButton.setBackground(Ui.quiet(this, false));
        sortButton.setContentDescription("Sort channels"); sortButton.setFocusable(true);
        // The checked item is the position of the stored sort label. If the label is not one of
        // the three, indexOf returns -1 and no item is checked. Choosing an item stores its label
        // and refilters.
        sortButton.setOnClickListener(ignored -> new AlertDialog.Builder(this).setTitle("Sort channels")
                .setSingleChoiceItems(new String[]{"Default", "A–Z", "Z–A"},
                        Arrays.asList("Default", "A–Z", "Z–A").indexOf(state.sort()), (dialog, which) -> {
                            state.sort(new String[]{"Default", "A–Z", "Z–A"}[which]); dialog.dismiss(); filter();
                        }).show());
        headingRow.addView(sortButton, Ui.lp(this, 44, 44));
        // The icon shows the layout the button switches to: "grid" while the list layout is
        // active.
        layoutButton = Ui.bareIcon(this, state.listLayout() ? "grid" : "list", "Toggle list or grid");
        layoutButton.setOnClickListener(ignored -> {
            // compact follows the stored layout, and notifyDataSetChanged rebinds the existing
            // rows. filter() then resets the span count through columns().
            state.listLayout(!state.listLayout()); adapter.compact = state.listLayout(); adapter.notifyDataSetChanged(); filter();
        });
        headingRow.addView(layoutButton, Ui.lp(this, 44, 44));
        content.addView(headingRow); Ui.gap(content, 16);
        searchBox = Ui.row(this); searchBox.setBackground(Ui.shape(this, Ui.SURFACE, 0, 14));
        ImageView searchIcon = new ImageView(this); searchIcon.setImageDrawable(new Ui.Symbol("search", Ui.MUTED));
        LinearLayout.LayoutParams iconLayout = Ui.lp(this, 20, 20); iconLayout.leftMargin = Ui.dp(this, 14);
        searchBox.addView(searchIcon, iconLayout);
        search = input("Search channels", InputType.TYPE_CLASS_TEXT); search.setBackgroundColor(Color.TRANSPARENT);
        searchBox.addView(search, new LinearLayout.LayoutParams(0, Ui.dp(this, 46), 1));
        // The restored query is set before the text watcher is attached at the end of this method,
        // so setting it does not trigger a filter on its own.
        search.setText(query);
        if (!tv) searchBox.addView(reload, Ui.lp(this, 44, 44));
        content.addView(searchBox);
        categoryScroll = new HorizontalScrollView(this); categoryScroll.setHorizontalScrollBarEnabled(false);
        categories = Ui.row(this); categoryScroll.addView(categories); content.addView(categoryScroll, Ui.lp(this, -1, 58));

        libraryTabs = Ui.row(this); Ui.pad(libraryTabs, 0, 0, 0, 12);
        favouritesTab = Ui.chip(this, "Favourites", true); recentTab = Ui.chip(this, "Recently watched", false);
        favouritesTab.setOnClickListener(ignored -> navigate("Favourites")); recentTab.setOnClickListener(ignored -> navigate("Recent"));
        libraryTabs.addView(favouritesTab, Ui.lp(this, -2, 44));
        LinearLayout.LayoutParams recentLayout = Ui.lp(this, -2, 44); recentLayout.leftMargin = Ui.dp(this, 8); libraryTabs.addView(recentTab, recentLayout);
        content.addView(libraryTabs);

        timeBar = Ui.row(this); timeBar.setBackground(Ui.shape(this, Ui.SURFACE, 0, 10));
        ImageButton earlier = Ui.bareIcon(this, "back", "Earlier programmes"), later = Ui.bareIcon(this, "next", "Later programmes");
        // The offset is clamped to -1..1. Pressing earlier at -1 leaves it at -1, but the list is
        // still rebound and filtered.
        earlier.setOnClickListener(ignored -> { guideOffset = Math.max(-1, guideOffset - 1); adapter.notifyDataSetChanged(); filter(); });
        later.setOnClickListener(ignored -> { guideOffset = Math.min(1, guideOffset + 1); adapter.notifyDataSetChanged(); filter(); });
        timeBar.addView(earlier, Ui.lp(this, 40, 40));
        timeRange = Ui.text(this, "", 12, Ui.TEXT, true); timeRange.setGravity(Gravity.CENTER);
        timeBar.addView(timeRange, new LinearLayout.LayoutParams(0, -2, 1));
        timeBar.addView(later, Ui.lp(this, 40, 40));
        content.addView(timeBar);
        focusPanel = Ui.column(this); Ui.pad(focusPanel, 16, 14, 16, 14); focusPanel.setBackground(Ui.shape(this, Ui.RAISED, 0, 12));
        focusName = Ui.text(this, "Select a channel", 18, Ui.TEXT, true); focusProgram = Ui.text(this, "", 13, Ui.MUTED, false);
        focusPanel.addView(focusName); Ui.gap(focusPanel, 5); focusPanel.addView(focusProgram); content.addView(focusPanel);
        guideHeader = new GuideHeader(this, tv); content.addView(guideHeader, Ui.lp(this, -1, 38));

        message = Ui.text(this, "", 13, Ui.ERROR, false); message.setVisibility(View.GONE);
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); content.addView(message);
        loading = new ProgressBar(this); loading.setIndeterminateTintList(ColorStateList.valueOf(Ui.ACCENT));
        content.addView(loading, Ui.lp(this, 28, 28));
        listFrame = new FrameLayout(this);
        content.addView(listFrame, new LinearLayout.LayoutParams(-1, 0, 1));
        list = new RecyclerView(this); list.setClipToPadding(false); Ui.pad(list, 0, 8, 0, 14);
        // The starting span count comes from columns(); filter() sets it again on every call,
        // because the section and layout can change.
        grid = new GridLayoutManager(this, columns()); list.setLayoutManager(grid); list.setItemAnimator(null);
        // The adapter reports taps back through the Actions methods of this activity: preview,
        // details, favorite, play and browse.
        adapter = new ChannelAdapter(state, this, tv); adapter.compact = state.listLayout(); list.setAdapter(adapter);
        listFrame.addView(list, new FrameLayout.LayoutParams(-1, -1));
        empty = Ui.text(this, "Loading your channels…", 16, Ui.MUTED, false); empty.setGravity(Gravity.CENTER);
        Ui.pad(empty, 24, 48, 24, 48); listFrame.addView(empty, new FrameLayout.LayoutParams(-1, -1));
        home = new HomeScreen(this, tv, state, this);
        listFrame.addView(home, new FrameLayout.LayoutParams(-1, -1));
        if (!tv) {
            nav = Ui.row(this); nav.setBackground(Ui.shape(this, Ui.SURFACE, 0, 0)); Ui.pad(nav, 10, 6, 10, 6);
            root.addView(nav, Ui.lp(this, -1, 76));
        }
        // Content is set before the navigation, chips and list are filled. The watcher is attached
        // last, so none of this setup fires it.
        setContentView(root); renderNavigation(); renderCategories(); filter();
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            // Every keystroke replaces the query and refilters the full catalogue.
            public void onTextChanged(CharSequence value, int start, int before, int count) { query = value.toString(); filter(); }
            public void afterTextChanged(Editable value) {}
        });
    }

    /**
     * The Guide section and the list layout always use one column. On TV the count is (width -
     * 210) / 205, clamped to 3..5; for example, 960dp gives 750 / 205 = 3, and 1280dp gives 1070 /
     * 205 = 5. Phones get 3 columns from 700dp, 2 from 330dp, and otherwise 1.
     */
    int columns() {
        int width = getResources().getConfiguration().screenWidthDp;
        if (section.equals("Guide") || state.listLayout()) return 1;
        if (tv) return Math.max(3, Math.min(5, (width - 210) / 205));
        if (width >= 700) return 3;
        if (width >= 330) return 2;
        return 1;
    }

    /**
     * Resets the query and category on every switch. search.setText("") also fires the watcher,
     * which filters once more with the query already empty.
     */
    void navigate(String destination) { section = destination; query = ""; category = "All"; search.setText(""); renderNavigation(); renderCategories(); filter(); list.scrollToPosition(0); }

    /**
     * Rebuilds the four items from scratch. Library counts as active in both Favourites and
     * Recent, and tapping it opens Favourites.
     */
    void renderNavigation() {
        nav.removeAllViews();
        String[] labels = {"Home", "Live", "Guide", "Library"};
        String[] names = {"home", "live-tv", "list", "library"};
        for (int index = 0; index < labels.length; index++) {
            String label = labels[index]; boolean active = section.equals(label) || (label.equals("Library") && (section.equals("Favourites") || section.equals("Recent")));
            LinearLayout item = tv ? Ui.row(this) : Ui.column(this); item.setGravity(tv ? Gravity.CENTER_VERTICAL : Gravity.CENTER);
            Ui.pad(item, tv ? 14 : 4, tv ? 8 : 4, tv ? 10 : 4, tv ? 8 : 4); item.setBackground(tv ? Ui.quiet(this, active) : null);
            item.setFocusable(true); item.setClickable(true);
            FrameLayout iconFrame = new FrameLayout(this); iconFrame.setBackground(active ? Ui.shape(this, Ui.ACCENT, 0, 18) : Ui.quiet(this, false));
            ImageView icon = new ImageView(this); icon.setImageDrawable(new Ui.Symbol(names[index], active ? Ui.INK : Ui.MUTED));
            iconFrame.addView(icon, new FrameLayout.LayoutParams(Ui.dp(this, 20), Ui.dp(this, 20), Gravity.CENTER));
            item.addView(iconFrame, Ui.lp(this, tv ? 32 : 54, 30)); TextView text = Ui.text(this, label, tv ? 13 : 11, active ? Ui.TEXT : Ui.MUTED, active);
            Ui.pad(text, tv ? 10 : 0, tv ? 0 : 5, 0, 0); item.addView(text); item.setContentDescription(label); item.setSelected(active);
            item.setOnClickListener(view -> navigate(label.equals("Library") ? "Favourites" : label));
            if (tv) { LinearLayout.LayoutParams layout = Ui.lp(this, -1, 54); layout.bottomMargin = Ui.dp(this, 8); nav.addView(item, layout); }
            else nav.addView(item, new LinearLayout.LayoutParams(0, -1, 1));
        }
    }

    /**
     * Category plus channel count of the chip row last built. showChannels() clears it so that a
     * freshly created row is filled.
     */
    String categorySignature = "";
    void renderCategories() {
        // A category that no loaded channel belongs to, for example after a refresh drops a group,
        // falls back to All before the signature is built.
        if (!category.equals("All") && channels.stream().noneMatch(channel -> channel.group.equals(category))) category = "All";
        String signature = category + "|" + channels.size();
        // The rebuild is skipped when the category and channel count are unchanged. A catalogue
        // whose groups change but whose size stays the same keeps its old chips.
        if (signature.equals(categorySignature) && categories.getChildCount() > 0) return;
        categorySignature = signature; categories.removeAllViews();
        TextView chooser = Ui.chip(this, "Categories  ▾", false);
        chooser.setContentDescription("Choose category: " + category); chooser.setOnClickListener(view -> showCategories());
        LinearLayout.LayoutParams layout = Ui.lp(this, -2, 40); layout.rightMargin = Ui.dp(this, 8); categories.addView(chooser, layout);
        // The LinkedHashSet keeps insertion order and drops repeats. All comes first, then the
        // selected category so that it is always visible, then the groups in the order given by
        // HomeScreen.priority; List.sort is stable, so groups with equal priority keep the order
        // they first appear in.
        LinkedHashSet<String> visibleCategories = new LinkedHashSet<>();
        visibleCategories.add("All");
        if (!category.equals("All")) visibleCategories.add(category);
        List<String> catalogue = new ArrayList<>();
        for (Channel channel : channels) if (!catalogue.contains(channel.group)) catalogue.add(channel.group);
        catalogue.sort(Comparator.comparingInt(HomeScreen::priority));
        visibleCategories.addAll(catalogue);
        int shown = 0;
        for (String label : visibleCategories) {
            // shown is tested before it is incremented, so at most seven chips follow the chooser.
            // For example, All, the selected category and five more groups.
            if (shown++ >= 7) break;
            TextView item = Ui.chip(this, label.equals("All") ? "All channels" : label, category.equals(label));
            item.setOnClickListener(view -> { category = label; renderCategories(); filter(); list.scrollToPosition(0); });
            LinearLayout.LayoutParams itemLayout = Ui.lp(this, -2, 40); itemLayout.rightMargin = Ui.dp(this, 8); categories.addView(item, itemLayout);
        }
    }

    /**
     * The picker is kept in a field so that onDestroy() can dismiss it if it is still open.
     */
    void showCategories() {
        categoryPicker = new CategoryPicker(this, channels, category, selected -> {
            category = selected; renderCategories(); filter(); list.scrollToPosition(0);
        });
        categoryPicker.show();
    }

    /**
     * Opens the Live section filtered to one group and clears any search. renderCategories() keeps
     * the group as the second chip.
     */
    @Override public void browse(String group) { section = "Live"; query = ""; category = group; search.setText(""); renderNavigation(); renderCategories(); filter(); list.scrollToPosition(0); }

    void filter() {
        if (adapter == null) return;
        // The favourites and recent lists are read once per call, so every channel is tested
        // against the same values.
        ArrayList<Channel> visible = new ArrayList<>(); Set<String> favourites = state.favorites(); List<String> recentIds = state.recent();
        for (Channel channel : channels) {
            boolean groupMatches = category.equals("All") || channel.group.equals(category);
            // Case-insensitive substring match on the channel name, using Locale.ROOT so that the
            // result does not depend on the device language.
            boolean searchMatches = query.isEmpty() || channel.name.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
            if (!groupMatches || !searchMatches) continue;
            if (section.equals("Favourites") && !favourites.contains(channel.id)) continue;
            if (section.equals("Recent") && !recentIds.contains(channel.id)) continue;
            visible.add(channel);
        }
        visible = new ArrayList<>(ChannelLibrary.distinct(visible));
        // Recent keeps the order of the stored recent list. The other sections apply the chosen
        // sort, and "Default" keeps the catalogue order.
        if (section.equals("Recent")) visible.sort(Comparator.comparingInt(channel -> recentIds.indexOf(channel.id)));
        if (!section.equals("Recent")) {
            if (state.sort().equals("A–Z")) visible.sort(Comparator.comparing(channel -> channel.name, String.CASE_INSENSITIVE_ORDER));
            else if (state.sort().equals("Z–A")) visible.sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(b.name, a.name));
        }
        // The home panel replaces the list only on Home with no search and no category. Any search
        // or chip on Home shows the plain list instead.
        boolean justForYou = section.equals("Home") && query.isEmpty() && category.equals("All");
        home.setVisibility(justForYou ? View.VISIBLE : View.GONE); list.setVisibility(justForYou ? View.GONE : View.VISIBLE);
        sortButton.setVisibility(justForYou ? View.GONE : View.VISIBLE);
        layoutButton.setVisibility(!justForYou && !section.equals("Guide") ? View.VISIBLE : View.GONE);
        layoutButton.setImageDrawable(new Ui.Symbol(state.listLayout() ? "grid" : "list", Ui.MUTED));
        if (justForYou) home.show(channels, guide);
        timeBar.setVisibility(section.equals("Guide") ? View.VISIBLE : View.GONE);
        focusPanel.setVisibility(tv && section.equals("Guide") ? View.VISIBLE : View.GONE);
        guideHeader.setVisibility(section.equals("Guide") ? View.VISIBLE : View.GONE);
        categoryScroll.setVisibility(!justForYou && !section.equals("Favourites") && !section.equals("Recent") ? View.VISIBLE : View.GONE);
        headingRow.setVisibility(justForYou ? View.GONE : View.VISIBLE);
        searchBox.setVisibility(justForYou ? View.GONE : View.VISIBLE);
        libraryTabs.setVisibility(section.equals("Favourites") || section.equals("Recent") ? View.VISIBLE : View.GONE);
        favouritesTab.setBackground(Ui.shape(this, section.equals("Favourites") ? Ui.ACCENT : Ui.SURFACE, 0, 22));
        favouritesTab.setTextColor(section.equals("Favourites") ? Ui.INK : Ui.TEXT);
        recentTab.setBackground(Ui.shape(this, section.equals("Recent") ? Ui.ACCENT : Ui.SURFACE, 0, 22));
        recentTab.setTextColor(section.equals("Recent") ? Ui.INK : Ui.TEXT);
        // Current time rounded down to the half hour, plus whole-hour steps. At 14:47 with an
        // offset of -1 it starts at 13:30 and ends at 16:30 on TV (three hours) or 15:30 on phones
        // (two hours).
        long start = System.currentTimeMillis() / 1_800_000L * 1_800_000L + guideOffset * 3_600_000L;
        adapter.guideStart = start; adapter.guideEnd = start + (tv ? 3 : 2) * 3_600_000L; guideHeader.window(start, adapter.guideEnd);
        // Both ends use the device locale with a 12-hour pattern, so the range always reads like
        // "1:30 PM — 3:30 PM".
        timeRange.setText(new SimpleDateFormat("h:mm a", Locale.getDefault()).format(new Date(start)) + " — " + new SimpleDateFormat("h:mm a", Locale.getDefault()).format(new Date(adapter.guideEnd)));
        // The span count is set before the list is submitted, so rows are laid out for the new
        // column count.
        grid.setSpanCount(columns()); adapter.submit(visible, guide, section.equals("Guide"));
        title.setText(section.equals("Recent") || section.equals("Favourites") ? "Your library" : section.equals("Home") ? "For you" : section.equals("Live") ? "Live TV" : section.equals("Guide") ? "TV Guide" : section);
        // The count uses the singular form only for exactly one channel. Guide shows the schedule
        // state: no guide yet, "ready", "outdated" or any other status. The other sections show
        // the category.
        subtitle.setText(visible.size() + (visible.size() == 1 ? " channel" : " channels") + " · " + (section.equals("Guide") ? (guide == null ? "Loading schedule" : guide.status.equals("ready") ? "On now and next" : guide.status.equals("outdated") ? "Schedule is out of date" : "Schedule unavailable") : (category.equals("All") ? "All categories" : category)));
        empty.setVisibility(visible.isEmpty() ? View.VISIBLE : View.GONE);
        // Home with no visible channels hides the home panel so that the empty message shows
        // through.
        if (justForYou && visible.isEmpty()) home.setVisibility(View.GONE);
        // On TV the Guide focus panel starts with the first visible channel until the adapter
        // reports a different one.
        if (tv && section.equals("Guide") && !visible.isEmpty()) preview(visible.get(0));
        // The loading text is shown only while a fetch runs and nothing is loaded yet; otherwise
        // the message depends on the section.
        empty.setText(loadingCatalog && channels.isEmpty() ? "Loading your channels…" : section.equals("Favourites") ? "Keep your favourites here\nTap the star on any channel." : section.equals("Recent") ? "Your recently watched channels\nwill appear here." : "No channels match your search.");
    }

    /**
     * A single fetch runs at a time, and the call returns at once after destroy. visibleLoad
     * decides whether the spinner shows. The reload button stays disabled until a reply is
     * handled.
     */
    void load(boolean visibleLoad) {
        if (loadingCatalog || destroyed) return; loadingCatalog = true; if (loading != null) loading.setVisibility(visibleLoad ? View.VISIBLE : View.GONE); if (reload != null) reload.setEnabled(false); int token = generation;
        io.execute(() -> {
            try {
                // Any failure here, from the request, a missing "channels" key or a malformed
                // entry, goes to the failure branch, and the old catalogue is left untouched.
                JSONArray array = api.get("/api/app/channels?view=guide").getJSONArray("channels"); ArrayList<Channel> loaded = new ArrayList<>();
                for (int index = 0; index < array.length(); index++) loaded.add(new Channel(array.getJSONObject(index)));
                // A failed guide request is swallowed, so channels still load, and the previous
                // guide stays in place because a null snapshot is never assigned.
                GuideData latestGuide = null; try { latestGuide = new GuideData(api.get("/api/app/guide?view=timeline")); } catch (Exception ignored) {}
                GuideData snapshot = latestGuide;
                runOnUiThread(() -> {
                    if (destroyed || generation != token) return;
                    // A successful catalogue proves the session, so signedIn is set here. This
                    // covers the initial load that runs before any sign-in form is shown.
                    loadingCatalog = false; signedIn = true; channels.clear(); channels.addAll(loaded); ChannelLibrary.update(channels); if (snapshot != null) guide = snapshot;
                    loading.setVisibility(View.GONE); reload.setEnabled(true); message.setVisibility(View.GONE); renderCategories(); filter(); schedule();
                });
            } catch (Exception failure) {
                runOnUiThread(() -> {
                    if (destroyed || generation != token) return;
                    loadingCatalog = false;
                    // A 401 swaps in the sign-in form and returns without rescheduling; signIn()
                    // has already cancelled the refresh.
                    if (failure instanceof AppApi.ApiError && ((AppApi.ApiError) failure).status == 401) { signIn(); return; }
                    // Other failures keep the last catalogue on screen, show the message and
                    // schedule the next refresh, so a transient error recovers within a minute.
                    loading.setVisibility(View.GONE); reload.setEnabled(true); message.setText("Could not refresh channels. Tap refresh to try again."); message.setVisibility(View.VISIBLE); filter(); schedule();
                });
            }
        });
    }

    /**
     * Any pending refresh is removed before a new one is posted, so repeated calls leave at most
     * one queued. Nothing is posted until a load has succeeded and while the activity is stopped.
     */
    void schedule() { handler.removeCallbacks(refresh); if (signedIn && started && !destroyed) handler.postDelayed(refresh, 60_000); }

    /**
     * Only on TV. focusName is null until the browser is built, so earlier calls do nothing.
     * Without a current programme, the channel's group is shown.
     */
    @Override public void preview(Channel channel) {
        if (tv && focusName != null) {
            focusName.setText(channel.name);
            GuideData.Entry entry = guide == null ? null : guide.entries.get(channel.id);
            focusProgram.setText(entry != null && entry.now != null ? entry.now.title + "  ·  " + GuideData.time(entry.now.start) + " – " + GuideData.time(entry.now.stop) : channel.group);
        }
    }

    /**
     * The sheet starts from the cached guide entry. A per-channel request replaces it, and if that
     * request fails the cached entry, possibly null, is shown instead.
     */
    @Override public void details(Channel channel) {
        int token = generation;
        io.execute(() -> {
            GuideData.Entry entry = guide == null ? null : guide.entries.get(channel.id);
            // The channel id is URL-encoded, so ids with reserved characters form a valid query
            // string.
            try { entry = new GuideData(api.get("/api/app/guide?channel=" + URLEncoder.encode(channel.id, "UTF-8"))).entries.get(channel.id); } catch (Exception ignored) {}
            GuideData.Entry shown = entry;
            // The sheet's play action goes through play(), so the preferred source is applied here
            // as well.
            runOnUiThread(() -> { if (!destroyed && generation == token) ProgramSheet.show(this, channel, shown, () -> play(channel)); });
        });
    }

    /**
     * Refiltering at once removes an unstarred channel from the Favourites view.
     */
    @Override public void favorite(Channel channel) { state.toggle(channel.id); filter(); }
    /**
     * Replaces the tapped channel with the stored preferred source for its identity when that
     * source is among ChannelLibrary.sources for the channel id. Otherwise the tapped channel
     * plays.
     */
    @Override public void play(Channel channel) {
        String preferredId = state.preferredSource(ChannelLibrary.identity(channel));
        for (Channel source : ChannelLibrary.sources(channel.id)) if (source.id.equals(preferredId)) { channel = source; break; }
        openSelectedChannel(channel);
    }

    void openSelectedChannel(Channel channel) {
        // Only one playback request runs at a time. The keyboard is hidden so that it does not
        // cover the status message.
        if (opening) return; opening = true; message.setText("Opening " + channel.name + "…"); message.setTextColor(Ui.MUTED); message.setVisibility(View.VISIBLE); int token = generation;
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(search.getWindowToken(), 0);
        io.execute(() -> {
            try {
                // The playback response is passed to the player as a JSON string, together with
                // the channel id.
                String profile = api.get("/api/app/playback?id=" + URLEncoder.encode(channel.id, "UTF-8")).toString();
                // opening is cleared before the generation check, so a stale reply still frees the
                // guard for later taps.
                runOnUiThread(() -> { opening = false; if (!destroyed && generation == token) { message.setVisibility(View.GONE); startActivity(new Intent(this, PlayerActivity.class).putExtra("profile", profile).putExtra("channelId", channel.id)); } });
            } catch (Exception failure) {
                runOnUiThread(() -> { opening = false; if (!destroyed && generation == token) { message.setText(failure instanceof AppApi.ApiError ? failure.getMessage() : "Unable to open this channel. Try again."); message.setTextColor(Ui.ERROR); message.setVisibility(View.VISIBLE); } });
            }
        });
    }

    /**
     * The rebuild bumps the generation, so the result of a fetch that is already running is
     * discarded, and showChannels() clears loadingCatalog so that load() can start afresh. The
     * sign-in form is kept as it is, with what the user typed.
     */
    @Override public void onConfigurationChanged(Configuration config) { super.onConfigurationChanged(config); tv = isTelevision(); if (signInShown) return; showChannels(); load(false); }
    /**
     * Marks the activity as started so that schedule() can post again, and tells the update notice
     * the app is in the foreground.
     */
    @Override protected void onStart() {
        super.onStart(); started = true; updates.onForeground();
        // The catalogue is reloaded on return only if it is empty and the sign-in form is not
        // showing. Otherwise the periodic refresh resumes.
        if (!loadingCatalog && !signInShown && channels.isEmpty()) load(true); schedule();
        // The stored list layout may have changed while this activity was stopped. The adapter is
        // rebound only in that case, but the list is always refiltered so that favourites and
        // recents are current.
        if (adapter != null) { boolean changedLayout = adapter.compact != state.listLayout(); adapter.compact = state.listLayout(); if (changedLayout) adapter.notifyDataSetChanged(); filter(); }
    }
    /**
     * Forwards focus changes to the update notice, which exists from onCreate onwards.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); if (updates != null) updates.onWindowFocusChanged(hasFocus); }
    /**
     * The update notice is told first, then the pending refresh is cancelled so that nothing
     * reloads in the background.
     */
    @Override protected void onStop() { if (updates != null) updates.onBackground(); super.onStop(); started = false; handler.removeCallbacks(refresh); }
    /**
     * The destroyed flag and the generation bump make every pending UI callback return early.
     * removeCallbacksAndMessages(null) clears the handler, and shutdownNow interrupts the running
     * task and drops queued ones.
     */
    @Override protected void onDestroy() { destroyed = true; if (updates != null) updates.close(); if (categoryPicker != null) categoryPicker.dismiss(); generation++; handler.removeCallbacksAndMessages(null); io.shutdownNow(); super.onDestroy(); }
}
