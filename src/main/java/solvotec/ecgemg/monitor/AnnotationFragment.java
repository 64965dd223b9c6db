/*
 * Inflates a comment-entry field and, when the user confirms with the keyboard's Done action or a
 * Back key event, copies the typed text into EventListFragment.commentAnnotation (with two leading
 * spaces) and SolvoTec.MainBeatfile_tag. It then hides the soft keyboard and asks
 * EventListFragment to detach the fragment. The EditText sits in a static field, so the static
 * getCommentAnnotation can read it from outside. That path stores the text with a trailing space
 * and quote instead, and does not touch MainBeatfile_tag. Both paths end in finish.
 */
package solvotec.ecgemg.monitor;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Holds the comment-entry view; the typed text goes to EventListFragment.commentAnnotation and
 * SolvoTec.MainBeatfile_tag.
 */
public class AnnotationFragment extends Fragment{

	/**
	 * Static so getCommentAnnotation can reach it without an instance; null until onCreateView
	 * first runs, then holds the most recently inflated field.
	 */
	static EditText commentTxt = null;
	private View view2 = null;
 
	
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
	            Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.kbd_file, container, false);
		commentTxt = (EditText)view.findViewById(R.id.mfile_tag);
		commentTxt.setHint(getResources().getString(R.string.type_comment));
		commentTxt.setFocusable(true);
		
	    commentTxt.setOnEditorActionListener(new EditText.OnEditorActionListener() {  
	 		    @Override  
	 		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		 		    
	 				// Returning false for any other action leaves it to the default handling.
	 				boolean handled = false;
	 				// soft keyboard actions deliver no KeyEvent
	 		        if ((actionId == EditorInfo.IME_ACTION_DONE )|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {  
	 		        	// Typed "noise" becomes "  noise" here, while the tag below gets plain
	 		        	// "noise".
	 		        	EventListFragment.commentAnnotation = "  " + commentTxt.getText().toString();
	 		    		SolvoTec.MainBeatfile_tag = commentTxt.getText().toString();
	 		    		Log.i("text",EventListFragment.commentAnnotation);

	 		    		InputMethodManager imm = (InputMethodManager) SolvoTec.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
	 		    		imm.hideSoftInputFromWindow(commentTxt.getWindowToken(), 0);
	 		    		finish();
	 		        	handled = true;  
	 		        }  
	 		        else
	 		        {
 		        		Log.i("text",EventListFragment.commentAnnotation);
	 		        }
	 		        
	 		        return handled;  
	 		      }  
	 		  });
	    view2 = view;
	    

	    view2.setBackgroundColor(SolvoTec.backGroundColor);

	    
	    return view;


	}
	
	public static void getCommentAnnotation()
	{
		if(commentTxt != null)
		{
	    			// Unlike the editor-action path, this adds a trailing space and quote: "noise"
	    			// becomes "  noise \"".
	    			EventListFragment.commentAnnotation = "  " + commentTxt.getText().toString() + " \"";
	    			
	    		InputMethodManager imm = (InputMethodManager) SolvoTec.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
	    		imm.hideSoftInputFromWindow(commentTxt.getWindowToken(), 0);
	    	    
		}
		// Runs even when commentTxt is null, so the fragment is detached either way.
		finish();

	}

	public void onCreate(Bundle savedInstanceState) {
	   super.onCreate(savedInstanceState);
	
	}
	public static void finish()
	   {
	   	EventListFragment.detachAnnotationFragment();
	   }
}
