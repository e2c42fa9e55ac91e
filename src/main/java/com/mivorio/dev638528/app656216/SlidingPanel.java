/*
 * A LinearLayout that reads an animation duration from its XML attributes (300 ms if unset) and
 * loads a fade animation at construction. The attached animation listener hides the panel with
 * GONE when an animation ends. SavedState parcels one integer after the superclass state, and
 * reading and writing must keep that order.
 */
package com.mivorio.dev638528.app656216;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int animationDuration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // get the attributes specified in attrs.xml using the name we included
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceAttrs.Styleable.SlidingPanel, 0, 0);
        // The default matches the field's initial value, so a missing attribute keeps 300.
        animationDuration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        // release the TypedArray so that it can be reused.
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            // GONE also removes the panel from layout, so its siblings reclaim the space, unlike
            // INVISIBLE.
            setVisibility(GONE);
        }
    };

    static class SavedState extends BaseSavedState {

        int savedValue;

        private SavedState(Parcel in) {
            // The superclass state is read first because writeToParcel writes it first, and the
            // int read here must match the int written there.
            super(in);
            savedValue = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(savedValue);
        }

        /**
         * Android finds this static CREATOR by name when rebuilding the state from a Parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
