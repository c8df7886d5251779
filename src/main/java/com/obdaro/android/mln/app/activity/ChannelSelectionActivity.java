package com.obdaro.android.mln.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewStub;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.fragment.WeatherSearchFragment;
import com.obdaro.android.mln.app.fragment.WeatherSelectorFragment;
import com.obdaro.android.mln.app.presenter.WeatherSelectorPresenter;
import com.obdaro.android.mln.application.MLNBaseActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.ixrotor.android.mln.views.utils.AppThemeTinter;

import rx.android.schedulers.AndroidSchedulers;

public class ChannelSelectionActivity
  extends MLNBaseActivity
  implements WeatherSelectorFragment.ChannelListContainer, WeatherSearchFragment.OnChannelFoundListener
{

  public static Intent newIntent(final Context context)
  {
    return new Intent(context, ChannelSelectionActivity.class);
  }

  public static final int RESULT_LOCATION_SELECTED = R.id.channel_selection_activity_channel_selected;

  private WeatherSelectorPresenter presenter;

  @Override
  protected void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    if (!isFinishing()) {

      setContentView(R.layout.activity_channel_selection);
      final AppThemeTinter tinter = MobileLocalNews.getAppThemeTinter();
      final ViewStub toolbarStub = (ViewStub) findViewById(R.id.toolbar_stub);
      toolbarStub.setLayoutInflater(tinter.inflater(this));
      toolbarStub.inflate();

      final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
      setSupportActionBar(toolbar);
      presenter = new WeatherSelectorPresenter(
          MobileLocalNews.getWeatherModule(),
          MobileLocalNews.getPushModule(),
          AndroidSchedulers.mainThread());
      if (savedInstanceState == null) {
        getFragmentManager().beginTransaction()
                            .replace(R.id.search_fragment, WeatherSearchFragment.newInstance(false))
                            .commit();
      }

      final ActionBar actionbar = getSupportActionBar();
      if (null != actionbar) {
        actionbar.setDisplayHomeAsUpEnabled(true);
      }
      tinter.tintActivity(this, toolbar);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    final boolean handled;

    if (item.getItemId() == android.R.id.home) {
      finish();
      handled = true;
    } else {
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  @Override
  public WeatherSelectorPresenter getPresenter()
  {
    return presenter;
  }

  @Override
  public void onChannelSelected(final WeatherContentChannel option)
  {
    setResult(RESULT_LOCATION_SELECTED);
    finish();
  }

  @Override
  public void onManageAlertsClicked()
  {
    final Intent intent = SettingsActivity.getLaunchIntent(this, true);
    startActivity(intent);
  }

  @Override
  public void onChannelSearchComplete()
  { //nop
  }

  @Override
  public void onChannelFound(final WeatherContentChannel channel)
  {
    // Report a selection even though the activity stays open.
    setResult(RESULT_LOCATION_SELECTED);
    presenter.addChannel(channel);
  }
}
