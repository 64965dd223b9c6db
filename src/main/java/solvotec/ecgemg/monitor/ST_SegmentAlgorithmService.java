/*
 * Runs an ST-segment analysis over beats already located in shared SolvoTec state when the service
 * is started. For each stored beat index it finds a J point and a Q onset from slope thresholds,
 * then stores the ST level relative to the PQ level. ECG samples sit in the ring buffer
 * SolvoTec.MainBeatECG of MainBeatMAX_ECG_SAMPLES entries. When a beat's search window falls in
 * another block than the one loaded, readECGdataForSTsegments refills the buffer from file, either
 * decimal text or 16-bit big-endian binary, possibly split into numbered files. Results go to
 * shared vectors addressed modulo 50000, and completion flags are raised at the end.
 */
package solvotec.ecgemg.monitor;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class ST_SegmentAlgorithmService extends Service 
{
	private static final String TAG = ST_SegmentAlgorithmService.class.getSimpleName();
	int mStartMode;       // indicates how to behave if the service is killed
	IBinder mBinder;      // interface for clients that bind
	boolean mAllowRebind; // indicates whether onRebind should be used

	@Override
	public void onCreate() {
		// The service is being created
	}

	/**
	 * The whole analysis runs synchronously inside onStartCommand, so it occupies the service's
	 * main thread until every beat is processed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The service is starting, due to a call to startService()
		ST_segmentAnalysis();
		return mStartMode;
	}
	@Override
	public IBinder onBind(Intent intent) {
		// A client is binding to the service with bindService()
		return mBinder;
	}
	@Override
	public boolean onUnbind(Intent intent) {
		// All clients have unbound with unbindService()
		return mAllowRebind;
	}
	@Override
	public void onRebind(Intent intent) {
		// A client is binding to the service with bindService(),
		// after onUnbind() has already been called
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	
	
	/**
	 * Holds the file-name fragment that the last split-file load put in place, so the next load
	 * knows which substring to replace; reset to "." at each analysis start.
	 */
	private static String oldExt = ".";
	private static void ST_segmentAnalysis(){
		//Locates the J point and the Q onset of each beat and computes the
		//ST level relative to the PQ level, smoothed with a 7-point median filter.
		
		int k;
		int k1;
		int kStart;
		int i;
		int l;
		int n;
		int ST = 0;
		int PQ = 0;
		
		int kpq;
		int kst;
		int koff;
		int ero;
		boolean undefined = true;
		
		int[] help = new int [7];
		int hc=0;
		
		int[] helpmedian;
		
		
		oldExt=".";
		
		if (SolvoTec.MainBeatiBeat>10){
			
			for (i=0;i<SolvoTec.MainBeatiBeat;i++){
				
				// Sample counts come from milliseconds divided by the sample period 1000/fs. The
				// search window starts (160 + latency) ms before the stored index; with fs 500 and
				// latency 0 that is 80 samples before it.
				k1=SolvoTec.MainBeatRRI_index_vector[i%50000]-(int)((160.0+SolvoTec.trickerLatencyFromRpeak)/(1000.0/SolvoTec.ArduinoECGSamplingFrequency));
				// Window end k lies ((80 - 2*latency)/3 + 120) ms after the stored index; with fs
				// 500 and latency 0 this is 146.67/2, truncated to 73 samples.
				k=SolvoTec.MainBeatRRI_index_vector[i%50000]+(int)(((80.0-2.0*SolvoTec.trickerLatencyFromRpeak)/3.0+120.0)/(1000.0/SolvoTec.ArduinoECGSamplingFrequency));
				// Blocks are numbered from 1: with MAX 100000 and k 250000 the wanted block is 3.
				// The buffer is refilled only when k lies in another block than the loaded one.
				SolvoTec.wanted_ecg_range = k/SolvoTec.MainBeatMAX_ECG_SAMPLES+1;
				if (SolvoTec.wanted_ecg_range != SolvoTec.MainBeatcurrent_ecg_range){
					//cannot get data from those ECG samples which are not read from the
					//disk yet (or recorded)
					readECGdataForSTsegments();
				}
				if (k1<0){
					k1=0;
				}
				// kStart is the lowest index the Q-onset search may reach.
				kStart=k1;
				
				// koff is the stored index shifted back by the latency; both searches move outward
				// from it.
				koff=SolvoTec.MainBeatRRI_index_vector[i%50000]-(int)(SolvoTec.trickerLatencyFromRpeak/(1000.0/SolvoTec.ArduinoECGSamplingFrequency));
				
				
				
				int min=32767;
				int max=-32768;
				int e;
				// The slope e is two later samples minus two earlier ones, taken over a 40 ms
				// window ending just before k; its range max-min sets the flatness threshold.
				for (n=k-(int)(40.0/(1000.0/SolvoTec.ArduinoECGSamplingFrequency));n<k;n++){
					
					e=SolvoTec.MainBeatECG[((n+4)%SolvoTec.MainBeatMAX_ECG_SAMPLES)]+SolvoTec.MainBeatECG[((n+3)%SolvoTec.MainBeatMAX_ECG_SAMPLES)]-SolvoTec.MainBeatECG[((n+1)%SolvoTec.MainBeatMAX_ECG_SAMPLES)]-SolvoTec.MainBeatECG[(n%SolvoTec.MainBeatMAX_ECG_SAMPLES)];
					if (e>max){
						max=e;
					}
					if (e<min){
						min=e;
					}
				}
				
				// ero is 70% of that range, rounded: a range of 50 gives 35. A point counts as
				// flat when the slope magnitude there is under ero.
				ero=(int)(0.7*(max-min)+0.5);
				undefined=true;
				// The J search walks forward from koff+2 and needs four slope tests, starting 0,
				// 2, 5 and 10 samples ahead, all below ero; the first such k1 gives J = k1+2. It
				// gives up at k, leaving -1.
				k1=koff+2;
				
				//Searching J point index
				
				SolvoTec.JpointIndex_vector[i%50000]=-1;
				if (k1>0){
					while (undefined){
						
						if ((Math.abs((SolvoTec.MainBeatECG[((k1+4)%SolvoTec.MainBeatMAX_ECG_SAMPLES)]+SolvoTec.MainBeatECG[((k1+3)%SolvoTec.MainBeatMAX_ECG_SAMPLES)]-SolvoTec.MainBeatECG[((k1+1)%SolvoTec.MainBeatMAX_ECG_SAMPLES)]-SolvoTec.MainBeatECG[(k1%SolvoTec.MainBeatMAX_ECG_SAMPLES)]))<ero) && (Math.abs((SolvoTec.MainBeatECG[((k1+6)%SolvoTec.MainBeatMAX_ECG_SAMPLES)]+SolvoTec.MainBeatECG[((k1+5)%SolvoTec.MainBeatMAX_ECG_SAMPLES)]-SolvoTec.MainBeatECG[((k1+3)%SolvoTec.MainBeatMAX_ECG_SAMPLES)]-SolvoTec.MainBeatECG[((k1+2)%SolvoTec.MainBeatMAX_ECG_SAMPLES)]))<ero) && (Math.abs((SolvoTec.MainBeatECG[((k1+9)%SolvoTec.MainBeatMAX_ECG_SAMPLES)]+SolvoTec.MainBeatECG[((k1+8)%SolvoTec.MainBeatMAX_ECG_SAMPLES)]-SolvoTec.MainBeatECG[((k1+6)%SolvoTec.MainBeatMAX_ECG_SAMPLES)]-SolvoTec.MainBeatECG[((k1+5)%SolvoTec.MainBeatMAX_ECG_SAMPLES)]))<ero) && (Math.abs((SolvoTec.MainBeatECG[((k1+14)%SolvoTec.MainBeatMAX_ECG_SAMPLES)]+SolvoTec.MainBeatECG[((k1+13)%SolvoTec.MainBeatMAX_ECG_SAMPLES)]-SolvoTec.MainBeatECG[((k1+11)%SolvoTec.MainBeatMAX_ECG_SAMPLES)]-SolvoTec.MainBeatECG[((k1+10)%SolvoTec.MainBeatMAX_ECG_SAMPLES)]))<ero))
						{
							undefined=false;
							SolvoTec.JpointIndex_vector[i%50000]=k1+2;
						}
						k1++;
						if (k1>=k) undefined=false;
					}
				}
				
				//Searching Q on point index
				undefined=true;
				// The Q search walks backward from koff-2, needs three backward slopes below ero
				// and sets Q = k1-2; it stops at kStart or at index 8, leaving -1 when nothing
				// qualifies.
				k1=koff-2;
				SolvoTec.onQpointIndex_vector[i%50000]=-1;
				while (undefined && k1>8){
					if ((Math.abs((SolvoTec.MainBeatECG[(k1%SolvoTec.MainBeatMAX_ECG_SAMPLES)]+SolvoTec.MainBeatECG[((k1-1)%SolvoTec.MainBeatMAX_ECG_SAMPLES)]-SolvoTec.MainBeatECG[((k1-3)%SolvoTec.MainBeatMAX_ECG_SAMPLES)]-SolvoTec.MainBeatECG[((k1-4)%SolvoTec.MainBeatMAX_ECG_SAMPLES)]))<ero) && (Math.abs((SolvoTec.MainBeatECG[((k1-2)%SolvoTec.MainBeatMAX_ECG_SAMPLES)]+SolvoTec.MainBeatECG[((k1-3)%SolvoTec.MainBeatMAX_ECG_SAMPLES)]-SolvoTec.MainBeatECG[((k1-5)%SolvoTec.MainBeatMAX_ECG_SAMPLES)]-SolvoTec.MainBeatECG[((k1-6)%SolvoTec.MainBeatMAX_ECG_SAMPLES)]))<ero) && (Math.abs((SolvoTec.MainBeatECG[((k1-5)%SolvoTec.MainBeatMAX_ECG_SAMPLES)]+SolvoTec.MainBeatECG[((k1-6)%SolvoTec.MainBeatMAX_ECG_SAMPLES)]-SolvoTec.MainBeatECG[((k1-8)%SolvoTec.MainBeatMAX_ECG_SAMPLES)]-SolvoTec.MainBeatECG[((k1-9)%SolvoTec.MainBeatMAX_ECG_SAMPLES)]))<ero))
					{
						undefined=false;
						SolvoTec.onQpointIndex_vector[i%50000]=k1-2;
					}
					k1=k1-1;
					if (k1<=kStart) undefined=false;
				}
				// l is 20 ms in samples, rounded: 10 at fs 500.
				l=(int)((20.0/(1000.0/SolvoTec.ArduinoECGSamplingFrequency))+0.5);
				
				// A level is computed only when both points were found and Q leaves room for l
				// samples before it; otherwise this beat's STlevel_vector entry is not written
				// here.
				if (SolvoTec.onQpointIndex_vector[i%50000]>l && SolvoTec.JpointIndex_vector[i%50000]>0){
					//compute mean of previous QRSks samples
					kpq=SolvoTec.onQpointIndex_vector[i%50000]-l;
					//compute mean of J point samples
					kst=SolvoTec.JpointIndex_vector[i%50000]+2*l;
					ST=0;
					PQ=0;
					// PQ sums l samples ending just before Q, starting at Q-l; ST sums l samples
					// starting 2l after J. With fs 500 and J = 1000, ST covers 1020..1029.
					for (n=0;n<l;n++){
						ST=ST+SolvoTec.MainBeatECG[((kst++)%SolvoTec.MainBeatMAX_ECG_SAMPLES)];
						PQ=PQ+SolvoTec.MainBeatECG[((kpq++)%SolvoTec.MainBeatMAX_ECG_SAMPLES)];
					}
					
					// The difference of the sums is divided by l, and 0.5 is added before
					// truncating.
					SolvoTec.STlevel_vector[i%50000]=(int)((ST-PQ)/(double)(l)+0.5);
					// help is a 7-slot ring of raw levels from beats that passed the test; hc
					// counts them across all beats.
					help[hc%7]=SolvoTec.STlevel_vector[i%50000];
					hc++;
					// From the eighth valid beat on (hc 8), the stored level is replaced by the
					// median of the last seven raw levels; the first seven keep their raw values.
					if (hc-1>=7){
						helpmedian=new int[7];
						for (n=0;n<7;n++){
							helpmedian[n]=help[n];
						}
						Arrays.sort(helpmedian);
						SolvoTec.STlevel_vector[i%50000]=helpmedian[3];
					}
				}
				
			}
			
			
			// These flags are set only when more than 10 beats exist; with 10 or fewer nothing is
			// computed.
			SolvoTec.STsegmentIsAnalysed=true;
			SolvoTec.okToShowPlot=true;
			
			
		}
		
		
	}
	
	
	/**
	 * Reads from the file start and writes modulo MAX, so when reading stops at
	 * wanted_ecg_range*MAX samples the buffer holds the last block read. For range 3 and MAX
	 * 100000 it reads 300000 samples and keeps samples 200000..299999, or fewer if the file ends
	 * sooner.
	 */
	private static void readECGdataForSTsegments() {
		int iECG;
		long counteriECG;
		int len;
		int ECGfileLen;
		InputStream ECGin= null;
		// Read buffer of 1 MiB; each read may return fewer bytes than that.
		int wanted_ecg_samples  = 1*1024*1024;
		byte[] ecgBufferBytes = new byte [wanted_ecg_samples];
		int PositionEcgBufferBytes;
		int bytesSearched;
		short parsedValue = 0;
		String currentECGfile;
		File ECGfile;
		String s;
		
		PositionEcgBufferBytes = 0;
		parsedValue=0;
		SolvoTec.ecg_file_was_read = false;
		SolvoTec.file_ECG_is_being_read = true;
		
		// Text branch: decimal integers separated by delimiter bytes.
		if (SolvoTec.inFileChannelFormat == false){
			iECG = 0; 
			counteriECG = 0;
			
			ECGfile= new File(SolvoTec.MainBeatecgAnalysisFile.toString());
			
			try {
				ECGin = new FileInputStream(ECGfile);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				SolvoTec.ecg_file_was_read = true;
				// A missing file marks the read as done and posts empty message 0 to the shared
				// handler.
				SolvoTec.threadHandler.sendEmptyMessage(0);
			}
			ECGfileLen = (int)ECGfile.length();
			PositionEcgBufferBytes = 0;
			
			while (PositionEcgBufferBytes<ECGfileLen && iECG < SolvoTec.wanted_ecg_range*SolvoTec.MainBeatMAX_ECG_SAMPLES && SolvoTec.MainBeatecgAnalysisFile.canRead() ) {
				len = 0;
				
				try {
					len = ECGin.read(ecgBufferBytes);
				} catch (IOException e) {
					e.printStackTrace();
					
					if (ECGin != null) {
						try {
							ECGin.close();
						} catch (IOException ee) {
							ee.printStackTrace();
						}
					}
					if (iECG < 1) iECG = 1;
					SolvoTec.MainBeat_save_data_index = iECG -1;
					SolvoTec.MainBeatcurrent_ecg_range=SolvoTec.wanted_ecg_range;
					break;
				}
				if (len==-1){
					if (ECGin != null) {
						try {
							ECGin.close();
						} catch (IOException ee) {
							ee.printStackTrace();
						}
					}
					if (iECG < 1) iECG = 1;
					SolvoTec.MainBeat_save_data_index = iECG -1;
					SolvoTec.MainBeatcurrent_ecg_range=SolvoTec.wanted_ecg_range;
					break;
				}
				PositionEcgBufferBytes = PositionEcgBufferBytes+len;
				counteriECG = counteriECG + len;
				SolvoTec.percentageRead = (int)(100.0*PositionEcgBufferBytes/ECGfileLen);
				bytesSearched = 0;
				while( bytesSearched < len && iECG < SolvoTec.wanted_ecg_range*SolvoTec.MainBeatMAX_ECG_SAMPLES ){
					// Subtracting 48 ('0') maps digit characters to 0..9; digits accumulate in
					// parsedValue, which carries over between reads.
					ecgBufferBytes[bytesSearched] -= 48; 
					if (ecgBufferBytes[bytesSearched] >=0 && ecgBufferBytes[bytesSearched] < 10){
						parsedValue = (short) (parsedValue*10 + ecgBufferBytes[bytesSearched]);
					}
					else{
						// A byte below 45 ('-'), such as space, comma, CR or LF, ends the number
						// and stores it; the extra increment also skips the byte after the
						// delimiter, such as LF after CR. The bytes '-', '.', '/' and those above
						// '9' are ignored without ending the number.
						if (ecgBufferBytes[bytesSearched] < -3 && parsedValue < Integer.MAX_VALUE && parsedValue >=0 ){
							SolvoTec.MainBeatECG[iECG++%SolvoTec.MainBeatMAX_ECG_SAMPLES] = parsedValue;
							bytesSearched++;
							parsedValue=0;
						}
					}
					bytesSearched++;
				}
			}
			if (ECGin != null) {
				try {
					ECGin.close();
				} catch (IOException ee) {
					ee.printStackTrace();
				}
			}
			// Records the index of the last stored sample, at least 0, and marks the wanted block
			// as loaded so the caller does not reload it.
			if (iECG < 1) iECG = 1;
			SolvoTec.MainBeat_save_data_index = iECG -1;
			SolvoTec.MainBeatcurrent_ecg_range=SolvoTec.wanted_ecg_range;
			
		}//**********INPUT_FILE_FORMAT IS CHAR *********************************
		else {
			if (SolvoTec.MainBeatecgAnalysisFile != null){

				iECG = 0;
				counteriECG = 0;
				currentECGfile = SolvoTec.ECGfileNameForST;

				// For split files the fragment is "." for block 1; otherwise it is block-1 padded
				// to three digits plus ".": block 3 gives "002." and block 12 gives "011.".
				if (SolvoTec.splittedECGfiles == true){
					s=String.valueOf(SolvoTec.wanted_ecg_range-1);
					s=s+".";

					if ((SolvoTec.wanted_ecg_range)==1) s=".";

					else if ((SolvoTec.wanted_ecg_range > 1) && (SolvoTec.wanted_ecg_range <11)) s="00"+s;
					else if (SolvoTec.wanted_ecg_range < 101) s="0"+s;

					Log.i("s and oldExt",s + "  "+oldExt);
					// replaceLast swaps the fragment the previous load inserted (oldExt) for the
					// new one, so ECGfileNameForST always carries the current block's fragment.
					currentECGfile=SolvoTec.replaceLast(currentECGfile, oldExt, s);
					oldExt = s;
				}

				SolvoTec.ECGfileNameForST=currentECGfile;
				Log.i("currentECG File", currentECGfile);

				ECGfile= new File(currentECGfile);

				try {
					ECGin = new FileInputStream(ECGfile);
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
					SolvoTec.ecg_file_was_read = true;
					SolvoTec.progressText = "File "+ SolvoTec.MainBeatecgAnalysisFile_text +" was not found";
					SolvoTec.threadHandler.sendEmptyMessage(0);
				}
				ECGfileLen = (int)ECGfile.length();
				Log.i("ECG", "Luku alkoi iECG = " +String.valueOf(iECG));
				Log.i("ECGfilelen", "Length = " +String.valueOf(ECGfileLen));
				Log.i("wanted_ecg_range", "range = " +String.valueOf(SolvoTec.wanted_ecg_range));	
				Log.i("File A can be read", "boolean = "+String.valueOf(SolvoTec.MainBeatecgAnalysisFile.canRead()));	
				// In the binary branch, reading stops once the total bytes read reach the file
				// length.
				while (counteriECG<ECGfileLen && iECG < SolvoTec.wanted_ecg_range*SolvoTec.MainBeatMAX_ECG_SAMPLES && SolvoTec.MainBeatecgAnalysisFile.canRead() ) {
					len = 0;
					try {
						len = ECGin.read(ecgBufferBytes);
					} catch (IOException e) {
						e.printStackTrace();

						if (ECGin != null) {
							try {
								ECGin.close();
							} catch (IOException ee) {
								ee.printStackTrace();
							}
						}
						if (iECG < 1) iECG = 1;
						SolvoTec.MainBeat_save_data_index = iECG -1;
						SolvoTec.MainBeatcurrent_ecg_range=SolvoTec.wanted_ecg_range;
						break;
					}
					if (len==-1){
						if (ECGin != null) {
							try {
								ECGin.close();
							} catch (IOException ee) {
								ee.printStackTrace();
							}
						}
						if (iECG < 1) iECG = 1;
						SolvoTec.MainBeat_save_data_index = iECG -1;
						SolvoTec.MainBeatcurrent_ecg_range=SolvoTec.wanted_ecg_range;
						break;
					}
					counteriECG = counteriECG + len;
					int i5=0;
					while(i5 < len && iECG < SolvoTec.wanted_ecg_range*SolvoTec.MainBeatMAX_ECG_SAMPLES ){
						// Each sample is two bytes, high byte first, combined into a signed 16-bit
						// value: 0x01, 0x2C gives 300.
						SolvoTec.MainBeatECG[iECG++%SolvoTec.MainBeatMAX_ECG_SAMPLES] = (short) ( ((ecgBufferBytes[i5]&0xff) << 8) | (ecgBufferBytes[i5+1]&0xff) );
						i5 = i5 + 2;
					}
				}
				if (ECGin != null) {
					try {
						ECGin.close();
					} catch (IOException ee) {
						ee.printStackTrace();
					}
				}
				if (iECG < 1) iECG = 1;
				SolvoTec.MainBeat_save_data_index = iECG -1;
				SolvoTec.MainBeatcurrent_ecg_range=SolvoTec.wanted_ecg_range;
				Log.i("ECG", "Luku päättyi iECG = " +String.valueOf(iECG));
			}
		}
		// These flags, reversed at the start, bracket the whole load.
		SolvoTec.ecg_file_was_read = true;
		SolvoTec.file_ECG_is_being_read = false;
		
	}
}
