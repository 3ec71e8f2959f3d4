/*
 * Connects an invite list cell to its data. The constructor splits the inflated view tree into a
 * five-slot array, hands the typed views to the base class, clears the binding tags and schedules
 * a first full rebind. Of the four setters, only setUser marks a dirty bit and requests a rebind;
 * the other three just store their value. executeBindings takes and clears mDirtyFlags under the
 * lock, then reads the user's avatar URL and passes it to DataBinderHelper.setImage for the avatar
 * view.
 */
package com.cyvotor.eventphotos.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.cyvotor.eventphotos.BR;
import com.cyvotor.eventphotos.R;

public class CellMykithInviteBindingImpl extends CellMykithInviteBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // Views found by id go to slots 2 to 4 of the bindings array. Slots 0 and 1, the container
        // and the avatar, are left for mapBindings to fill.
        sViewsWithIds.put(R.id.textView, 2);
        sViewsWithIds.put(R.id.switchInvite, 3);
        sViewsWithIds.put(R.id.frameLayout6, 4);
    }

    /**
     * Starting at -1L sets every bit, so hasPendingBindings reports true even before invalidateAll
     * runs.
     */
    private long mDirtyFlags = -1L;

    public CellMykithInviteBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 5 is the length of the bindings array, one slot for each bound view, indexed 0 to 4.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private CellMykithInviteBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero observable local fields, which is why onFieldChange has nothing to handle and
        // returns false.
        super(bindingComponent, root, 0
            , (de.hdodenhof.circleimageview.CircleImageView) bindings[1]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (android.widget.FrameLayout) bindings[4]
            , (androidx.appcompat.widget.SwitchCompat) bindings[3]
            , (android.widget.TextView) bindings[2]
            );
        this.avatarImageView.setTag(null);
        this.container.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x10 is the full-rebind bit. executeBindings tests 0x11 (0x10 | the user bit
                // 0x1), so a full invalidation also reloads the avatar.
                mDirtyFlags = 0x10L;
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
        // Routes a variable by its BR id. Returns false for an id this layout does not use, so the
        // caller can tell that the value was ignored.
        if (BR.user == variableId) {
            setUser((com.cyvotor.eventphotos.models.EventUser) variable);
        }
        else if (BR.events == variableId) {
            setEvents((java.util.HashSet) variable);
        }
        else if (BR.invites == variableId) {
            setInvites((java.util.HashMap) variable);
        }
        else if (BR.event == variableId) {
            setEvent((com.cyvotor.eventphotos.models.Event) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setUser(@Nullable com.cyvotor.eventphotos.models.EventUser User) {
        this.mUser = User;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // The id here must match the one setVariable routes to setUser.
        notifyPropertyChanged(BR.user);
        super.requestRebind();
    }
    /**
     * Only stores the value: no dirty bit is set and no rebind is requested, and executeBindings
     * never reads mEvents.
     */
    @Override
    public void setEvents(@Nullable java.util.HashSet Events) {
        this.mEvents = Events;
    }
    @Override
    public void setInvites(@Nullable java.util.HashMap Invites) {
        this.mInvites = Invites;
    }
    @Override
    public void setEvent(@Nullable com.cyvotor.eventphotos.models.Event Event) {
        this.mEvent = Event;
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
            // Clearing the flags while holding the lock means a setter that runs during binding
            // sets fresh bits, and those trigger another pass instead of being lost.
            mDirtyFlags = 0;
        }
        java.lang.String userAvatarURL = null;
        com.cyvotor.eventphotos.models.EventUser user = mUser;

        // After setUser the flags are 0x1, and 0x1 & 0x11 = 0x1, so this block runs. With a null
        // user the URL stays null and null is still passed to setImage.
        if ((dirtyFlags & 0x11L) != 0) {

                if (user != null) {
                    // read user.avatarURL
                    userAvatarURL = user.getAvatarURL();
                }
        }
        if ((dirtyFlags & 0x11L) != 0) {

            com.cyvotor.eventphotos.helpers.DataBinderHelper.setImage(this.avatarImageView, userAvatarURL);
        }
    }
}
