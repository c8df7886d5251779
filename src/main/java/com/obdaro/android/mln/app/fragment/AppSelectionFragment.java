/*
 * Lets a user pick an app from a list fetched with the username and password passed in the
 * arguments, typing into an auto-complete field. When no list is loaded yet, onStart shows a
 * spinner and asks the host activity's interactor for the list, with this fragment as the
 * receiver. onLoginSuccess fills the adapter, putting the saved app first, and reveals the field.
 * Tapping a suggestion or pressing done reports the chosen app's id to the host, and an empty
 * entry can ask the host to remove the screen. onStop cancels any request still pending, and the
 * activity must implement Host or the request and selection steps throw.
 */
package com.obdaro.android.mln.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.interactor.AppListLoginInteractor;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.applist.data.AppDescription;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AppSelectionFragment extends Fragment implements AppListLoginInteractor.Receiver {

  public static final String TAG = AppSelectionFragment.class.getSimpleName();
  private static final String ARG_DISMISSIBLE = TAG + ".ARG_DISMISSIBLE";
  private static final String ARG_USERNAME = TAG + ".ARG_USERNAME";
  private static final String ARG_PASSWORD = TAG + ".ARG_PASSWORD";

  /**
   * Values are read back in onCreate; isDismissible decides whether an empty entry may close the
   * screen.
   */
  public static AppSelectionFragment newFragment(boolean isDismissible, String username, String password) {
    final Bundle args = new Bundle();
    args.putBoolean(ARG_DISMISSIBLE, isDismissible);
    args.putString(ARG_USERNAME, username);
    args.putString(ARG_PASSWORD, password);

    final AppSelectionFragment fragment = new AppSelectionFragment();
    fragment.setArguments(args);
    return fragment;
  }


  private AutoCompleteTextView entryText;
  private ProgressBar progressBar;
  private ArrayAdapter<AppInfoWrapper> appNameAdapter;
  private boolean dismissible;
  private String username;
  private String password;
  /**
   * Non-null only while a request is in flight; the callbacks and onStop clear it so a finished
   * request is not cancelled again.
   */
  private @Nullable AppListLoginInteractor listLoginInteractor;

  public AppSelectionFragment() {
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final Bundle args = getArguments();
    dismissible = args.getBoolean(ARG_DISMISSIBLE);
    username = args.getString(ARG_USERNAME);
    password = args.getString(ARG_PASSWORD);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final Context context = inflater.getContext();

    final View root = inflater.inflate(R.layout.fragment_app_selection, container, false);
    entryText = (AutoCompleteTextView) root.findViewById(R.id.enter_app_name);
    progressBar = (ProgressBar) root.findViewById(R.id.progress);


    // A new, empty adapter is made with each view, which is what onStart checks to decide whether
    // to fetch.
    appNameAdapter = createAdapter(context);

    entryText.setAdapter(appNameAdapter);
    final View popupContainer = root.findViewById(R.id.popup_space);
    if (popupContainer != null) {
      // Sizes the drop-down to fill popup_space, e.g. a 600px-high space with 24px top padding
      // gives a list 576px high, offset 24px down, at the space's full measured width.
      popupContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
          int listHeight = v.getMeasuredHeight();
          entryText.setDropDownVerticalOffset(v.getPaddingTop());
          entryText.setDropDownHeight(listHeight - v.getPaddingTop());
          entryText.setDropDownWidth(v.getMeasuredWidth());
          entryText.requestLayout();
        }
      });
    }
    entryText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position indexes the adapter's current filtered items, which are the rows shown in the
        // drop-down.
        AppInfoWrapper info = appNameAdapter.getItem(position);
        completeSelection(info);
      }
    });
    entryText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;

        // Accepts the keyboard's done action, or a key-down with action id 0
        // (EditorInfo.IME_NULL), as from a hardware enter key.
        if (actionId == EditorInfo.IME_ACTION_DONE || (event != null &&
                event.getAction() == KeyEvent.ACTION_DOWN && actionId == 0)) {

          final CharSequence charSequence = v.getText();

          // Empty text asks to close the screen, which only happens when dismissible. Otherwise
          // the first entry of the filtered list is chosen, and if nothing matches nothing
          // happens.
          if (charSequence == null || charSequence.length() == 0) {
            dismiss();
          } else if (appNameAdapter.getCount() > 0) {
            completeSelection(appNameAdapter.getItem(0));
          }
          // The action counts as handled even when no match was found.
          handled = true;
        }

        return handled;
      }

    });

    // Makes the root consume taps so they do not reach views beneath this fragment.
    root.setClickable(true);
    return root;
  }

  @Override
  public void onStart() {
    super.onStart();
    // An empty adapter means no list has been loaded for this view; a restart that keeps the view
    // skips the fetch and shows the field at once.
    if (appNameAdapter.getCount() == 0) {
      showLoading();
      final Host host = getHostingActivity();
      // Throws IllegalStateException if the activity does not implement Host.
      listLoginInteractor = host.getLoginInteractor();

      listLoginInteractor.requestApps(username, password, this);
    } else {
      showEntryField();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    if (listLoginInteractor != null) {
      // Cancels a fetch still running when the fragment stops; clearing the field lets onStart
      // fetch again if the list never arrived.
      listLoginInteractor.cancelRequest();
      listLoginInteractor = null;
    }
  }


  @Override
  public void onLoginSuccess(List<AppDescription> appInfoList) {
    listLoginInteractor = null;
    setAvailableApps(appInfoList);
    showEntryField();
  }

  @Override
  public void onLoginFailed() {
    listLoginInteractor = null;
    // The spinner stays shown and the adapter stays empty, so the next onStart requests the list
    // again.
    Toast.makeText(getActivity(), "Failed to get app list", Toast.LENGTH_SHORT).show();
  }

  private void completeSelection(AppInfoWrapper appInfo) {
    final Activity activity = getActivity();
    if (activity != null) {
      hideInputMethod(activity);
      Host host = getHostingActivity();
      host.onAppSelected(appInfo.id);
    }
  }

  private void setAvailableApps(List<AppDescription> appInfoList) {
    // Reads the saved app id only while attached; otherwise the list keeps the order it came in.
    Optional<String> savedAppId = Optional.absent();
    final Context context = getActivity();
    if (context != null) {
      savedAppId = MobileLocalNews.getInstance(getActivity()).getSavedAppId();
    }

    FluentIterable<AppDescription> finalList = null;

    if (savedAppId.isPresent()) {
      final String id = savedAppId.get();

      int accountIndex = -1;
      final int size = appInfoList.size();
      for (int i = 0; i < size; i++) {
        if (id.equals(appInfoList.get(i).getId())) {
          accountIndex = i;
          break;
        }
      }

      // Moves the saved app to the front and keeps the rest in order, e.g. [A, B, C] with B saved
      // gives index 1 and [B, A, C]. An id not in the list leaves the order unchanged.
      if (accountIndex > -1) {
        AppDescription preferredAccount = appInfoList.get(accountIndex);
        finalList = FluentIterable.from(ImmutableList.of(preferredAccount))
                .append(appInfoList.subList(0, accountIndex))
                .append(appInfoList.subList(accountIndex + 1, appInfoList.size()));
      }
    }

    if (finalList == null) {
      finalList = FluentIterable.from(appInfoList);
    }

    // Each wrapper's toString returns the app name, which the adapter both shows and filters on.
    final List<AppInfoWrapper> wrappedInfo = finalList.transform(AppInfoWrapper.CONVERTER).toList();
    appNameAdapter.clear();
    appNameAdapter.addAll(wrappedInfo);
    appNameAdapter.notifyDataSetChanged();
  }

  private void showLoading() {
    entryText.setVisibility(View.GONE);
    progressBar.setVisibility(View.VISIBLE);
  }

  private void showEntryField() {
    progressBar.setVisibility(View.GONE);
    entryText.setVisibility(View.VISIBLE);
    entryText.clearAnimation();
    // Fades the field to full opacity over 300 ms after clearing any animation still running.
    entryText.animate()
            .alpha(1f)
            .setDuration(300L)
            .start();

    entryText.showDropDown();

    /*
     * force the text to be updated so the drop-down list gets shown
     */
    String text = entryText.getText().toString();
    // Setting the text again reruns the adapter's filter so the drop-down fills, and the cursor
    // moves to the end.
    entryText.setText(text);
    entryText.setSelection(text.length());
    entryText.requestFocus();

    final Context context = getActivity();
    if (context != null) {
      final InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
      // Asks to show the keyboard, without the flag that would force it.
      inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }
  }

  private void hideInputMethod(Context context) {
    final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    // getSystemService can return null, so the call is guarded.
    if (imm != null) {
      imm.hideSoftInputFromWindow(entryText.getWindowToken(), 0);
    }
  }

  private boolean dismiss() {
    // Does nothing unless the fragment was created as dismissible; the host is asked to remove the
    // search only if the activity implements Host.
    if (dismissible) {
      Activity activity = getActivity();
      hideInputMethod(activity);
      if (activity instanceof Host) {
        ((Host) activity).removeSearch();
      }
    }
    return dismissible;
  }

  private Host getHostingActivity() {
    final Activity activity = getActivity();
    // Throws if the fragment is detached or the activity is not a Host.
    Preconditions.checkState(activity != null && activity instanceof Host, "Containing activity must implement Host");
    return (Host) activity;
  }

  private ArrayAdapter<AppInfoWrapper> createAdapter(final Context context) {
    return new ArrayAdapter<AppInfoWrapper>(context, R.layout.app_list_cell_layout, R.id.text) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        final View view = super.getView(position, convertView, parent);

        // Caches the icon view in the row's tag so a recycled row skips findViewById.
        ImageView icon = (ImageView) view.getTag(R.id.icon);
        if (icon == null) {
          icon = (ImageView) view.findViewById(R.id.icon);
          view.setTag(R.id.icon, icon);
        }


        AppInfoWrapper appInfo = getItem(position);

        //Picasso requires null.
        String uri = appInfo.iconUri;
        // An empty string is turned into null because Picasso rejects an empty path but shows the
        // placeholder for null.
        if (Strings.isNullOrEmpty(uri)) {
          uri = null;
        }
        Picasso.with()
                .load(uri)
                .placeholder(R.drawable.image_placeholder)
                .fit()
                .centerInside()
                .into(icon);

        return view;
      }
    };
  }

  /**
   * Carries the fields one suggestion row needs; CONVERTER copies them out of an AppDescription.
   */
  private static class AppInfoWrapper {
    public static Function<AppDescription, AppInfoWrapper> CONVERTER = new Function<AppDescription, AppInfoWrapper>() {
      @Override
      public AppInfoWrapper apply(AppDescription input) {
        return new AppInfoWrapper(input.getName(), input.getId(), input.getIconUrl());
      }
    };
    final String name;
    final String id;
    @Nullable
    final String iconUri;

    public AppInfoWrapper(String name, String id, @Nullable String iconUri) {
      this.name = name;
      this.id = id;
      this.iconUri = iconUri;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  /**
   * Must be implemented by the activity hosting this fragment: it supplies the interactor for the
   * app list, receives the chosen app id and removes the screen on dismissal.
   */
  public interface Host {
    AppListLoginInteractor getLoginInteractor();

    void onAppSelected(String appId);

    void removeSearch();
  }
}
