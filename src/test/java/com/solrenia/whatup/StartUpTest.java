package com.solrenia.whatup;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    @Before
    public void setUp() {
        Device.prepare();
    }

    @Test
    public void newUserEntersMainPager() {
        PagerFragmentActivity pager = Device.enter("Ann");
        assertEquals("Shouts", ((android.widget.TextView) pager.findViewById(R.id.title)).getText().toString());
    }
}
