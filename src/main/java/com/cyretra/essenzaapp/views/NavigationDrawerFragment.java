package com.cyretra.essenzaapp.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.cyretra.essenzaapp.EssenzaApplication;
import com.cyretra.essenzaapp.data.models.core.User;
import com.cyretra.essenzaapp.data.models.modules.PartnerClientModule;
import com.cyretra.essenzaapp.data.models.viewmodels.DrawerNavigationAdapter;
import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItem;
import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItemType;

import edu.virginia.membership.R;

import java.io.File;
import java.util.ArrayList;

import activities.BaseActivity;
import events.DataRefreshEvent;
import app.fragments.CordovaModuleFragment;
import session.AppSession;
import app.utils.FileStorage;
import app.utils.FragmentUtility;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment
{
	
	/**
	 * Created in onCreateView; setupNavigation, updateList and updateHeaderImage use these, so
	 * none of them may run before the view exists.
	 */
	private ListView listView;
	private View headerView;
	private ImageView headerImage;

	private ActionBarDrawerToggle drawerToggle;

	/**
	 * A pointer to the current callbacks instance (the Activity).
	 */
	private NavigationCallbacks listener;

	private DrawerLayout drawerLayout;

	private DrawerNavigationAdapter adapter;
	
	/**
	 * Updates the list of items displayed in the fragment.
	 * 
	 * @param items
	 *            The list of items to be shown in the listView.
	 */
	private void updateList(ArrayList<NavigationItem> items)
	{
		// The adapter is created on the first load and reused after that, so the ListView always
		// keeps the same adapter and only its data changes.
		if (adapter == null)
		{
			adapter = new DrawerNavigationAdapter(getActivity(),
					R.layout.drawer_list_item, items);
			listView.setAdapter(adapter);
		}
		else
		{
			adapter.updateList(items);
		}

		// Positions can shift when the list changes, so the selection is worked out again every
		// time.
		syncSelection();
	}
	
	private void highlightItem(int position)
	{
		if (listView != null)
		{
			listView.setItemChecked(position, true);
		}
	}
	
	private void updateHeaderImage()
	{
		Drawable headerImageDrawable;
		
		// When no downloaded header file exists, the bundled logo is used. If the file exists but
		// cannot be decoded, createFromPath returns null and the image is cleared.
		if (!hasHeaderImage())
		{
			headerImageDrawable = getResources().getDrawable(R.drawable.essenza_logo_white_translucent);
		}
		else
		{
			headerImageDrawable = Drawable.createFromPath(getHeaderImagePath());
		}

	    headerImage.setImageDrawable(headerImageDrawable);
	}

	public void lockDrawer()
	{
		drawerToggle.setDrawerIndicatorEnabled(false);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}
	
	public void unlockDrawer()
	{
		drawerToggle.setDrawerIndicatorEnabled(true);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	public void setDrawerEnabled(boolean enabled)
	{
		if (enabled)
		{
			getActionBar().setDisplayHomeAsUpEnabled(true);
			drawerToggle.setDrawerIndicatorEnabled(true);
		}
		else
		{
			drawerToggle.setDrawerIndicatorEnabled(false);
			getActionBar().setDisplayHomeAsUpEnabled(false);
		}

		// The lock mode follows the flag: disabled keeps the drawer locked closed.
		drawerLayout.setDrawerLockMode(!enabled ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	/**
	 * Sets up the navigation and associates the navigation with the DrawerLayout given.
	 */
	public void setupNavigation(final View fragmentContainerView, DrawerLayout drawerLayout, Toolbar toolbar)
	{
		// Must be called after onCreateView, because the item click listener is set on listView
		// below.
		this.drawerLayout = drawerLayout;

		ActionBar actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		// ActionBarDrawerToggle ties together the proper interactions
		// between the navigation drawer and the action bar app icon.
		drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close)
		{
			@Override
			public void onDrawerClosed(View drawerView)
			{
				super.onDrawerClosed(drawerView);
				if (!NavigationDrawerFragment.this.isAdded())
					return;

				NavigationDrawerFragment.this.getActivity().invalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView)
			{
				super.onDrawerOpened(drawerView);
				if (!NavigationDrawerFragment.this.isAdded())
					return;

				NavigationDrawerFragment.this.getActivity().invalidateOptionsMenu();
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset)
			{
				// Pass a fixed offset so the indicator does not animate while sliding
				super.onDrawerSlide(drawerView, 0);
			}
		};

		// Set the drawer indicator to a back arrow.
		drawerToggle.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material_new);
		drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				listener.onNavigationIconClicked();
			}
		});

		listView.setOnItemClickListener(new ListView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id)
			{
				// With a header added, the parent's adapter wraps the list adapter, so this
				// position already counts the header and maps to the right item.
				NavigationItem item = (NavigationItem) parent.getAdapter().getItem(position);
				NavigationItemType type = item.getItemType();
				
				// Only NORMAL items carry a module. Every other type is reported to the activity
				// by its type alone.
				if (type == NavigationItemType.NORMAL)
				{
					listener.onModuleSelected(item.getPartnerClientModule());
				}
				else
				{
					listener.onNavigationItemSelected(type);
				}

				if (drawerLayout != null)
				{
					drawerLayout.closeDrawer(fragmentContainerView);
				}
			}
		});

		// Posted, so it runs on the UI thread after this method returns rather than during setup.
		drawerLayout.post(new Runnable()
		{
			@Override
			public void run()
			{
				drawerToggle.syncState();
			}
		});

		// Registered last, once the toggle and its click handlers are fully configured.
		drawerLayout.setDrawerListener(drawerToggle);
	}
	
	public void loadNavigationItems()
	{
		// Read on the main thread: the activity may be gone by the time the background step runs.
		final User user = getEssenzaApplication().getUser();
		final Context context = getActivity();
		new AsyncTask<Void, Void, ArrayList<NavigationItem>>()
		{
			@Override
			protected ArrayList<NavigationItem> doInBackground(Void... params)
			{
				// Runs off the main thread; the resulting list reaches the views only in
				// onPostExecute, on the main thread, and only while this view still stands.
				return NavigationItem.getDrawerNavigationFromModuleList(AppSession.getPayload().getPartnerClient().getModules(),
						user,
						context);
			}
			
			@Override
			protected void onPostExecute(ArrayList<NavigationItem> result)
			{
				if (getView() == null)
					return;
				updateList(result);
			}
		}.execute();
	}
	
	public void highlightHome()
	{
		if (adapter == null)
			return;
		
		highlightItem(adapter.getPositionOfHomeInList());
	}
	
	public void highlightModule(int moduleId)
	{
		if (adapter == null)
			return;
		
		highlightItem(adapter.getPositionOfModuleInList(moduleId));
	}

	/**
	 * Updates the drawer's selection based on the currently shown fragment.
	 */
	public void syncSelection()
	{
		if (listView == null || adapter == null)
		{
			return;
		}
		
		// A module whose module type is the home page counts as home for the selection.
		if (FragmentUtility.isHomeFragment() || FragmentUtility.isHomePageActive())
		{
			highlightHome();
		}
		else if (FragmentUtility.isModuleFragment())
		{
			CordovaModuleFragment moduleFragment = FragmentUtility.getModuleFragment();
			if(moduleFragment == null) return;
			
			PartnerClientModule module = moduleFragment.getPartnerModule();
			if (module == null)
				return;
			
			
			int position = adapter.getPositionOfModuleInList(module.getID());
			// A negative result or one outside the list's current count is not highlighted.
			if (position > -1 && position < listView.getCount())
				highlightItem(position);
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The host activity must implement NavigationCallbacks, or this cast throws
		// ClassCastException.
		listener = (NavigationCallbacks) activity;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		
		listView = view.findViewById(R.id.navigation_drawer_list);
		// ListHeader Items
		headerView = inflater.inflate(R.layout.drawer_header, null);
		headerImage = headerView.findViewById(R.id.drawer_header_image);
		// The header is added as not selectable, so tapping it never reaches the item click
		// listener.
		listView.addHeaderView(headerView, null, false);
		updateHeaderImage();
		
		// The isRegistered check keeps register from repeating when the view is recreated; onDestroyView undoes it
		// under the same check.
		if (!de.greenrobot.event.EventBus.getDefault().isRegistered(this))
			de.greenrobot.event.EventBus.getDefault().register(this);

		return view;
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		if (de.greenrobot.event.EventBus.getDefault().isRegistered(this))
			de.greenrobot.event.EventBus.getDefault().unregister(this);
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		listener = null;
		// The adapter registered itself on the bus when it was created.
		if (adapter != null && de.greenrobot.event.EventBus.getDefault().isRegistered(adapter))
			de.greenrobot.event.EventBus.getDefault().unregister(adapter);
	}
	
	private boolean hasHeaderImage()
	{
		// Whether this file exists is the only thing that decides which header image is shown.
		return new File(getHeaderImagePath()).exists();
	}
	
    private ActionBar getActionBar()
    {
    	return ((BaseActivity)getActivity()).getSupportActionBar();
    }

    private EssenzaApplication getEssenzaApplication()
    {
    	return (EssenzaApplication)getActivity().getApplication();
    }

	/**
	 * Gets the file path of the drawer header image.
	 *
	 * @return the file path of the drawer header image.
	 */
	private String getHeaderImagePath()
	{
		return FileStorage.getAppDirectory(getActivity()).getPath() + "/images/drawer_header.png";
	}

	public void setHomeAsUpEnabled(boolean enabled)
	{
		getActionBar().setDisplayHomeAsUpEnabled(enabled);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Callbacks interface that all activities using this fragment must implement.
	 */
	public static interface NavigationCallbacks
	{

		void onModuleSelected(PartnerClientModule module);
		void onNavigationItemSelected(NavigationItemType type);
		void onNavigationIconClicked();
	}
	
	/**
	 * A data refresh can replace the header file, so the image is reloaded.
	 */
	public void onEventMainThread(DataRefreshEvent event)
	{
		updateHeaderImage();
	}

}
