/*
 * Runs a drawing loop on its own thread for as long as the static _run flag stays true. On each
 * pass it locks the surface canvas and draws the live waveform, the millimetre paper or an empty
 * screen, then posts the canvas. About every 400 passes while plotting it checks that the shared
 * sample counter laskuri has grown, and restarts the BLE connection if it has not. When the shared
 * __run flag is set, the same pass loads a stored ECG file into the MainBeatECG buffer, as decimal
 * text or big-endian 16-bit binary, plus an optional B channel. It reports progress through
 * progressText and threadHandler, then clears __run.
 */
package solvotec.ecgemg.monitor;

import static solvotec.ecgemg.monitor.SolvoTec.*;

import android.content.Intent;
import android.graphics.Canvas;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

/**
 * Holds one surface holder and one waveform view for its whole life; the state that steers it
 * lives in shared static fields.
 */
public class WaveformPlotThread extends Thread {
	// Handle to the surface manager object we interact with
	private SurfaceHolder holder;
	/**
	 * Receives every draw call; which of its three plot methods runs depends on okToShowPlot and
	 * mmPaperShown.
	 */
	private WaveformView plot_area;
	/**
	 * Static, so one setRunning(false) stops every instance of this thread after its current pass.
	 */
	public static boolean _run = false;
	/**
	 * True only between a successful lockCanvas and the matching post, so a canvas is never locked
	 * twice in a row.
	 */
	public boolean canvasLocked = false;
	/**
	 * Not read or written by the loader below, which qualifies SolvoTec.MainBeat_save_data_index
	 * and so writes that class's field instead.
	 */
	public static int MainBeatiBeat = 0, MainBeatiGPS = 0, accIndex = 0;
	public static int save_data_index = 0, MainBeat_save_data_index = 0;

	/**
	 * setThreadPriority(int) acts on the calling thread, so this call raises the thread that
	 * builds the object; run() raises this thread itself.
	 */
	public WaveformPlotThread(SurfaceHolder surfaceHolder, WaveformView _plot_area) {
		holder = surfaceHolder;
		plot_area = _plot_area;
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
	}

	/**
	 * Reads the static flag, so it reports the same value for every instance.
	 */
	public boolean isRunning() {
		return _run;
	}

	public void setRunning(boolean run) {
		_run = run;
	}

	@Override
	public void run() {
		// Sets the urgent-audio priority on this thread, since the call in the constructor ran on
		// the caller's thread.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		while (_run) {
			if (files_are_open && okToShowPlot) {
				// Post-increment: the test passes when the counter reaches 401, so after a reset
				// one check happens every 402 passes.
				if(PlotThreadRounds++ > 400) { 
					PlotThreadRounds = 0;
					// A larger laskuri becomes the new baseline; an unchanged one means no samples
					// arrived over the last window.
					if(laskuri > previousLaskuri) previousLaskuri = laskuri;
					else
					{
						// no new samples since the last check: restart the BLE connection
						stopBluetoothBLE();
						// The link is only rebuilt and the device picker opened when no analysis
						// is running and recording has not been stopped.
						if(!analysisOn && !stopRecording) {
							removeBleServices();
							service_init();
							Intent newIntent;
							// Devices at Lollipop or newer get the current BLE list activity;
							// older ones get the deprecated variant.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								newIntent = new Intent(instance, DeviceBleListActivity.class);
							} else newIntent = new Intent(instance, DeviceBleListActivityDeprecated.class);									 
							instance.startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);
						}
					}
				}
			}
			
			Canvas c = null;
			try {
				// Locking is skipped while a previous lock has not been posted. The flag is
				// set only when a canvas was locked, and cleared once it has been posted.
				if(!canvasLocked) {
					// lockCanvas can return null, for example while the surface is not ready, and
					// then nothing is drawn on this pass.
					c = holder.lockCanvas(null);
					canvasLocked = c != null;
				}
				// Drawing happens while this thread holds the holder's monitor.
				synchronized (holder) {
					if(c != null) {
						if(okToShowPlot) plot_area.PlotPoints(c);
						else if(mmPaperShown) plot_area.PlotMillimetrePaper(c);
							 else plot_area.PlotEmptyScreen(c);
					}
				}
			}  finally {
				// Only a canvas this pass actually locked is posted.
				if (c != null && canvasLocked) {
					try {
				    	holder.unlockCanvasAndPost(c);
				    	canvasLocked = false;
					} catch (IllegalArgumentException ile) {
						Log.e("solvotec IllegalArgumentException", ile.toString());
						// The flag is also cleared on failure, so the next pass locks afresh and
						// does not stay stuck skipping locks.
						canvasLocked = false;
					}
				}
			}
			
			// Runs at most once per request, because every path ends by clearing __run. An active
			// second Bluetooth link cancels the load.
			while (__run) {
				if (BT2_connected) {
					__run = false;
					break;
				}
				
				short ecg_sample_value2 = 0;
				// The 1 MiB read buffer is allocated on each load and shared by the A and B file
				// reads.
				int buffer_size2 = 1048576, ii2 = 0, read_position2 = 0;
				byte[] buffer2 = new byte[buffer_size2];
				int readStatus, readStatusB;
				ecg_file_was_read = false;
				file_ECG_is_being_read = true;
									
				///Read ECG file as decimal text when not in file channel format
				if(!inFileChannelFormat) {
					InputStream ECGin = null;
					long counteriECG = 0;

					File ECGfile = new File(MainBeatecgAnalysisFile.toString());
					try {
							ECGin = new FileInputStream(ECGfile);
					} catch (FileNotFoundException e2) {
						e2.printStackTrace();
						__run = false;
						ecg_file_was_read = true;
						// Reports the error with handler message 0 and marks the load as done.
						progressText = "File "+MainBeatecgAnalysisFile_text+" was not found";
						threadHandler.sendEmptyMessage(0);
					}
					int ECGfileLen = (int) ECGfile.length();

					// Reading stops at end of file, once wanted_ecg_range chunks of
					// MainBeatMAX_ECG_SAMPLES samples are parsed, or when the file becomes
					// unreadable.
					while(read_position2 < ECGfileLen && ii2 < wanted_ecg_range*MainBeatMAX_ECG_SAMPLES && MainBeatecgAnalysisFile.canRead()) {
						readStatus = 0;
						try {
							readStatus = ECGin.read(buffer2);
						} catch (IOException e) {
							e.printStackTrace();
							if (ECGin != null) {
								try {
									ECGin.close();
								} catch (IOException e1) {
									e1.printStackTrace();
								}
							}
							// ii2 is clamped to at least 1 so that the save index, the last stored
							// sample, is never negative.
							if(ii2 < 1) ii2 = 1;
							SolvoTec.MainBeat_save_data_index = ii2-1;
							MainBeatcurrent_ecg_range = wanted_ecg_range;
							break;
						}
						if(readStatus == -1) {
							if (ECGin != null) {
								try {
									ECGin.close();
								} catch (IOException e1) {
									e1.printStackTrace();
								}
							}
							if(ii2 < 1) ii2 = 1;
							SolvoTec.MainBeat_save_data_index = ii2-1;
							MainBeatcurrent_ecg_range = wanted_ecg_range;
							break;
						}
						read_position2 += readStatus;
	      			  	counteriECG += readStatus;
	      			  	// Example: 524288 of 2097152 bytes read gives 25, which is sent as the
	      			  	// message code.
	      			  	percentageRead = (int)(100.0*read_position2/ECGfileLen);
	      			  	progressText = String.valueOf(percentageRead)+" % read from "+MainBeatecgAnalysisFile_text;
  						threadHandler.sendEmptyMessage(percentageRead);
						// digits build up the sample, a separator stores it and skips one more byte
						for (int jj2 = 0; jj2 < readStatus; jj2++) {
							if (ii2 < wanted_ecg_range*MainBeatMAX_ECG_SAMPLES) {
								buffer2[jj2] -= 48;
								if(buffer2[jj2] < 0 || buffer2[jj2] >= 10) {
									if(buffer2[jj2] < -3 && ecg_sample_value2 < Integer.MAX_VALUE && ecg_sample_value2 >= 0) {
										// The modulo makes the buffer a ring. With
										// wanted_ecg_range 3 it ends up holding samples 2*MAX to
										// 3*MAX-1, the third chunk.
										MainBeatECG[ii2++%MainBeatMAX_ECG_SAMPLES] = ecg_sample_value2;	
										ecg_sample_value2 = 0;
										jj2++;
									}
								}
								else ecg_sample_value2 = (short) ((short)(ecg_sample_value2 * 10) + buffer2[jj2]);
							}
						}
					}
					if (ECGin != null) {
						try {
							ECGin.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					if(ii2 < 1) ii2 = 1;
					SolvoTec.MainBeat_save_data_index = ii2-1;
					MainBeatcurrent_ecg_range = wanted_ecg_range;

				} 
				else if(MainBeatecgAnalysisFile != null) {
					InputStream ECGin = null;
					long counteriECG = 0;
					String currentECGfile = MainBeatecgAnalysisFile.toString();
					int limit_ii2;

					///splitted binary files hold one chunk per file
					if(splittedECGfiles) {
						// Each split file holds a single chunk, so at most MainBeatMAX_ECG_SAMPLES
						// samples are read from it.
						limit_ii2 = MainBeatMAX_ECG_SAMPLES;
						//build the extension of the wanted chunk file
						String s2 = String.valueOf(wanted_ecg_range-1)+".";
						if(wanted_ecg_range == 1) s2 = "."; //no extension if 0th chunk is read
						else if(wanted_ecg_range > 1 && wanted_ecg_range < 11) s2 = "00"+s2;
						else if(wanted_ecg_range < 101) s2 = "0"+s2;
						Log.i("s and oldExt", s2+"  "+oldExt);
						// Only the last occurrence of oldExt in the path, the extension, is swapped.
						// oldExt then remembers the new extension, so the next call replaces this one.
						currentECGfile = replaceLast(currentECGfile, oldExt, s2);
						oldExt = s2;
					}
					else limit_ii2 = wanted_ecg_range*MainBeatMAX_ECG_SAMPLES;
					Log.i("currentECG File",currentECGfile);	
					File ECGfile = new File(currentECGfile);
					// Storing the chunk path keeps the file and oldExt in step for the next chunk
					// swap.
					MainBeatecgAnalysisFile = ECGfile;
					try {
							ECGin = new FileInputStream(ECGfile);
					} catch (FileNotFoundException e2) {
						e2.printStackTrace();
						__run = false;
						ecg_file_was_read = true;
						progressText = "File "+MainBeatecgAnalysisFile_text+" was not found";
						threadHandler.sendEmptyMessage(0);
					}
					int ECGfileLen = (int) ECGfile.length();
					Log.i("ECG","Luku alkoi iECG = "+String.valueOf(ii2));
					Log.i("ECGfilelen", "Length = "+String.valueOf(ECGfileLen));
					Log.i("wanted_ecg_range", "range = "+String.valueOf(wanted_ecg_range));
					Log.i("File A can be read", "boolean = "+String.valueOf(MainBeatecgAnalysisFile.canRead()));

					while(read_position2 < ECGfileLen && ii2 < limit_ii2 && MainBeatecgAnalysisFile.canRead()) {
						readStatus = 0;
						try {
							readStatus = ECGin.read(buffer2);
						} catch (IOException e) {
							e.printStackTrace();
							if (ECGin != null) {
								try {
									ECGin.close();
								} catch (IOException e1) {
									e1.printStackTrace();
								}
							}
							if(ii2 < 1) ii2 = 1;
							SolvoTec.MainBeat_save_data_index = ii2-1;
							MainBeatcurrent_ecg_range = wanted_ecg_range;
							break;
						}
						if(readStatus == -1) {
							if (ECGin != null) {
								try {
									ECGin.close();
								} catch (IOException e1) {
									e1.printStackTrace();
								}
							}
							if(ii2 < 1) ii2 = 1;
							SolvoTec.MainBeat_save_data_index = ii2-1;
							MainBeatcurrent_ecg_range = wanted_ecg_range;
							break;
						}
	      			  	read_position2 += readStatus;
	      			  	counteriECG += readStatus;
	      			  	percentageRead = (int)(100.0*read_position2/ECGfileLen);
      			  		progressText = String.valueOf(percentageRead)+" % read from "+MainBeatecgAnalysisFile_text;
						threadHandler.sendEmptyMessage(percentageRead);
						// big-endian 16-bit samples
						for (int jj2 = 0; jj2 < readStatus; jj2+=2) {
							if (ii2 < wanted_ecg_range*MainBeatMAX_ECG_SAMPLES) {
								MainBeatECG[ii2++%MainBeatMAX_ECG_SAMPLES]= (short) (((short)((buffer2[jj2]) << 8)) | (buffer2[jj2+1] & 0xff));
							}
						}
					}
					if (ECGin != null) {
						try {
							ECGin.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					if(ii2 < 1) ii2 = 1;
					SolvoTec.MainBeat_save_data_index = ii2-1;
					MainBeatcurrent_ecg_range = wanted_ecg_range;
					Log.i("ECG","Luku p\u00e4\u00e4ttyi iECG = "+String.valueOf(ii2));
					Log.i(" ", " ");
	
					////Instruction to read file of pulse transit time
					if(pulseTransitTimeIsAvailable && inFileChannelFormat) {
						InputStream ECGBin = null;
						int ii2B = 0;
						long counteriECGB = 0;
						
						File ECGBfile = new File(MainBeatecgAnalysisFileB.toString());
						
						try {
							ECGBin = new FileInputStream(ECGBfile);
						} catch (FileNotFoundException e2) {
							e2.printStackTrace();
							__run = false;
							ecg_file_was_read = true;
							for(int qq=0;qq<MainBeatMAX_ECG_SAMPLES;qq++) MainBeatECG[MainBeatSartECGBindex+qq] = 2000;
							progressText = "File B was not found";
							threadHandler.sendEmptyMessage(0);
						}
						int ECGBfileLen = (int) ECGBfile.length();
						// The byte position is shared with the A read, so it is reset before the B
						// file is read.
						read_position2 = 0;
						// A B file of at most 1000 bytes is not parsed; one chunk of constant 2000
						// is written in its place.
						if(ECGBfileLen > 1000) {
							Log.i("PULSE","Luku alkoi iECGB = "+String.valueOf(ii2B));
							Log.i("ECGBfilelen", "Length = "+String.valueOf(ECGBfileLen));
							Log.i("wanted_ecg_rangeB", "rangeB = "+String.valueOf(wanted_ecg_rangeB));
							Log.i("File B can be read", "boolean = "+String.valueOf(MainBeatecgAnalysisFileB.canRead()));
							while(read_position2 < ECGBfileLen && ii2B < wanted_ecg_rangeB*MainBeatMAX_ECG_SAMPLES && MainBeatecgAnalysisFileB.canRead()) {
								readStatusB = 0;
								try {
									readStatusB = ECGBin.read(buffer2);
								} catch (IOException e) {
									Log.e("Error" , "A");
									e.printStackTrace();
									if (ECGBin != null) {
										try {
											ECGBin.close();
										} catch (IOException e1) {
											e1.printStackTrace();
											Log.e("Error" , "B");
										}
									}
									if(ii2B < 1) ii2B = 1;
									MainBeat_save_data_indexB = ii2B-1;
									MainBeatcurrent_ecg_rangeB = wanted_ecg_rangeB;
									break;
								}
								if(readStatusB == -1) {
									Log.e("Error" , "read == -1");
									if (ECGBin != null) {
										try {
											ECGBin.close();
										} catch (IOException e1) {
											e1.printStackTrace();
											Log.e("Error" , "C");
										}
									}
									if(ii2B < 1) ii2B = 1;
									MainBeat_save_data_indexB = ii2B-1;
									MainBeatcurrent_ecg_rangeB = wanted_ecg_rangeB;
									break;
								}
		      			  		read_position2 += readStatusB;
		      			  		counteriECGB += readStatusB;									
  			  					percentageRead = (int)(100.0*read_position2/ECGBfileLen);
			  				  	progressText = String.valueOf(percentageRead)+" % read from file B";
			  				  	threadHandler.sendEmptyMessage(percentageRead);   			  			  	
								for (int jj2 = 0; jj2 < readStatusB; jj2+=2) {
									if (ii2B < wanted_ecg_rangeB*MainBeatMAX_ECG_SAMPLES) {
										MainBeatECG[MainBeatSartECGBindex+ii2B++%MainBeatMAX_ECG_SAMPLES] = (short) (((short)((buffer2[jj2]) << 8)) | (buffer2[jj2+1] & 0xff));
									}
								}							
							}
						}
						else { // dummy data with value of 2000 if file B is missing or at most 1000 bytes
							for(int qq=0;qq<MainBeatMAX_ECG_SAMPLES;qq++) MainBeatECG[MainBeatSartECGBindex+qq] = 2000;
						}
						if (ECGBin != null) {
							try {
								ECGBin.close();
							} catch (IOException ee) {
								Log.e("Error" , "D");
								ee.printStackTrace();
							}
						}
						// The B read ends the whole load: the results are saved, handler message 0
						// signals completion, and __run is cleared.
						if(ii2B < 1) ii2B = 1;
						MainBeat_save_data_indexB = ii2B-1;
						MainBeatcurrent_ecg_rangeB = wanted_ecg_rangeB;
						ecg_file_was_read = true;
						threadHandler.sendEmptyMessage(0);
						__run = false;
						Log.i("PULSE","Luku p\u00e4\u00e4ttyi ECGB = "+String.valueOf(ii2B));
						
					}
				}
				
				// Text-format B channel, parsed with the same digit and separator rules as the A
				// text file.
				if (MainBeatallowECGBC && !inFileChannelFormat) {
					InputStream ECGBin = null;
					int ii2B = 0;
					long counteriECGB = 0;
					
					File ECGBfile = new File(MainBeatecgAnalysisFileB.toString());
					
					try {
						ECGBin = new FileInputStream(ECGBfile);
					} catch (FileNotFoundException e2) {
						e2.printStackTrace();
						__run = false;
						ecg_file_was_read = true;
						for(int qq=0;qq<MainBeatMAX_ECG_SAMPLES;qq++) MainBeatECG[MainBeatSartECGBindex+qq] = 2000;
						progressText = "File B was not found";
						threadHandler.sendEmptyMessage(0);
					}
					int ECGBfileLen = (int) ECGBfile.length();
					// Resetting the accumulator keeps leftover digits from the A file out of the
					// first B sample.
					ecg_sample_value2 = 0;
					read_position2 = 0;
					if(ECGBfileLen > 1000) {
						while(read_position2 < ECGBfileLen && ii2B < wanted_ecg_rangeB*MainBeatMAX_ECG_SAMPLES && MainBeatecgAnalysisFileB.canRead()) {
							readStatusB = 0;
							try {
								readStatusB = ECGBin.read(buffer2);
							} catch (IOException e) {
								e.printStackTrace();
								if (ECGBin != null) {
									try {
										ECGBin.close();
									} catch (IOException e1) {
										e1.printStackTrace();
									}
								}
								if(ii2B < 1) ii2B = 1;
								MainBeat_save_data_indexB = ii2B-1;
								MainBeatcurrent_ecg_rangeB = wanted_ecg_rangeB;
								break;
							}
							if(readStatusB == -1) {
								if (ECGBin != null) {
									try {
										ECGBin.close();
									} catch (IOException e1) {
										e1.printStackTrace();
									}
								}
								if(ii2B < 1) ii2B = 1;
								MainBeat_save_data_indexB = ii2B-1;
								MainBeatcurrent_ecg_rangeB = wanted_ecg_rangeB;
								break;
							}
	      			  		read_position2 += readStatusB;
	      			  		counteriECGB += readStatusB;									
      			  			percentageRead = (int)(100.0*read_position2/ECGBfileLen);
				  			progressText = String.valueOf(percentageRead)+" % read from file B";
				  			threadHandler.sendEmptyMessage(percentageRead);   			  			  	
							for (int jj2 = 0; jj2 < readStatusB; jj2++) {
								if (ii2B < wanted_ecg_rangeB*MainBeatMAX_ECG_SAMPLES) {
									buffer2[jj2] -= 48;
									if(buffer2[jj2] < 0 || buffer2[jj2] >= 10) {
										if(buffer2[jj2] < -3 && ecg_sample_value2 < Integer.MAX_VALUE && ecg_sample_value2 >= 0) {
											MainBeatECG[MainBeatSartECGBindex+ii2B++%MainBeatMAX_ECG_SAMPLES] = ecg_sample_value2;	
											ecg_sample_value2 = 0;
											jj2++;
										}
									}
									else ecg_sample_value2 = (short) ((short)(ecg_sample_value2 * 10) + buffer2[jj2]);
								}
							}
						}
					}
					else { // dummy data with value of 2000 if file B is missing or at most 1000 bytes
						for(int qq=0;qq<MainBeatMAX_ECG_SAMPLES;qq++) MainBeatECG[MainBeatSartECGBindex+qq] = 2000;
					}
					if (ECGBin != null) {
						try {
							ECGBin.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					if(ii2B < 1) ii2B = 1;
					MainBeat_save_data_indexB = ii2B-1;
					MainBeatcurrent_ecg_rangeB = wanted_ecg_rangeB;
					ecg_file_was_read = true;
					threadHandler.sendEmptyMessage(0);
					__run = false;
				}
				else {
					// Without a text B channel the load is marked done right after the A file.
					ecg_file_was_read = true;
					threadHandler.sendEmptyMessage(0);
					__run = false;
				}
				// Ensures the inner loop exits even if a path above left __run set.
				__run = false; //varmuuden vuoksi
			}
		}
	}

	/**
	 * Closes the channel if present and discards any IOException; a null channel is ignored.
	 */
	private static void safeClose(FileChannel mFC) {
		if (mFC != null) {
			try {
				mFC.close();
			} catch (IOException e) {
			}
		}

	} 
}
