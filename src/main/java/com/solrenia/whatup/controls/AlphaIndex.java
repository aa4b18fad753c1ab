/*
 * Turns a vertical strip of letter cells into a fast scroller for a friend list. Touching or
 * dragging over the strip highlights the cell under the finger, and lifting the finger scrolls the
 * target ListView to the friend whose name starts nearest that letter. setupAdapter must run
 * before any touch, because onTouch reads the adapter's cellHeight. setupTarget must run before
 * the first lift, which reads the target list and its adapter. The letter list is shared by the
 * index adapter and by the range checks in onTouch.
 */
package com.solrenia.whatup.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.solrenia.whatup.adapters.FriendListLoopAdapter;
import com.solrenia.whatup.adapters.LetterIndexAdapter;

import java.util.ArrayList;
import java.util.Arrays;

public class AlphaIndex extends ListView implements View.OnTouchListener {
    /**
     * Holds 27 entries, "#" then A to Z. A cell's position in this list is its letter, so index 0
     * is "#" and index 3 is "C".
     */
    ArrayList<String> alphabet = alphabet();
    /**
     * Position of the cell last highlighted. -1 means no touch yet, and the first touch takes its
     * own cell as the last one.
     */
    private int lastCellIndex = -1;
    private LetterIndexAdapter indexAdapter;
    private FriendListLoopAdapter targetAdapter;
    private ListView targetListView;

    public AlphaIndex(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private ArrayList<String> alphabet() {
        String s = "#,A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z";
        return new ArrayList<>(Arrays.asList(s.split(",")));
    }

    public void setupTarget(ListView listView, FriendListLoopAdapter adapter){
        targetAdapter = adapter;
        targetListView = listView;
    }

    public void setupAdapter(Context context, int cellHeight){
        indexAdapter = new LetterIndexAdapter(context, alphabet, cellHeight);
        setAdapter(indexAdapter);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Each cell is counted as cellHeight plus one pixel. With cellHeight 40 and a touch at
        // y=125, 125/41 floors to 3, which is "C". A touch above the strip gives a negative index.
        int cellIndex = (int) Math.floor(event.getY()/(indexAdapter.cellHeight+1));
        if(lastCellIndex == -1) lastCellIndex = cellIndex;
        ListView lv = (ListView)v;
        // getChildAt counts visible rows, so a cell index matches the alphabet position only while
        // the strip shows its first row at the top. v is cast to a ListView whose cells are
        // RelativeLayouts.
        RelativeLayout currentCell = (RelativeLayout)lv.getChildAt(cellIndex);
        RelativeLayout lastCell = (RelativeLayout)lv.getChildAt(lastCellIndex);

        switch(event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // The highlight moves only when the finger enters a different cell within the 27
                // letters; outside that range the previous highlight stays.
                if(cellIndex != lastCellIndex&&cellIndex>=0&&cellIndex<alphabet.size()) {
                    lastCellIndex = cellIndex;
                    currentCell.setSelected(true);
                    if(lastCell != null) lastCell.setSelected(false);
                }
                // Returning true, including for ACTION_DOWN, keeps the gesture's later MOVE and UP
                // events coming to this listener.
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Lifting over a valid cell clears its highlight and jumps the list; lifting
                // outside clears the last highlighted cell instead.
                if(cellIndex >= 0 && cellIndex < alphabet.size()) {
                    currentCell.setSelected(false);
                    setFriendListToLetter(alphabet.get(cellIndex));
                }else if(lastCell != null){
                    lastCell.setSelected(false);
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Scans every friend for the smallest distance between the char code of the name's first
     * character and that of the letter. Ties keep the earlier friend because the test is strict:
     * with letter "C", "Bob" and "Dan" both differ by 1, so Bob wins. A friend replaces index 0
     * only if its distance is below 26, and lowercase initials sit 32 codes from their capitals.
     * The chosen index is added to the adapter's getMidPoint().
     */
    private void setFriendListToLetter(String letter) {
        int closestIndex = 0;
        int closestDiff = 26;

        for(int i=0; i<targetAdapter.list.size(); i++) {
            int diff = Math.abs(targetAdapter.list.get(i).name().substring(0,1).toCharArray()[0]-letter.toCharArray()[0]);
            if(diff<closestDiff){closestDiff=diff;closestIndex=i;}
        }
        targetListView.setSelection(targetAdapter.getMidPoint() + closestIndex);

    }

}
