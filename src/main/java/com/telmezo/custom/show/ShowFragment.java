/*
 * Hosts a two-page ViewPager (tracks list, then show info) with two toggle buttons acting as tabs,
 * plus a cover image and title. Child fragments and the pager adapter are built in onAttach, views
 * are looked up in onCreateView, and onActivityCreated wires the tabs and fills the cover and
 * labels from DataManager's current app and show. Later changes arrive as EventBus events and go
 * through the same _updateApp and _updateShow paths. Button clicks and page swipes both route
 * through _switchTab, which keeps the pager and the two buttons in step.
 */
package com.telmezo.custom.show;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.prod.app_30397.R;
import com.telmezo.lib.api.resources.Show;
import com.telmezo.lib.api.resources.ShowStatistics;
import com.telmezo.lib.api.resources.UserApplication;
import com.telmezo.lib.events.ShowUpdateSuccessEvent;
import com.telmezo.lib.events.UserApplicationUpdateSuccessEvent;
import com.telmezo.lib.lists.DynamicFragmentPagerAdapter;
import com.telmezo.lib.managers.Managers;

import de.greenrobot.event.EventBus;

public class ShowFragment extends BaseFragment {

	private DataManager _dataManager;
	
	private ViewPager _tabPager;
	private DynamicFragmentPagerAdapter<Fragment> _tabPagerAdapter;
	/**
	 * Index of the selected page: 0 is the tracks tab and 1 the info tab, matching the order
	 * fragments are added to the adapter.
	 */
	private int _currTabIndex;
	private ToggleButton _tabTracksButton;
	private ToggleButton _tabInfoButton;
	private ImageView _coverImage;
	private View _coverMask;
	private TextView _coverTitle;
	private ShowTracksFragment _tracksFragment;
	private ShowInfoFragment _infoFragment;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        _dataManager = Managers.getManager(DataManager.class);
        _tracksFragment = new ShowTracksFragment();
        _infoFragment = new ShowInfoFragment();
        
        // The child fragment manager is used because the pages are nested inside this fragment;
        // adding tracks first and info second fixes them as pages 0 and 1.
        _tabPagerAdapter = new DynamicFragmentPagerAdapter<Fragment>(getChildFragmentManager());
		_tabPagerAdapter.add(_tracksFragment);
        _tabPagerAdapter.add(_infoFragment);

        // Registered here and unregistered in onDetach, so events can arrive while no view exists;
        // the handlers check getView() for that case.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.show, container, false);

        _tabTracksButton = (ToggleButton) view.findViewById(R.id.show_tab_tracks);
		_tabInfoButton = (ToggleButton) view.findViewById(R.id.show_tab_info);
		_tabPager = (ViewPager) view.findViewById(R.id.show_pager);
        _coverImage = (ImageView) view.findViewById(R.id.show_cover_image);
        _coverMask = view.findViewById(R.id.show_cover_mask);
		_coverTitle = (TextView) view.findViewById(R.id.show_cover_title);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so every view field is set; tabs are wired before the cover and
        // labels are filled.
        _initTabs();
        _updateApp(_dataManager.getApp());
        _updateShow(_dataManager.getShow());
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    @Override
    public String getAnalyticsViewName() {
        return "/";
    }
    
    public void onEventMainThread(ShowUpdateSuccessEvent event) {
        // Skips the update when the view is not created or already destroyed, since _updateShow
        // writes to view fields.
        if(getView() != null) {
            _updateShow(event.getShow());
        }
    }

    public void onEventMainThread(UserApplicationUpdateSuccessEvent event) {
        if(getView() != null) {
            _updateApp(event.getApp());
        }
    }

	private void _initTabs() {
		_currTabIndex = 0;		
		_tabTracksButton.setChecked(_currTabIndex == 0);
		_tabTracksButton.setOnClickListener(new TabButtonListener(0));
		_tabInfoButton.setChecked(_currTabIndex == 1);
		_tabInfoButton.setOnClickListener(new TabButtonListener(1));
		_tabPager.setOnPageChangeListener(new TabPagerListener());
		// The adapter is attached here rather than in onAttach because the pager view exists only
		// after onCreateView.
		_tabPager.setAdapter(_tabPagerAdapter);
		_tabPager.setCurrentItem(_currTabIndex);
	}
	
	private void _switchTab(int index) {
		_currTabIndex = index;
		// A button click calls setCurrentItem, which fires onPageSelected and re-enters
		// _switchTab; on that second pass the pager already shows index, so this check stops a
		// repeated setCurrentItem.
		if(_tabPager.getCurrentItem() != index) {
			_tabPager.setCurrentItem(index);
		}
		// A ToggleButton flips its own checked state on click, so both are set explicitly; tapping
		// the already active tracks tab would otherwise leave it unchecked.
		_tabTracksButton.setChecked(index == 0);
		_tabInfoButton.setChecked(index == 1);
	}
	
	private class TabPagerListener implements ViewPager.OnPageChangeListener {
		@Override public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {}
		@Override public void onPageScrollStateChanged(int state) {}
		@Override public void onPageSelected(int index) {
			_switchTab(index);
		}
	}
	
	private class TabButtonListener implements View.OnClickListener {
		private final int _index;		
		public TabButtonListener(int index) {
			_index = index;
		}
		@Override public void onClick(View v) {
			_switchTab(_index);
		}
	}
	
	private void _updateShow(Show show) {
		ShowStatistics stats = show.getStatistics();
		
		_coverTitle.setText(show.getTitle());
		
		// Update tabs labels
		String tabTracksText = null;
		
		// With statistics reporting, say, 12 listenable episodes, the label is
		// show_tab_tracks_count formatted with 12; missing statistics or a count of 0 fall back to
		// the plain show_tab_tracks string.
		if(stats != null && stats.getListenableEpisodes() > 0) {
			tabTracksText = getResources().getString(
				R.string.show_tab_tracks_count, 
				stats.getListenableEpisodes());
		} else {
			tabTracksText = getResources().getString(R.string.show_tab_tracks);
		}
		
		// ToggleButton shows textOn or textOff depending on its state, so both get the same label,
		// and setText updates the visible text right away.
		_tabTracksButton.setTextOn(tabTracksText);
		_tabTracksButton.setTextOff(tabTracksText);
		_tabTracksButton.setText(tabTracksText);
	}
	
	private void _updateApp(UserApplication app) {
		String coverUrl = app.getCoverUrl();

		if(coverUrl != null) {
			ImageLoader.getInstance().displayImage(coverUrl, _coverImage);
		}

		// The cover image and its mask are shown together only when the app has a cover URL;
		// otherwise both collapse with GONE.
		_coverImage.setVisibility(coverUrl != null ? View.VISIBLE : View.GONE);
		_coverMask.setVisibility(coverUrl != null ? View.VISIBLE : View.GONE);
		// MULTIPLY blends the skin selection colour into the existing tab background drawables
		// instead of replacing them.
		_tabTracksButton.getBackground().setColorFilter(app.getSkinSelectionColor(), PorterDuff.Mode.MULTIPLY);
		_tabInfoButton.getBackground().setColorFilter(app.getSkinSelectionColor(), PorterDuff.Mode.MULTIPLY);
	}
}
