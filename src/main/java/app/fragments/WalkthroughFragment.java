/*
 * Builds a full-screen dialog holding a pager: onCreate sets the style, then onCreateView reads
 * the tutorial folder once and passes the sorted page names to an adapter that makes one item
 * fragment per position.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.Arrays;

import app.utils.FileStorage;

import edu.virginia.membership.R;

/**
 * The walkthrough, shown full screen over the app: each tutorial page under the app directory, in
 * file name order, in a WalkthroughItemFragment. Back closes it.
 */
public class WalkthroughFragment extends DialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE drops the dialog's title bar, and the fullscreen theme makes the dialog
        // cover the whole window.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_walkthrough, container, false);
        // list returns null when the folder is missing or unreadable, and the filter keeps only
        // names ending in ".html".
        String[] found = new File(FileStorage.getAppDirectory(getActivity()), "tutorial").list((dir, name) -> name.endsWith(".html"));
        // A missing folder gives a pager with no pages instead of a null array in getCount.
        final String[] pages = found != null ? found : new String[0];
        // This is plain string order, so "10.html" sorts before "2.html"; page names need numbers
        // of equal width to stay in sequence.
        Arrays.sort(pages);

        ViewPager pager = view.findViewById(R.id.walkthrough_pager);
        // The child fragment manager ties the page fragments to this dialog, and only the visible
        // page is resumed.
        pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public Fragment getItem(int position) {
                // Only the file name is passed, not a full path.
                return WalkthroughItemFragment.newInstance(pages[position]);
            }
        });
        return view;
    }
}
