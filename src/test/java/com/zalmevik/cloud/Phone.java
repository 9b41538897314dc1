/*
 * Plays both the user and the phone for a Robolectric run of the whole app. step() turns a line
 * such as "click ok" or "type name Bob" into a view event, then settle() idles the main looper and
 * calls follow() until no activity starts or finishes. Activities are built by Robolectric
 * controllers and kept in stack, which open() and follow() maintain with the lifecycle calls a
 * phone makes, results included. Views are found by id name or text in the top activity and its
 * dialogs, and print() writes what is visible. The constructor installs NoExit, so close() must
 * follow to put the previous security manager back.
 */
package com.zalmevik.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.StandIns;

/**
 * Does the phone's part under Robolectric for RunApp and the screen tests: starts the stand-ins,
 * launches the manifest's launcher activity and follows the app (the activities it starts and
 * finishes, dialogs, menus, action modes, toasts, notifications) while it takes steps, one a line
 * (README lists them).
 */
public class Phone {

    /** An activity on the stack and the request code it was started with (-1: no result). */
    private static class Entry {
        ActivityController<? extends Activity> controller;
        int requestCode;
        /**
         * Set and cleared by the window callback proxy from watchActionModes. menu(), back() and
         * print() check it before turning to the activity.
         */
        ActionMode actionMode;
    }

    /**
     * The bottom activity comes first; the last entry is the top one, which steps act on.
     */
    private final List<Entry> stack = new ArrayList<>();
    private Application app;
    /**
     * How many toasts print() has already written, so each toast is printed only once.
     */
    private int toastsSeen;
    /**
     * Set by NoExit when the app calls System.exit. From then on, run() drops runtime errors
     * instead of throwing them.
     */
    private boolean exited;
    /** Intents the app sent to other apps, such as a browser. */
    public final List<Intent> otherApps = new ArrayList<>();

    /**
     * Kept from construction so that close() can restore it.
     */
    private final SecurityManager previous = System.getSecurityManager();

    /** Starts the stand-ins; System.exit from the app ends the run instead of the JVM until close(). */
    public Phone() {
        app = RuntimeEnvironment.getApplication();
        StandIns.start();
        // NoExit also lets every other permission through, because its checkPermission does
        // nothing.
        System.setSecurityManager(new NoExit());
    }

    public void close() {
        System.setSecurityManager(previous);
    }

    /** Launches the manifest's launcher activity, as the home screen does. */
    public void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // found.get(0) throws if the manifest has no launcher activity; if there are several, the
        // first match is used.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        launcher.setClassName(app, found.get(0).activityInfo.name);
        open(launcher, -1);
        settle();
    }

    /** Runs steps in turn, each with what the app does after it; a failing step throws, an exit does not. */
    public void run(String... steps) throws Exception {
        // Each step is followed by settle(). Only runtime errors are caught, and after an exit
        // they are dropped so the remaining steps still run on whatever state is left. Checked
        // exceptions always propagate.
        for (String step : steps) {
            try {
                step(step);
                settle();
            } catch (RuntimeException ex) {
                if (!exited) {
                    throw ex;
                }
            }
        }
    }

    /** Runs one step as RunApp does: prints it, runs it, reports a failure and prints the screen. */
    public void show(String step, Action action) {
        System.out.println("== " + step);
        try {
            action.run();
            settle();
        } catch (Throwable t) {
            // Frames come from the innermost cause, where the code actually threw. Only frames of
            // classes in com. packages are printed, which leaves out platform and test-library
            // frames.
            Throwable cause = t;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            // An exit ends the run as expected, so it is reported without an error and without
            // printing the screen.
            if (exited()) {
                System.out.println("  (app called System.exit: the process ends)");
                return;
            }
            System.out.println("  ERROR in '" + step + "': " + t);
            for (StackTraceElement e : cause.getStackTrace()) {
                if (e.getClassName().startsWith("com.")) {
                    System.out.println("    at " + e);
                }
            }
        }
        print();
    }

    /** Whether the app called System.exit. */
    public boolean exited() {
        return exited;
    }

    public Activity top() {
        // Returns null when no activity is open, unlike topEntry, which throws.
        return stack.isEmpty() ? null : topEntry().controller.get();
    }

    public Dialog dialog() {
        return topDialog();
    }

    /** The texts of the toasts shown so far. */
    public List<String> toasts() {
        List<String> texts = new ArrayList<>();
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (int n = 0; n < toasts.size(); n++) {
            texts.add(toastText(toasts, n));
        }
        return texts;
    }

    /** Turns System.exit into an exception, so that the app closing ends the run, not the JVM. */
    private class NoExit extends SecurityManager {
        @Override
        public void checkPermission(java.security.Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            // The flag is set before the throw so that a caller who only sees a wrapped exception
            // can still tell an exit from a failure.
            exited = true;
            throw new SecurityException("app exit " + status);
        }
    }

    public interface Action {
        void run() throws Exception;
    }

    // ---- steps ----------------------------------------------------------------------------

    private void step(String line) throws Exception {
        // The line splits at the first run of spaces: "type name Bob Smith" gives the verb type
        // and the rest "name Bob Smith". type then splits the rest once more, so the typed text
        // may contain spaces.
        String[] words = line.split("\\s+", 2);
        String verb = words[0];
        String rest = words.length > 1 ? words[1] : "";
        switch (verb) {
            case "click":
                click(find(rest), false);
                break;
            case "longclick":
                click(find(rest), true);
                break;
            case "type": {
                String[] parts = rest.split("\\s+", 2);
                TextView view = (TextView) find(parts[0]);
                // Focuses the view first, as tapping the field would, and then replaces its text.
                view.requestFocus();
                view.setText(parts.length > 1 ? parts[1] : "");
                break;
            }
            case "swipe": {
                String[] parts = rest.split("\\s+");
                // The direction defaults to left when only the view is given.
                swipe(find(parts[0]), parts.length > 1 ? parts[1] : "left");
                break;
            }
            case "menu":
                menu(rest);
                break;
            case "back":
                back();
                break;
            case "dialog":
                dialogButton(rest);
                break;
            case "wait":
                waitFor(Long.parseLong(rest));
                break;
            case "start":
                start(rest);
                break;
            case "share":
                share(rest.split("\\s+"));
                break;
            case "shot":
                shot(rest);
                break;
            case "insert":
                insert(rest);
                break;
            case "file": {
                String[] parts = rest.split("\\s+", 2);
                File file = phoneFile(parts[0]);
                file.getParentFile().mkdirs();
                // Creates the parent folders first; with no text given, the file is written empty.
                Files.write(file.toPath(), (parts.length > 1 ? parts[1] : "").getBytes(StandardCharsets.UTF_8));
                System.out.println("  wrote " + file);
                break;
            }
            default:
                // An unknown verb fails the step instead of being skipped.
                throw new IllegalArgumentException("unknown step " + verb);
        }
    }

    private View find(String key) {
        List<View> roots = roots();
        // getIdentifier gives 0 when no id has that name, and then only text matching is tried.
        int id = app.getResources().getIdentifier(key, "id", app.getPackageName());
        // Roots are searched from the last one, so the newest dialog wins over older dialogs and
        // over the activity below them.
        for (int n = roots.size() - 1; n >= 0; n--) {
            View view = id != 0 ? roots.get(n).findViewById(id) : null;
            // A view found by id but not on screen falls back to text matching, so a visible view
            // with that label is taken instead.
            if (view == null || !onScreen(view)) {
                view = byText(roots.get(n), key);
            }
            if (view != null) {
                return view;
            }
        }
        throw new IllegalArgumentException("no view '" + key + "' on screen");
    }

    private static boolean onScreen(View view) {
        // isShown needs the view and all its ancestors to be visible and attached. The visible
        // rect rules out views that are clipped away or have no size.
        return view.isShown() && view.getGlobalVisibleRect(new android.graphics.Rect());
    }

    /**
     * Searches depth-first in child order for an exact match of a TextView's whole text or of a
     * content description. A subtree that is not on screen is skipped entirely.
     */
    private static View byText(View view, String text) {
        if (!onScreen(view)) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
                || text.equals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int n = 0; n < group.getChildCount(); n++) {
                View found = byText(group.getChildAt(n), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void click(View view, boolean longClick) throws Exception {
        // Walks up from the found view. Inside an AdapterView row, the row is clicked as a list
        // item; otherwise the nearest clickable ancestor takes the click, just as a tap on a label
        // inside a button reaches the button.
        for (View v = view; v != null; ) {
            ViewParent parent = v.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                // v's parent is the list here, so v is a direct child of it, which is what
                // getPositionForView works on.
                int position = list.getPositionForView(v);
                long itemId = list.getItemIdAtPosition(position);
                if (!longClick) {
                    list.performItemClick(v, position, itemId);
                } else if (!longPress(list, v, position, itemId)) {
                    throw new IllegalStateException("the list takes no long click");
                }
                return;
            }
            if (longClick ? v.isLongClickable() : v.isClickable()) {
                if (longClick) {
                    v.performLongClick();
                } else {
                    v.performClick();
                }
                return;
            }
            v = parent instanceof View ? (View) parent : null;
        }
        // Nothing on the way up took the event, so the view itself gets it and its own handlers
        // decide what happens.
        if (longClick) {
            view.performLongClick();
        } else {
            view.performClick();
        }
    }

    private static boolean longPress(AdapterView<?> list, View child, int position, long id) throws Exception {
        if (list instanceof AbsListView) {
            // performLongPress is found by name and filled to whatever parameter count it has. The
            // first three arguments are child, position and id, and any further ones get
            // Float.NaN.
            for (Method m : AbsListView.class.getDeclaredMethods()) {
                if (m.getName().equals("performLongPress")) {
                    Object[] args = new Object[m.getParameterCount()];
                    args[0] = child;
                    args[1] = position;
                    args[2] = id;
                    for (int n = 3; n < args.length; n++) {
                        args[n] = Float.NaN;
                    }
                    m.setAccessible(true);
                    // The boolean tells whether the long press was handled; false makes click()
                    // fail the step.
                    return (Boolean) m.invoke(list, args);
                }
            }
        }
        // Other AdapterViews get their long-click listener called directly; with no listener set,
        // the press counts as not handled.
        AdapterView.OnItemLongClickListener listener = list.getOnItemLongClickListener();
        return listener != null && listener.onItemLongClick(list, child, position, id);
    }

    /** Drags a finger across the middle of the view: "left" moves the content to the left. */
    private void swipe(View view, String direction) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Starts at the view's centre in window coordinates, which is the space the root view
        // dispatches in.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        // Any direction other than left, right, up or down gives no movement, so the gesture
        // becomes a press and release in place.
        float dx = direction.equals("left") ? -1 : direction.equals("right") ? 1 : 0;
        float dy = direction.equals("up") ? -1 : direction.equals("down") ? 1 : 0;
        long start = android.os.SystemClock.uptimeMillis();
        View root = view.getRootView();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(start, start, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, 10 ms apart, each shift by 6% of the view's size. For a view 400 wide swiped
        // left from x 200, they end at x -40, and the UP at 110 ms lands at that same 60% point.
        for (int n = 1; n <= 10; n++) {
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(start, start + n * 10, android.view.MotionEvent.ACTION_MOVE,
                    x + dx * n * view.getWidth() * 0.06f, y + dy * n * view.getHeight() * 0.06f, 0));
        }
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(start, start + 110, android.view.MotionEvent.ACTION_UP,
                x + dx * view.getWidth() * 0.6f, y + dy * view.getHeight() * 0.6f, 0));
        // One second of looper time lets any scroll or page animation that the gesture started run
        // to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void menu(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // A showing popup menu comes first, then an action mode, then the activity's options menu.
        if (popup != null && shadowOf(popup).isShowing()) {
            MenuItem item = item(popup.getMenu(), title);
            // The popup is dismissed first, as choosing an item on a phone closes it, and then the
            // item's action runs on its menu.
            popup.dismiss();
            popup.getMenu().performIdentifierAction(item.getItemId(), 0);
            return;
        }
        Entry top = topEntry();
        if (top.actionMode != null) {
            top.actionMode.getMenu().performIdentifierAction(item(top.actionMode.getMenu(), title).getItemId(), 0);
            return;
        }
        Activity activity = top.controller.get();
        // The options menu is built anew each time, so items the activity shows or hides while
        // preparing it match its current state.
        Menu menu = optionsMenu(activity);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item(menu, title));
    }

    private static Menu optionsMenu(Activity activity) {
        RoboMenu menu = new RoboMenu(activity);
        // onPreparePanel runs only when onCreatePanelMenu returned true, but the menu is returned
        // either way.
        if (activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu)) {
            activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        }
        return menu;
    }

    private static MenuItem item(Menu menu, String title) {
        for (int n = 0; n < menu.size(); n++) {
            // Takes the first item whose title matches exactly, whether it is visible or not.
            if (title.equals(String.valueOf(menu.getItem(n).getTitle()))) {
                return menu.getItem(n);
            }
        }
        throw new IllegalArgumentException("no menu item '" + title + "'");
    }

    private void back() {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Dialog dialog = topDialog();
        Entry top = topEntry();
        // Back closes the innermost thing first: the popup, then a dialog, then an action mode,
        // and only then the activity.
        if (popup != null && shadowOf(popup).isShowing()) {
            popup.dismiss();
        } else if (dialog != null) {
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (top.actionMode != null) {
            top.actionMode.finish();
        } else {
            Activity activity = top.controller.get();
            // The UP is sent only when the DOWN was handled and did not already finish the
            // activity. Activity's default back handling acts on the UP, so without it a plain
            // back would do nothing.
            if (activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                    && !activity.isFinishing()) {
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
        }
    }

    private void dialogButton(String text) {
        Dialog dialog = topDialog();
        if (dialog == null) {
            throw new IllegalStateException("no dialog");
        }
        // AlertDialog buttons are tried first by their shown text. Other dialogs, or a label that
        // is not on one of those buttons, fall back to a text search in the dialog's window.
        if (dialog instanceof AlertDialog) {
            for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE,
                    AlertDialog.BUTTON_NEUTRAL }) {
                TextView button = ((AlertDialog) dialog).getButton(which);
                if (button != null && button.isShown() && text.equals(button.getText().toString())) {
                    button.performClick();
                    return;
                }
            }
        }
        View view = byText(dialog.getWindow().getDecorView(), text);
        if (view == null) {
            throw new IllegalArgumentException("no button '" + text + "' in the dialog");
        }
        try {
            click(view, false);
        } catch (Exception ex) {
            // click declares a checked exception, which is wrapped here so that this step stays
            // unchecked.
            throw new IllegalStateException(ex);
        }
    }

    private void waitFor(long millis) throws InterruptedException {
        // Time moves in 20 ms slices: "wait 50" idles the looper for 20, 20 and 10 ms. Before each
        // slice it sleeps 5 ms of real time so that background threads can progress, and after
        // each slice it follows activity changes.
        for (long done = 0; done < millis; done += 20) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(20, millis - done)));
            follow();
        }
    }

    private void start(String spec) {
        String[] parts = spec.split("\\s+");
        // A leading dot names a class in the app's package, so ".Main" becomes the package name
        // followed by ".Main".
        String name = parts[0].startsWith(".") ? app.getPackageName() + parts[0] : parts[0];
        Intent intent = new Intent().setClassName(app, name);
        for (String extra : Arrays.copyOfRange(parts, 1, parts.length)) {
            String key = extra.substring(0, extra.indexOf('='));
            String value = extra.substring(extra.indexOf('=') + 1);
            // Up to nine digits with an optional minus always fits in an int, so such values
            // become int extras. true and false become booleans, and anything else becomes a
            // string; a pair without = throws.
            if (value.matches("-?\\d{1,9}")) {
                intent.putExtra(key, Integer.parseInt(value));
            } else if (value.equals("true") || value.equals("false")) {
                intent.putExtra(key, Boolean.parseBoolean(value));
            } else {
                intent.putExtra(key, value);
            }
        }
        // Request code -1 means no result is expected.
        open(intent, -1);
    }

    private void share(String[] paths) {
        ArrayList<Uri> uris = new ArrayList<>();
        String type = null;
        for (String path : paths) {
            File file = phoneFile(path);
            uris.add(Uri.fromFile(file));
            String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
            String mime = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
            type = type == null || type.equals(mime) ? mime : "*/*";
        }
        // More than one file goes out as SEND_MULTIPLE with a list of URIs, and a single file goes
        // out as SEND with one URI.
        Intent intent = new Intent(uris.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        intent.setType(type == null ? "*/*" : type);
        if (uris.size() > 1) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else {
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }
        open(intent, -1);
    }

    private void insert(String spec) {
        String[] parts = spec.split("\\s+");
        ContentValues values = new ContentValues();
        for (String pair : Arrays.copyOfRange(parts, 1, parts.length)) {
            // An underscore stands for a space, and a backslash before an underscore keeps the
            // underscore. "my_file" becomes "my file", while "a\_b" becomes "a\ b" after the first
            // replace and "a_b" after the second.
            String value = pair.substring(pair.indexOf('=') + 1).replace('_', ' ').replace("\\ ", "_");
            // Values starting with /sdcard/ are turned into real paths under external storage, so
            // the app sees the files that file steps wrote.
            values.put(pair.substring(0, pair.indexOf('=')), value.startsWith("/sdcard/") ? phoneFile(value).getPath() : value);
        }
        // The first word is the content URI. The URI of the inserted row, or null, is printed.
        System.out.println("  inserted " + app.getContentResolver().insert(Uri.parse(parts[0]), values));
    }

    /** A path on the phone: /sdcard/... and relative paths are on the external storage. */
    private static File phoneFile(String path) {
        File external = Environment.getExternalStorageDirectory();
        if (path.startsWith("/sdcard/") || path.startsWith("/mnt/sdcard/")) {
            // The + 7 skips "sdcard/", so both "/mnt/sdcard/a/b.txt" and "/sdcard/a/b.txt" map to
            // a/b.txt under the external storage directory.
            return new File(external, path.substring(path.indexOf("sdcard/") + 7));
        }
        // Other absolute paths are used as they are; relative ones are taken under external
        // storage.
        return path.startsWith("/") ? new File(path) : new File(external, path);
    }

    private void shot(String name) throws Exception {
        // The folder comes from the system property app.shots and defaults to target/shots
        // relative to the working directory.
        String dir = System.getProperty("app.shots", "target/shots");
        View decor = topEntry().controller.get().getWindow().getDecorView();
        // The bitmap is at least 1 by 1, because a bitmap cannot have zero size and the decor may
        // not have been laid out yet.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog dialog : dialogs()) {
            View view = dialog.getWindow().getDecorView();
            // Each showing dialog dims everything drawn so far with translucent black and is then
            // drawn centred on top, so later dialogs lie over earlier ones.
            canvas.drawColor(Color.argb(96, 0, 0, 0));
            canvas.save();
            canvas.translate((bitmap.getWidth() - view.getWidth()) / 2f, (bitmap.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
        File file = new File(dir, name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  shot " + file.getAbsolutePath());
    }

    // ---- following the app ----------------------------------------------------------------

    private Entry topEntry() {
        if (stack.isEmpty()) {
            throw new IllegalStateException("no activity is open");
        }
        return stack.get(stack.size() - 1);
    }

    private void settle() {
        // Runs at most 50 rounds, so activities that keep starting one another cannot loop
        // forever. It stops early at the first round with no change.
        for (int n = 0; n < 50; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!follow()) {
                return;
            }
        }
    }

    /** Opens started activities and closes finished ones; tells whether anything changed. */
    private boolean follow() {
        boolean changed = false;
        // Started activities are opened first, in start order, so a new activity is already on the
        // stack before finished ones below it are removed.
        for (ShadowActivity.IntentForResult started : takeStarted()) {
            open(started.intent, started.requestCode);
            changed = true;
        }
        // Scanning from the top down means that removing the top makes the next entry the top, so
        // a chain of finishing activities is unwound one after another.
        for (int n = stack.size() - 1; n >= 0; n--) {
            Entry entry = stack.get(n);
            if (!entry.controller.get().isFinishing()) {
                continue;
            }
            boolean wasTop = n == stack.size() - 1;
            stack.remove(n);
            Activity done = entry.controller.get();
            // Only the top entry gets the phone's order of calls: pause it, give its result to the
            // activity below, bring that one back through restart, start and resume, then stop the
            // finished one. Lower activities that finish are only destroyed.
            if (wasTop) {
                entry.controller.pause();
                if (!stack.isEmpty()) {
                    Entry under = topEntry();
                    // A request code of -1 marks a plain start, for which onActivityResult is not
                    // called.
                    if (entry.requestCode >= 0) {
                        shadowOf(under.controller.get()).callOnActivityResult(entry.requestCode,
                                shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                    }
                    under.controller.restart().start().resume();
                }
                entry.controller.stop();
            }
            entry.controller.destroy();
            changed = true;
        }
        return changed;
    }

    /** The activities started since the last call, in the order they were started. */
    @SuppressWarnings("unchecked")
    private static List<ShadowActivity.IntentForResult> takeStarted() {
        try {
            Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
            // The shadow's private lists are read by reflection. Copying and then clearing both
            // lists hands each start over exactly once, so the next call sees only new ones.
            Field forResults = ShadowInstrumentation.class.getDeclaredField("startedActivitiesForResults");
            Field plain = ShadowInstrumentation.class.getDeclaredField("startedActivities");
            forResults.setAccessible(true);
            plain.setAccessible(true);
            List<ShadowActivity.IntentForResult> list = (List<ShadowActivity.IntentForResult>) forResults.get(instrumentation);
            List<ShadowActivity.IntentForResult> started = new ArrayList<>(list);
            list.clear();
            ((List<?>) plain.get(instrumentation)).clear();
            return started;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private void open(Intent intent, int requestCode) {
        // An implicit intent is resolved to the first matching activity. If nothing matches, it is
        // treated as leaving the app and recorded in otherApps instead of failing.
        if (intent.getComponent() == null) {
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
            if (found.isEmpty()) {
                System.out.println("  (intent to another app: " + intent + ")");
                otherApps.add(intent);
                return;
            }
            intent.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        }
        // A resolved activity from another package is recorded the same way, because only the
        // app's own classes can be built here.
        if (!intent.getComponent().getPackageName().equals(app.getPackageName())) {
            System.out.println("  (intent to another app: " + intent + ")");
            otherApps.add(intent);
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException("no activity class " + intent.getComponent().getClassName());
        }
        // With CLEAR_TOP, the first entry of the same class and everything above it are torn down,
        // the match included, and a new instance is built. With stack A B C, a CLEAR_TOP start of
        // A leaves only the new A.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int n = 0; n < stack.size(); n++) {
                if (stack.get(n).controller.get().getClass() == cls) {
                    while (stack.size() > n) {
                        Entry entry = stack.remove(stack.size() - 1);
                        entry.controller.pause().stop().destroy();
                    }
                    break;
                }
            }
        }
        if (!stack.isEmpty()) {
            // The current top is paused before the new activity is created, and stopped only after
            // the new one is visible.
            topEntry().controller.pause();
        }
        Entry entry = new Entry();
        entry.requestCode = requestCode;
        entry.controller = Robolectric.buildActivity(cls, intent);
        // Watching begins before create() so that an action mode started in onCreate is already
        // recorded.
        watchActionModes(entry);
        Entry below = stack.isEmpty() ? null : topEntry();
        stack.add(entry);
        // as on a phone, an activity that finishes in onCreate is neither started nor resumed
        entry.controller.create();
        if (!entry.controller.get().isFinishing()) {
            entry.controller.start().postCreate(null).resume().visible();
        }
        if (below != null) {
            below.controller.stop();
        }
    }

    private static void watchActionModes(final Entry entry) {
        final Activity activity = entry.controller.get();
        final Window window = activity.getWindow();
        // The activity's own callback is kept and every call is forwarded to it, so the app
        // behaves as it would without the proxy.
        final Window.Callback callback = window.getCallback();
        window.setCallback((Window.Callback) Proxy.newProxyInstance(RunApp.class.getClassLoader(),
                new Class<?>[] { Window.Callback.class }, (proxy, method, args) -> {
                    // Only the start and finish of an action mode are noted, on the entry that
                    // owns this window.
                    if (method.getName().equals("onActionModeStarted")) {
                        entry.actionMode = (ActionMode) args[0];
                    } else if (method.getName().equals("onActionModeFinished")) {
                        entry.actionMode = null;
                    }
                    try {
                        return method.invoke(callback, args);
                    } catch (java.lang.reflect.InvocationTargetException ex) {
                        // The target's own exception is rethrown unwrapped, so an app error thrown
                        // inside a callback reaches the step as itself.
                        throw ex.getCause();
                    }
                }));
    }

    // ---- printing -------------------------------------------------------------------------

    private List<Dialog> dialogs() {
        List<Dialog> showing = new ArrayList<>();
        // getShownDialogs also keeps dialogs that were later dismissed, so only those still
        // showing are counted. The last one in the list is taken as the top.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                showing.add(dialog);
            }
        }
        return showing;
    }

    private Dialog topDialog() {
        List<Dialog> showing = dialogs();
        return showing.isEmpty() ? null : showing.get(showing.size() - 1);
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        // The activity's decor comes first, then the dialogs in the order they were shown; find()
        // searches this list from the end.
        roots.add(topEntry().controller.get().getWindow().getDecorView());
        for (Dialog dialog : dialogs()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        return roots;
    }

    public void print() {
        if (stack.isEmpty()) {
            System.out.println("  (no activity open)");
        } else {
            Entry top = topEntry();
            Activity activity = top.controller.get();
            System.out.println("  activity: " + activity.getClass().getName()
                    + (activity.getTitle() != null ? "  \"" + activity.getTitle() + "\"" : ""));
            printViews(activity.getWindow().getDecorView(), "    ");
            try {
                Menu menu = optionsMenu(activity);
                StringBuilder items = new StringBuilder();
                for (int n = 0; n < menu.size(); n++) {
                    if (menu.getItem(n).isVisible()) {
                        items.append(" | ").append(menu.getItem(n).getTitle());
                    }
                }
                if (items.length() > 0) {
                    // items starts with " | ", and substring(2) drops the leading " |", so items a
                    // and b print as "menu: a | b".
                    System.out.println("  menu:" + items.substring(2));
                }
            } catch (RuntimeException ex) {
                // An error while building the menu is printed in place of the menu instead of
                // ending the printout.
                System.out.println("  menu: (" + ex + ")");
            }
            if (top.actionMode != null) {
                System.out.println("  action mode: " + top.actionMode.getTitle() + " " + titles(top.actionMode.getMenu()));
            }
        }
        for (Dialog dialog : dialogs()) {
            System.out.println("  dialog:");
            printViews(dialog.getWindow().getDecorView(), "    ");
        }
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        if (popup != null && shadowOf(popup).isShowing()) {
            System.out.println("  popup menu: " + titles(popup.getMenu()));
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        // Only toasts from toastsSeen onward are printed, and then the counter moves past them.
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            System.out.println("  toast: " + toastText(toasts, toastsSeen));
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are not tracked, so every one still posted is printed again after each
        // step.
        for (Notification note : shadowOf(nm).getAllNotifications()) {
            System.out.println("  notification: " + note.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + note.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + (note.tickerText != null ? " / " + note.tickerText : ""));
        }
    }

    private static String toastText(List<Toast> toasts, int n) {
        Toast toast = toasts.get(n);
        // A toast with its own view gives the text of its TextViews. Otherwise Robolectric keeps
        // only the latest toast's text, so older toasts of that kind show "?".
        return toast.getView() != null ? texts(toast.getView())
                : n == toasts.size() - 1 ? ShadowToast.getTextOfLatestToast() : "?";
    }

    private static String titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int n = 0; n < menu.size(); n++) {
            if (menu.getItem(n).isVisible()) {
                titles.add(String.valueOf(menu.getItem(n).getTitle()));
            }
        }
        return String.join(" | ", titles);
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int n = 0; n < ((ViewGroup) view).getChildCount(); n++) {
                // Children are joined with single spaces and the result is trimmed, so a row with
                // labels a and b gives "a b".
                out.append(texts(((ViewGroup) view).getChildAt(n))).append(' ');
            }
        }
        return out.toString().trim();
    }

    private void printViews(View view, String indent) {
        if (!onScreen(view)) {
            return;
        }
        String id = "";
        // Only ids with a nonzero package byte in the top eight bits are looked up. Ids from
        // View.generateViewId stay below that range and have no name.
        if (view.getId() > 0 && (view.getId() & 0xff000000) != 0) {
            try {
                // Ids from other packages, such as the platform's own android ids, are left out,
                // so only the app's own names show.
                if (app.getPackageName().equals(app.getResources().getResourcePackageName(view.getId()))) {
                    id = "#" + app.getResources().getResourceEntryName(view.getId());
                }
            } catch (RuntimeException ex) {
                id = "";
            }
        }
        String text = null;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            text = tv.getText().length() > 0 ? "\"" + tv.getText() + "\""
                    : tv.getHint() != null ? "(hint \"" + tv.getHint() + "\")" : null;
            if (view instanceof CompoundButton) {
                // Check boxes and switches get [x] or [ ] in front of their text.
                text = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + (text == null ? "" : text);
            }
        } else if (view.getContentDescription() != null) {
            text = "(" + view.getContentDescription() + ")";
        }
        // Views with neither a name nor text are not printed, but their children still are. All
        // lines share the same indent, so the printout is a flat list.
        if (!id.isEmpty() || text != null) {
            System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " " + id)
                    + (text == null ? "" : " " + text));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int n = 0; n < group.getChildCount(); n++) {
                printViews(group.getChildAt(n), indent);
            }
        }
    }
}
