/*
 * Receives Bluetooth link events and data buffers on the handler's Looper thread and turns them
 * into shared monitor state, recordings and screen updates. A state change sets BT2_connected,
 * classifies the device by the name saved by the device-name message, and on a dropped link may
 * start a reconnect. A data buffer is handled in one of two ways: for SportsTrackerInUse devices
 * one heart-rate byte is read from it; otherwise it is decoded byte by byte into typed samples:
 * ECG, a second ECG channel, a pulse wave, three acceleration axes, RMSSD and RR intervals. ECG
 * samples are cleaned, optionally filtered, searched for R peaks and written to a ring buffer and
 * files. An RR interval arms a search on the pulse wave that follows, whose midpoint crossing
 * minus the last R peak gives the pulse transit time, while acceleration feeds posture values, a
 * step count and cadence.
 */
package solvotec.ecgemg.monitor;

import static solvotec.ecgemg.monitor.SolvoTec.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;
import java.util.Arrays;

	/**
	 * Handles connection state, received bytes, device name and toast messages. All decoder state
	 * lives in static fields of SolvoTec, so a sample split across two MESSAGE_READ buffers
	 * still decodes.
	 */
	class MonitorMessageHandler extends Handler 
	{
		/**
		 * Values of msg.what handled by handleMessage; the switch has no default, so any other
		 * value is ignored.
		 */
		private static final int MESSAGE_STATE_CHANGE = 1;
		private static final int MESSAGE_READ = 2;
		private static final int MESSAGE_DEVICE_NAME = 4;
		private static final int MESSAGE_TOAST =5;
		/**
		 * Values of msg.arg1 for MESSAGE_STATE_CHANGE; any other state value falls through both
		 * switches and does nothing.
		 */
		private static final int STATE_NONE = 0;
		private static final int STATE_CONNECTING = 2;
		private static final int STATE_CONNECTED = 3;
		// sample type, lowest four bits of the flag byte
		private static final int ECG=1;
		/**
		 * Every type code is odd, because a byte with bit 0 set is a flag byte. The eight codes
		 * cover all eight odd low-nibble values, so each flag byte reaches exactly one decoder
		 * branch.
		 */
		private static final int PULSE=11;
		private static final int ECG_CHANNEL2=15;
		private static final int X_ACCELERATION=5;
		private static final int Y_ACCELERATION=7;
		private static final int Z_ACCELERATION=9;
		private static final int RMSSD=13;
		private static final int RRI=3;
				    			 
		/**
		 * The Handler runs messages one at a time on its Looper, so two runs of this method never
		 * overlap.
		 */
		@Override
	    public void handleMessage(Message msg) 
		{
	    	switch (msg.what) 
	    	{	    		
	            case MESSAGE_STATE_CHANGE:	            	
	                switch (msg.arg1) 
	                {	                    
	                    // Marks the link up, classifies the device by name, resets the
	                    // per-connection text and file-read flags and starts recording. The name
	                    // comes from the last MESSAGE_DEVICE_NAME, so that message has to be
	                    // handled first; a null name would throw at startsWith.
	                    case STATE_CONNECTED:
	                    	BT2_connected=true;
	                    	instance.mDeviceNull();
	                    	
	                          BT_device_name_given=true;	                                              
	                    	  BT_status_text=mConnectedDeviceName;
	                       	 	// Names beginning with ST switch MESSAGE_READ to the path that
	                       	 	// reads a heart-rate byte from each buffer, and those devices also
	                       	 	// count as oldMonitor.
	                       	 	if (mConnectedDeviceName.startsWith("ST"))
	                        	{
	                        		SportsTrackerInUse=true;
	                        		oldMonitor=true;
	                        	}
	                        	else	                        	
	                        	{	                        		
	                        		SportsTrackerInUse=false;
	                        		// Any other name counts as oldMonitor only when it ends in one
	                        		// of these five suffixes.
	                        		if (mConnectedDeviceName.endsWith("6CB4") || mConnectedDeviceName.endsWith("6CB0")  || mConnectedDeviceName.endsWith("6CB2") || mConnectedDeviceName.endsWith("6CB1") || mConnectedDeviceName.endsWith("70A8") )
	                        		{
	                        		   oldMonitor=true;
	                        		}
	                        		else
	                        		{
	                        		  oldMonitor=false;	
	                        		}
	                        		 
	                        	}                        
	                        	
	                          file_ECG_is_being_read=false;
	                          file_ECG_was_read=false;	 
	                          MainBeatcurrent_ecg_range=1;
	                          // Clears all 20 slots of ST_text so a new connection starts without
	                          // values from the last one.
	                          for (int  jj=0;jj<20;jj++) 
	                          {
			                  	ST_text[jj]="";
		                  	  }	     	 
	                          
	                          // Hides the attempt text and progress bar that STATE_CONNECTING may
	                          // have shown.
	                          threadModifiedText.setVisibility(View.GONE);
		                      progressBar.setVisibility(View.GONE);
		                          
		                      threadModifiedText.setText("");
		                      start_Recording();
		                      MainBeatdataAvailableInMemory=true;
		                      // As the BLE link-up: heart rate shown when the GPS location view is off, HRV when RMSSD is checked.
		                      if (showGPSlocchecked == false)
		                      {
		                    	  heartRatetextView.setVisibility(View.VISIBLE);
		                    	  heartImageView.setVisibility(View.VISIBLE);
		                    	  if (showRMSSDchecked)
		                    		  HRVtextView.setVisibility(View.VISIBLE);
		                      }
	                   	 break;
	                case STATE_CONNECTING:	                	
	                	BT2_connected=false;
	                	
		                      BT_status_text=instance.getResources().getString(R.string.connecting);
		                      
		                      // setProgressBarVisible decides whether the attempt progress is
		                      // shown at all. The text below is set either way.
		                      if (setProgressBarVisible)
		                      {
		                        threadModifiedText.setVisibility(View.VISIBLE);
		                        progressBar.setVisibility(View.VISIBLE);
		                      }
		                      else
		                      {
		                          threadModifiedText.setVisibility(View.GONE);
			                      progressBar.setVisibility(View.GONE);
		                      }
		                      // The attempt number is the count that STATE_NONE raises on each
		                      // classic-mode reconnect.
		                      threadModifiedText.setText(instance.getResources().getString(R.string.Connection_attempt)+" #"+String.valueOf(numberOfBT_connectionAttempts)+": "+mConnectedDeviceName);
		                                	            	    
	                	break;
	
	                case STATE_NONE:	                	
	                	BT2_connected=false;
	                	
                       if (mBluetoothAdapter!=null)
                       {
                    	// Reconnects only when all of these hold: a failed attempt was flagged, a
                    	// device name is known, the adapter is on, no analysis is running and back
                    	// was not pressed. Clearing BT_connection_attempt_failed first means each
                    	// failure report yields at most one new attempt.
                    	if (BT_connection_attempt_failed && BT_device_name_given && mBluetoothAdapter.isEnabled() && !analysisOn && !back_was_pressed )
                    	{                    		                    		
                    		 BT_connection_attempt_failed=false;                               	 
                       	     numberOfBT_connectionAttempts++;                                                          	        
						 	 // Classic mode reconnects over RFCOMM to the stored address. BLE mode
						 	 // instead resets the attempt counter and hides the progress UI.
						 	 if (!bleModeWanted)
						 	 {
	                       	     device = mBluetoothAdapter.getRemoteDevice(address);	                         			 
	                      	     // Attempt to connect to the device
	                      	     mRfcommClient.connect(device);
						 	 }
						 	 else
						 	 {	 
						   	     numberOfBT_connectionAttempts=0;                     	     
	                       	     threadModifiedText.setVisibility(View.GONE);
			                     progressBar.setVisibility(View.GONE);
						 	 } // ble_mode
                    	} // if             	
                       } // mbluetoothadapter != null
	                    
	                    break;
	                } 
	                break;
	            case MESSAGE_READ: // received data 
	            		// Only the first arg1 bytes of the buffer are decoded; the array may be
	            		// longer.
	            		byte[] readBuf = (byte[]) msg.obj; 
	            		data_length=msg.arg1;
	                                    
                        // This flag is local, so it starts true for each buffer. The ECG branch
                        // sets it for the current sample, and the store step in the same loop pass
                        // reads it.
                        boolean flagECGok=true; 
                        
                        // The most ECG outliers in a row that are replaced by the previous value
                        // before the next one is let through.
                        final int raw_index_limit=5;
                        
                        REQ_status=0;
                        
	            		// SportsTrackerInUse buffers carry no flag/data stream; one heart-rate
	            		// byte per buffer is turned into a beat interval here.
	            		if (SportsTrackerInUse)
	            		{
	            			raw=0;
	            			// Buffers of 14 bytes or fewer are ignored on this path.
	            			if (data_length>14)
	            			{
	            				// ST_text[0] gets the milliseconds since the previous accepted
	            				// buffer, and byte j goes to slot (j+1)%20 as a signed decimal.
	            				new_time_ST=SystemClock.elapsedRealtime();
	     					    ST_text[0]=String.valueOf(new_time_ST-old_time_ST);		     					    	     					  	     					   
	     					    for (int j=0;j<data_length;j++)
	     					    {
	     					    	   ST_text[(j+1)%20]=String.valueOf(readBuf[j]);	     					     
	     					    }
	     					    old_time_ST=new_time_ST;
	    					   
	    					    // The heart-rate byte is at index 5 when the first byte is
	    					    // negative (top bit set) and at index 4 otherwise.
	    					    if (readBuf[0]<0)
	    					    {
	    					       raw=(readBuf[5]);
	    					    }
	    					    else
	    					    {
	    					       raw=(readBuf[4]);	
	    					    }
						   		// signed byte
						   		if (raw<=0)
						   		{
						   			// Maps a negative byte into 0..255, e.g. -110 becomes 146. A
						   			// zero byte becomes 256 and is then rejected by the range
						   			// check.
						   			raw=raw+256;
						   		}
						   		// Only 26..229 is accepted. Values go into a 3-slot ring keyed by
						   		// MainBeatiBeat, and once MainBeatiBeat exceeds 1 the median of
						   		// the three replaces the new value; e.g. slots 70, 140 and 72 give
						   		// 72.
						   		if (raw>25 && raw<230)
						   		{
						   			ST_HR_Median[MainBeatiBeat%3]=raw;
						   			int help[]=new int[3];
						   			if (MainBeatiBeat>1)
						   			{
						   			 for (int k=0; k<3; k++)
						   			 {
						   				help[k]=ST_HR_Median[(k+MainBeatiBeat-2)%3];
						   			 }
						   			 Arrays.sort(help);
						   			 raw=help[1];						   			 
						   			}						   			 
						   			// Converts beats per minute to an interval in ms, e.g. 75
						   			// gives 800, the same unit the RRI path passes to set_HR_data.
						   			raw=60000/raw;							    
								    set_HR_data(raw,true);
						   		}
	            			} 
	            			// Leaves the MESSAGE_READ case, so these buffers never reach the
	            			// flag/data decoder below.
	            			break;
	            		}            			
	            		// A byte with bit 0 clear is a data byte carrying 7 bits in its upper
	            		// bits. Data bytes fill rawApu[0] (high part) and then rawApu[1] (low
	            		// part), because each flag byte resets i2 to 0. A byte with bit 0 set is a
	            		// flag byte that comes after its two data bytes. Its low nibble picks the
	            		// sample type, and the value is built from the pair.
	            		for (int x=0;x<data_length;x++)
	            		{	            			
	            			if ( (readBuf[x]&1) !=1)	            			
	            			{
	            				rawApu[i2%2]=readBuf[x];
	            				i2++;	            				
	            			}
	            			else
	            			{	            				
	            				
	            				if ( (readBuf[x]&15) == ECG )
	            				{	            					
	            				  // The upper nibble is a 0..15 sequence counter. A value other
	            				  // than the expected one marks this sample as following a gap.
	            				  // The expected value wraps, e.g. 15 leads to 0.
	            				  flagECG=(readBuf[x]>>4)&0x000f;
	            				  flagECGok=true;
	            				  if (flagECG != flagECGshouldBe)
	      					      {
	              		    	    flagECGok=false;	      						  
	      					      }	                			    	     					  	     					     					  
	                			  flagECGshouldBe=(flagECG+1)%16;
	            				  // Joins the two 7-bit halves into a value in 0..16383. For
	            				  // example, with data bytes 0x02 and 0x04, 0x02>>1 is 1,
	            				  // 0x04|0x100 is 260, and >>1 gives 130 = 1*128+2. A first byte
	            				  // with its top bit set sign-extends, and adding 16384 maps it
	            				  // back; e.g. 0x80 gives -8192+16384 = 8192.
	            				  rawApu[0]=(byte)(rawApu[0]>>1);
								  raw=(short)((rawApu[1]&0x00FF) | (rawApu[0]<<8));
					  			  raw=raw>>1;
					  			  if (raw<0)
					    			   {
					    			   	raw=raw+16384;
					    			   } 
					    			  // Clearing the pair and i2 makes the next sample start at
					    			  // slot 0. bDataAvailable makes the store step at the end of
					    			  // this loop pass keep the sample.
					    			  rawApu[0]=0;rawApu[1]=0;
					    			  i2=0;					    			  
				            		  bDataAvailable=true;
				            		  
				            		  
				            		  // The outlier clamp is skipped for the first 501 stored
				            		  // samples.
				            		  if (MainBeat_save_data_index>500)
				            		  {				            		  
					            		    
					            		  // Within 30 samples after the last RRI the limit is
					            		  // fixed at 1500. Otherwise tresholdTable is read at the
					            		  // current count of replacements, so it needs entries for
					            		  // indices 0 through raw_index_limit.
					            		  if (MainBeat_save_data_index-30 < last_rri_arrived_save_data_index)
				            		      {/* limit sample-to-sample swing right after an RR interval arrived */
					            		      treshold=1500;
				            		      }			            		      
					            		  else
					            		  {
					            		    treshold=tresholdTable[raw_index];
					            		  }
					            		  
					            		  // A jump within the limit ends the run of replacements.
					            		  // Otherwise up to raw_index_limit samples in a row are
					            		  // replaced by previous_raw, and the next out-of-limit
					            		  // sample is accepted and resets the count. Example with
					            		  // the 1500 limit: previous 8000 and new 9600 differ by
					            		  // 1600, so 8000 is kept.
					            		  if ( Math.abs(raw-previous_raw) <= treshold && raw >= 0 ) // no negative values are allowed
					            		  {
						            		  raw_index=0;						            		  
						            	  }
						            	  else
						            	  {
						            	 	if (raw_index<raw_index_limit)
						            	 	{						            	 	
						            	 		raw=previous_raw;
						            		    raw_index++;
						            	 	}
						            		else						            		                          	 	
						            		{	
						            	 	  raw_index=0;
						            	    }	
						            	  }		
				            		  }
	            					  // raw-value filtered
				            		  
				            		  if (ecgFilterOn || pulseTransitTimeIsAvailable) 
				            		  {
								         // Filtering runs when ecgFilterOn is set and always while
								         // pulseTransitTimeIsAvailable, so the R-peak search below
								         // always works on filtered values. previous_raw keeps the
								         // clamped, unfiltered value for the next outlier test.
								         previous_raw=raw;			
								         // Shifts the two-step input and output histories first,
								         // so indices 1 and 2 hold the previous and
								         // second-previous values when the new output is computed.
								         for (int  jj=2;jj>0;jj--) 
						                 {
								        	 InputECGnotchSamples[jj] = InputECGnotchSamples[jj-1];  
								        	 OutputECGnotchSamples[jj] = OutputECGnotchSamples[jj-1];
						                 }
						                 InputECGnotchSamples[0] = raw;
						                 // Computes y0 = a1*y1 - a2*y2 + a2_1_2*(x0+x2) - a1*x1
						                 // from the histories. Adding 0.5 before the int cast
						                 // rounds non-negative outputs to the nearest integer.
						                 OutputECGnotchSamples[0] = a1*OutputECGnotchSamples[1] -a2*OutputECGnotchSamples[2]+a2_1_2* (InputECGnotchSamples[0] + InputECGnotchSamples[2]) -a1*InputECGnotchSamples[1];			                          
						                 raw=(int)(OutputECGnotchSamples[0]+0.5);
										
		            		         }
				            		 else
				            		 {
					            		 previous_raw=raw;
				            		 }
				            		 
	            					// path for finding R peak		
	            					if (pulseTransitTimeIsAvailable)
			            		    {
									   // bufferi is a 12-sample ring of filtered ECG, and
									   // sample_counter is the slot about to be overwritten, so
									   // slot (sample_counter+k)%12 holds the sample from 12-k
									   // samples ago. keski is the sample 6 back, the centre of a
									   // 13-sample window whose ends are the current sample and
									   // the one 12 back.
									   keski=(sample_counter+6)%12;
								
							
								       // Rtaka and Retu are how far the centre rises above the
								       // newest and oldest window samples. Both are large and
								       // positive at an upward peak and large and negative at a
								       // downward one.
								       Rtaka=bufferi[keski]-raw;
								       Retu=bufferi[keski]-bufferi[sample_counter];

								       // Their sum divided by 8 feeds separate running maxima for
								       // upward and downward peaks.
								       Ramp=Rtaka+Retu;
								
								       if (Ramp>0)
								       {
									   Ramp=Ramp>>3;
									   if (Ramp>RampMaxPos) RampMaxPos=Ramp; 
								       }
								       else
								       {
		    						   Ramp=Math.abs(Ramp);   		
    									Ramp=Ramp>>3;    									
		    							if (Ramp>RampMaxNeg) RampMaxNeg=Ramp;
								       }
								
								       // After each run of about 1500 samples, the maxima of that
								       // window pick the peak polarity and adjust the trigger, and
								       // then the counter and both maxima reset.
								       if (RampCounter++>1500)
								       {
									   int RampMax=0;
									   // Polarity changes only when the other side's maximum beats
									   // the current one by more than a quarter. For example, with
									   // RampMaxNeg at 400, RampMaxPos must exceed 500 to switch
									   // to upward peaks.
									   if (RampIsNegative)
									   {
								   	       RampMax=RampMaxNeg;
								   	      
								   	       if (RampMaxPos > RampMaxNeg+(RampMaxNeg>>2))
								   	       {
								   		     RampMax=RampMaxPos;
								   		     RampIsNegative=false;
								   		    
								   	       }	   
									   }  	
									   else
									   {
									   	  RampMax=RampMaxPos;
									   	  if (RampMaxNeg>RampMaxPos+(RampMaxPos>>2))
									   	  {
									   		RampMax=RampMaxNeg;
									   		RampIsNegative=true;									   		
									   	  }
									   }	   									
								   	      						   
					 		    	       // The trigger moves by 50 per window. It rises only
					 		    	       // while the window's largest measure exceeds it and it
					 		    	       // is below 2000, and otherwise falls only while above
					 		    	       // 100.
					 		    	       if (RampMax>trigger_level_derivative && trigger_level_derivative < 2000) 
							       	       {
						   		    	 trigger_level_derivative+=50;								    	 								    	 								    	 	
							    	       }
							    	       else
							    	       {
							    		    if (trigger_level_derivative>100) 
							    		    {
    								    	 trigger_level_derivative=trigger_level_derivative-50;    								    	 								    	 								    	 	
							    	         }
							    	       }
                                   
                   		                  RampCounter=0;
                   		                  RampMaxPos=0;RampMaxNeg=0;
							       }	
							
									
							     // A peak needs both rises past the trigger in the chosen
							     // polarity. Rpeak_difference is the sample 3 back minus the
							     // sample 9 back, i.e. 3 after the centre minus 3 before it; it
							     // must be at most 0 for upward peaks and at least 0 for downward
							     // ones.
							     boolean criterium=false;
							     int Rpeak_difference= bufferi[(sample_counter+9)%12]-bufferi[(sample_counter+3)%12]; // additional requirement
							     
							     if (!RampIsNegative)
							     {
								     if( Rtaka > trigger_level_derivative && Retu > trigger_level_derivative && Rpeak_difference <= 0 )
								     {
									    criterium=true;
								     } 
							      }
							      else
							      {
							    	  if( -Rtaka > trigger_level_derivative && -Retu > trigger_level_derivative && Rpeak_difference >= 0 )
								      {
									    criterium=true;
								      } 
							      }
							
								  // led_counter keeps detections at least 41 samples apart; it
								  // counts every sample between them.
								  if( led_counter>40 && criterium)
								  {
									 // to prevent double-indicator in short time 
									 led_counter=0;	
									 // ykk is the step from the sample 10 back to the one 9 back.
									 // The peak index is the centre, 6 before the slot the current
									 // sample will take, moved by half of Rpeak_difference over
									 // ykk. For example, -40 over 20 moves it one sample earlier,
									 // and a zero ykk keeps the plain centre.
									 int ykk=bufferi[(sample_counter+3)%12]-bufferi[((sample_counter-1+3)%12)];									 
									 if (ykk!=0)
								     {	                     
									   indexOfRpeak=MainBeat_save_data_index-6+(0.5*Rpeak_difference/(double)ykk);
									 
								     }
									 else
									 {
									   indexOfRpeak=MainBeat_save_data_index-6;
									 }
								  } // criterium
								  led_counter++;
								  // The current sample enters the ring only after the test,
								  // overwriting the oldest slot, and sample_counter wraps from 11
								  // to 0.
								  bufferi[sample_counter]=raw;			
	     					      if ( sample_counter<11 ) sample_counter++; 
	     					      else sample_counter=0;	
	     					      
			            		 } 
	            				
	            			} // ecg
	            			else if ( (readBuf[x]&15) == PULSE ) // PULSE
	            			{
	            			  // Uses the same 14-bit decode as ECG, then shifts down by 3000.
	            			  // Values below 3000 become negative and so fail the outlier test.
	            			  rawApu[0]=(byte)(rawApu[0]>>1);
							   raw=(short)((rawApu[1]&0x00FF) | (rawApu[0]<<8));
				  			   raw=raw>>1;
				  			   if (raw<0)
				    			{
				    			   	raw=raw+16384;
				    			}
				  			   
				    			raw=raw-3000;
				    			
				    			rawApu[0]=0;rawApu[1]=0;
				    			i2=0;
				    			
				    			// The same clamp as ECG after 500 stored samples, with a fixed
				    			// limit of 800 and up to 7 replacements in a row before a value is
				    			// let through.
				    			if (MainBeat_save_data_index>500)
			            		  {
				            		  if ( Math.abs(raw-previous_rawPULSE) <= 800 && raw >= 0 ) // no negative values are allowed
				            		  {
					            		  raw_indexPULSE=0;
					            		  
					            	  }
					            	  else
					            	  {
					            	 	if (raw_indexPULSE<7)
					            	 	{
					            	 		raw=previous_rawPULSE;
					            		    raw_indexPULSE++;
					            	 	}
					            		else
					            		 {
					            	 	   raw_indexPULSE=0;
					            	     }	
					            	  }		
			            		  }
				            		
				            				
				            	  // previous_rawPULSE takes the clamped value before filtering.
				            	  previous_rawPULSE=raw;
				            	  for (int  jj=2;jj>0;jj--) 
				                  {
							        	 InputPULSESamples[jj] = InputPULSESamples[jj-1];  
							        	 OutputPULSESamples[jj] = OutputPULSESamples[jj-1];
						          }
				            	  InputPULSESamples[0] = raw;
				            	  
				            	  // Computes y0 = A0*x0 + A1*x1 + A2*x2 - B1*y1 - B2*y2 from
				            	  // ACoefPULSE and BCoefPULSE. A term that throws is skipped, and
				            	  // y0 starts from the previous output that the shift left in
				            	  // place.
				            	  try
                                 {
	    	                       OutputPULSESamples[0]=ACoefPULSE[0]*InputPULSESamples[0];                        	
                                 }
		                          catch (Exception e3) 
		                          {	                   
		                          } 

	                              for (int  jj=1;jj<=2;jj++)
	                              {                         	
		                            try
                                    {
	    	                           OutputPULSESamples[0]=OutputPULSESamples[0] + ACoefPULSE[jj]*InputPULSESamples[jj]-BCoefPULSE[jj]*OutputPULSESamples[jj];            	                        	                    	
                                    }
		                            catch (Exception e3) 
		                            { 		                    
		                            }
	                              }                          
	                              //  notch
	                              
	                              for (int  jj=2;jj>0;jj--) 
					              {
						        	 // The filtered pulse then goes through the same recurrence as
						        	 // the ECG, with its own histories.
						        	 InputPULSEnotchSamples[jj] = InputPULSEnotchSamples[jj-1];  
						        	 OutputPULSEnotchSamples[jj] = OutputPULSEnotchSamples[jj-1];
					              }
					              InputPULSEnotchSamples[0] = OutputPULSESamples[0];
					              OutputPULSEnotchSamples[0] = a1*OutputPULSEnotchSamples[1] -a2*OutputPULSEnotchSamples[2]+a2_1_2* (InputPULSEnotchSamples[0] + InputPULSEnotchSamples[2]) -a1*InputPULSEnotchSamples[1];			                          
					              	
	    					      // successivePULSEsamples is a 7-slot ring keyed by the ECG
	    					      // sample index, so slot (index-6)%7 holds the value stored when
	    					      // the index was six lower.
	    					      successivePULSEsamples[MainBeat_save_data_index%7]=OutputPULSEnotchSamples[0];
	                                  
	    					      // Once an RRI has set readyFindPulseTransient, the running
	    					      // minimum is tracked. The foot is marked at index-6 when a
	    					      // sample no longer lowers the minimum and is above the value
	    					      // from six indices back. The running maximum is then tracked
	    					      // until a sample drops below the value six back, which marks the
	    					      // top at index-6 and disarms the search until the next RRI.
	    					      if (readyFindPulseTransient && MainBeat_save_data_index > 6)
	    					      {
	                    			 if (OutputPULSEnotchSamples[0] < minimumPULSEsample)
	               		             {
	               			           minimumPULSEsample=OutputPULSEnotchSamples[0];
	               		             }          			 
	               		             else if (!PULSEminimumFound)
	               		             {
	          					      if (successivePULSEsamples[(MainBeat_save_data_index-6)%7]<OutputPULSEnotchSamples[0])
	          					      {	    	             				          					             
	          					        minimumPULSEsampleIndex=MainBeat_save_data_index-6;
	          					         PULSEminimumFound=true;	        			             				                	                	               
		           		               }	           			             			            
	               		             }
	          			             
	               		             if (PULSEminimumFound)
	               		             {           		            	
	               		            	if (OutputPULSEnotchSamples[0] > maximumPULSEsample)
	               		            	{
	               		            		maximumPULSEsample=OutputPULSEnotchSamples[0];
	               		            	}
	               		            	else if (successivePULSEsamples[(MainBeat_save_data_index-6)%7] > OutputPULSEnotchSamples[0])
	               		            	{
	               		            	  	 maximumPULSEsampleIndex=MainBeat_save_data_index-6;
	               		            		 readyFindPulseTransient=false;	 
	               		                     PULSEminimumFound=false;
			               		             // PULSEtransient50 is the rounded midpoint of the two
			               		             // extremes. Min and max reset to 31000 and -31000 so
			               		             // the next beat starts fresh.
			               		             short PULSEtransient50=(short) (0.5*(maximumPULSEsample+minimumPULSEsample) +0.5);
				       			             maximumPULSEsample=-31000;
				       			             minimumPULSEsample=31000;
				       			             
				       			             // Scans the buffer region starting at
				       			             // MainBeatSartECGBindex, which the second-channel
				       			             // branch fills, from the foot index toward the top
				       			             // index for the first value at or above the midpoint.
				       			             // The post-increment leaves PULSE50levelIndex one
				       			             // past that sample, so tuning/eroa gives how far back
				       			             // from the next sample the line through the two meets
				       			             // the midpoint.
				       			             int PULSE50levelIndex=minimumPULSEsampleIndex;
				       			             
				       			             boolean PULSE50levelNotFound=true;
				       			             while (PULSE50levelIndex < maximumPULSEsampleIndex && PULSE50levelNotFound)
				       			             {
				       			            	if (MainBeatECG[MainBeatSartECGBindex + PULSE50levelIndex++%MainBeatMAX_ECG_SAMPLES]>=PULSEtransient50)
				       			            	{ 
				       			            		PULSE50levelNotFound=false;		       			            		
				       			            		
					       			                 double tuning=MainBeatECG[MainBeatSartECGBindex + PULSE50levelIndex%MainBeatMAX_ECG_SAMPLES]-PULSEtransient50;
					       			                 double eroa=MainBeatECG[MainBeatSartECGBindex + PULSE50levelIndex%MainBeatMAX_ECG_SAMPLES]-MainBeatECG[MainBeatSartECGBindex+ (PULSE50levelIndex-1)%MainBeatMAX_ECG_SAMPLES];				       			                 
					       			                 if (eroa > 0)
					       			                 {
					       			                   tuning/=eroa;	 
					       			                 }
					       			                 else
					       			                 {
					       			                   tuning=0;	 
					       			                 }
					       			                 // Converts the samples between the R peak and the
					       			                 // crossing to ms and keeps only results above 180
					       			                 // ms. Example: 610 at 1249, 650 at 1250 and midpoint
					       			                 // 600 give tuning 50/40 = 1.25, so the crossing is
					       			                 // at 1248.75; with indexOfRpeak 1150 and a frequency
					       			                 // of 500 the result is 197.5. String.format uses the
					       			                 // default locale, so the decimal separator may be a
					       			                 // comma.
					       			                 double tentative=(PULSE50levelIndex-tuning-indexOfRpeak)*1000/ArduinoECGSamplingFrequency;
					       			                 if (tentative > 180 )
					       			                 {
					       			                   pulseTransitTime=tentative;
					       			                   pulseTransitTimeText=String.format("%.1f", pulseTransitTime);
					       			                 }
				       			            	} // if
				       			            	  
				       			             } // while	
               		            		
	               		            	}	                	                	               
	               		             } // if PULSEminimumFound
	    					      } // readyFindPulseTransient
	    					      
	    					      // The rounded filtered value is what goes to pulseSample and to
	    					      // the file.
	    					      raw = (int)(OutputPULSEnotchSamples[0]+0.5);
	    					      // write raw to file
	    					      pulseSample=raw;
	    					      short tavu=(short) raw;
	    					      
	   					     	  // Each pulse sample is written as two bytes, high byte first,
	   					     	  // and flushed at once. A failed write is only logged, and that
	   					     	  // sample is missing from the file.
	   					     	  try
	   					     	  {
	   					     	    fileChannelPULSE.write( (byte)((tavu >> 8) & 0xFF) );//---------write to file----------
	   					     	    fileChannelPULSE.write( (byte)(tavu & 0xFF) );//---------write to file----------
	   					     	    fileChannelPULSE.flush();
	   					     	  }
	   					     	  catch (IOException io) 
	   					     	  {
	   					     	    Log.i("RuntimeException", "FILECHANNEL");				   					     		
	   					     	  }					   					     	
	    					      raw=0;	    					      
    					          // Without pulse transit measurement, a pulse sample after the
    					          // first 500 stored ECG samples calls set2channelECG(true); the
    					          // second-channel branch does the same.
    					          if (!pulseTransitTimeIsAvailable) 
    					          {
    					        	  if (MainBeat_save_data_index > 500)
                					  set2channelECG(true);
    					          }    					          
	            			} // pulse
	            			else if ( (readBuf[x]&15) == ECG_CHANNEL2 ) // second ECG channel
	            			{
	            			  // Decoded like ECG but neither clamped nor filtered. It is stored at
	            			  // MainBeatSartECGBindex plus the current MainBeat_save_data_index,
	            			  // which is the slot the next primary ECG sample will take.
	            			  rawApu[0]=(byte)(rawApu[0]>>1);
							  raw=(short)((rawApu[1]&0x00FF) | (rawApu[0]<<8));
				  			  raw=raw>>1;
				  			   if (raw<0)
				    			{
				    			   	raw=raw+16384;
				    			} 
				    			rawApu[0]=0;rawApu[1]=0;
				    			i2=0;
				    		    if (!pulseTransitTimeIsAvailable) 
    					        {
				    		    	if (MainBeat_save_data_index > 500)
				    		    		set2channelECG(true);
    					        }
	            			  MainBeatECG[MainBeatSartECGBindex + MainBeat_save_data_index%MainBeatMAX_ECG_SAMPLES] = (short) raw;
				    		  raw=0;	    					      
	            			} // second ECG channel
	            			else if ( (readBuf[x]&15) == X_ACCELERATION )
	        	            {
	            				// X acceleration
	            				rawApu[0]=(byte)(rawApu[0]>>1);
							    raw=(short)((rawApu[1]&0x00FF) | (rawApu[0]<<8));
				  			    raw=raw>>1;
				  			 
					    		rawApu[0]=0;rawApu[1]=0;
					    		i2=0;

					    		// Anything above 2047 counts as negative by subtracting 8192, e.g.
					    		// 8000 becomes -192. Only magnitudes up to 2048 are kept, stored
					    		// offset by 2048 in slot accIndex%MAX_ACCELERATION_SAMPLES.
					    		if (raw>2047) {raw=raw-8192;} // negative value	

					    		if (Math.abs(raw)<2049)
					    		{
					    		 xAccelerationVector[accIndex%MAX_ACCELERATION_SAMPLES]=(short) (raw + 2048) ;
					    		 xAccString=String.valueOf(raw);
					    		 // xPosture is the value scaled by pixels_per_millimetre_x/200
					    		 // with its sign flipped.
					    		 xPosture=-(pixels_per_millimetre_x*raw/200.0f);
					    		 
					    		                         
	                            // The step filter runs only while showGPSlocchecked is set and
	                            // only from the third X sample on. It is a fourth-order recursion
	                            // over five ACoef and BCoef terms, and a term that throws is
	                            // skipped as in the pulse filter.
	                            if (accIndexActual > 1 && showGPSlocchecked)
	                            {	
      	                       	for (int  ll=4;ll>0;ll--) 
                                {
    	                            xInputSamples[ll] = xInputSamples[ll-1];  
      	                            xOutputSamples[ll] = xOutputSamples[ll-1];
                                }
    	                        	xInputSamples[0] = raw;
						        try
                                {
	    	                      xOutputSamples[0]=ACoef[0]*xInputSamples[0];                        	
                                }
		                        catch (Exception e3) 
		                        {	                   
		                        } 
						                  
	                            for (int  ll=1;ll<=4;ll++)
	                            {                         	
		                           try
                                   {
	    	                         xOutputSamples[0]=xOutputSamples[0] + ACoef[ll]*xInputSamples[ll]-BCoef[ll]*xOutputSamples[ll];            	                        	                    	
                                   }
		                           catch (Exception e3) 
		                           { 		                    
		                           }
	                            }
	                            // After 41 X samples, the output's peak-to-peak is tracked. A step
	                            // counts at an upward zero crossing across four outputs (newest
	                            // positive, then non-negative, non-positive, negative) with a
	                            // swing above 140, after which the extremes reset.
	                            if (accIndexActual > 40)
	                            {
		                         if (xOutputSamples[0] > xMaxAcceleration)
		                         {
		        	              xMaxAcceleration=xOutputSamples[0];
		                         }
		                         else if (xOutputSamples[0] < xMinAcceleration)
		                         {
		        	              xMinAcceleration=xOutputSamples[0];        	
		                         }
		                         if ( xOutputSamples[0] > 0 && xOutputSamples[1] >= 0 && xOutputSamples[2] <= 0 && xOutputSamples[3] < 0 && xMaxAcceleration-xMinAcceleration > 140)
		                         {
    	                            N_Steps++;	 
		                            xMaxAcceleration=-5000;    
		                            xMinAcceleration=5000;
		                            NxAccZeroCrossing++;
		                            // Every fourth crossing sets the cadence to 240000 over the ms
		                            // since the previous fourth crossing, i.e. steps per minute
		                            // over four steps; e.g. 2000 ms gives 120.
		                            if (NxAccZeroCrossing >= 4)
		                            {
			                          newxStepTime=System.currentTimeMillis();                     
				                      long candenceTime=newxStepTime-oldxStepTime;                                                      
				                      if ( candenceTime > 0 )
				                      {
				                        xCadence_text=String.valueOf((int) (0.5+ 240000.0/candenceTime));
				                      }
				                      previousxZeroCrossingIndex=accIndexActual;
				                      NxAccZeroCrossing=0; 				                      		                    
				                      oldxStepTime=newxStepTime; 				                      
			                        }	                               	 		    
		                         }	                            
	                            }
	                            // The cadence text is cleared when more than 250 X samples pass
	                            // without a fourth crossing.
	                            if (accIndexActual-previousxZeroCrossingIndex > 250)
	                            {
	                             	xCadence_text="";                        
	                            }	                          	                                    	       		                     	                                                             
	                           }//showGPS   
	    					  } // if Math.abs(raw)
					    		// accIndexActual counts every X sample, including ones dropped by
					    		// the range check, while accIndex advances only on Z.
					    		accIndexActual++;
					    		raw=0;
	        	            } 
	            			else
	            			{
	            			  // Y is stored in the same slot as the X before it and drives
	            			  // zPosture, sign-flipped and unscaled.
	            			  if ( (readBuf[x]&15) ==  Y_ACCELERATION ) // Y acceleration
	            			  {
	            			    rawApu[0]=(byte)(rawApu[0]>>1);
							      raw=(short)((rawApu[1]&0x00FF) | (rawApu[0]<<8));
				  			      raw=raw>>1;
						    	   rawApu[0]=0;rawApu[1]=0;
						    	   i2=0;
						    	   
						    	   if (raw>2047) {raw=raw-8192;} // negative value			    	    		    	  

					    		  if (Math.abs(raw)<2049)
					    		  {
					    		  yAccelerationVector[accIndex%MAX_ACCELERATION_SAMPLES]=(short) (raw + 2048);
								  yAccString=String.valueOf(raw);
								  zPosture=-(float)(raw);
					    		  } // if Math.abs(raw)
					    		  raw=0;
	            			  }
	            			  else if ( (readBuf[x]&15) ==   Z_ACCELERATION ) // Z acceleration
	            			  {
	            			    
	            			    // Z has no range check and closes the slot: the file write and the
	            			    // advance of accIndex happen here. X and Y must therefore arrive
	            			    // before the Z of the same triple to be written with it.
	            			    rawApu[0]=(byte)(rawApu[0]>>1);
						        raw=(short)((rawApu[1]&0x00FF) | (rawApu[0]<<8));
			  			        raw=raw>>1;
					    		rawApu[0]=0;rawApu[1]=0;
					    		i2=0;
					    		if (raw>2047) {raw=raw-8192;} // negative value			    	    		    	  
					    		
					    		zAccelerationVector[accIndex%MAX_ACCELERATION_SAMPLES]=(short) (raw + 2048); 
								writeAccDataIntoFile(accIndex);
								
								zAccString=String.valueOf(raw);
								// yPosture comes from Z, scaled by pixels_per_millimetre_y/200
								// with its sign flipped.
								yPosture=-(pixels_per_millimetre_y*raw/200.0f);
								accIndex++;								
								raw=0;	            			        
	            			  }	             
	            			  else if ( (readBuf[x]&15) ==  RMSSD ) // value is read and discarded
	            			  {
	            			    // Still decoded so that rawApu and i2 are cleared and the next
	            			    // sample starts at slot 0.
	            			    rawApu[0]=(byte)(rawApu[0]>>1);
							    raw=(short)((rawApu[1]&0x00FF) | (rawApu[0]<<8));
				  			    raw=raw>>1;
						    	rawApu[0]=0;rawApu[1]=0;
						    	i2=0;
						    	raw=raw+addCorrection;
						    	raw=0;
	            			  }
	            				else if ( (readBuf[x]&15) ==  RRI ) 
	            			  {
	            				// The same sequence-counter check as ECG, with its own expected
	            				// value; the result goes to set_HR_data as the validity flag. The
	            				// arrival is recorded at the current ECG index before the range
	            				// test, so the clamp loosens and the no-RRI timeout restarts even
	            				// for a rejected value.
	            				flagRRI=(readBuf[x]>>4)&0x000f;
	            				boolean flagRRIok=true;
	            				if (flagRRI != flagRRIshouldBe)
	            					flagRRIok=false;	      						                  			    
		                		flagRRIshouldBe=(flagRRI+1)%16;
					    		last_rri_arrived_save_data_index=MainBeat_save_data_index;
					    	 
	            				rawApu[0]=(byte)(rawApu[0]>>1);
							    raw=(short)((rawApu[1]&0x00FF) | (rawApu[0]<<8));
				  			    raw=raw>>1;
				  			    
						    	rawApu[0]=0;rawApu[1]=0;
						    	i2=0;
						    	
						    	// addCorrection is added before the range check. Only 200..5999 ms
						    	// is accepted, and only then is the missing-RRI count reset.
						    	raw=raw+addCorrection;
						    	if (raw>199 && raw<6000)
	                            {	                                   
						    	  if (HR_data_ready)
						    	  {	                                      
	    	                        set_HR_data(raw,flagRRIok); // value in ms, boolean ok	                                      
						    	  }
						    	  numberOfNonArrivedRRI=0;
							    }
	            		

      		 					previous_rri_arrived_save_data_index=last_rri_arrived_save_data_index;	
      		 					
      		 					// Every RRI, in range or not, arms the pulse-transit search.
      		 					readyFindPulseTransient=true;
      		 					raw=0;
	        	            }	            				
	            		   } // else
	            		  } // else flag 1	            		  
	            		  // Runs in the same loop pass as an ECG flag byte, since only the ECG
	            		  // branch sets bDataAvailable.
	            		  if (bDataAvailable)
		            		{	   
	    		              // A sequence gap after the first 500 samples stores the sample
	    		              // negated, which marks it invalid in both the buffer and the file.
	    		              if (flagECGok==false && MainBeat_save_data_index > 500 )
 	    		              {
 	    		                raw=-raw; // mark invalid byte stream
 	    		                // Example: misses at indices 600, 610, …, 660 make a seventh
 	    		                // within 100 of 600, which raises BlePriorityHigh, and the next
 	    		                // miss opens a new window.
 	    		                nMissing++;
 	    		                // A miss 100 or more samples after the window's first miss opens a new window
 	    		                if (nMissing ==1 || MainBeat_save_data_index-startMissingIndex >= 100)
 	    		                {
 	    		                	nMissing=1;
 	    		                	startMissingIndex=MainBeat_save_data_index;
 	    		                }
 	    		                // Counted from the window's first miss: more than 6 within 100 samples
 	    		                // raise BlePriorityHigh and restart the count.
 	    		                if (nMissing > 6 && MainBeat_save_data_index-startMissingIndex < 100) // more than 6 missing within 100 samples
 	    		                {
 	    		                  BlePriorityHigh=true;
  	    		                  nMissing=0;
 	    		                }
 	    		              } 
	    		              
	    		              // The primary ECG ring starts at offset 0 of MainBeatECG. After the
	    		              // post-increment the index names the next free slot.
	    		              MainBeatECG[MainBeat_save_data_index++%MainBeatMAX_ECG_SAMPLES]=(short) raw;

	   	    		         // Each stored sample goes to the current ECG file as two bytes, high
	   	    		         // first, flushed per sample. After MainBeatMAX_ECG_SAMPLES samples
	   	    		         // the next entry of fileChannelECG is used; e.g. with 1000 per file,
	   	    		         // sample 1000 starts file 1. A failed write is only logged.
	   	    		         short tavu=(short) raw;
	   	    		       
      					     try
      					     {
      					       fileChannelECG[ecgFileNumber].write((byte)((tavu >> 8) & 0xFF));//---------write to file----------
      					       fileChannelECG[ecgFileNumber].write((byte)(tavu & 0xFF));//---------write to file----------
      					       fileChannelECG[ecgFileNumber].flush();
      					     }
      					     catch (IOException io) 
      					     {
      					       Log.i("RuntimeException", "FILECHANNEL");
      					     }
      					     savedToFile_data_index++;
      					     if (savedToFile_data_index>=MainBeatMAX_ECG_SAMPLES)
      					     {
      					    	savedToFile_data_index=0; 
    			   		         ecgFileNumber++;
      					     }
      					     
      					     
      					     dataSaveCount++; 
      					     // After 1000 samples, if more than MAX_NON_RRI_ARRIVED samples pass
      					     // without an RRI, a 3000 ms interval is reported and both RRI indices
      					     // move to now. The report therefore repeats once every
      					     // MAX_NON_RRI_ARRIVED samples.
      					     if (MainBeat_save_data_index>1000)
    		                 {
      					     	if (dataSaveCount>=dataSaveInterval)
      					     	{
      					     	  dataSaveCount=0;
      					     	}
      					     
      					      if ( MainBeat_save_data_index - last_rri_arrived_save_data_index > MAX_NON_RRI_ARRIVED)
      						  {
      						    set_HR_data(3000,true); // zero pulse-rate
      						    last_rri_arrived_save_data_index=MainBeat_save_data_index;
      						    previous_rri_arrived_save_data_index=MainBeat_save_data_index;
    		                        // The post-increment makes the 21st timeout in a row open the
    		                        // dialog. An in-range RRI resets the count, and a second
    		                        // dialog cannot open while nonArrivedRRIdialogOn is set.
    		                        if (numberOfNonArrivedRRI++==20 && !nonArrivedRRIdialogOn )
    		                        {
    		                          nonArrivedRRIdialogOn=true;	
    		                          
    		        			      AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                                      builder.setMessage(instance.getResources().getString(R.string.HR_cannot)+"\r\n"+instance.getResources().getString(R.string.check_electrodes)).setPositiveButton("OK", new NonArrivedRRIDialogListener()).show();    		                         		                          
         	 
    		                        }
      						  }
    		                 }
	    		            	    		              
		            		  // Every scaledWidth stored samples, the waveform view gets the three
		            		  // write indices, and the same values are copied for analysis.
		            		  dataIndex1++;
		            		  if (dataIndex1>=scaledWidth)		            		 		
		            	 	   {
		                        dataIndex1=0;		                    
			    		        WaveformView.set_data(MainBeat_save_data_index,MainBeat_save_data_indexB,MainBeat_save_data_indexC);            	
			    		        analysis_data_index=MainBeat_save_data_index;
			    		        analysis_data_indexB=MainBeat_save_data_indexB;
			    		        analysis_data_indexC=MainBeat_save_data_indexC;
			    		      } // if (dataIndex1>=scaledWidth)
		            		  raw=0;
		            		    bDataAvailable=false;	            		  
		            		
		            		// Flashes the No_recording_text banner for 700 ms when the index is a
		            		// multiple of 4000, provided the link is up, files_are_open is false,
		            		// both views are allowed, and neither a dialog text view nor analysis
		            		// is showing.
		            		if (BT2_connected && !files_are_open && okToShowPlot && okToShowSolvotecView)
		            		{               
		            			  if (MainBeat_save_data_index % 4000 == 0 && ! DialogTextViewIsVisible && !analysisOn) 
		            			  {		            				   
		            				SolvotecView.setText(No_recording_text);
		            				SolvotecView.setBackgroundColor(0x66888888);
		            				SolvotecView.setTextColor(0x66FF7F50);		            				
		            				
		            				SolvotecView.setVisibility(View.VISIBLE);
		            				SolvotecView.setTextSize(TypedValue.COMPLEX_UNIT_MM,7.0f);
		            			      // new Handler() binds to the current thread's Looper, the
		            			      // one running this handler.
		            			      new Handler().postDelayed(new HideSolvotecViewTask(), 700);
		            			  }
		            			  
		            		    } // if (MainBeat_save_data_index % 4000
	            		} // Beat detection
	            		} 	   
	            		
	                break;
	            case MESSAGE_DEVICE_NAME:	            	
	                // save the connected device's name
	                mConnectedDeviceName = msg.getData().getString("device_name");
	                // The name saved here is what STATE_CONNECTED classifies and what
	                // STATE_CONNECTING shows.
	                Toast.makeText(getContext(), instance.getResources().getString(R.string.Device)+" "+mConnectedDeviceName+" "+instance.getResources().getString(R.string.connected), Toast.LENGTH_SHORT).show();
	                break;
	            case MESSAGE_TOAST:
	                // Shows the text the sender put in the message bundle under the key toast.
	                Toast.makeText(getContext(), msg.getData().getString("toast"),
	                               Toast.LENGTH_SHORT).show();
	                break;
	        }
	    }
	}
