/*
 * Receives Bluetooth messages through a static Handler and turns them into the monitor's shared
 * static state. Connection-state messages update the status text and progress views and may start
 * a reconnect. Read messages are decoded in one of two ways. Sports-tracker packets yield a single
 * heart value. Other byte streams carry tagged 14-bit samples for ECG, three acceleration axes and
 * pulse. The x axis feeds a step counter and cadence estimate. ECG samples go into a ring buffer
 * with artefact suppression and an EMG amplitude estimate. Every field is static, so all instances
 * and the Handler share it.
 */
package solvotec.ecgemg.monitor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.maps.GoogleMap;

public class SolvoTec extends FragmentActivity  implements SensorEventListener, GoogleMap.OnInfoWindowClickListener
{
	/**
	 * Start of this monitor's region inside MainBeatECG; samples are written at this offset plus
	 * the save index modulo MainBeatMAX_ECG_SAMPLES.
	 */
	public static int MainBeatSartECGBindex                    = 0;	//Array start offset
	public static short[] MainBeatECG;					
	public static int MainBeatMAX_ECG_SAMPLES;
	public static int MainBeatcurrent_ecg_range;
	
	public static int MainBeat_save_data_indexB;
	
	static long oldxStepTime;
	static long newxStepTime;
	
	public static ProgressBar progressBar;
	public static TextView threadModifiedText;
	/**
	 * Holds the two data bytes received before a tag byte; slot chosen by i2B modulo 2.
	 */
	private static byte rawApuB[] = new byte[2];
	public static boolean MainBeatdataAvailableInMemory        = false;
	static int treshold;
	private static int raw_indexB = 0;
	/**
	 * Last stored sample, used both for artefact replacement and for the EMG difference.
	 */
	private static int previous_rawB = 0;
	
	public static double emgBampl                              = 0.0;
	public static int emgBamplitude = 0;
	
	// Accelerometer
	
	static final double ACoef[] = {
		0.08703076682142839,
		0.00000000000000000,
		-0.17406153364285679,
		0.00000000000000000,
		0.08703076682142839};
	static final double BCoef[] = {
		1.00000000000000000,
		-2.98559762520785300,
		3.36059413071860420,
		-1.74229943899232500,
		0.36795336948814217};

	/**
	 * Five-sample histories, index 0 newest, shifted one place before each new filtered sample.
	 */
	static double xInputSamples[] = new double[5];
	static double xOutputSamples[] = new double[5];
	/**
	 * Axis buffers store sample+2048 so values from -2048 to 2048 fit as non-negative shorts; all
	 * three are indexed by accIndex modulo 1080000 and so wrap rather than overflow.
	 */
	public static short xAccelerationVector[]                  = new short[1080000];
	public static short yAccelerationVector[]                  = new short[1080000];
	public static short zAccelerationVector[]                  = new short[1080000];
	public static int accIndex                                 = 0;
	/**
	 * Advances together with accIndex on each z sample; drives filter warm-up and the cadence
	 * timeout.
	 */
	static int accIndexActual                                  = 0;
	public  static int NxAccZeroCrossing                       = 0;
	public  static int previousxZeroCrossingIndex              = 0;
	public  static double xMaxAcceleration                     = -5000.0;
	public  static double xMinAcceleration                     = 5000.0;
	public static String xCadence_text                         = "";
		
	public static int N_Steps                                  = 0;
		
	public static volatile boolean SportsTrackerInUse          = false;
	public static String[] ST_text                             = new String[20];
	public static long new_time_ST                             = 0;
	public static long old_time_ST                             = 0;	
	
	//Bluetooth variables
	public static String mConnectedDeviceNameB                 = null;
	public static BluetoothAdapter mBluetoothAdapterB          = null;
	private static BluetoothRfcommClientB mRfcommClientB       = null;
	private static int i2B                                     = 0;
	private static int rawB                                    = 0;
	public static int data_lengthB                             = 0;
	public static int REQ_statusB                              = 0;
	public static String BT_status_textB                       = "unconnected";
	public static int numberOfBT_connectionAttempts            = 0;
	private static boolean bDataAvailableB                     = false;
	public static boolean BT_connection_attempt_failedB        = false;
    public static boolean BT_device_name_givenB                = false;
    public static boolean BT2_connectedB                       = false;
	
    static BluetoothDevice deviceB                                = null;

    public static boolean back_was_pressed                     = false;
    public static boolean analysisOn = false;
    
    public static boolean file_ECG_is_being_read               = false;
    public static boolean file_ECG_was_read                    = false;

    public static SolvoTec instance;
	static boolean setProgressBarVisible = true;
    
    /**
     * Built with no Looper argument, so it runs on the looper of the thread that first loads this
     * class; it dereferences instance, progressBar and threadModifiedText, which must be set
     * before messages arrive.
     */
    public static final Handler mHandlerB = new Handler()
    {
    	
		@Override
    	public void handleMessage(Message msg)
    	{
			
			switch (msg.what)
			{
			    case 4: // device name
			    	
			    	mConnectedDeviceNameB = msg.getData().getString("device_name");
			    	Toast.makeText(instance.getApplicationContext(), "Device " + mConnectedDeviceNameB + " connected", Toast.LENGTH_SHORT).show();
			    	break;
			    	
			    case 5: // toast
			    	
			    	Toast.makeText(instance.getApplicationContext(), msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
					break;
		
			    case 1: // state change
			    	
			    	switch (msg.arg1)
			    	{
					    case 3: // connected

					    	BT2_connectedB = true;
					    	BT_status_textB = mConnectedDeviceNameB;

					    	// A connected device whose name starts with "ST" switches read
					    	// handling to the sports-tracker packet format.
					    	if(mConnectedDeviceNameB.startsWith("ST")) SportsTrackerInUse = true;
					    	else SportsTrackerInUse = false;

							file_ECG_is_being_read = false;
							file_ECG_was_read = false;					    	

					    	MainBeatcurrent_ecg_range = 1;
					    	// Clears the twenty sports-tracker display slots so stale values from
					    	// a previous device do not remain.
					    	for(int i = 0; i < 20; i++) ST_text[i] = "";
					    	threadModifiedText.setVisibility(View.GONE);
					    	progressBar.setVisibility(View.GONE);
					    	threadModifiedText.setText("");
							numberOfBT_connectionAttempts = 0;
							MainBeatdataAvailableInMemory  = true;
					    	break;
						    
					    case 2: // connecting
					    	
					    	BT2_connectedB = false;
					    	BT_status_textB = instance.getResources().getString(R.string.connecting);

							// setProgressBarVisible only controls whether the connecting views are
							// shown; the status text is updated either way.
							if(setProgressBarVisible)
							{
					    	threadModifiedText.setVisibility(View.VISIBLE);
					    	progressBar.setVisibility(View.VISIBLE);
							}
					    	else
					    	{
					    	threadModifiedText.setVisibility(View.GONE);
					    	progressBar.setVisibility(View.GONE);
					    	}
					    	threadModifiedText.setText(instance.getResources().getString(R.string.Connection_attempt) + " #" + String.valueOf(numberOfBT_connectionAttempts) + ": " + mConnectedDeviceNameB);
					    	break;
		
					    case 0: // none
		
					    	BT2_connectedB = false;
					    	// A reconnect happens only if an adapter exists, the last attempt
					    	// failed, a device name was given, Bluetooth is on, and neither
					    	// analysis nor a back press is active. The failed flag is cleared
					    	// first so one failure yields one new attempt.
					    	if(mBluetoothAdapterB != null)
					    	{
					    		if ((BT_connection_attempt_failedB == true))
					    		{
					    			if (BT_device_name_givenB == true)
					    			{
					    				if(mBluetoothAdapterB.isEnabled())
										{
					    					if(      (analysisOn == true) || (back_was_pressed == true)) {/*DO NOTHING*/}
					    					else
					    					{
							    				BT_connection_attempt_failedB = false;
				
							    				numberOfBT_connectionAttempts++;
												mRfcommClientB.connect(deviceB);
					    					}
										}
					    			}
					    		}
					    	}
					    	break;
		
					    }
				    break;
			    
			    case 2: // read
			    	byte[] stringBufRead = (byte[]) msg.obj;
					data_lengthB = msg.arg1;
					
					REQ_statusB = 0;
					int x = 0;
					
					// Sports-tracker packets of 15 bytes or more carry a heart value; shorter ones
					// are ignored.
					if(SportsTrackerInUse)
					{
	
			    		rawB = 0;
						
			    		if(data_lengthB > 14)
						{
				    		new_time_ST = SystemClock.elapsedRealtime();
				    		
							ST_text[0]=String.valueOf(new_time_ST - old_time_ST);
            		
							// Byte i goes to slot (i+1) % 20, so packets longer than 19 bytes wrap
							// over slot 0 and the timing text.
							for(int i = 0; i < data_lengthB; i++) ST_text[(i+1) % 20] = String.valueOf(stringBufRead[i]);
							
				    		old_time_ST = new_time_ST;
	            		
							// Takes byte 5 when byte 0 has its high bit set, otherwise byte 4.
							// Adding 256 to values up to 0 makes the byte unsigned, and a zero
							// byte becomes 256. Example: byte -100 becomes 156, which passes the
							// 25..230 range, and 60000/156 gives 384.
							if(stringBufRead[0] < 0){rawB = stringBufRead[5];}
							else{rawB = stringBufRead[4];}
	            		
							if(rawB <= 0){rawB = rawB + 256;}
	            		
							if((rawB > 25) && (rawB < 230))
							{
								rawB = 60000 / rawB;
								WaveformView.set_HR_dataB(rawB);
							}
						}
					}
					else
					{
	
						// Bytes with a clear low bit are data bytes; a byte with the low bit set
						// is a tag whose low nibble names the channel of the two data bytes before
						// it.
						for(x = 0; x < data_lengthB; x++)
						{
							if((stringBufRead[x] & 0b00000001) != 1)
							{
								// If more than two data bytes arrive before a tag, the later ones
								// overwrite the earlier ones alternately.
								rawApuB[i2B++ % 2] = stringBufRead[x];
							}
							else
							{
								if((stringBufRead[x] & 0b00001111) == 0b00000001)
								{
									//ECG-data
									rawApuB[0] = (byte) (rawApuB[0] >> 1);
									// Drops each data byte's flag bit to form a 14-bit value,
									// ([0]>>1)<<7 | ([1]>>1). Example: bytes 0x12 and 0x34 give
									// 0x0934 = 2356, then 1178.
									rawB = (short) (((short) ((rawApuB[1])&0x00FF)) | (short) (rawApuB[0] << 8));
	
									rawB = rawB >> 1;
	
									rawApuB[0] = 0;
									rawApuB[1] = 0;
									i2B = 0;

									// Artefact check starts after the first 101 saved samples. A
									// jump above 1800 (2800 when the previous sample exceeded
									// 2800), or a negative value, is replaced by the previous
									// sample. At most five replacements happen in a row; the sixth
									// is kept and the counter resets. Example: previous 1000 and
									// new 3000 differ by 2000, so 1000 is stored.
									if(MainBeat_save_data_indexB > 100)
									{
										int treshold = 1800;
										if(previous_rawB > 2800) treshold = 2800;
										if((Math.abs(rawB-previous_rawB) > treshold) || (rawB < 0))
										{
											//Artefact --> Replace with previous rawB value
											if(raw_indexB < 5)
											{
												rawB = previous_rawB;
												raw_indexB = raw_indexB + 1;
											}
											else raw_indexB = 0;
				             		    
										}
										else raw_indexB = 0;

									}

								}
								else if((stringBufRead[x] & 0b00001111) == 0b00000101)
								{
									//x-Acc
									rawApuB[0] = (byte) (rawApuB[0] >> 1);
									rawB = (short) (((short) ((rawApuB[1])&0x00FF)) | (short) (rawApuB[0] << 8));
	
									rawB = rawB >> 1;
	
									rawApuB[0] = 0;
									rawApuB[1] = 0;
									i2B = 0;
	
									// Values above 2047 are taken as negative over 8192 counts.
									// For example, 8190 becomes -2, which is stored as 2046.
									if(rawB > 2047){
									    rawB = rawB - 8192;
									  }

									if(Math.abs(rawB) < 2049){
										    // x and y write into the current accIndex slot and
										    // only z advances it, so each frame needs x and y
										    // before z.
										    xAccelerationVector[accIndex % 1080000] = (short)  (rawB+2048);
											   
										 if(accIndexActual>1)
										{
											for(int n = 4; n > 0; n--)
											{
												xInputSamples[n] = xInputSamples[n-1];
												xOutputSamples[n] = xOutputSamples[n-1];
											}
											
											xInputSamples[0] = rawB;

											// Direct-form recursion: new output = sum of
											// ACoef[n]*input[n] minus sum of BCoef[n]*output[n]
											// for n from 1 to 4.
											try{xOutputSamples[0] = ACoef[0]*xInputSamples[0];}
											catch(Exception e){}

											for(int n = 1; n <= 4; n++)
											{
												try{xOutputSamples[0] += ACoef[n]*xInputSamples[n] - BCoef[n]*xOutputSamples[n];}
												catch(Exception e){}
											}

											// Min and max tracking waits for 40 samples so the
											// filter can settle first.
											if(accIndexActual>40) 
												{
												 if(xOutputSamples[0] > xMaxAcceleration) xMaxAcceleration = xOutputSamples[0];
													else
												  if(xOutputSamples[0] < xMinAcceleration) xMinAcceleration = xOutputSamples[0];
												 
												 
				
												 // A step is an upward crossing across the last four
												 // outputs (two at or below zero, then two at or
												 // above) with a swing above 200 since the previous
												 // step. The step resets the swing tracking.
												 if((xOutputSamples[0] > 0) && (xOutputSamples[1] >= 0) && (xOutputSamples[2] <= 0) && (xOutputSamples[3] < 0) && (xMaxAcceleration-xMinAcceleration > 200))
												    {
														 N_Steps++;
														 xMaxAcceleration = -5000;
														xMinAcceleration = 5000;
														  
												    	NxAccZeroCrossing++;
	
												    	if(NxAccZeroCrossing >= 4){ //Get the 4 last zerocrossings
	
											    			newxStepTime = System.currentTimeMillis();
											    			long x_dT = (newxStepTime - oldxStepTime);
											    			// Four crossings over x_dT milliseconds give
											    			// 60000/(x_dT*0.25), rounded. Example: 2000 ms gives
											    			// 60000/500 = 120.
											    			if(x_dT > 0) xCadence_text = String.valueOf((int)((15000*4)/(x_dT*0.25) + 0.5));
														 
											    			previousxZeroCrossingIndex = accIndexActual;
											    			NxAccZeroCrossing = 0;
											    			oldxStepTime = newxStepTime;
	
												    	}
												    	
												    }
												} 

											// Clears the cadence once 250 samples pass without a
											// fourth crossing.
											if((accIndexActual - previousxZeroCrossingIndex) > 250) xCadence_text = "";

										}
										
									}
									rawB = 0;

								}
								else if((stringBufRead[x] & 0b00001111) == 0b00000111)
								{
									//y-Acc
									rawApuB[0] = (byte) (rawApuB[0] >> 1);
									rawB = (short) (((short) ((rawApuB[1])&0x00FF)) | (short) (rawApuB[0] << 8));
	
									rawB = rawB >> 1;
	
									rawApuB[0] = 0;
									rawApuB[1] = 0;
									i2B = 0;
	
									if(rawB > 2047){
									    rawB = rawB - 8192;
									  }

									if(Math.abs(rawB) < 2049){
										    yAccelerationVector[accIndex % 1080000] = (short)  (rawB+2048);
										 }
									rawB = 0;

								}
								else if((stringBufRead[x] & 0b00001111) == 0b00001001)
								{
									//z-Acc
									rawApuB[0] = (byte) (rawApuB[0] >> 1);
									rawB = (short) (((short) ((rawApuB[1])&0x00FF)) | (short) (rawApuB[0] << 8));
	
									rawB = rawB >> 1;
	
									rawApuB[0] = 0;
									rawApuB[1] = 0;
									i2B = 0;
	
									if(rawB > 2047){
									    rawB = rawB - 8192;
									  }

									if(Math.abs(rawB) < 2049){
										    zAccelerationVector[accIndex % 1080000] = (short)  (rawB+2048);
											// The z sample completes the frame, so the file write
											// and both index increments happen only here and only
											// for in-range z values.
											writeAccDataIntoFile(accIndex);
											accIndex++;
											accIndexActual++;
											 
										 }
									rawB = 0;

								}
								else if((stringBufRead[x] & 0b00001111) == 0b00000011)
								{
									//Pulse-data
	
									rawApuB[0] = (byte) (rawApuB[0] >> 1);
									rawB = (short) (((short) ((rawApuB[1])&0x00FF)) | (short) (rawApuB[0] << 8));
	
									rawB = rawB >> 1;
	
									rawApuB[0] = 0;
									rawApuB[1] = 0;
									i2B = 0;
	            		
									// Pulse values are forwarded only when strictly between 240
									// and 3000.
									if((rawB > 240) && (rawB < 3000))
									{
										WaveformView.set_HR_dataB(rawB);
									}
            		
									rawB = 0;
	
								}
							}
								
			             // The stored value is whatever rawB holds at this point; the
			             // accelerometer and pulse branches zero it first.
			             if(bDataAvailableB == true)
			             {
			            	 MainBeatECG[MainBeatSartECGBindex + (MainBeat_save_data_indexB++ % MainBeatMAX_ECG_SAMPLES)] = (short) rawB;

			            	 int differB = Math.abs(rawB-previous_rawB);
			            	 // Exponential average of sample-to-sample change, ignoring jumps of
			            	 // 1000 or more. Example: average 10 and change 20 give 10.15, which
			            	 // reports as 20.
			            	 if(differB < 1000)emgBampl = 0.985*emgBampl + 0.015*differB;
			            	 emgBamplitude = (int)(2 * emgBampl + 0.5);
                             previous_rawB = rawB; 			

			            	 rawB = 0;
			            	 bDataAvailableB = false;

			             }

						}
					}
					break;
			}
    	}
	};

}
