/*
 * Drives the app interactively under Robolectric by running itself as a JUnit test: main hands the
 * optional class name to run through a system property, and run opens the first activity, then
 * reads one command per line from standard input. After each command, settle runs the main looper
 * and mirrors the activities Robolectric records as started or finishing into its own stack, and
 * print writes the top activity's windows as an indented view tree. stack and requests are
 * parallel lists, so an index in one always names the same activity in the other. The view lookups
 * in find, tap and pick search only the windows that roots returns, topmost last.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app's launcher activity (or the activity class given in -Dlauncher) under
 * Robolectric, follows the activities it starts and takes commands on standard input:
 * tap X | long X | type ID TEXT | pick X | back | wait MS | png FILE | print | start CLASS | quit
 * (X is a view's id name, its text or hint, X#n the n-th of them, or for pick a list position).
 * It prints the screen after each.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = LauncherSurface.class)
public class Launcher {
	/**
	 * Controllers of the open activities, oldest first; the last one is the top that commands act
	 * on. Every add or remove here is matched by one on requests at the same index.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/**
	 * The request code each activity in stack was started with, or -1 when it was not started for
	 * a result; on finishing, only a value of 0 or more makes settle hand its result to the
	 * activity below.
	 */
	private final List<Integer> requests = new ArrayList<>();
	/**
	 * The last intent that named no component, such as a chooser; it is never started, only kept
	 * so the result command can answer it.
	 */
	private Intent outside;
	/**
	 * ShadowToast's count at the last report; settle prints the latest toast text whenever the
	 * count moves, so the same text shown twice is reported twice.
	 */
	private int toasts;
	/**
	 * The most recently set-up activity; its shadow is only used to poll the started-activities
	 * queue, so it is left as it is even after that activity finishes.
	 */
	private Activity seen;

	/**
	 * The first argument, when given, becomes the launcher property that run reads; the exit code
	 * is 0 only when the test passed, and failure traces go to standard output.
	 */
	public static void main(String[] args) {
		if (args.length > 0) System.setProperty("launcher", args[0]);
		org.junit.runner.Result result = JUnitCore.runClasses(Launcher.class);
		for (org.junit.runner.notification.Failure f : result.getFailures()) System.out.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		// An empty property falls back to the app's own launch intent from the package manager;
		// otherwise an explicit intent for that class in the app's package.
		String name = System.getProperty("launcher", "");
		Intent intent;
		if (name.isEmpty()) {
			Context app = org.robolectric.RuntimeEnvironment.getApplication();
			intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		} else {
			intent = new Intent().setClassName("com.fk189.fkshow", name);
		}
		// -1 marks the first activity as not started for a result, so its finishing delivers
		// nothing.
		open(intent, -1);
		settle();
		print();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		// Reads until end of input or quit; an exception from one command is reported by failed
		// and the loop goes on.
		while ((line = in.readLine()) != null) {
			line = line.trim();
			// Blank and #-prefixed lines are skipped without echo, settle or print.
			if (line.isEmpty() || line.startsWith("#")) continue;
			System.out.println("> " + line);
			if (line.equals("quit")) break;
			try {
				command(line);
			} catch (Exception e) {
				failed(e);
			}
			// Settling and printing also follow a failed command, so the screen it left behind is
			// shown.
			settle();
			print();
		}
	}

	private void command(String line) throws Exception {
		// Splits at the first space only, so arguments keep their own spaces: "type name Ann Lee"
		// gives w = ["type", "name Ann Lee"], then p = ["name", "Ann Lee"].
		String[] w = line.split(" ", 2);
		String arg = w.length > 1 ? w[1] : "";
		switch (w[0]) {
		case "tap": tap(find(arg), false); break;
		case "long": tap(find(arg), true); break;
		case "type": {
			// A missing text sets the field empty; the cast throws ClassCastException when the id
			// names a view that is not an EditText.
			String[] p = arg.split(" ", 2);
			((EditText) find(p[0])).setText(p.length > 1 ? p[1] : "");
			break;
		}
		case "pick": pick(arg); break;
		case "back": {
			// The last root is the topmost shown window, so an open dialog or popup gets back
			// before the activity; a down and an up event together make one key press.
			View root = roots().get(roots().size() - 1);
			root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			break;
		}
		// Advances the looper clock in 100 ms steps: "wait 250" runs steps at 0, 100 and 200, so
		// 300 ms pass.
		case "wait": pass(Long.parseLong(arg)); break;
		case "png": png(arg); break;
		case "print": break;
		case "start": {
			String[] p = arg.split(" ");
			Intent i = new Intent().setClassName("com.fk189.fkshow", p[0]);
			java.util.HashMap<String, Object> map = new java.util.HashMap<>();
			// Each word after the class must be key=value, split at its first '=' and stored as a
			// String; "a=b=c" gives key "a" and value "b=c".
			for (int k = 1; k < p.length; k++) map.put(p[k].substring(0, p[k].indexOf('=')), p[k].substring(p[k].indexOf('=') + 1));
			// The map extra is only added when at least one pair was given.
			if (p.length > 1) i.putExtra("map", map);
			open(i, -1);
			break;
		}
		case "touch": {
			// touch ID X Y [N]: N taps (2: a double tap) at X,Y dp inside the view
			String[] p = arg.split(" ");
			View v = find(p[0]);
			// Coordinates are in dp and scaled to pixels relative to the view itself, since events
			// go straight to it: density 2 and "touch grid 10 20" gives 20,40.
			float d = v.getResources().getDisplayMetrics().density;
			long t = SystemClock.uptimeMillis();
			// Each tap is a down at t and an up at t + 50; the next tap starts 100 ms later, so a
			// count of 2 makes two taps 100 ms apart.
			for (int i = 0; i < (p.length > 3 ? Integer.parseInt(p[3]) : 1); i++, t += 100) {
				v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, Float.parseFloat(p[1]) * d, Float.parseFloat(p[2]) * d, 0));
				v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, Float.parseFloat(p[1]) * d, Float.parseFloat(p[2]) * d, 0));
			}
			break;
		}
		// answers the last outside intent (a file picker, a save dialog) with this file
		case "result": shadowOf(top()).receiveResult(outside, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(arg)))); break;
		// Any unknown word prints the usage line and changes nothing.
		default: System.out.println("! commands: tap X | long X | type ID TEXT | pick X | back | wait MS | png FILE | print | start CLASS | touch ID X Y [N] | result FILE | quit");
		}
	}

	/** Prints the exception and the app's frames it passed through; the full trace goes to stderr. */
	private static void failed(Throwable e) {
		System.out.println("! " + e);
		for (StackTraceElement f : e.getStackTrace()) {
			// Keeps only frames outside the listed platform and library packages: com.android.Foo
			// is dropped, app.Foo is printed.
			if (!f.getClassName().matches("(android|androidx|java|jdk|org|sun|com\\.android)\\..*")) System.out.println("!   at " + f);
		}
		e.printStackTrace();
	}

	private Activity top() {
		// Throws when stack is empty; print checks for that case before calling it.
		return stack.get(stack.size() - 1).get();
	}

	private void open(Intent intent, int requestCode) throws Exception {
		// An intent with no component is not started but recorded in outside and printed, with its
		// wrapped EXTRA_INTENT and that intent's EXTRA_STREAM when present.
		if (intent.getComponent() == null) {
			Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			System.out.println("(outside intent " + intent + (inner != null ? " of " + inner + " " + inner.getParcelableExtra(Intent.EXTRA_STREAM) : "") + ")");
			outside = intent;
			return;
		}
		// Fails with ClassNotFoundException or ClassCastException before anything on the stack
		// changes.
		Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// The current top is paused and stopped before the new activity is created, following the
		// device lifecycle order.
		if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
		// Snapshot taken so the windows a failing activity added can be told from those already
		// there.
		List<View> before = windows();
		try {
			// setup runs create, start and resume; the controller joins the stack only if all of
			// them return.
			stack.add(Robolectric.buildActivity(c, intent).setup());
			seen = top();
		} catch (RuntimeException e) {
			failed(e);
			// the windows the failed activity opened go with it
			for (View v : windows()) {
				if (!before.contains(v)) WindowManagerGlobal.getInstance().removeView(v, true);
			}
			// After a failed start, the previous top is restarted and resumed again, undoing the
			// pause and stop above.
			if (!stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
			return;
		}
		// Added only after a successful start, which keeps requests aligned with stack.
		requests.add(requestCode);
		System.out.println("(started " + c.getSimpleName() + ")");
	}

	/** Runs what is due on the main looper, opens started activities and closes finished ones. */
	private void settle() throws Exception {
		// At most 50 rounds with a 20 ms sleep each, leaving background threads time to post; the
		// loop stops at the first unchanged round from round 3 on, so at least four rounds always
		// run.
		for (int round = 0; round < 50; round++) {
			Thread.sleep(20);
			try {
				// Runs the tasks already due on the main looper without moving its clock forward.
				shadowOf(Looper.getMainLooper()).idle();
			} catch (RuntimeException e) {
				// an activity that asked to be recreated and then finished is gone: a device drops its relaunch
				if (!"Cannot recreate activity since it's destroyed already".equals(e.getMessage())) failed(e);
			}
			boolean changed = false;
			// the started activities queue is the process's: any activity's shadow reads it
			ShadowActivity.IntentForResult next = seen == null ? null : shadowOf(seen).getNextStartedActivityForResult();
			if (next != null) {
				open(next.intent, next.requestCode);
				changed = true;
			}
			// Walks from the top down, so removing index i leaves the lower indices valid.
			for (int i = stack.size() - 1; i >= 0; i--) {
				ActivityController<? extends Activity> ctl = stack.get(i);
				if (!ctl.get().isFinishing()) continue;
				Activity done = ctl.get();
				// Removed at the same index as the controller to keep both lists aligned.
				int request = requests.remove(i);
				stack.remove(i);
				// After the removal, i equals the new size only when the removed activity was the
				// last, the top.
				boolean wasTop = i == stack.size();
				// The finishing activity is taken through pause, stop and destroy before anything
				// is done to the one below.
				ctl.pause().stop().destroy();
				System.out.println("(finished " + done.getClass().getSimpleName() + ")");
				// Only the top finishing brings the next activity back; a lower activity finishing
				// resumes nothing.
				if (wasTop && !stack.isEmpty()) {
					// as Android does: onRestart, onStart, the result, then onResume
					ActivityController<? extends Activity> below = stack.get(stack.size() - 1).restart();
					if (request >= 0) {
						ShadowActivity s = shadowOf(done);
						// The finished activity's own intent identifies the request when the
						// result is matched.
						shadowOf(top()).receiveResult(done.getIntent(), s.getResultCode(), s.getResultIntent());
					}
					below.resume();
				}
				changed = true;
			}
			// Compares counts, not text, so a repeated identical toast is still printed.
			if (ShadowToast.shownToastCount() != toasts) {
				toasts = ShadowToast.shownToastCount();
				System.out.println("(toast: " + ShadowToast.getTextOfLatestToast() + ")");
			}
			// Ends once a round after round 2 changed nothing; otherwise runs on to the round
			// limit.
			if (!changed && round > 2) break;
		}
	}

	private void pass(long ms) throws Exception {
		// ms is rounded up to whole 100 ms steps, and 0 runs no step; the short sleeps give
		// background threads a chance to post.
		for (long t = 0; t < ms; t += 100) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
	}

	/** The windows of the top activity (its decor view, dialogs, popups), topmost last. */
	@SuppressWarnings("unchecked")
	private static List<View> windows() throws Exception {
		// Reads WindowManagerGlobal's private list of root views by reflection, in the order they
		// were added; the copy lets open remove views while iterating over it.
		Field f = WindowManagerGlobal.class.getDeclaredField("mViews");
		f.setAccessible(true);
		return new ArrayList<>((List<View>) f.get(WindowManagerGlobal.getInstance()));
	}

	private List<View> roots() throws Exception {
		List<View> result = new ArrayList<>();
		for (View v : windows()) {
			Activity owner = owner(v);
			// Skips hidden windows and those owned by another activity; windows with no activity
			// owner are kept.
			if (!v.isShown() || owner != null && owner != top()) continue;
			// the activity's own window lies below its dialogs and popups, whenever they were added
			if (v == top().getWindow().peekDecorView()) result.add(0, v); else result.add(v);
		}
		return result;
	}

	private Activity owner(View root) {
		for (ActivityController<? extends Activity> ctl : stack) {
			// An activity's decor view is matched directly; other windows are traced through their
			// context wrappers to an Activity, and null comes back when the chain reaches none.
			if (ctl.get().getWindow().peekDecorView() == root) return ctl.get();
		}
		Context c = root.getContext();
		while (c instanceof ContextWrapper) {
			if (c instanceof Activity) return (Activity) c;
			c = ((ContextWrapper) c).getBaseContext();
		}
		return null;
	}

	/** The view with this id name, text or hint, else the first whose text begins with it; topmost window first. */
	private View find(String key) throws Exception {
		// "X#n" is the n-th view that X names, as in a list of rows
		int n = key.matches(".*#\\d+") ? Integer.parseInt(key.substring(key.lastIndexOf('#') + 1)) : 1;
		// A #n suffix is stripped for n above 1 and for #1: "Save#2" gives name "Save", n 2;
		// "Save#1" gives "Save", n 1; without a suffix the whole key is the name.
		String name = n > 1 || key.endsWith("#1") ? key.substring(0, key.lastIndexOf('#')) : key;
		List<View> roots = roots();
		// Exact matches are tried in every window before any prefix match, so an exact match in a
		// lower window wins over a prefix match in the top one.
		for (boolean prefix : new boolean[] {false, true}) {
			// Topmost window first; n counts within one window only, so "Row#3" needs three
			// matches inside the same window.
			for (int i = roots.size() - 1; i >= 0; i--) {
				List<View> found = new ArrayList<>();
				find(roots.get(i), name, prefix, found);
				if (found.size() >= n) return found.get(n - 1);
			}
		}
		throw new IllegalArgumentException("no view " + key);
	}

	private void find(View v, String key, boolean prefix, List<View> found) {
		// A hidden view is skipped together with all of its children.
		if (!v.isShown()) return;
		if (v instanceof TextView) {
			String text = ((TextView) v).getText().toString();
			if (prefix ? text.startsWith(key) : key.equals(idName(v)) || key.equals(text)
					|| text.isEmpty() && key.equals(String.valueOf(((TextView) v).getHint()))) found.add(v);
		} else if (!prefix && key.equals(idName(v))) {
			// Views that are not TextViews match only by id name, and only in the exact pass.
			found.add(v);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			// Depth-first in child order, so found lists matches in layout order.
			for (int i = 0; i < g.getChildCount(); i++) find(g.getChildAt(i), key, prefix, found);
		}
	}

	private void tap(View v, boolean longPress) {
		// a view that takes no tap passes it on to what a touch at its centre reaches, as on a device
		if (!longPress && !v.isClickable()) {
			// The tap point is the view's centre on screen: a view at 100,200 of size 40 by 20
			// gives 120,210.
			int[] at = new int[2];
			v.getLocationOnScreen(at);
			View hit = null;
			// in the nearest parent that has one (a scrolled panel may lie beyond the window)
			for (View p = v; hit == null && p.getParent() instanceof View; p = (View) p.getParent()) {
				// hit returns null when the point lies outside the given parent, so the search
				// moves up until an ancestor contains it and holds something tappable.
				hit = hit((View) p.getParent(), at[0] + v.getWidth() / 2, at[1] + v.getHeight() / 2);
			}
			// With nothing tappable under the point, the original view is kept.
			if (hit != null) v = hit;
		}
		// Walks from the view up to the first ancestor that takes the press.
		for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
			// A list row that does not handle the press itself gets it through the list, as a
			// touch on the row would, with its position and item id.
			if (p.getParent() instanceof AdapterView && !(longPress ? p.isLongClickable() : p.isClickable())) {
				AdapterView<?> list = (AdapterView<?>) p.getParent();
				int pos = list.getPositionForView(p);
				if (longPress) {
					list.getOnItemLongClickListener().onItemLongClick(list, p, pos, list.getItemIdAtPosition(pos));
				} else {
					list.performItemClick(p, pos, list.getItemIdAtPosition(pos));
				}
				return;
			}
			if (longPress ? p.isLongClickable() : p.isClickable()) {
				if (longPress) p.performLongClick(); else p.performClick();
				return;
			}
		}
		// No ancestor handled it, so the press goes to the view itself.
		if (longPress) v.performLongClick(); else v.performClick();
	}

	/** The topmost view holding x,y on the screen that takes a tap: a clickable one or a list's row. */
	private static View hit(View v, int x, int y) {
		int[] at = new int[2];
		v.getLocationOnScreen(at);
		// Hidden views and points outside the view's screen bounds give null at once.
		if (!v.isShown() || x < at[0] || y < at[1] || x >= at[0] + v.getWidth() || y >= at[1] + v.getHeight()) return null;
		// Children are searched last to first because later children are drawn on top; a
		// non-ViewGroup starts at -1 and skips the loop.
		for (int i = v instanceof ViewGroup ? ((ViewGroup) v).getChildCount() - 1 : -1; i >= 0; i--) {
			View h = hit(((ViewGroup) v).getChildAt(i), x, y);
			if (h != null) return h;
		}
		// A view counts as a hit if it is clickable or is a direct child of a list.
		return v.isClickable() || v.getParent() instanceof AdapterView ? v : null;
	}

	private void pick(String key) throws Exception {
		// An all-digit key is a list position in the first shown list of the topmost window that
		// has one.
		if (key.matches("\\d+")) {
			List<View> roots = roots();
			for (int i = roots.size() - 1; i >= 0; i--) {
				AdapterView<?> list = firstList(roots.get(i));
				if (list != null) {
					int pos = Integer.parseInt(key);
					// getChildAt takes an index among the visible rows: with the first visible
					// position 10, position 12 is child 2; a row outside the visible range gives a
					// null child.
					View child = list.getChildAt(pos - list.getFirstVisiblePosition());
					list.performItemClick(child, pos, list.getItemIdAtPosition(pos));
					return;
				}
			}
			throw new IllegalArgumentException("no list");
		}
		View v = find(key);
		while (v != null && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
		// Walks up from the found view to the row whose parent is a list; reaching the root
		// without one gives null.
		if (v == null) throw new IllegalArgumentException(key + " is in no list");
		AdapterView<?> list = (AdapterView<?>) v.getParent();
		int pos = list.getPositionForView(v);
		list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
	}

	private static AdapterView<?> firstList(View v) {
		if (!v.isShown()) return null;
		// Returns the first list found depth-first, searching children in order.
		if (v instanceof AdapterView) return (AdapterView<?>) v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				AdapterView<?> r = firstList(g.getChildAt(i));
				if (r != null) return r;
			}
		}
		return null;
	}

	private static String idName(View v) {
		// Only ids whose top byte is 0x7f, the app's own resource package, are looked up; NO_ID
		// and other ids give null.
		if (v.getId() == View.NO_ID || (v.getId() >>> 24) != 0x7f) return null;
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (Exception e) {
			// An id with no resource entry also prints and matches as having no name.
			return null;
		}
	}

	private void print() throws Exception {
		// The stack empties when the last activity finishes.
		if (stack.isEmpty()) {
			System.out.println("== (no activity left)");
			return;
		}
		System.out.println("== " + top().getClass().getSimpleName());
		for (View root : roots()) {
			// Windows other than the activity's own decor get a header line.
			if (root != top().getWindow().peekDecorView()) {
				System.out.println("-- window " + root.getClass().getSimpleName());
			}
			print(root, "");
		}
		System.out.println("==");
		System.out.flush();
	}

	private void print(View v, String indent) {
		// Hidden and zero-sized views are left out with their whole subtree.
		if (!v.isShown() || v.getWidth() == 0 || v.getHeight() == 0) return;
		String id = idName(v);
		String text = null;
		if (v instanceof EditText) {
			// An edit field shows its text in brackets and its hint in parentheses, even when the
			// text is empty.
			text = "[" + ((EditText) v).getText() + "] (" + ((EditText) v).getHint() + ")";
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			text = ((TextView) v).getText().toString().replace('\n', ' ');
		}
		// Check boxes and switches get [x] or [ ] before any text.
		if (v instanceof CompoundButton) text = (((CompoundButton) v).isChecked() ? "[x]" : "[ ]") + (text == null ? "" : " " + text);
		// A list shows its item count in place of any text.
		if (v instanceof AdapterView) text = "list of " + ((AdapterView<?>) v).getCount();
		// A clickable view with an id but no text shows its class name, so it can still be seen
		// and tapped.
		if (text == null && id != null && v.isClickable()) text = "(" + v.getClass().getSimpleName() + ")";
		if (text != null) System.out.println(indent + (id != null ? id + ": " : "") + text);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			// Children are indented only under a printed line, so unprinted layouts add no depth.
			String in = text != null || id != null && v.isClickable() ? indent + "  " : indent;
			for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), in);
		}
	}

	private void png(String file) throws Exception {
		List<View> roots = roots();
		// roots puts the activity's decor first when it is shown; its size, at least 1 by 1, sets
		// the image size.
		View base = roots.get(0);
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		for (View root : roots) {
			int x = 0, y = 0;
			if (root != base && root.getLayoutParams() instanceof WindowManager.LayoutParams) {
				WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
				// A dim window first darkens everything drawn so far: dimAmount 0.5 gives black at
				// alpha 127.
				if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor((int) (lp.dimAmount * 255) << 24);
				int h = Gravity.getAbsoluteGravity(lp.gravity, View.LAYOUT_DIRECTION_LTR);
				// Places each window by its gravity: centred across a 480 base with a 300-wide
				// window and lp.x 0 gives x 90; right-aligned gives base width minus window width
				// minus lp.x.
				x = (h & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL ? (base.getWidth() - root.getWidth()) / 2 + lp.x
						: (h & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? base.getWidth() - root.getWidth() - lp.x : lp.x;
				y = (h & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL ? (base.getHeight() - root.getHeight()) / 2 + lp.y
						: (h & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? base.getHeight() - root.getHeight() - lp.y : lp.y;
			}
			// save and restore keep each window's offset from carrying over to the next one.
			canvas.save();
			canvas.translate(x, y);
			root.draw(canvas);
			canvas.restore();
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument has no effect on the pixels.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("(saved " + file + ")");
	}
}
