/*
 * Reacts to broadcasts whose actions are short codes: "CO" marks the BLE UART link connected, "DC"
 * marks it disconnected, and "SD" enables TX notifications. The unsupported-device action shows a
 * toast and disconnects. Connect and disconnect handling is posted to the UI thread through
 * SolvoTec.instance because it changes views; "SD" and the unsupported case run directly in
 * onReceive. All state lives in static fields of SolvoTec, so the order of "CO" and "DC"
 * broadcasts drives BT2_connected, mState and BT_status_text.
 */
package solvotec.ecgemg.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

class UartBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        /*
        *  Receive message from SolvoTec BLE Peripheral
        */
        if (action.equals("CO" /*UartService.ACTION_GATT_CONNECTED*/)) {
            SolvoTec.instance.runOnUiThread(new Runnable() {
                public void run() {
	    		    Log.d("solvotec", "UART_CONNECT_MSG");
	    		    Log.i("solvotec",String.valueOf(SolvoTec.BT2_connected));
	    		    // A repeated "CO" while already connected only logs and changes nothing.
	    		    if(SolvoTec.BT2_connected == false )
	    		    {

		            	SolvoTec.BT2_connected = true;

		            	SolvoTec.MainBeatdataAvailableInMemory = true;

		            	// Heart-rate views appear only when GPS location display is off; the HRV
		            	// view additionally needs showRMSSDchecked.
		            	if(SolvoTec.showGPSlocchecked == false)
		            	{
		            		SolvoTec.heartRatetextView.setVisibility(View.VISIBLE);
		                	SolvoTec.heartImageView.setVisibility(View.VISIBLE);
			                if(SolvoTec.showRMSSDchecked)
			                {
			                	SolvoTec.HRVtextView.setVisibility(View.VISIBLE);
			                }
			                }
	            	SolvoTec.BT_device_name_given = true;
	            	
	            			    			
			            	// For address AA:BB:CC:DD:EE:FF the last colon is at 14, the substring
			            	// from 11 is ":EE:FF", and removing colons gives "Name EEFF".
			            	if( SolvoTec.mDevice.getAddress().lastIndexOf(":") > 3 ) // MAC address: device name plus the tail of the address without colons
			            		SolvoTec.BT_status_text = SolvoTec.mDevice.getName() + " " + SolvoTec.mDevice.getAddress().substring(SolvoTec.mDevice.getAddress().lastIndexOf(":") - 3).replaceAll(":", "");
			            	else // otherwise just the device name
			                    SolvoTec.BT_status_text = SolvoTec.mDevice.getName();
	    			            	

		        	SolvoTec.threadModifiedText.setVisibility(View.GONE);
	
	            	SolvoTec.progressBar.setVisibility(View.GONE);
	            	SolvoTec.threadModifiedText.setText("");
	            	SolvoTec.mState = 1020;

	    		
	    		    	// When files are already open, a reconnect does not call start_Recording
	    		    	// again.
	    		    	if(SolvoTec.files_are_open == false)
	    		    		SolvoTec.start_Recording();
	    		    	
			            
	    		 	}
	    		    else
	    		    {	
		    		    Log.i("UartDebug", "UartService.ACTION_GATT_CONNECTED  " + String.valueOf(SolvoTec.BT2_connectedB));
	            		}
	    		    
                }
            });
        }

        
        if(action.equals("DC") /*UartService.ACTION_GATT_DISCONNECTED*/) {
            SolvoTec.instance.runOnUiThread(new Runnable() {
                public void run() {
                	Log.d("solvotec", "UART_DISCONNECT_MSG");
    		    	// Both flags are cleared whatever their prior state, so a duplicate "DC"
    		    	// repeats the same work.
    		    	SolvoTec.BT2_connected = false;
    		    	SolvoTec.BT2_connectedB = false;
	
    		    	SolvoTec.BT_status_text = SolvoTec.instance.getResources().getString(R.string.unconnected);
	
                    Log.i("UartDebug", "UartService.ACTION_GATT_DISCONNECTED  " + String.valueOf(SolvoTec.BT2_connectedB));

		    		SolvoTec.mState = SolvoTec.UART_PROFILE_DISCONNECTED;
			    		
			    		
			    		if(SolvoTec.analysisOn==false && SolvoTec.stopRecording == false) // Unplanned disconnection during recording: reopen the device list
			    		{
							// Services are removed and reinitialised before the device picker
							// opens.
							SolvoTec.removeBleServices();
							SolvoTec.service_init();
				    		{			            				                                    
				    			Intent newIntent;

				              // Lollipop and later use DeviceBleListActivity, while older builds
				              // use the Deprecated variant. The pick is returned to
				              // SolvoTec.instance under REQUEST_SELECT_DEVICE.
				              if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
			                      newIntent = new Intent(SolvoTec.instance, DeviceBleListActivity.class);
			                  else
			                      newIntent = new Intent(SolvoTec.instance, DeviceBleListActivityDeprecated.class);

							    SolvoTec.instance.startActivityForResult(newIntent, SolvoTec.REQUEST_SELECT_DEVICE);
				        	}
			    		}
			    		else if(SolvoTec.mService != null) // Disconnect in a planned way (analysis ends / recording ends)
			    		{
			    			// If the disconnect was planned but mService is null, nothing further
			    			// is done.
			    			SolvoTec.mService.close();
			    		}
                }
            });
        }

        if(action.equals("SD")) {
        	// "SD" is ignored when no service exists.
        	if(SolvoTec.mService != null)
        		SolvoTec.mService.enableTXNotification();
        }
        // no action for data-available broadcasts
        action.equals("DA");

        if (action.equals("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART")){
            Toast.makeText(SolvoTec.instance.getApplicationContext(), "" +
					"Device doesn't support solvotec BLE. Disconnecting", Toast.LENGTH_LONG).show();
        	// The toast is shown even when mService is null and no disconnect follows.
        	if(SolvoTec.mService != null)
        		SolvoTec.mService.disconnect();
        }
        
        
    }


}
