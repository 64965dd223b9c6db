/*
 * Caldroid fragment whose date grids come from SolvoTecCaldroidCustomAdapter, given the month,
 * year, the fragment's caldroid data and extraData for each new grid.
 */
package solvotec.ecgemg.monitor;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

public class SolvoTecCaldroidCustomFragment extends CaldroidFragment {

    @Override
    public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {

        return new SolvoTecCaldroidCustomAdapter(getActivity(), month, year, getCaldroidData(), extraData);
    }
}
