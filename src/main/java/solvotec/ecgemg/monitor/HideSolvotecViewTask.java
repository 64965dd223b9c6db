package solvotec.ecgemg.monitor;

import android.view.View;

// Hides the solvotec view
class HideSolvotecViewTask implements Runnable
{ 
   
	/**
	 * The outer task argument is unused. run changes view visibility, so it must run on the UI
	 * thread.
	 */
	HideSolvotecViewTask(SolvoTec.AnalysisOptimizerTask outer1) {
        
    }

	public void run()
    {
		SolvoTec.SolvotecView.setVisibility(View.GONE);
    }
}
