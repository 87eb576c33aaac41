package app.fragments;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import session.AppSession;
import com.cyretra.essenzaapp.EssenzaApplication;
import listeners.ModuleClickListener;
import com.cyretra.essenzaapp.data.models.core.User;
import com.cyretra.essenzaapp.data.models.viewmodels.HomeModuleGridAdapter;
import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItem;
import app.images.HeroImageChangedEvent;
import events.ThemeChangedEvent;

import app.utils.ColorUtils;
import app.utils.FileStorage;

import edu.virginia.membership.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Home screen that shows a hero image above a grid of module navigation items, with a loading
 * indicator that takes the grid's place until the modules are loaded.
 */
public class HomeFragment extends Fragment
{
	private ModuleClickListener moduleClickListener;
	private GridView moduleGrid;
	HomeModuleGridAdapter adapter;
	private ProgressBar loadingIndicator;
	private ImageView heroImage;
	private View rootView;

	private void setupAdapter(ArrayList<NavigationItem> navigationItems) {
		adapter = new HomeModuleGridAdapter(getActivity(), R.layout.home_module_grid_item, navigationItems);
		moduleGrid.setAdapter(adapter);
		updateVisibility(false, getEssenzaApplication().getUser());
	}

	public static HomeFragment newInstance(ModuleClickListener moduleClickListener)
	{
		HomeFragment fragment = new HomeFragment();
		fragment.setModuleClickListener(moduleClickListener);
		return fragment;
	}
	
	/**
	 * The framework needs a public no-argument constructor to recreate the fragment. That path
	 * leaves moduleClickListener null until setModuleClickListener is called.
	 */
	public HomeFragment()
	{

	}

	private void applyThemeColors()
	{
		// Theme events can arrive before onCreateView has inflated the views.
		if (rootView == null)
		{
			return;
		}

		rootView.setBackgroundColor(ColorUtils.getBackgroundColor());
		loadingIndicator.getIndeterminateDrawable().setColorFilter(ColorUtils.getAccentColor(), PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Loads the hero image, animating in the new one if the flag is true.
	 *
	 * @param isAnimated Flag indicating if the new image should animate into place
	 */
	private void loadHeroImage(boolean isAnimated)
	{
		Drawable drawable = null;

		// Falls back to the bundled hero resource when no downloaded hero.png exists under the app
		// directory.
		if (!hasHeroImage())
		{
			drawable = getResources().getDrawable(R.drawable.hero);
		}
		else
		{
			drawable = Drawable.createFromPath(getHeroImagePath());
		}

		if (!isAnimated)
		{
			heroImage.setImageDrawable(drawable);
			return;
		}

		// The first layer is whatever is displayed now, which onCreateView sets through
		// loadHeroImage(false). The new image cross-fades over it in 1500 ms.
		TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[] {heroImage.getDrawable(), drawable});
		transitionDrawable.setCrossFadeEnabled(true);
		heroImage.setImageDrawable(transitionDrawable);

		transitionDrawable.startTransition(1500);
	}

	private void updateModules(ArrayList<NavigationItem> navigationItems)
	{
		adapter.updateList(navigationItems);
		updateVisibility(false, getEssenzaApplication().getUser());
	}
	
	public void loadModules()
	{
        // loadModules is public and may run while detached, and getEssenzaApplication needs the
        // activity.
        if (getActivity() == null)
            return;

		// Nothing loads until the session is logged in and every asset is downloaded, so the grid
		// keeps its current state.
		if (!AppSession.isPayloadReady() || !getEssenzaApplication().allAssetsDownloaded())
		{
			return;
		}

		// If we have a partner client set up for the home module, don't load modules.
		if (AppSession.getPayload().getPartnerClient().hasHomePagePartnerClientModule(getEssenzaApplication().getUser()))
		{
			return;
		}

		// The items are built off the main thread. onPostExecute runs on the main thread, so the
		// grid is only touched there, and only while this view still stands. The user is read here,
		// since the activity may be gone by the time the background step runs.
		final User user = getEssenzaApplication().getUser();
		new AsyncTask<Void, Void, ArrayList<NavigationItem>>()
		{
			@Override
			protected ArrayList<NavigationItem> doInBackground(Void... voids)
			{
				return loadNavigationItems(user);
			}

			@Override
			protected void onPostExecute(ArrayList<NavigationItem> navigationItems)
			{
				if (getView() == null)
				{
					return;
				}

				// The first result creates the adapter and later results refresh it in place.
				if (moduleGrid.getAdapter() != null)
				{
					updateModules(navigationItems);
				}
				else
				{
					setupAdapter(navigationItems);
				}
			}
		}.execute();
	}

	// Shows the loading indicator or the module grid
	public void updateVisibility(boolean loading, User user) {
		// This can be called before onCreateView. A true first argument shows the spinner and
		// always hides the grid. A false one hides the spinner and shows the grid unless a partner
		// client home module applies.
		if (loadingIndicator == null || moduleGrid == null)
			return;

		loadingIndicator.setVisibility(loading ? View.VISIBLE : View.GONE);

		// Show/hide the module grid, but hide it if the user is logged in AND has a partner client
		// module on the home page.
		boolean showModuleGrid = (AppSession.isPayloadReady() && AppSession.getPayload().getPartnerClient().hasHomePagePartnerClientModule
				(user)) == false;
		moduleGrid.setVisibility(!loading && showModuleGrid ? View.VISIBLE : View.GONE);
	}

	public void onEventMainThread(ThemeChangedEvent event)
	{
		applyThemeColors();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_home, container, false);

		moduleGrid = rootView.findViewById(R.id.home_module_grid);
		loadingIndicator = rootView.findViewById(R.id.home_loading);
		heroImage = rootView.findViewById(R.id.home_hero_image);

		// Starts with the inactive color. applyThemeColors switches it to the accent color once
		// logged in.
		loadingIndicator.getIndeterminateDrawable().setColorFilter(ColorUtils.getInactiveColor(), PorterDuff.Mode.SRC_IN);

		moduleGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {		
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {		
				// The listener comes only from newInstance or setModuleClickListener. The position
				// indexes the adapter's current list.
				moduleClickListener.onModuleClick(adapter.getItem(position), position);
			}
		});

		loadHeroImage(false);

		// If the user is logged in, immediate load the modules and apply any theme color changes.
		if (AppSession.isPayloadReady())
		{
			loadModules();
			applyThemeColors();
		}
		else
		{
			// If the user is not logged in, update the view right away.
			updateVisibility(true, getEssenzaApplication().getUser());
		}

		if (!de.greenrobot.event.EventBus.getDefault().isRegistered(this))
		{
			de.greenrobot.event.EventBus.getDefault().register(this);
		}

		return rootView;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		if (de.greenrobot.event.EventBus.getDefault().isRegistered(this))
		{
			de.greenrobot.event.EventBus.getDefault().unregister(this);
		}

		// The grid adapter registered itself on the bus; the next view gets an adapter of its own.
		if (adapter != null && de.greenrobot.event.EventBus.getDefault().isRegistered(adapter))
		{
			de.greenrobot.event.EventBus.getDefault().unregister(adapter);
		}
	}

	public void onEventMainThread(HeroImageChangedEvent event)
	{
		loadHeroImage(true);
	}

	/**
	 * Checks to see if the hero image file exists.
	 *
	 * @return Flag indicating if the hero image exists
	 */
	private boolean hasHeroImage()
	{
		return new File(this.getHeroImagePath()).exists();
	}

	private EssenzaApplication getEssenzaApplication()
	{
		return (EssenzaApplication)getActivity().getApplication();
	}

	private String getHeroImagePath()
	{
		// hasHeroImage and loadHeroImage share this path, e.g. <appDir>/images/hero.png.
		return FileStorage.getAppDirectory(getActivity()).getPath() + "/images/hero.png";
	}

	private ArrayList<NavigationItem> loadNavigationItems(User user) {
		return NavigationItem.getModuleNavigationFromModuleList(AppSession.getPayload().getPartnerClient().getModules(), user, true, false) ;
	}

	public void setModuleClickListener(ModuleClickListener moduleClickListener) {
		this.moduleClickListener = moduleClickListener;
	}
}
