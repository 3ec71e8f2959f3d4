/*
 * Concrete binding for cell_mykith_event that shows an event's title and the user's role in it.
 * setEvent sets bit 0x1 and setEventSettings sets bit 0x2, and invalidateAll sets the force-all
 * bit 0x4. Each setter then requests a rebind. executeBindings snapshots and clears the flags
 * under the lock, refreshes the title when the event bit or the force bit is set, and refreshes
 * the role when the settings bit or the force bit is set. accessoryImageView, frameLayout6 and
 * guideline12 are only held, never written.
 */
package com.cyvotor.eventphotos.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.cyvotor.eventphotos.BR;
import com.cyvotor.eventphotos.R;

public class CellMykithEventBindingImpl extends CellMykithEventBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Three views are located by id and take slots 3, 4 and 5. The container, title and role
        // views reach slots 0, 1 and 2 through binding tags.
        sViewsWithIds = new SparseIntArray();
        // accessory image view id
        sViewsWithIds.put(2131361840, 3);
        sViewsWithIds.put(R.id.frameLayout6, 4);
        sViewsWithIds.put(R.id.guideline12, 5);
    }

    public CellMykithEventBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 6 is the size of the bindings array, one slot for each view passed to the private
        // constructor.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private CellMykithEventBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[3]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (android.widget.FrameLayout) bindings[4]
            , (androidx.constraintlayout.widget.Guideline) bindings[5]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[1]
            );
        // Clears the tags used to find these views. The three views found by id are not touched.
        this.container.setTag(null);
        this.memberRoleTextView.setTag(null);
        this.titleTextView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 passes both the 0x5 and the 0x6 masks, so title and role are both rewritten.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // BR.event and BR.eventSettings. Anything else returns false.
        if (BR.event == variableId) {
            setEvent((com.cyvotor.eventphotos.models.Event) variable);
        }
        else if (BR.eventSettings == variableId) {
            setEventSettings((com.cyvotor.eventphotos.models.EventUserSettings) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setEvent(@Nullable com.cyvotor.eventphotos.models.Event Event) {
        this.mEvent = Event;
        synchronized(this) {
            // 0x1 passes only the 0x5 mask, so the title is refreshed and the role is not.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.event);
        super.requestRebind();
    }
    @Override
    public void setEventSettings(@Nullable com.cyvotor.eventphotos.models.EventUserSettings EventSettings) {
        this.mEventSettings = EventSettings;
        synchronized(this) {
            // 0x2 passes only the 0x6 mask, so only getEventRole runs.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.eventSettings);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // Clearing in the same lock means a setter called during this pass sets a new bit and
            // schedules another rebind.
            mDirtyFlags = 0;
        }
        java.lang.String eventTitle = null;
        com.cyvotor.eventphotos.models.Event event = mEvent;
        com.cyvotor.eventphotos.models.EventUserSettings eventSettings = mEventSettings;

        if ((dirtyFlags & 0x5L) != 0) {



                // With a null event, the title stays null and the title view is still bound with
                // null.
                if (event != null) {
                    // read event.title
                    eventTitle = event.getTitle();
                }
        }
        if ((dirtyFlags & 0x6L) != 0) {

            // Called with whatever eventSettings holds, including null, whenever 0x2 or 0x4 is
            // set.
            com.cyvotor.eventphotos.helpers.DataBinderHelper.getEventRole(this.memberRoleTextView, eventSettings);
        }
        if ((dirtyFlags & 0x5L) != 0) {

            // Both inputs were read before any view is written, so the order of these two writes
            // does not change the result.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleTextView, eventTitle);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): event
        flag 1 (0x2L): eventSettings
        flag 2 (0x4L): null
    flag mapping end*/
}
