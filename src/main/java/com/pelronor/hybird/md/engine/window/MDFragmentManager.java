/*
 * Keeps a stack of web windows on top of the support FragmentManager, and windowNames mirrors the
 * back stack by name. Opening a window goes through dispathcTranscation, then handleLaunchMode,
 * then startWindow. startWindow either adds a new MDWindow fragment, tagged and back-stacked under
 * its name while the current top is hidden, or reuses the existing one and pops back to it.
 * Closing goes through back or popTo, which trim windowNames before popping the fragment back
 * stack so the two stay aligned. Events and arbitrary work are fanned out to every webview of
 * every window, including frames and frame groups.
 */
package com.pelronor.hybird.md.engine.window;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.util.MDAnimation;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.webview.pullrefresh.MDBrowser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import pelronor.LogUtil;
import pelronor.WindowNameCache;

public class MDFragmentManager {

	/**
	 * Minimum gap in milliseconds between two accepted window openings; requests that come sooner
	 * after the last accepted one are dropped.
	 */
	private static final int CLICK_SPACE_TIME = 400;
	public static final String ARG_RESULT_BUNDLE = "arg_bundle";
	public static final String ARG_REQUEST_CODE = "arg_request_code";
	public static final String ARG_RESULT_CODE = "arg_result_code";

	private MDActivity context;

	/**
	 * Window names in open order with the top last; each name is also the fragment tag and the
	 * back stack entry name, and addWindowName keeps the list free of duplicates.
	 */
	public LinkedList<String> windowNames;

	private FragmentManager mFragmentManager;

	private int containerViewId;

	/**
	 * Time of the last accepted dispathcTranscation call, used for the CLICK_SPACE_TIME debounce.
	 */
	private long mCurrentTime;

	public MDFragmentManager(MDActivity activity, int containerViewId) {
		this.context = activity;
		mFragmentManager = activity.getSupportFragmentManager();
		this.containerViewId = containerViewId;
		windowNames = new LinkedList<String>();
	}

	/**
	 * Runs on the looper of the thread that built this manager and opens the WindowParam carried
	 * in msg.obj, so messages posted here must carry a WindowParam or the cast fails.
	 */
	@SuppressLint("HandlerLeak") private Handler handle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			WindowParam windowParam = (WindowParam) msg.obj;
			startWindow(windowParam);
		}

	};

	public void dispathcTranscation(WindowParam windowParam, int requestCode, int launchMode) {
		// Example: a call 250 ms after the last accepted one is ignored, while a call 450 ms after
		// goes through and resets mCurrentTime.
		if (System.currentTimeMillis() - mCurrentTime < CLICK_SPACE_TIME) {
			return;
		}
		mCurrentTime = System.currentTimeMillis();
		// A true result means the existing top window took a new bundle, so no window is started.
		if (handleLaunchMode(windowParam, launchMode)) {
			return;
		} else {
			startWindow(windowParam);
		}
	}

	private boolean handleLaunchMode(WindowParam windowParam, int launchMode) {
		MDWindow fragment = findWindowFragment(windowParam.name);
		if (fragment != null) {
			if (launchMode == 1) {
				// launchMode 1 reuses the window only when its position in the fragment list
				// equals the last back stack index, that is, when it is already on top; in every
				// other case startWindow handles the request.
				int index = mFragmentManager.getFragments().indexOf(fragment);
				if (index == mFragmentManager.getBackStackEntryCount() - 1) {
					// 如果这个属性并且当前正好处在堆栈的最top
					return handleNewBundle(fragment);
				}
			}
		}
		return false;
	}

	/**
	 * Only an MDFragment can take the bundle: it is handed its own getNewBundle() through
	 * onNewBundle, and the request counts as handled.
	 */
	private boolean handleNewBundle(Fragment fragment) {
		boolean isDispatch = false;
		if (fragment instanceof MDFragment) {
			MDFragment mdFragment = (MDFragment) fragment;
			mdFragment.onNewBundle(mdFragment.getNewBundle());
			isDispatch = true;
		} else {
			isDispatch = false;
		}
		return isDispatch;
	}

	public void startWindow(WindowParam windowParam) {
		getAllWindows();
		MDWindow oldFragment = findWindowFragment(windowParam.name);
		// No fragment is tagged with this name yet, so a new window is created, its name
		// registered, and it is pushed.
		if (oldFragment == null) {
			LogUtil.d("old fragment:----" + windowParam.name + "is null");
			MDWindow fromFragment = getTopWindowFragment();
			addWindowName(windowParam.name);
			Bundle data = new Bundle();
			data.putParcelable("WindowParam", windowParam);
			String windowName = windowParam.name;
			// Only the window named root gets the isroot flag in its arguments.
			if (windowName.equals("root")) {
				data.putBoolean("isroot", true);
			}
			Fragment toFragement = Fragment.instantiate(context, MDWindow.class.getName(), data);

			FragmentTransaction ft = mFragmentManager.beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

			// Adding under the window name as both tag and back stack name is what lets
			// findWindowFragment and popTo(name) find it later; hiding the previous top keeps it
			// alive but off screen.
			ft.add(containerViewId, toFragement, windowName);
			if (fromFragment != null)
				ft.hide(fromFragment);
			ft.addToBackStack(windowName);
			ft.commit();
		} else {
			// For an existing window, its main webview reloads only when forced or when the URL
			// differs, and then every window above it is popped so it becomes the top.
			if (windowParam.reload || !windowParam.realUrl.equals(oldFragment.getMainWebview().getUrl())){
				oldFragment.getMainWebview().loadUrl(windowParam.realUrl);
			}
			popTo(windowParam);
		}

	}

	public MDWindow getTopWindowFragment() {
		return (MDWindow) mFragmentManager.findFragmentByTag(getTopWindowName());
	}

	public MDWindow getPreWindowFragment() {
		return (MDWindow) mFragmentManager.findFragmentByTag(getPreWindowName());
	}

	public MDWindow findWindowFragment(String tag) {
		if (mFragmentManager != null) {
			return (MDWindow) mFragmentManager.findFragmentByTag(tag);
		} else {
			throw new RuntimeException("FragmentManager is null");
		}
	}

	public List<Fragment> getAllWindows() {
		return mFragmentManager.getFragments();
	}

	/**
	 * Example: with windowNames [root, a, b, c], popTo("a") removes c and b from the list, then
	 * pops the back stack down to the entry named a, keeping a itself because the flag is 0.
	 */
	public void popTo(String param) {
		remvoeWindowNameTo(param);
		mFragmentManager.popBackStack(param, 0);
		
	}

	public void popTo(WindowParam windowParam) {
		popTo(windowParam.name);
	}

	public Fragment findStackFragment(String tag, FragmentManager fragmentManager) {
		return fragmentManager.findFragmentByTag(tag);
	}

	public void back(WindowParam param) {
		// A supplied animation is stored globally before the pop, where
		// MDAnimation.currentWindowAnimation is read.
		if(param != null && param.animation != null) {
			MDAnimation.currentWindowAnimation = param.animation;
		}
		back();
	}
	/**
	 * Pops asynchronously, while back() pops immediately.
	 */
	public void back(FragmentManager fragmentManager) {
		back(fragmentManager, false);
	}

	public void back() {
		back(mFragmentManager, true);
	}

	public void back(FragmentManager fragmentManager, boolean execute) {
		// With one entry or none nothing happens, so the first window is never popped here. The
		// count is read from the given manager, while handleBack acts on this class's own manager
		// and windowNames.
		if (fragmentManager.getBackStackEntryCount() > 1) {
			handleBack(execute);
		}
	}

	private void handleBack(boolean excute) {
		// The top name is dropped before the pop so that windowNames matches the back stack
		// afterwards.
		removeLast();
		if (!excute) {
			mFragmentManager.popBackStack();
		} else {
			mFragmentManager.popBackStackImmediate();
		}
	}

	/**
	 * Offers the event to the main webview of every MDWindow, to each of its frames and to each
	 * frame in every frame group; the three-argument overload skips webviews with no listener for
	 * name.
	 */
	public void dispatchEvent(String name, String data) {
		List<Fragment> fragments = getAllWindows();
		if (fragments != null) {
			for (Fragment fragment : fragments) {
				if (fragment instanceof MDWindow) {
					MDWindow window = (MDWindow) fragment;
					dispatchEvent(name, data, window.getMainWebview());

					HashMap<String, MDBrowser> frames = window.getFrames();
					if (frames != null) {
						for (Map.Entry<String, MDBrowser> entry : frames.entrySet()) {
							dispatchEvent(name, data, entry.getValue().getMdWebview());
						}
					}

					// frames集合
					HashMap<String, HashMap<String, MDBrowser>> framgmentFrames = window.getFrameGroups();
					if (framgmentFrames != null) {
						for (Map.Entry<String, HashMap<String, MDBrowser>> entry : framgmentFrames.entrySet()) {
							HashMap<String, MDBrowser> temps = entry.getValue();
							for (Map.Entry<String, MDBrowser> temp : temps.entrySet()) {
								dispatchEvent(name, data, temp.getValue().getMdWebview());
							}
						}
					}

				}

			}
		}

	}

	/**
	 * Walks the webviews in the same order as dispatchEvent but hands each one to dispatchWebView;
	 * with a null dispatcher the walk does nothing.
	 */
	public <T> void dispatchAllWebView(T param, IDispatchWebView<T> dispatchWebView) {
		List<Fragment> fragments = getAllWindows();
		if (fragments != null) {
			for (Fragment fragment : fragments) {
				if (fragment instanceof MDWindow) {
					MDWindow window = (MDWindow) fragment;
					MDWebview mainWebView = window.getMainWebview();
					if (dispatchWebView != null) {
						dispatchWebView.dispatch(param, mainWebView);
					}
					HashMap<String, MDBrowser> frames = window.getFrames();
					if (frames != null) {
						for (Map.Entry<String, MDBrowser> entry : frames.entrySet()) {
							if (dispatchWebView != null) {
								dispatchWebView.dispatch(param, entry.getValue().getMdWebview());
							}
						}
					}

					HashMap<String, HashMap<String, MDBrowser>> frameGroups = window.getFrameGroups();
					if (frameGroups != null) {
						Iterator<Map.Entry<String, HashMap<String, MDBrowser>>> itt = frameGroups.entrySet().iterator();
						while (itt.hasNext()) {
							HashMap<String, MDBrowser> items = itt.next().getValue();
							for (Map.Entry<String, MDBrowser> entry : items.entrySet()) {
								if (dispatchWebView != null) {
									dispatchWebView.dispatch(param, entry.getValue().getMdWebview());
								}
							}

						}
					}

				}

			}
		}

	}

	public interface IDispatchWebView<T> {
		public void dispatch(T param, MDWebview mdWebview);
	}

	public void dispatchEvent(String name, String data, MDWebview mdWebview) {
		HashMap<String, CallbackInfo> events = mdWebview.getEvents();
		// The registered CallbackInfo is updated in place with data before executeCallback, so it
		// keeps the last payload dispatched to it.
		if (events != null && events.containsKey(name)) {
			CallbackInfo info = events.get(name);
			info.data = data;
			mdWebview.executeCallback(info);
		}
	}

	/**
	 * Returns the main webview's listeners only for an MDWindow tag together with an empty name; a
	 * non-empty name or an unknown tag yields null.
	 */
	public String getEnentListeners(String mid, String name) {
		String eventListeners = null;
		Fragment fragment = mFragmentManager.findFragmentByTag(mid);
		if (fragment != null && fragment instanceof MDWindow) {
			MDWindow window = (MDWindow) fragment;
			if (MDTextUtil.isEmpty(name)) {
				eventListeners = window.getMainWebview().getEventListeners();
			}
		}
		return eventListeners;
	}

	public void addWindowName(String windowName) {
		if (!windowNames.contains(windowName)) {
			windowNames.add(windowName);
		}
	}

	public boolean removeWindowName(String windowName) {
		return windowNames.remove(windowName);
	}

	public void remvoeWindowNameTo(String to) {
		int size = windowNames.size();
		int toIndex = size;
		// Searches from the top for the last occurrence of to; if it is absent, toIndex stays at
		// size and nothing is removed.
		for (int i = size - 1; i >= 0; i--) {
			if (to.equals(windowNames.get(i))) {
				toIndex = i;
				break;
			}
		}

		// Each name above the target is removed top first, its window is told it disappears, and
		// its WindowNameCache entry is dropped.
		for (int i = size - 1; i > toIndex; i--) {
			String key = windowNames.remove(i);
			MDWindow fragment = findWindowFragment(key);
			fragment.handleViewDisapper();
			WindowNameCache.remove(key);
		}

	}

	/**
	 * 获取当前窗口的上一个窗口
	 */
	public String getPreWindowName() {
		int listSize = windowNames.size();
		String mid = null;
		// Example: [root, a, b] gives a, while a list of one name or none gives null.
		if ((listSize - 2) >= 0) {
			mid = windowNames.get(listSize - 2);
		}
		return mid;
	}

	public String getTopWindowName() {
		if (windowNames.size() == 0) {
			return null;
		}
		return windowNames.getLast();
	}

	public void removeLast() {
		if (windowNames.size() > 0)
			windowNames.removeLast();
	}
}
