/*
 * Plays back a list of calls from the calls system property against the controller, as a Unity
 * script would, and prints what happened. For each call, call() picks a public static method with
 * that name whose count of non-Activity parameters matches, fills its Activity parameters with the
 * test's activity, or else reads or sets a public static field of that name. run() then waits for
 * the threads the call started and drains the main looper before printing the result. At the end
 * it prints the overlay's view tree, the last toast and each activity the calls started.
 */
package com.meltario.unity.meltarioUnityPlugin2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Does Unity's part (AndroidJavaClass's CallStatic, GetStatic, SetStatic) on a plain activity:
 * mvn -q test -Dtest=UnityExample -Dcalls="init;toaster,Hello there;getDIP"
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	private static final Class<?> PLUGIN = meltarioUnityPlugin2Controller.class;

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Routing Android log output to stdout puts the plugin's logs in the printed trace.
		ShadowLog.stream = System.out;
		for (String call : System.getProperty("calls", "").split(";")) {
			if (call.isEmpty()) {
				continue;
			}
			// The -1 limit keeps empty arguments, so toaster,Hello there gives the name toaster
			// and one argument, and toaster, gives one empty argument.
			String[] parts = call.split(",", -1);
			String name = parts[0];
			String[] args = new String[parts.length - 1];
			System.arraycopy(parts, 1, args, 0, args.length);
			// Threads are compared with a snapshot from before the call, and the new ones are
			// joined so that background jobs finish before their results are printed; a new thread
			// that never ends stops the run here.
			Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
			Object result = call(activity, name, args);
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (!before.contains(thread)) {
					thread.join();
				}
			}
			// Idling runs what those threads posted to the main thread, such as toasts or view
			// changes.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println(name + " -> " + show(result));
		}
		System.out.println("screen:");
		if (meltarioUnityPlugin2Controller.mainLayout != null) {
			print(meltarioUnityPlugin2Controller.mainLayout, "  ");
		}
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		Intent intent;
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
			System.out.println("started: action=" + intent.getAction() + " type=" + intent.getType() + " data=" + intent.getData()
					+ " component=" + intent.getComponent() + " text=" + intent.getStringExtra(Intent.EXTRA_TEXT));
		}
	}

	private static Object call(Activity activity, String name, String[] args) throws Exception {
		for (Method method : PLUGIN.getMethods()) {
			if (!method.getName().equals(name) || !Modifier.isStatic(method.getModifiers())) {
				continue;
			}
			Class<?>[] types = method.getParameterTypes();
			// Activity parameters are filled in by the runner, not from the call string, so only
			// the other parameters must match the argument count; toaster(Activity, String) takes
			// one argument.
			int activities = 0;
			for (Class<?> type : types) {
				activities += type == Activity.class ? 1 : 0;
			}
			if (types.length - activities != args.length) {
				continue;
			}
			Object[] values = new Object[types.length];
			for (int i = 0, next = 0; i < types.length; i++) {
				values[i] = types[i] == Activity.class ? activity : convert(types[i], args[next++]);
			}
			// The first method that matches is invoked, in whatever order getMethods returns them.
			Object result = method.invoke(null, values);
			// The text void marks a call with no return value, so it is not confused with a method
			// that returned null.
			return method.getReturnType() == void.class ? "void" : result;
		}
		// When no method matches, the name must be a public static field, or getField throws
		// NoSuchFieldException. With an argument the field is set first, so the printed value is
		// the new one.
		Field field = PLUGIN.getField(name);
		if (args.length > 0) {
			field.set(null, convert(field.getType(), args[0]));
		}
		return field.get(null);
	}

	private static Object convert(Class<?> type, String arg) {
		if (type == int.class) {
			return Integer.parseInt(arg);
		}
		if (type == boolean.class) {
			// parseBoolean gives true only for true in any case; any other text gives false.
			return Boolean.parseBoolean(arg);
		}
		// Every type other than int and boolean gets the raw string, so such a parameter must
		// accept a String.
		return arg;
	}

	private static String show(Object result) {
		// Arrays, such as the package list, are printed element by element instead of as an
		// identity hash.
		if (result != null && result.getClass().isArray()) {
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < Array.getLength(result); i++) {
				list.add(Array.get(result, i));
			}
			return list.toString();
		}
		return String.valueOf(result);
	}

	/**
	 * Prints one line per view, with visibility, margins and size where the layout params have
	 * them, plus the URL and background for web views and the text for text views, then recurses
	 * into child views with two more spaces of indent.
	 */
	private static void print(View view, String indent) {
		StringBuilder line = new StringBuilder(indent + view.getClass().getSimpleName());
		line.append(view.getVisibility() == View.VISIBLE ? " visible" : view.getVisibility() == View.INVISIBLE ? " invisible" : " gone");
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
			line.append(" margins=" + margins.leftMargin + "," + margins.topMargin);
		}
		if (params != null) {
			line.append(" size=" + params.width + "x" + params.height);
		}
		if (view instanceof WebView) {
			line.append(" url=" + shadowOf((WebView) view).getLastLoadedUrl()
					+ " background=#" + Integer.toHexString(shadowOf((WebView) view).getBackgroundColor()));
		}
		if (view instanceof TextView) {
			line.append(" text=\"" + ((TextView) view).getText() + "\"");
		}
		System.out.println(line);
		// A web view's own internal children are skipped; only its URL and background are printed.
		if (view instanceof ViewGroup && !(view instanceof WebView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
