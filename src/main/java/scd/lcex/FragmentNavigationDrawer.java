/*
 * Shows the drawer's section list and reports taps to the hosting activity, which must implement
 * NavigationDrawerCallbacks. The list is built in onCreateView, and setUp later joins the drawer
 * layout and toolbar and marks the starting section. Taps, isDrawerOpen, setDrawerOpen and
 * setChecked all share the list and drawer fields those two calls fill, so setUp has to come after
 * the view exists and before the drawer is opened or closed.
 */
package scd.lcex;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The drawer's list of sections, numbered from 1 in the order of R.array.drawer_sections. A tap
 * closes the drawer and hands the section number to the activity.
 */
public class FragmentNavigationDrawer extends Fragment {

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int sectionNumber);
    }

    private NavigationDrawerCallbacks mCallbacks;
    private ListView mDrawerListView;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the callbacks, or this cast throws a ClassCastException
        // when the fragment attaches.
        mCallbacks = (NavigationDrawerCallbacks) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView.setAdapter(new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_activated_1,
                getResources().getStringArray(R.array.drawer_sections)));
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Closing the drawer before notifying means the activity switches screens with the
                // drawer already on its way shut.
                setDrawerOpen(false);
                // List positions start at 0 and sections at 1, so a tap on the third row reports
                // section 3.
                mCallbacks.onNavigationDrawerItemSelected(position + 1);
            }
        });
        return mDrawerListView;
    }

    /**
     * Joins the drawer toggle to the toolbar and marks the section; the drawer stays closed.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar, int sectionNumber) {
        // The drawer is opened and closed by this container view, which is found by id in the
        // activity, not in this fragment's own view.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Rebuilds the options menu each time the drawer opens or closes, so the menu can
                // follow the drawer's state.
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getActivity().invalidateOptionsMenu();
            }
        };
        mDrawerLayout.addDrawerListener(toggle);
        // Brings the toolbar's drawer indicator in line with the drawer's current open or closed
        // state.
        toggle.syncState();
        setChecked(sectionNumber);
    }

    public boolean isDrawerOpen() {
        // Answers false, rather than failing, while setUp has not yet supplied the drawer layout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void setDrawerOpen(boolean open) {
        if (open)
            mDrawerLayout.openDrawer(mFragmentContainerView);
        else
            mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    /**
     * Marks a section, or none with -1.
     */
    public void setChecked(int sectionNumber) {
        // Any value below 1 clears the mark, so both 0 and -1 leave no row checked; section 3
        // checks row 2.
        if (sectionNumber < 1)
            mDrawerListView.clearChoices();
        else
            mDrawerListView.setItemChecked(sectionNumber - 1, true);
        // Asks for a new layout so the list redraws with the new checked row.
        mDrawerListView.requestLayout();
    }
}
