package solvotec.ecgemg.monitor;

import android.view.View;

// Hides the solvotec view. run changes view visibility, so it must run on the UI thread.
class HideSolvotecViewTask implements Runnable
{ 
   
	public void run()
    {
		SolvoTec.SolvotecView.setVisibility(View.GONE);
    }
}
