package solvotec.ecgemg.monitor;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Polyline;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SolvoTec extends FragmentActivity implements SensorEventListener, GoogleMap.OnInfoWindowClickListener {
	public static boolean user_is_patient=true;
	public static boolean waveformIsSet=false;
	
	public static boolean mmPaperShown=false;	
	public static boolean bleModeWanted=true;

	private static boolean ReceiverRequiresPinIsRegistered=false; 
	public static SolvoTec instance;
	public static  boolean okToShowPlot = false;
	private static boolean comingFromOnRestart=false;
	public static Polyline line=null;
	public static double MainBeatSPEEDtreshold=2.0;
	public static int MainBeatextraDifferenceTreshold = 200;
	public static boolean MainBeatallowECGBC = false;
	public static boolean pressureSensorAvailable;
	public static boolean MainBeatanalysisModeWanted=false;
	public static String mConnectedDeviceName= null;	
	static BluetoothRfcommClient mRfcommClient     = null;
	private static BluetoothRfcommClientB mRfcommClientB = null;
	private static BluetoothRfcommClientC mRfcommClientC = null;
	public static int height = 442;
	public static int width = 800;
	public static String address;
	public static String deviceNumber = "";
	public static String firstName = " ";
	public static String lastName = " ";
	public static FileOutputStream fosProfile;
	private static boolean okToWriteProfile =true;
	public static String telephoneNumber = " ";
	public static String emailAddress = "  ";
	public static String personID = "nnn";
	public static String personIDanalysis = null;

	public static boolean BT_device_name_given = false;

	public static boolean showHRchecked=true;
	public static boolean showRMSSDchecked=true;
	public static boolean showSDchecked=false;
	public static boolean showMETchecked=false;
	public static boolean showECGABchecked=false;
	public static boolean showTimechecked=true;
	public static boolean showDistancechecked=true;
	public static boolean showSpeedchecked=true;
	public static boolean showKcalchecked=true;
	public static boolean showProfilechecked=true;
	public static boolean showScaleschecked=false;
	public static boolean showGridchecked=true;
	public static boolean showGPSlocchecked=true;
	public static double age = 40.0;
	public static double weight = 76.0;
	public static double personHeight = 180;
	public static double restingHR = -1.0;
	public static double aerobicHR = -1.0;
	public static double unaerobicHR = -1.0;
	public static double maximumHR = -1.0;
	public static int sex=2;
	public static boolean analysisOn= false;
	public static String newline = System.getProperty("line.separator");
	public static ImageView MmPaperButton=null;
	private Sensor mPressure;
	private SensorManager mSensorManager;

	public static void Read_profile_from_file(boolean backUp) {
		String personID= SolvoTec.personID;
		Map<String,Integer> perms = new HashMap<String,Integer>();
		perms.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);
		perms.put(android.Manifest.permission.READ_EXTERNAL_STORAGE, 0);
		if(perms.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == 0 &&
				perms.get(android.Manifest.permission.READ_EXTERNAL_STORAGE) == 0) {


			Log.i("Profile","Read_profile_into_file patnumber alku "+ SolvoTec.personID);

			boolean profile_file_is_OK =true;

			File sdCard = Environment.getExternalStorageDirectory();
			File dir;
			if(backUp) {
				dir = new File (sdCard.getPath() + "/SolvoTec/Profile/ProfileBackUp.txt");
			} else {
				dir = new File (sdCard.getPath() + "/SolvoTec/Profile/Profile.txt");
			}
			if(!dir.exists()) {
				Toast.makeText(instance, instance.getResources().getString(R.string.Profile_file_not_found), Toast.LENGTH_SHORT).show();
				set_default_profile();
			}
			else if(dir.exists()) {
				BufferedReader bri = null;
				try {
					try {
						bri= new BufferedReader(new FileReader(dir));
						String data;
						deviceNumber = bri.readLine();

						data  = bri.readLine();
						try {
							restingHR = Double.parseDouble(data.toString());
						}catch(NumberFormatException nfe) {
						}
						data  = bri.readLine();	
						try {
							maximumHR = Double.parseDouble(data.toString());
						}catch(NumberFormatException nfe) {
						}
						data  = bri.readLine();
						try {
							weight = Double.parseDouble(data.toString());
						}catch(NumberFormatException nfe) {
						}
						data  = bri.readLine();
						try {
							sex = Integer.parseInt(data.toString());
						}catch(NumberFormatException nfe) {
						}
						data  = bri.readLine();	
						try {
							MainBeatSPEEDtreshold = Double.parseDouble(data.toString());
						}catch(NumberFormatException nfe) {
						}
						data  = bri.readLine();	
						try {
							MainBeatextraDifferenceTreshold = Integer.parseInt(data.toString());
						}catch(NumberFormatException nfe) {
						}
						
						data  = bri.readLine();	
						try {
							showHRchecked =  Boolean.parseBoolean(data.toString());
						}catch(NumberFormatException nfe) {
						}
						data  = bri.readLine();
						try {
							showRMSSDchecked = Boolean.parseBoolean(data.toString());
						}catch(NumberFormatException nfe) {
						}
						data  = bri.readLine();
						try {
							showSDchecked = Boolean.parseBoolean(data.toString());
						}catch(NumberFormatException nfe) {
						}
						data  = bri.readLine();
						try {
							showMETchecked = Boolean.parseBoolean(data.toString());
						}catch(NumberFormatException nfe) {
						}
						data  = bri.readLine();
						try {
							showECGABchecked = Boolean.parseBoolean(data.toString());
						}catch(NumberFormatException nfe) {
						}
						data  = bri.readLine();
						try {
							showTimechecked = Boolean.parseBoolean(data.toString());
						}catch(NumberFormatException nfe) {
						}
						data  = bri.readLine();
						try {
							showDistancechecked = Boolean.parseBoolean(data.toString());
						}catch(NumberFormatException nfe) {
						}
						data  = bri.readLine();
						try {
							showSpeedchecked = Boolean.parseBoolean(data.toString());
						}catch(NumberFormatException nfe) {
						}
						data  = bri.readLine();
						try {
							showKcalchecked = Boolean.parseBoolean(data.toString());
						}catch(NumberFormatException nfe) {
						}
						data  = bri.readLine();
						try {
							showProfilechecked = Boolean.parseBoolean(data.toString());
						}catch(NumberFormatException nfe) {
						}
						data  = bri.readLine();
						try {
							showScaleschecked = Boolean.parseBoolean(data.toString());
						}catch(NumberFormatException nfe) {
						}
						data  = bri.readLine();
						try {
							showGridchecked = Boolean.parseBoolean(data.toString());
						}catch(NumberFormatException nfe) {
						}
						data  = bri.readLine();
						try {
							showGPSlocchecked = Boolean.parseBoolean(data.toString());
						}catch(NumberFormatException nfe) {
						}
						data  = bri.readLine();
						try {
							user_is_patient = Boolean.parseBoolean(data.toString());
						}catch(NumberFormatException nfe) {
						}
						user_is_patient=false;
						telephoneNumber = bri.readLine();
						address  = bri.readLine();
						if(address.length()>5){
							deviceNumber = address.substring(address.length()-5, address.length());
							deviceNumber = deviceNumber.replace(":", "");
						}
						mConnectedDeviceName = bri.readLine();
						data  = bri.readLine();
						try {
							BT_device_name_given = Boolean.parseBoolean(data.toString());
						}catch(NumberFormatException nfe) {
						}
						SolvoTec.personID = bri.readLine();
						personIDanalysis = SolvoTec.personID;
						Log.i("ReadProfile patnumber",SolvoTec.personID);
						data  = bri.readLine();
						try {
							bleModeWanted = Boolean.parseBoolean(data.toString());
						}catch(NumberFormatException nfe) {
						}

						emailAddress = bri.readLine();
						firstName = bri.readLine();
						lastName = bri.readLine();


						data  = bri.readLine();
						try {
							aerobicHR = Double.parseDouble(data.toString());
						}catch(NumberFormatException nfe) {
						}
						data  = bri.readLine();
						try {
							unaerobicHR = Double.parseDouble(data.toString());
						}catch(NumberFormatException nfe) {
						}

						data  = bri.readLine();
						try {
							age = Double.parseDouble(data.toString());
						}catch(NumberFormatException nfe) {
						}


						data  = bri.readLine();
						try {
							personHeight = Double.parseDouble(data.toString());
						}catch(NumberFormatException nfe) {
						}

					}
					catch (Exception ee) {
						profile_file_is_OK = false;

						if(backUp) {
							Toast.makeText(instance, instance.getResources().getString(R.string.Profile_back_up_corrupted), Toast.LENGTH_SHORT).show();
						}
						else {
							Toast.makeText(instance, instance.getResources().getString(R.string.Profile_corrupted), Toast.LENGTH_SHORT).show();

						}
						Log.i("Profile","Read_profile_file patnumber luettu Exception "+ SolvoTec.personID);

						set_default_profile();

					}
				}
				finally
				{
					if(bri != null) {
						try {
							bri.close();
						} catch (IOException e1) {
						}
					}
				}
			}
			if(showECGABchecked) {
				MainBeatallowECGBC = true;
				
			}
			else{
				MainBeatallowECGBC = false;
			}

			if(!profile_file_is_OK) {
				if(!backUp) {
					Read_profile_from_file(true);  // in case of corrupted profile file, read ProfileBackUp instead!!
				}
			}
			
			Log.i("Profile","Read_profile_file patnumber luettu OK "+ SolvoTec.personID);

			calculateHRtresholds();			

		}
		else {
			Log.i("Profile","Read_profile_file patnumber setting default "+ SolvoTec.personID);

			set_default_profile();
		}
	}


	private static void set_default_profile() {
		Toast.makeText(instance, "Using Default Profile", Toast.LENGTH_SHORT).show();
		personHeight =180.0;
		age =40.0;
		maximumHR =180.0;
		unaerobicHR= 160.0;
		aerobicHR= 130.0;
		emailAddress=" ";
		firstName=" ";
		lastName=" ";
		bleModeWanted=true;
		BT_device_name_given=false;
		mConnectedDeviceName=" ";
		telephoneNumber=" ";
		address =" ";
		deviceNumber=" ";
		user_is_patient=false;
		restingHR = 60.0 ;
		showHRchecked=true;
		showRMSSDchecked=true;
		MainBeatextraDifferenceTreshold = 150;
		MainBeatSPEEDtreshold=2.0;
		weight =80.0;
		sex=2;
		personID = "nnn";
		personIDanalysis = personID;
		calculateHRtresholds();


	}


	public static void Write_profile_into_file(boolean backUp) {
		Map<String,Integer> perms = new HashMap<String,Integer>();
		perms.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);
		perms.put(android.Manifest.permission.READ_EXTERNAL_STORAGE, 0);
		if(perms.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == 0 &&
				perms.get(android.Manifest.permission.READ_EXTERNAL_STORAGE) == 0) {
			Log.i("Profile","Entering_Write_profile  "+ String.valueOf(backUp));
			if(okToWriteProfile) {
				okToWriteProfile=false;
				File sdCard = Environment.getExternalStorageDirectory();

				File dir = new File (sdCard.getPath() + "/Beat2Phone/Profile");

				if(!dir.exists()) {
					dir.mkdirs();
				}

				try {
					if(backUp) {
						fosProfile = new FileOutputStream (dir.getPath() + "/"  + "ProfileBackUp.txt");
					} else {
						fosProfile = new FileOutputStream (dir.getPath() + "/"  + "Profile.txt");
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				try {
					fosProfile.write((deviceNumber + newline).getBytes());
					fosProfile.write((String.valueOf(restingHR) + newline).getBytes());	
					fosProfile.write((String.valueOf(maximumHR) + newline).getBytes());	
					fosProfile.write((String.valueOf(weight) + newline).getBytes());	
					fosProfile.write((String.valueOf(sex) + newline).getBytes());	
					fosProfile.write((String.valueOf(MainBeatSPEEDtreshold) + newline).getBytes());
					fosProfile.write((String.valueOf(MainBeatextraDifferenceTreshold) + newline).getBytes());
					fosProfile.write((String.valueOf(showHRchecked) + newline).getBytes());
					fosProfile.write((String.valueOf(showRMSSDchecked) + newline).getBytes());
					fosProfile.write((String.valueOf(showSDchecked) + newline).getBytes());
					fosProfile.write((String.valueOf(showMETchecked) + newline).getBytes());
					fosProfile.write((String.valueOf(showECGABchecked) + newline).getBytes());
					fosProfile.write((String.valueOf(showTimechecked) + newline).getBytes());
					fosProfile.write((String.valueOf(showDistancechecked) + newline).getBytes());
					fosProfile.write((String.valueOf(showSpeedchecked) + newline).getBytes());
					fosProfile.write((String.valueOf(showKcalchecked) + newline).getBytes());
					fosProfile.write((String.valueOf(showProfilechecked) + newline).getBytes());
					fosProfile.write((String.valueOf(showScaleschecked) + newline).getBytes());
					fosProfile.write((String.valueOf(showGridchecked) + newline).getBytes());
					fosProfile.write((String.valueOf(showGPSlocchecked) + newline).getBytes());
					fosProfile.write((String.valueOf(user_is_patient) + newline).getBytes());
					fosProfile.write((telephoneNumber + newline).getBytes());	
					fosProfile.write((address + newline).getBytes());	
					fosProfile.write((mConnectedDeviceName + newline).getBytes());	
					fosProfile.write((String.valueOf(BT_device_name_given) + newline).getBytes());	
					fosProfile.write((personID + newline).getBytes());	
					Log.i("Profile","Write_profile_into_file patnumber  " + personID);
					fosProfile.write((String.valueOf(bleModeWanted) + newline).getBytes());
					fosProfile.write((emailAddress + newline).getBytes());	
					fosProfile.write((firstName + newline).getBytes());	
					fosProfile.write((lastName + newline).getBytes());	
					fosProfile.write((String.valueOf(aerobicHR) + newline).getBytes());
					fosProfile.write((String.valueOf(unaerobicHR) + newline).getBytes());
					fosProfile.write((String.valueOf(age) + newline).getBytes());
					fosProfile.write((String.valueOf(personHeight) + newline).getBytes());

					fosProfile.close();
				} catch (Exception e) {
					e.printStackTrace();
				}				

				okToWriteProfile=true;
			}
		}

		Log.i("Profile","Leaving_Write_profile  "+ String.valueOf(okToWriteProfile));


	}


	@Override
	public void onStop()
	{
			okToShowPlot =false;
			Log.i("OnStop","Visiting OnStop");
			comingFromOnRestart = false;
			if(ReceiverRequiresPinIsRegistered) {
				try {
					unregisterReceiver(mReceiverRequiresPin); 
					ReceiverRequiresPinIsRegistered=false;
				} 
				catch(IllegalArgumentException e) {
					//ReceiverRequiresPinIsRegistered is not registered anymore for some reason!
					e.printStackTrace();
				}
			}

			Write_profile_into_file(false);

			if(isFinishing())
			{
				onExitSolvoTec();
			}

			super.onStop();
	}



	@Override
	synchronized public void onPause() 
	{	

		super.onPause();
		Log.i("OnPause","Visiting OnPause");
		isFinishing();
	}
	
	private static int screenWidth() {
		return 1200;
	}

	
	
	@SuppressWarnings("deprecation")
	@Override
	synchronized public void onResume() 
	{	

		Log.i("visiting onResume()","");
		super.onResume();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		height = dm.heightPixels;	
			
		if (getWindowManager().getDefaultDisplay().getRotation() == 0) {
			int temp = height;
			height=width;
			width=temp;
		} 

		Log.i("Start", "on Resume"+"  height=" +String.valueOf(height) + "     width=" +String.valueOf(width));
		Log.i("Start", "on Resume"+"  rotation=" +String.valueOf(getWindowManager().getDefaultDisplay().getRotation()));

		waveformIsSet =false;
		if(!MainBeatanalysisModeWanted) {
			if(!bleModeWanted) {

				// restart the classic Bluetooth clients that are idle (state 0)
				if (mRfcommClient != null) 
				{

					if (mRfcommClient.getState() == 0) { 
						mRfcommClient.start();
					}
				} 
				if (mRfcommClientB != null) 
				{
					if (mRfcommClientB.getState() == 0) { 
						mRfcommClientB.start();
					}
				} 
				if (mRfcommClientC != null) 
				{
					if (mRfcommClientC.getState() == 0) { 
						mRfcommClientC.start();
					}
				}
			}

			if(!pressureSensorAvailable) {
				List<Sensor> sensorf = mSensorManager.getSensorList(Sensor.TYPE_PRESSURE);
				if (sensorf.size() > 0) {
					mSensorManager.registerListener(this, mPressure,SensorManager.SENSOR_DELAY_NORMAL);  
					pressureSensorAvailable=true;
				}
				else {
					pressureSensorAvailable = false;
				}

			}	
		}

		setupTouchWIndows();
		setUpDisplayOptionsButtons();
		makeNotification();
		if((SolvoTec.mmPaperShown)&&(SolvoTec.analysisOn)) {
			setMapViewParameters(false);
			setDisplayOptionsButtonsVisibility(View.GONE);
			if(MmPaperButton != null) {
				MmPaperButton.setVisibility(View.VISIBLE);
			}
		}
	}
	
}
