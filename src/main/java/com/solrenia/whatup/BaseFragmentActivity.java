package com.solrenia.whatup;

import android.support.v4.app.FragmentActivity;

public class BaseFragmentActivity extends FragmentActivity {
	//Base application available to all activities
	public BaseApplication application = (BaseApplication) getApplication();
}
