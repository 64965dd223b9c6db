/*
 * Shows a dialog listing the entries of a Recordings folder under a storage root. The root is
 * primary external storage, or the SD card root when SolvoTec.useExternalSD is set and a second
 * storage directory exists. listFolders reads the folder and sorts the names in descending order.
 * It adds a trailing back row and puts "SELECT ID" and "Folder & File View" at the front, then
 * attaches ReadPersonIDArrayAdapter. A tap on row 1 switches to folder and file view, and a tap on
 * any later row stores its text as SolvoTec.personIDanalysis. Either choice detaches the dialog.
 */
package solvotec.ecgemg.monitor;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Dialog listing the entries under SolvoTec/Recordings, so the user can pick a person ID or
 * switch to folder and file view.
 */
public class ReadPersonIDFragment extends DialogFragment {

    /**
     * State is static so the static listFolders and the adapter can reach it. view2 and containerA
     * are set in onCreateView and must be set before listFolders runs.
     */
    public static File[] imagelist;
    public static String directory;
    /**
     * Holds the raw names in listFiles order. The back label is placed right after them, and an
     * empty string after that.
     */
    public static String[] dir_or_ecgfile_list;
    public static String[] levelString = new String[4];
    public static int level = 0;
    /**
     * backIndex is the number of folder entries, which is also where the back label sits in
     * dir_or_ecgfile_list.
     */
    public static int backIndex = 0;
    public static View view2 = null;
    private static ListView l2 = null;

    public static String externalStorageName;

    private static ListView listview=null;


    static ReadPersonIDArrayAdapter adapter=null;

    static ArrayList<String> my_array_list=new ArrayList<>();

    public static ViewGroup containerA;

    public ReadPersonIDFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout to use as dialog or embedded fragment
        View view=inflater.inflate(R.layout.personid_list, container, false);
        // The container is kept so ReadPersonIDArrayAdapter can pad it to centre the list.
        containerA=container;
        view2 = view;
        listview = (ListView) view.findViewById(R.id.list);
        listview.setBackgroundResource(R.drawable.roundedcorners);
        l2=listview;

        view2.setBackgroundColor(Color.WHITE);

        // The default root is primary external storage. It is replaced below when the SD card is
        // used and mounted as a second storage entry.
        externalStorageName=Environment.getExternalStorageDirectory().getPath();

        // Index 0 is app storage on primary storage and index 1 is on removable storage if
        // present. An entry may be null when that storage is not mounted.
        File[] Dirs = ContextCompat.getExternalFilesDirs(SolvoTec.instance.getApplicationContext(), null);
        if (SolvoTec.useExternalSD && Dirs.length > 1 && Dirs[1] != null) {
            File file = Dirs[1];

            // Keep the SD card path up to and including its third '/'
            String pathSD=Dirs[1].toString();
            // For a path such as "/storage/ABCD-1234/Android/data", the slashes are found at 0, 8
            // and 18, and substring(0, 19) gives "/storage/ABCD-1234/". java.io.File then drops
            // the trailing slash.
            int firstOpen=pathSD.indexOf("/");
            int secondOpen=pathSD.indexOf("/",firstOpen+1);
            int thirdOpen=pathSD.indexOf("/",secondOpen+1);
            String filename=pathSD.substring(firstOpen,thirdOpen+1);
            File path = new File(filename);
            externalStorageName = path.toString();
        }


        // Listing starts at the Recordings folder itself, with no subfolder appended.
        directory = "";
        backIndex = 0;
        listFolders(directory);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("Alex onAttach", "visited");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("Alex onCreate", "visited");
    }


    /**
     * Lists the entries in root + "/SolvoTec/Recordings" + directory. A non-empty directory must
     * start with '/', since it is appended as it stands.
     */
    public static void listFolders(final String directory) {
        File images = new File(externalStorageName);
        // For the default root this is the Recordings folder under external storage plus the
        // relative directory. The static field of the same name is not used here.
        File images1 = new File(images.getPath() + "/Beat2Phone/Recordings" + directory);

        boolean pathOK;
       	if (images1.isDirectory()) pathOK=true;
        else {
            pathOK=false;
            // With no folder there is nothing to list, so the user is told and the dialog is
            // detached at once.
            Toast.makeText(SolvoTec.instance, "No recordings found.", Toast.LENGTH_LONG).show();
            finish();
        }

        if (pathOK==true) {
            // The filter accepts every name, so both subfolders and files are listed.
            imagelist = images1.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return true;
                }
            });

            my_array_list.clear();

            // Four spare slots leave room for the back label and the empty string after it.
            dir_or_ecgfile_list = new String[imagelist.length + 4];

            for (int i = 0; i < imagelist.length; i++) {
                dir_or_ecgfile_list[i] = imagelist[i].getName();
                my_array_list.add(dir_or_ecgfile_list[i]);
            }

            // Sorting and then reversing gives descending order, so "A", "C", "B" becomes "C",
            // "B", "A".
            Collections.sort(my_array_list);
            Collections.reverse(my_array_list);

            backIndex = my_array_list.size();
            // The back row reads "back" only when level is above 0. At the top level it is blank
            // spaces.
            if (level > 0) dir_or_ecgfile_list[backIndex] = "     back";
            else dir_or_ecgfile_list[backIndex] = "     ";

            my_array_list.add(dir_or_ecgfile_list[backIndex]);

            dir_or_ecgfile_list[backIndex + 1] = "";

            my_array_list.add(0, "Folder & File View");

            // Both headers are inserted at index 0, so "SELECT ID" ends up first and "Folder &
            // File View" second. With two folders the list is header, header, two names, then the
            // back row at position 4.
            my_array_list.add(0, "SELECT ID");

            adapter = new ReadPersonIDArrayAdapter(view2.getContext(), my_array_list);

            if (listview == null) listview = (ListView) view2.findViewById(R.id.list);
            if (listview != null) listview.setAdapter(adapter);

            if (listview != null) {
                listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View item, int position, long id) {

                        // ArrayAdapter uses the position as the item id, so id 1 is the "Folder &
                        // File View" row.
                        if ((int) id == 1) {
                            SolvoTec.folderFileView=true;
                            Toast.makeText(SolvoTec.instance, "folderFileView", Toast.LENGTH_LONG).show();
                            SolvoTec.Write_directory_into_file("", 0);
                            finish();
                        } else if ((int) id > 1 && (int) id < my_array_list.size()) {
                            SolvoTec.personIDanalysis = my_array_list.get((int) id);
                            if (SolvoTec.personIDanalysis.length() > 0) {
                                SolvoTec.folderFileView=false;
                                finish();
                            }
                            Log.i("directory", SolvoTec.personIDanalysis);
                        }
                    }
                });
            }

            if (listview != null) {
                listview.setOnScrollListener(new AbsListView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                    }

                    @Override
                    public void onScroll(AbsListView view,
                                         int firstVisibleItem, int visibleItemCount,
                                         int totalItemCount) {

                    }
                });
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.i("onDetach", "visited");
    }

    private static void finish() {
        SolvoTec.detachPersonIDFragment();
    }


    /**
     * Returns the SECONDARY_STORAGE path when it is set and SolvoTec.isSDcardMounted accepts it;
     * otherwise returns primary external storage.
     */
    public static String getExternalStorageTimo()   {
        String secondary_sd="";
        final String SECONDARY_STORAGE = "SECONDARY_STORAGE";
        String retString = Environment.getExternalStorageDirectory().getPath();
        secondary_sd=System.getenv(SECONDARY_STORAGE);
        if (secondary_sd!=null) {
            Log.i("storage","SECONDARY_STORAGE   "+secondary_sd);
            // This uses SolvoTec.isSDcardMounted, not the private method below.
            if (SolvoTec.isSDcardMounted(secondary_sd)==true) retString = secondary_sd;
        }
        return retString;
    }

    public static void toast(String str) {
    }

    /**
     * Treats the storage as mounted when it can create a b2ptest folder and open koe.txt inside it
     * for writing. The result rests on whether those calls throw, and the test file and folder are
     * then removed.
     */
    private static boolean isSDcardMounted(String sec_storage) {
        boolean result=true;
        File Test=new File(sec_storage);
        FileOutputStream test = null;
        if (Test.exists()==true) {
            File Test1 = new File(Test.getPath() + "/b2ptest");
            try {
                Test1.mkdirs();
            } catch (Exception e) {
                result=false;
            }

            if (result==true) {
                try {
                    test = new FileOutputStream(Test1.getPath()+"/koe.txt");
                } catch (Exception e) {
                    result=false;
                }
                if (result==true) {
                    try {
                        // Errors during cleanup are ignored, so the result stays true once the
                        // file has been opened.
                        test.close();
                        File ftest=new File(Test1.getPath()+"/koe.txt");
                        ftest.delete();
                        Test1.delete();
                    } catch (Exception e) {
                    }
                }
            }
        } else result=false;
        return result;
    }
}
