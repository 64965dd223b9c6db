package solvotec.ecgemg.monitor;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class WaveformView extends SurfaceView implements SurfaceHolder.Callback{

	private static float circleRadius = 10;
	public static int width=800, height=442;
	private static boolean surfacecreated =false;
	private static boolean threadrunning=false;
	private static boolean ready=false;
	
	private static Paint maaliRGB25528220=new Paint(), maaliOrangeThin=new Paint(), maaliOrangeThick=new Paint(),
						 maaliBlackThick=new Paint(), maaliBlackThin=new Paint(), maaliBlueThick=new Paint(), maaliBlueThin=new Paint(); 

   private float Aika1, Aika2;
   private int i1, i2;

   private int persu_iHR=0;

   public WaveformPlotThread plot_thread;

	private float h1=0;
	private float t1_, t2_;
	private float h2=0;

	   public void startthread()
	   {
		   // The flags are static, so every instance shares them, and at most one plot thread is
		   // started until stopthread clears threadrunning.
		   if(surfacecreated && !threadrunning)
		   {	
		       plot_thread = new WaveformPlotThread(getHolder(),this);
		       plot_thread.setRunning(true);
		       plot_thread.start();
				threadrunning=true;
		   }
	   }
   
	   public void stopthread()
	   {
		   // Retries the join until it completes; an interrupt only causes another attempt.
		   boolean retry = true;
		   while (retry) 
		   {
	               try 
	               {
	               	plot_thread.setRunning(false);
	               	plot_thread.join();
	       			threadrunning=false;
	               	retry = false;
	                         
	               } catch (InterruptedException e)
	               {
	               	
	               }
		   }                        
	   }
   
   public void resumethread()
   {	
	   // Assumes startthread has already set plot_thread. A thread that has ended cannot be
	   // started again, so a new one replaces it.
	   if(ready && !plot_thread.isRunning())
	   {
	       plot_thread.setRunning(true);
	       if(!plot_thread.isAlive())
	       {
		       plot_thread = new WaveformPlotThread(getHolder(),this);
		       plot_thread.start();
	       }
	   }
   }
   

   @Override
   public void onDraw(Canvas canvas)
   {
	   PlotPoints(canvas);
   }

   
   public static void set_HR_dataB(int raw)
   {
   }
   
   public void set_HR_dataC(int raw)
   {
   }
   //set values for divide mm scale and time scale
   
   public static void set_data(int untilA,int untilB, int untilC)
   {
	
	   if(!SolvoTec.analysisOn)
	   {
			setECGtimescale();
			setECGscale();
			// The plot's newest sample index is one screen width behind the data index.
			SolvoTec.analysis_mista=SolvoTec.analysis_data_index-SolvoTec.width;
			SolvoTec.untilA=untilA-2;
			SolvoTec.untilB=untilB-2;
			SolvoTec.untilC=untilC-2;
   }
   }
   
   public void set_dataB(int untilB){
	   
	   if(!SolvoTec.analysisOn)
	   {
			SolvoTec.untilB=untilB-1;
			plot_thread.setRunning(true);
	   }
	   
   }
     
  public void set_dataC(int untilC){
	   
	   if(!SolvoTec.analysisOn)
	   {
			SolvoTec.untilC=untilC-1;
			plot_thread.setRunning(true);
	   }
   }
  
  public void set_file_read_progress_info(int number_of_rows){
	   // The running flag is cleared while the progress text is replaced and set again afterwards.
	   plot_thread.setRunning(false);
	   	SolvoTec.reading_data_from_files_text=""+String.valueOf(number_of_rows)+" lines read";
		plot_thread.setRunning(true);
	  }
  

	public void PlotEmptyScreen(Canvas canvas)
	{
		canvas.drawColor(Color.BLACK);
	}
	
	public void PlotMillimetrePaper(Canvas canvas)
	{
		int j=0;
		canvas.drawColor(Color.WHITE);//Paint Background white
		// One large time step is 10 mm, and the scale bar is 2 mm tall.
		float deltaX=(float) (10.0*SolvoTec.pixels_per_millimetre_x);
		float deltaY=(float) (2.0*SolvoTec.pixels_per_millimetre_y);
		
		float textsize=(float) (2.5*SolvoTec.pixels_per_millimetre_y);
	  	  
		height=this.getHeight();
		width=this.getWidth();
		
		// Swaps so that width is always the longer side.
		if(height>width){int my_width=height;height=width;width=my_width;} //make horizontal waveform (enable also vertical waveform)
  	  
  	 		float i;
	  		int iii=20;
	  		maaliBlackThin.setTextSize(textsize);
	  		maaliBlueThin.setTextSize(textsize);

	    	// Lines are laid out from the right edge, so every fifth, thick line lines up with the
	    	// newest data.
	    	for(i=width-1;i>0;i-=(SolvoTec.pixels_per_millimetre_x)){
	    	
	      	if((j++%5)==0){
		   		canvas.drawLine(i,height,i,1,maaliOrangeThick);
	    	}
	    	   else{
	    	        	canvas.drawLine(i,height,i,1,maaliOrangeThin);
	    	            }	    	   	
	    	}
	    	
	    	j=0;
	    	
	    	for(i=height-1;i>0;i-=(SolvoTec.pixels_per_millimetre_y)){
		    	  
		      	if((j++%5)==0){
			   		canvas.drawLine(1,i,width-1,i,maaliOrangeThick);
			   		// Thick lines are 5 mm apart, which is 40 bpm at 8 bpm/mm. So labels run 20,
			   		// 60, 100, 140, 180, and only 180 carries the unit and the HR caption.
			   		if(iii<200){
			   			if(iii==180)
			   			{  
			   				canvas.drawText(String.valueOf(iii)+"bpm",(width-9.5f*(float)SolvoTec.pixels_per_millimetre_x),i-3,maaliBlueThin);
			   				canvas.drawText("HR",(width-4*(float)SolvoTec.pixels_per_millimetre_x),i-3+(10*(float)SolvoTec.pixels_per_millimetre_y),maaliBlueThin);
			   			}
			   			else
			   			{
			   				canvas.drawText(String.valueOf(iii),(width-9.5f*(float)SolvoTec.pixels_per_millimetre_x),i-3,maaliBlueThin);
			   			}
			   			}  			
			   		iii+=40;
		    	}
		    	   else{
		    	        	canvas.drawLine(1,i,width-1,i,maaliOrangeThin);
		    	            }
	    	}
	    	
  	 if(SolvoTec.MainBeatiBeat>1){

		  float HR_a,HR_b;
		  
		  float Aika1_end=(float) (1000.0*SolvoTec.rightMargin);
		  float Aika1_beat=(float) (SolvoTec.pixels_per_millimetre_x/6.0);
		  
		  /*HR scattered plot*/
		  i1=(int) SolvoTec.analysisBeat;i2=i1-1;
		  // Keeps both indices at 0 or above so the ring lookups never use a negative index.
		  if(i1<0){i1=0;}
		  if(i2<0){i2=0;}
		  Aika1=(width)*1000;
		  float Aika1_beat0=Aika1;
		  persu_iHR=i1; 

		  // Times are scaled by 1000 and one time unit is pixels_per_millimetre_x/6000 pixels. A
		  // 10 mm step is therefore 60000 units, which matches the 1min bar drawn below.
		  Aika2=Aika1_beat0-((SolvoTec.longTime_HR_vector[((i1)%50000)])-(SolvoTec.longTime_HR_vector[((i2)%50000)]))*Aika1_beat;
			  						  
		  // Heart rate is 60000/RRI with RRI read as unsigned 16 bits, plotted 20 bpm at the
		  // bottom edge and 8 bpm per mm. RRI 1000 gives 60 bpm, which is 5 mm up.
		  HR_a=(float)(height-(60000.0/(SolvoTec.MainBeatRRI_vector[(i1)%50000]&0xffff)-20.0)/8.0*SolvoTec.pixels_per_millimetre_y);
		  HR_b=(float)(height-(60000.0/(SolvoTec.MainBeatRRI_vector[(i2)%50000]&0xffff)-20.0)/8.0*SolvoTec.pixels_per_millimetre_y);
		  // Stops once the next point's x, Aika2/1000-rightMargin, would fall left of 0.
		  while(Aika2>=Aika1_end && i2>1)
	    {
		  t1_=(Aika1/1000)-SolvoTec.rightMargin;
		  t2_=(Aika2/1000)-SolvoTec.rightMargin;
	      canvas.drawLine(t1_, HR_a,t2_, HR_b,maaliBlueThick);//Plot the curve
	      i1--;
	      i2--;
	      
	      if(i1<0)
	    	{i1=0;}
	      if(i2<0)
	    	{i2=0;}
	   		
	   	  Aika1=Aika2;
	   	  
	   	  HR_a=HR_b;
	   	  HR_b=(float)(height-(60000.0/(SolvoTec.MainBeatRRI_vector[(i2)%50000]&0xffff)-20.0)/8.0*SolvoTec.pixels_per_millimetre_y);
	   	  // The offset is taken from the newest beat (persu_iHR), not the previous point, so x
	   	  // positions do not pile up rounding error along the curve.
	   	  Aika2=Aika1_beat0-((SolvoTec.longTime_HR_vector[((persu_iHR)%50000)])-(SolvoTec.longTime_HR_vector[((i2)%50000)]))*Aika1_beat;
  	    }
		  canvas.drawLine(width-2*deltaX,height-deltaY/2,width-3*deltaX,height-deltaY/2,maaliBlueThick);
		  canvas.drawLine(width-2*deltaX,height,width-2*deltaX,height-deltaY,maaliBlueThick);
		  canvas.drawLine(width-3*deltaX,height,width-3*deltaX,height-deltaY,maaliBlueThick);
	      canvas.drawText("1min", width-2.8f*deltaX , height-deltaY, maaliBlueThin);
	      
	     }
  		
  		// Converts a sample value to pixels. ecgScaleDivider sample units make 1 mm.
  		double e_scale=(SolvoTec.pixels_per_millimetre_y)/SolvoTec.ecgScaleDivider;
  	  		SolvoTec.top_o=SolvoTec.ecg_offset+SolvoTec.ecg_offsetMmPaper+(int) (SolvoTec.screen_offset+SolvoTec.arduino_offset*e_scale);
  	  	float ecgMin=100000;
  	  	float ecgOffsetSpace=0;
  	  	
	  	     	  if(!SolvoTec.pulseTransitTimeIsAvailable){
	  	     		i1=SolvoTec.analysis_mista;
	  	     		i2=i1-1;
	  	     		float delt=(float) SolvoTec.mm50_s_ecgTimeScale;
	  	     		// draw traces 30 mm apart until a trace reaches the top of the screen
	  	     		while(ecgMin>0 && i2>0 && (SolvoTec.MainBeat_save_data_index-i2)<SolvoTec.MainBeatMAX_ECG_SAMPLES)
	  	  		{
	  	   		ecgMin=100000;
	  	  	   	t1_=width;
	  	  		t2_=t1_-delt;
	  	   		h1=0;
	  	   		h2=0;
	  	  		try{
	  	  			// Both branches give top_o+offset-|sample|*e_scale, so -3 is drawn at the same
	  	  			// height as 3; only the circle tells a negative sample apart.
	  	  			if(SolvoTec.MainBeatECG[i1%SolvoTec.MainBeatMAX_ECG_SAMPLES]>=0)
	  	  			{
	  	  				h1=SolvoTec.top_o+ecgOffsetSpace-(float)(SolvoTec.MainBeatECG[i1%SolvoTec.MainBeatMAX_ECG_SAMPLES]*e_scale);
	  	  			}
	  	  			else
	  	  			{
	  	  				h1=SolvoTec.top_o+ecgOffsetSpace+(float)(SolvoTec.MainBeatECG[i1%SolvoTec.MainBeatMAX_ECG_SAMPLES]*e_scale);
	  	  			}
  	  		}
	  				catch(Exception e)
	 				{
	 				}
	  	  		while(i2>0 && t2_>0 && (SolvoTec.MainBeat_save_data_index-i2)<SolvoTec.MainBeatMAX_ECG_SAMPLES)
	  	    	{
	  	  	  	try{
	  	  	  		if(SolvoTec.MainBeatECG[i2%SolvoTec.MainBeatMAX_ECG_SAMPLES]>=0)
	  	  	  		{
	  	  	  			h2=SolvoTec.top_o+ecgOffsetSpace-(float)(SolvoTec.MainBeatECG[i2%SolvoTec.MainBeatMAX_ECG_SAMPLES]*e_scale);
	  	  	  		}
	  	  	  		else
	  	  	  		{
	  	  	  			h2=SolvoTec.top_o+ecgOffsetSpace+(float)(SolvoTec.MainBeatECG[i2%SolvoTec.MainBeatMAX_ECG_SAMPLES]*e_scale);
	  	  	  			//mark negative samples
	  	  	  			canvas.drawCircle(t2_, h2, circleRadius, maaliRGB25528220);
	  	  	  		}
	  	  	  	}
	  	  	  	catch(Exception e)
	  	  	  	{
	  	  	  	}
	   	  if(h2<ecgMin){ecgMin=h2;}
	   	  // A segment is skipped only when both ends are at or above the top edge.
	   	  if(h2>0 || h1>0)
	   	  {
	   	  		canvas.drawLine(t1_, h1, t2_, h2,maaliBlackThick);//Plot the curve
	   	  }
	   	  h1=h2;
	   	  t1_=t2_;
	   	  i1--;
	   	  i2--;
	   	  t2_-=delt;
	  	    }
	  	  		// The next, older trace is drawn 30 mm higher.
	  	  		ecgOffsetSpace-=SolvoTec.pixels_per_millimetre_y*30;
	  	  	}
	  	     	  }
	  	     	  else
	  	     	  {
	  	     		i1=SolvoTec.analysis_mista;
	  	     		i2=i1-1;
	  	     		float delt=(float) SolvoTec.mm50_s_ecgTimeScale;
	  	     		ecgMin=100000;
	  	     		t1_=width;
	  	     		t2_=t1_-delt;
	  	     		h1=0;
	  	     		h2=0;
	  	     		try{
	  	     			if(SolvoTec.MainBeatECG[i1%SolvoTec.MainBeatMAX_ECG_SAMPLES]>=0)
	  	     			{
	  	     				h1=SolvoTec.top_o+ecgOffsetSpace-(float)(SolvoTec.MainBeatECG[i1%SolvoTec.MainBeatMAX_ECG_SAMPLES]*e_scale);
	  	     			}
	  	     			else
	  	     			{
	  	     				h1=SolvoTec.top_o+ecgOffsetSpace+(float)(SolvoTec.MainBeatECG[i1%SolvoTec.MainBeatMAX_ECG_SAMPLES]*e_scale);
	  	     			}
	  	     		}
	  	     		catch(Exception e)
	  	     		{
	  	     		}
	  	     		while(i2>0 && t2_>0 && (SolvoTec.MainBeat_save_data_index-i2)<SolvoTec.MainBeatMAX_ECG_SAMPLES)
	  	     		{
	  	     			try{
	  	     				if(SolvoTec.MainBeatECG[i2%SolvoTec.MainBeatMAX_ECG_SAMPLES]>=0)
	  	     				{
	  	     					h2=SolvoTec.top_o+ecgOffsetSpace-(float)(SolvoTec.MainBeatECG[i2%SolvoTec.MainBeatMAX_ECG_SAMPLES]*e_scale);
	  	     				}
	  	     				else
	  	     				{
	  	     					h2=SolvoTec.top_o+ecgOffsetSpace+(float)(SolvoTec.MainBeatECG[i2%SolvoTec.MainBeatMAX_ECG_SAMPLES]*e_scale);
	  	     					//mark negative samples
	  	     					canvas.drawCircle(t2_, h2, circleRadius, maaliRGB25528220);
	  	     				}
	  	     			}
	  	     			catch(Exception e)
	  	     			{
	  	     			}
	  	     			if(h2<ecgMin){ecgMin=h2;}
	  	     			if(h2>0 || h1>0)
	  	     			{
	  	     				canvas.drawLine(t1_, h1, t2_, h2,maaliBlackThick);//Plot the curve
	  	     			}
	  	     			h1=h2;
	  	     			t1_=t2_;
	  	     			i1--;
	  	     			i2--;
	  	     			t2_-=delt;
	  	     		}
	  	     		// With pulse transit time, the second trace goes 30 mm below the first instead
	  	     		// of above it.
	  	     		ecgOffsetSpace+=SolvoTec.pixels_per_millimetre_y*30;
	  	     		
	  	     		//second trace from the B channel samples
	  	     		i1=SolvoTec.analysis_mista;
	  	     		i2=i1-1;
	  	     		ecgMin=100000;
	  	     		t1_=width;
	  	     		t2_=t1_-delt;
	  	     		h1=0;
	  	     		h2=0;
	  	     		try{
	  	     			// The B channel is read at MainBeatSartECGBindex plus the ring index, with
	  	     			// no sign handling and no negative marks.
	  	     			h1=SolvoTec.top_o+ecgOffsetSpace-(float)(SolvoTec.MainBeatECG[SolvoTec.MainBeatSartECGBindex+i1%SolvoTec.MainBeatMAX_ECG_SAMPLES]*e_scale);
	  	     		}
	  	     		catch(Exception e)
	  	     		{
	  	     		}
	  	     		while(i2>0 && t2_>0 && (SolvoTec.MainBeat_save_data_index-i2)<SolvoTec.MainBeatMAX_ECG_SAMPLES)
	  	     		{
	  	     			try{
	  	     				h2=SolvoTec.top_o+ecgOffsetSpace-(float)(SolvoTec.MainBeatECG[SolvoTec.MainBeatSartECGBindex+i2%SolvoTec.MainBeatMAX_ECG_SAMPLES]*e_scale);
	  	     			}
	  	     			catch(Exception e)
	  	     			{
	  	     			}
	  	     			if(h2<ecgMin){ecgMin=h2;}
	  	     			if(h2>0 || h1>0)
	  	     			{
	  	     				canvas.drawLine(t1_, h1, t2_, h2,maaliBlackThick);//Plot the curve
	  	     			}
	  	     			h1=h2;
	  	     			t1_=t2_;
	  	     			i1--;
	  	     			i2--;
	  	     			t2_-=delt;
	  	     		}
	  	     	  }
	   
	    	canvas.drawText("50mm/sec", (float)  (width-4f*deltaX), textsize, maaliBlackThin);
	    	canvas.drawText("10mm/mV", (float) (width-2f*deltaX), textsize, maaliBlackThin);
	    	
	  	  if(!SolvoTec.BT2_connected)
	  	  { 
	  	  	canvas.drawText(SolvoTec.identificationStringForWaveformView, (float) (SolvoTec.pixels_per_millimetre_x), textsize, maaliBlackThin);
	  	  	canvas.drawText(SolvoTec.analysis_time_point_text, (float) (SolvoTec.pixels_per_millimetre_x), 2*textsize, maaliBlackThin);
	  	  }
	  	  else  	  
	  	  {
	  	  	canvas.drawText(getResources().getString(R.string.birth_date)+": "+SolvoTec.personID, (float) (SolvoTec.pixels_per_millimetre_x), textsize, maaliBlackThin);
	  	  	// The current beat's longTime_HR_vector entry is passed to convertDate with a date and
	  	  	// time pattern.
	  	  	canvas.drawText(convertDate(String.valueOf(SolvoTec.longTime_HR_vector[(SolvoTec.analysisBeat)%50000])+"","dd.MM.yyyy   @kk:mm:ss"), (float) (SolvoTec.pixels_per_millimetre_x), 2*textsize, maaliBlackThin);
	  	}

  	  }  	  	

}
