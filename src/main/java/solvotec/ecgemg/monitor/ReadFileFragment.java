package solvotec.ecgemg.monitor;

import android.support.v4.app.Fragment;
import android.widget.TextView;

public class ReadFileFragment extends Fragment {
    public static int level = 0;
    public static String directory = "";
    public static String externalStorageName = "";
    public static int positionID = -1;
    public static TextView FolderFileText;

    public static void listEcgFiles(String dir) {
    }

    public static void deleteFiles(int position) {
    }
}
