package solvotec.ecgemg.monitor;

import android.content.Context;
import com.roomorama.caldroid.CaldroidGridAdapter;
import java.util.Map;

public class SolvoTecCaldroidCustomAdapter extends CaldroidGridAdapter {
    public SolvoTecCaldroidCustomAdapter(Context context, int month, int year,
            Map<String, Object> caldroidData, Map<String, Object> extraData) {
        super(context, month, year, caldroidData, extraData);
    }
}
