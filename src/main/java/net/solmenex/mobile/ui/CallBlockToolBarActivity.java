/*
 * Shared base for screens with a top toolbar of three tabs (caller ID, blocked numbers and
 * settings). Calling setContentView inflates the layout and then registers the tabs. Each tab
 * click logs an event and opens its screen through pushAndMakeSingle, passing the negation of
 * isMain. The selected tab is held in the static lastViewId, so every screen shares it and
 * re-highlights it when its layout is set.
 */
package net.solmenex.mobile.ui;

import android.util.Log;
import android.view.View;

import com.taldemex.R;

import net.solmenex.mobile.utils.Constants.Flurry;

public abstract class CallBlockToolBarActivity extends BaseForm 
{
	/**
	 * Static, so it is shared by every instance; -1 means no tab has been selected yet.
	 */
	public static int lastViewId = -1;
	private boolean isMain = false;
	 public boolean isMain()
	    {
	    	return isMain;
	    }
	    
	    public void setMain(boolean main)
	    {
	    	isMain = main;
	    }
	
	
	 
	    
	    
	 private View.OnClickListener tabClickListener = new View.OnClickListener()
	 {
		@Override
		public void onClick(View v) 
		{
			 switch (v.getId()) 
			 {
                case R.id.tab_calledId:
                	logEvent(Flurry.EVT_LOOKUP);
                	// The main screen passes false here and every other screen passes true.
                	pushAndMakeSingle(CallerIdActivity.class,!isMain);
                	break;
                case R.id.tab_Blocked:
                	logEvent(Flurry.EVT_BLOCK);
                	pushAndMakeSingle(BlockedNumberActivity.class,!isMain);
                	break;
                case R.id.tab_Setting:
                	logEvent(Flurry.EVT_SETTINGS);
                	pushAndMakeSingle(SettingActivity.class,!isMain);
                	break;
                default:
                	break;
                
			 }
			
		}
	     
	 };
     private void registerTabs()
     {
    	 View topRegion = findViewById(R.id.toolBar);
    	 // Layouts without a toolBar view skip tab wiring. If the region exists, it must contain
    	 // all three tab ids, or setOnClickListener is called on null.
    	 if(topRegion != null)
    	 {
    		 topRegion.findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
    		 topRegion.findViewById(R.id.tab_calledId).setOnClickListener(tabClickListener);
    		 Log.d("CalBlockToolbar", "Onclick ::" + topRegion );
    		 topRegion.findViewById(R.id.tab_Blocked).setOnClickListener(tabClickListener);
    		 topRegion.findViewById(R.id.tab_Setting).setOnClickListener(tabClickListener);
    		 if (lastViewId != -1)
    			 topRegion.findViewById(lastViewId).setSelected(true);
    		 
    	 }
     }
       
        
    
 
    @Override
    public void setContentView( int layoutId) 
    {
        super.setContentView(layoutId);
        // Tabs can only be wired after super.setContentView has inflated the layout.
        registerTabs();
       
       }
    
    public void setSelectedTab(int viewId)
    {
    	// The previous id is looked up in this activity's views, so it must exist in the current
    	// layout.
    	if (lastViewId != -1) 
    	{
    		findViewById(lastViewId).setSelected(false);
        }
    	lastViewId = viewId;
    
    	findViewById(lastViewId).setSelected(true);
    }
    
}
